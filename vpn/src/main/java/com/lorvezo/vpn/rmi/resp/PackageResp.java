/*
 * Package listing reply: a long result plus lists of kinds, items, private hosts and payment
 * channels, each starting empty so callers can add without null checks. The long constructor sets
 * only the result and leaves every list empty.
 */
package com.lorvezo.vpn.rmi.resp;

import com.lorvezo.vpn.entity.PackageItem;
import com.lorvezo.vpn.entity.PackageKind;
import com.lorvezo.vpn.entity.PayChannel;
import com.lorvezo.vpn.entity.PrivateHost;

import java.util.ArrayList;
import java.util.List;

public class PackageResp
{
    public long                      result = -1;
    public List<PackageKind>         kinds  = new ArrayList<>();
    public List<PackageItem>         items  = new ArrayList<>();
    public List<PrivateHost>         hosts  = new ArrayList<>();
    public List<PayChannel>          channels  = new ArrayList<>();

    public PackageResp() {}

    public PackageResp(long result ) { this.result = result; }
}
