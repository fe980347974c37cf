/*
 * Integer result codes shared across the client, grouped into numeric bands: a contiguous run from
 * 0, two standalone values at 998 and 999, a run starting at 1000 and a run starting at 2010. The
 * members carry no behaviour; code compares an int it receives or produces against these names
 * with == or a switch. Every value must stay unique across all bands because one int can hold any
 * of them, so a new code needs an unused number in the right band.
 */
package com.lorvezo.vpn.define;

public class APICode {

    /**
     * Succeed through UpgradeVersion run from 0 to 51 without gaps, and Succeed is the only code
     * equal to zero.
     */
    public static final int Succeed = 0;
    public static final int AuthFailed = 1;
    public static final int AccountExists = 2;
    public static final int AccountNotActive = 3;
    public static final int AccountNotFound = 4;
    public static final int EmailInvalid = 5;
    public static final int AccountArrearage = 6;
    public static final int AccountDisabled = 7;
    public static final int SessionOccupied = 8;
    public static final int ServerMaintain = 9;
    public static final int ServerOverload = 10;
    public static final int RemoteReqFailed = 11;
    public static final int PasswordInvalid = 12;
    public static final int RegistVerify = 13;
    public static final int RegistFailed = 14;
    public static final int ParamsInvalid = 15;
    public static final int NotFindVersion = 16;
    public static final int RequestFailed = 17;
    public static final int WaresStockout = 18;
    public static final int WaresNotFound = 19;
    public static final int RequestOverflow = 20;
    public static final int VerifyFailed = 21;
    public static final int TargetExists = 22;
    public static final int PhoneInvalid = 23;
    public static final int NotSupport = 24;
    public static final int BillingChanged = 25;
    public static final int BridgeNotFound = 26;
    public static final int BridgeOverflow = 27;
    public static final int BridgeMaintain = 28;
    public static final int BridgeExpired = 29;
    public static final int UserHostExpire = 30;
    public static final int ServerFailure = 31;
    public static final int ServerBusy = 32;
    public static final int OrderIdInvalid = 33;
    public static final int RequestRepeated = 34;
    public static final int RequestCanceled = 35;
    public static final int SessionNotFound = 36;
    public static final int RemoteIPInvalid = 37;
    public static final int AppNotSupport = 38;
    public static final int UnverifiedPhone = 39;
    public static final int TargetNotFound = 40;
    public static final int GatewayInvalid = 41;
    public static final int GatewayDisable = 42;
    public static final int ChannelInvalid = 43;
    public static final int ChannelDisable = 44;
    public static final int ConfigInvalid = 45;
    public static final int ProviderInvalid = 46;
    public static final int ProviderDisable = 47;
    public static final int FeeRateInvalid = 48;
    public static final int CryptoNotSupport = 49;
    public static final int BridgeNotSupport = 50;
    public static final int UpgradeVersion = 51;
    /**
     * Placed at 998, well above the contiguous band, so codes added after 51 do not collide with
     * it or with UnknownError.
     */
    public static final int Unavailable = 998; //服务器不可用
    /**
     * This one is not final, so it is not a compile-time constant: it can be reassigned at run
     * time and cannot serve as a case label in a switch.
     */
    public static int UnknownError = 999;

    /**
     * The URCode_ names form a separate band from 1000 to 1013 with no gaps, kept apart from the
     * values above so both kinds can share one int.
     */
    public static final int URCode_LocalTimeSetup = 1000;
    public static final int URCode_LocalTimeError = 1001;
    public static final int URCode_PromptRecharge = 1002;
    public static final int URCode_RunV2RayFailed = 1003;
    public static final int URCode_RunSocksFailed = 1004;
    public static final int URCode_V2RayNotExists = 1005;
    public static final int URCode_SocksNotExists = 1006;
    public static final int URCode_ProxyNotExists = 1007;
    public static final int URCode_RunProxyFailed = 1008;
    public static final int URCode_Tun2sNotExists = 1009;
    public static final int URCode_ProcessExists = 1010;
    public static final int URCode_ProcessKilled = 1011;
    public static final int URCode_NativeNotExists = 1012;
    public static final int URCode_RunNativeFailed = 1013;

    /**
     * A further band starts at 2010, not 2000, and runs to 2023; numbers from 1014 to 2009 are
     * left unassigned.
     */
    public static final int URCode_SetProxyFailed = 2010;
    public static final int URCode_StartHttpFailed = 2011;
    public static final int URCode_PortNotAvailable = 2012;
    public static final int URCode_NodeNotAvailable = 2013;
    public static final int URCode_ReadDataFailed = 2014;
    public static final int URCode_WriteDataFailed = 2015;
    public static final int URCode_ParseDataFailed = 2016;
    public static final int URCode_CheckDataFailed = 2017;
    public static final int URCode_StartTunFailed = 2018;
    public static final int URCode_SetRouteFailed = 2019;
    public static final int URCode_TapUnavailable = 2020;
    public static final int URCode_NetUnavailable = 2021;
    public static final int URCode_VpnUnauthorized = 2022;
    public static final int URCode_GatewayNotFound = 2023;
}
