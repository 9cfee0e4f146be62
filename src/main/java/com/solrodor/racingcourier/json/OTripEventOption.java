/*
 * One selectable trip-event option: a code, a name and whether a note is required with it.
 */
package com.solrodor.racingcourier.json;

public class OTripEventOption {

	public String code;
	public String name;
	public boolean note_required;

	public OTripEventOption() {
	}
}
