/*
 * Long result code with a list of sales hosts that starts empty; the long constructor presets only
 * the result and leaves the list empty.
 */
package com.lorvezo.vpn.rmi.resp;

import com.lorvezo.vpn.entity.SalesPriHost;

import java.util.ArrayList;
import java.util.List;

public class GetSalesHostResp
{
    public long                      result = -1;
    public List<SalesPriHost> hosts  = new ArrayList<>();

    public GetSalesHostResp() {}

    public GetSalesHostResp(long result ) { this.result = result; }
}
