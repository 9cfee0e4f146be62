/*
 * Feedback entry whose constructor sets only content; uuid, author and time stay null, and solved
 * stays false.
 */
package com.solrodor.racingcourier.json;

import java.util.Date;

public class OFeedback {
    public String uuid;
    public String content;
    public String created_by;
    public Date created_at;
    public boolean solved;

    public OFeedback(String content) {
        this.content = content;
    }
}
