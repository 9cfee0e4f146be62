/*
 * Holds a site plus a list of earlier sites. The constructor sets only site and leaves
 * site_histories null.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OPOIInfo;

import java.util.List;

public class BSaveSiteWrapper {
    public OPOIInfo site;
    public List<OPOIInfo> site_histories;

    public BSaveSiteWrapper(OPOIInfo site) {
        this.site = site;
    }
}
