/*
 * Wraps a list of ORating values. The constructor stores the list reference exactly as given.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.ORating;

import java.util.List;

public class BRatingsWrapper {
    public List<ORating> ratings;

    public BRatingsWrapper(List<ORating> ratings) {
        this.ratings = ratings;
    }
}
