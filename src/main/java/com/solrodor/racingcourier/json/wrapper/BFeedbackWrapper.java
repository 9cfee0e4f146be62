/*
 * Wraps one OFeedback in the feedback field, set by the constructor.
 */
package com.solrodor.racingcourier.json.wrapper;

import com.solrodor.racingcourier.json.OFeedback;

public class BFeedbackWrapper {
	public OFeedback feedback;
	
	public BFeedbackWrapper(OFeedback feedback) {
		this.feedback = feedback;
	}
}
