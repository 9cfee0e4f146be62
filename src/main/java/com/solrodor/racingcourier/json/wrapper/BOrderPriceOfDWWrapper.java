package com.solrodor.racingcourier.json.wrapper;

import java.io.Serializable;

/**
 * Serializable holder of one nullable Double, real_price, with no constructor logic.
 */
public class BOrderPriceOfDWWrapper implements Serializable {
    private static final long serialVersionUID = 6015880315277357255L;
    public Double real_price;

}
