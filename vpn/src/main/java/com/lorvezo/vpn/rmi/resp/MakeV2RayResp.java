/*
 * Lombok @Data generates getters, setters, equals, hashCode and toString for this V2Ray connection
 * reply. isValid decides whether the reply is usable, and getVpnProtocol turns the app code into a
 * VpnProtocol constant.
 */
package com.lorvezo.vpn.rmi.resp;

import com.lorvezo.vpn.define.VpnProtocol;
import com.lorvezo.vpn.utils.StringUtil;

import java.util.Date;

import lombok.Data;

@Data
public class MakeV2RayResp
{
    private int     result     = -1;

    private String  session;
    private String  app;
    private String  remoteIp;
    private int     remotePort = 0;

    private String  bridgeIp;
    private int     bridgePort = 0;

    private int     timeZone;
    private Date    serverTime;

    private boolean enablePac  = true;
    private boolean enableSsc  = true;

    /**
     * Mutable buffer that starts empty; the generated setter replaces it, and isValid reads its
     * length.
     */
    private StringBuilder data = new StringBuilder();

    public boolean isValid()
    {
        // Needs result exactly 0, a non-empty data buffer, a positive remotePort and
        // StringUtil.notEmpty over session, remoteIp and app; bridgeIp and bridgePort are not
        // checked.
        return result == 0 && data.length() > 0 && remotePort > 0 && StringUtil.notEmpty( session, remoteIp, app );
    }

    // 将 app 代号映射为 VPN 协议编号，未知代号返回 0
    public int getVpnProtocol()
    {
        // Matching ignores case, so VM and vm both give V2RayVM; a null app matches no literal,
        // because equalsIgnoreCase returns false for null, and falls through to 0.
        if( "sn".equalsIgnoreCase( this.app ) )
            return VpnProtocol.SSRNative;

        if( "ss".equalsIgnoreCase( this.app ) )
            return VpnProtocol.SSProxy;

        if( "vm".equalsIgnoreCase( this.app ) )
            return VpnProtocol.V2RayVM;

        if( "vl".equalsIgnoreCase( this.app ) )
            return VpnProtocol.V2RayVL;

        if( "vt".equalsIgnoreCase( this.app ) )
            return VpnProtocol.V2RayTJ;

        if( "vs".equalsIgnoreCase( this.app ) )
            return VpnProtocol.V2RaySS;

        if( "s5".equalsIgnoreCase( this.app ) )
            return VpnProtocol.V2RayS5;

        if( "vc".equalsIgnoreCase( this.app ) )
            return VpnProtocol.V2RayVC;

        return 0;
    }
}
