/*
 * Wraps one ORating, which is given through the only constructor.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ORating;

public class BRatingWrapper {
    public ORating rating;

    public BRatingWrapper(ORating rating) {
        this.rating = rating;
    }
}
