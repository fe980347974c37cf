/*
 * Callback given each loaded package response.
 */
package com.lorvezo.vpn.event;

import com.lorvezo.vpn.rmi.resp.PackageResp;

public interface GetPackageListener {

    void onPackageLoaded(PackageResp resp);
}
