/*
 * Response holder that pairs a list of ORequest values with an error and a notice, on top of what
 * BConstantsWrapper carries.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OError;
import com.solrodor.racingcourier.json.ONotice;
import com.solrodor.racingcourier.json.ORequest;

import java.io.Serializable;
import java.util.List;

public class BOrderDirectedCheckResponseWrapper extends BConstantsWrapper implements Serializable {
    private static final long serialVersionUID = -2520459794303312914L;
    public List<ORequest> requests;
    public OError error;
    public ONotice notice;

    /**
     * This is the only constructor, so every instance and every subclass must pass requests, error
     * and notice. Each is stored as given without checks, so null is accepted.
     */
    public BOrderDirectedCheckResponseWrapper(List<ORequest> requests, OError error, ONotice notice) {
        this.requests = requests;
        this.error = error;
        this.notice = notice;
    }
}
