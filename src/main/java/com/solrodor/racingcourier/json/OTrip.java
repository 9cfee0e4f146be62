/*
 * Models a delivery trip with its locations, request, status, event history and timing summary,
 * plus the enums for trip status and event option types. getCurrentGoingLocation chooses a
 * location from task_phase, while isDropOffStatus reads status, so the two checks depend on
 * different fields. hasChanged compares two snapshots by uuid and checksums to tell whether a
 * refreshed trip differs.
 */
package com.solrodor.racingcourier.json;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class OTrip implements Serializable {

	private static final long serialVersionUID = -4494054382183583027L;

	/**
	 * Each constant's text equals its name and matches the option keys that
	 * BConstantsWrapper.getTripEventOptionsByType reads inside TRIP_OPTION.
	 */
	public enum TripEventOptionType {

		TO_PICK_UP_OPTION("TO_PICK_UP_OPTION"),
		TO_DROP_OFF_OPTION("TO_DROP_OFF_OPTION"),
		DROP_OFF_OPTION("DROP_OFF_OPTION"),
		DROP_OFF_ABNORMAL_OPTION("DROP_OFF_ABNORMAL_OPTION"),
		PAY_OPTION("PAY_OPTION");

		private String text;

		TripEventOptionType(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}

	}

	public enum TripStatusType {

		INIT("INIT"), ASKING("ASKING"), REJECTED("REJECTED"), TO_PICK_UP("TO_PICK_UP"), WAIT_PICK_UP(
				"WAIT_PICK_UP"), TO_DROP_OFF("TO_DROP_OFF"), WAIT_DROP_OFF("WAIT_DROP_OFF"), WAIT_CLEARING(
				"WAIT_CLEARING"), CANCELED("CANCELED"), ABNORMAL("ABNORMAL"), CLEARED("CLEARED"), FINISHED("FINISHED");

		private String text;

		TripStatusType(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public static class OTripRatings implements Serializable {

		private static final long serialVersionUID = 5788198872458803860L;

		public ORating from_driver;
		public ORating from_merchant;
	}

	public static class OTripSummary implements Serializable {

		private static final long serialVersionUID = 8952855821157096783L;

		public Date driver_accept_time;
		public float to_pick_time;
		public float to_drop_time;

		public float to_pick_distance;
		public float to_drop_distance;
	}

	public OFare fare;
	public OLocation pick_up;
	public OLocation drop_off;
	public OTripSummary summary;
	public ORequest request;
	public String uuid;

	public TripStatusType status;

	public String checksum;

	public String task_phase;

	public List<OTripEvent> events;

	public OTripRatings ratings;

	public boolean can_stick;

	public String request_uuid;

	public String trip_group_uuid;

	public Integer pick_up_timeout;

	public Integer drop_off_timeout;

	public List<OCoordinate> waypoints;

	public OTrip() {

	}

	public OTrip(String tid) {
		this.uuid = tid;
	}

	/**
	 * Returns pick_up only while task_phase is exactly "PICK_UP"; any other value, including null,
	 * yields drop_off.
	 */
	public OLocation getCurrentGoingLocation() {

		return isPickUpPhase() ? pick_up : drop_off;
	}

	/**
	 * True for TO_DROP_OFF, WAIT_DROP_OFF, WAIT_CLEARING and FINISHED; a null status or any other
	 * state gives false.
	 */
	public boolean isDropOffStatus() {
		return status == TripStatusType.TO_DROP_OFF || status == TripStatusType.WAIT_DROP_OFF
				|| status == TripStatusType.WAIT_CLEARING || status == TripStatusType.FINISHED;
	}

	public boolean isPickUpPhase() {
		return "PICK_UP".equals(task_phase);
	}

	/**
	 * Different uuids count as changed. With equal uuids, checksums are compared only when this
	 * trip's checksum and its request's checksum are both set; a mismatch in either one, including
	 * a null checksum on o, means changed. Example: equal uuids and trip checksums but request
	 * checksums "a" and "b" give true. This trip's uuid must be non-null, and both requests must
	 * be non-null once checksums are compared.
	 */
	public boolean hasChanged(OTrip o) {

		// Treated as changed unless both checksums are available to compare
		boolean changed = true;

		if (this.uuid.equals(o.uuid)) {

			if (this.checksum != null && this.request.checksum != null) {

				boolean is_trip_changed = !this.checksum.equals(o.checksum);

				boolean is_request_changed = !this.request.checksum.equals(o.request.checksum);

				changed = is_trip_changed || is_request_changed;
			}

		}

		return changed;
	}
}
