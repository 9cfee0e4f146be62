/*
 * Wraps a list of OPackage values. The constructor stores the given list reference without copying
 * it.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OPackage;

import java.util.List;

public class BPackagesWrapper {
    public List<OPackage> packages;

    public BPackagesWrapper(List<OPackage> packages) {
        this.packages = packages;
    }
}
