/*
 * Connection reply carrying a remote and a bridge IP plus four optional transport blocks: two
 * SSData entries, an OpenVPN block and a ShadowVPN block. The outer isValid only asks that at
 * least one block be present; it neither reads result nor calls SSData.isValid, so callers must
 * check the block they use.
 */
package com.lorvezo.vpn.rmi.resp;

import com.lorvezo.vpn.utils.StringUtil;

public class MakeConnectResp
{
    public static class SSData
    {
        public int obfProt      = 0;
        public String  obfSecret;
        public String  method;
        public String  protocol;
        public String  proParam;
        public String  obfs;
        public String  obfsParam;
        public String  redirect;
        public String  dnsIpV6;

        /**
         * Requires StringUtil.isEmpty to pass obfSecret and method and obfProt to be at least 1,
         * so the default 0 fails, e.g. obfProt 0 returns false even with both strings set.
         */
        public boolean isValid()
        {
            if( StringUtil.isEmpty( obfSecret, method ) )
                return false;

            if( obfProt < 1 )
                return false;

            return true;
        }
    }

    public static class OpenVPN
    {
        public int    port;
        public String cipher;
        public String compact;
        public String connect;
        public String forward;
    }

    public static class ShadowVPN
    {
        public int    port;
        public String secret;
        public String forward;
    }

    public int        result = -1;
    public String     remoteIp;

    public String     bridgeIp;

    public SSData     bridge;

    public SSData     confuse;

    public OpenVPN    openVPN;

    public ShadowVPN  shadowVPN;

    public boolean isValid()
    {
        // False only when all four blocks are null; a reply with just openVPN set passes.
        if( this.bridge == null && this.confuse == null && this.openVPN == null && this.shadowVPN == null )
            return false;

        return true;
    }
}
