package com.solrodor.racingcourier.json.wrapper;

import java.util.Date;
import java.util.List;

/**
 * Holds a type string, a list of push tags and an expiry Date, all null until set.
 */
public class MUpdatePushTagsWrapper {
    public String type;
    public List<String> push_tags;
    public Date expires;
}
