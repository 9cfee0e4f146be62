/*
 * Serializable holder for a webpage's url, title and description, with no behaviour.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;

public class OWXWebpageConfig implements Serializable {

	private static final long serialVersionUID = 447015611459771758L;

	public String  url;
	public String  title;
	public String  description;
}
