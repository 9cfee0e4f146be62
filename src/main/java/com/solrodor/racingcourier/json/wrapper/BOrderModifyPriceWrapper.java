/*
 * Serializable holder of a single ORequest, which is set through the only constructor. There is no
 * no-argument constructor.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ORequest;

import java.io.Serializable;

public class BOrderModifyPriceWrapper implements Serializable {
    private static final long serialVersionUID = 5820562439166100374L;
    public ORequest request;

    public BOrderModifyPriceWrapper(ORequest request) {
        this.request = request;
    }
}
