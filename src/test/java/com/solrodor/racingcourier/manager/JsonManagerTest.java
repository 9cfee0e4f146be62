/*
 * Checks that JsonManager's writer and reader agree on an OTrip holding dates, enums and a
 * free-form detail map. The first test builds a trip, writes it with createJsonString, parses it
 * back with getObject and compares field by field. The second round-trips a bare HashMap and
 * parses ISO 8601 date strings, and the third expects a JsonParseException for a date in another
 * form. Values in the detail map come back as plain JSON types (strings, maps, lists), so the
 * tests reach them through casts rather than as the objects put in.
 */
package com.solrodor.racingcourier.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParseException;
import com.solrodor.racingcourier.json.OCoordinate;
import com.solrodor.racingcourier.json.OEvent;
import com.solrodor.racingcourier.json.OPackage;
import com.solrodor.racingcourier.json.OTrip;
import com.solrodor.racingcourier.json.OTripEvent;
import com.solrodor.racingcourier.utility.GpsBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A trip with dates and event details written and read back through JsonManager, as it goes to
 * the server and into the stored task list.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonManagerTest {

    @Test
    public void tripWithDatesAndEventDetailsRoundTrips() {
        // Both instants have a non-zero millisecond part (123 and 456), so the equality checks
        // below pass only if the date format keeps milliseconds.
        Date accepted = new Date(1519864200123L);
        Date picked = new Date(1519864800456L);
        OTrip trip = new OTrip("trip-1");
        trip.summary = new OTrip.OTripSummary();
        trip.summary.driver_accept_time = accepted;
        OPackage box = new OPackage();
        box.tracking_number = "SF1001";
        box.weight = 1.5;
        HashMap<String, Object> detail = new HashMap<>();
        detail.put(OTripEvent.DETAIL_OPTION, OTripEvent.TripEventDetailOption.LOCKER);
        // The coordinate travels inside the untyped detail map, so after reading back it is a Map
        // and not an OCoordinate, as the cast further down relies on.
        detail.put(OTripEvent.COORDINATE, new OCoordinate(picked, 113.9, 22.5, GpsBean.GpsType.BD09LL));
        detail.put("packages", new ArrayList<>(Arrays.asList(box)));
        trip.events = new ArrayList<>(Arrays.asList(
                new OTripEvent(picked, OTripEvent.TripEventType.ASKING, OEvent.SourceType.DRIVER, detail)));

        String json = JsonManager.createJsonString(trip);
        OTrip back = JsonManager.getObject(json, OTrip.class);

        assertEquals("trip-1", back.uuid);
        assertEquals(accepted, back.summary.driver_accept_time);
        OTripEvent event = back.events.get(0);
        assertEquals(picked, event.createdAt);
        // Enums travel by constant name, not by their text ("ASK").
        assertEquals(OTripEvent.TripEventType.ASKING, event.type);
        // The raw JSON text must hold the quoted constant name, so this checks what goes over the
        // wire and not only the parsed enum.
        assertTrue(json.contains("\"ASKING\""));
        assertEquals("LOCKER", event.detail.get(OTripEvent.DETAIL_OPTION));
        Map<?, ?> coordinate = (Map<?, ?>) event.detail.get(OTripEvent.COORDINATE);
        assertEquals(22.5, coordinate.get("latitude"));
        // Writing the coordinate map out again and reading it as an OCoordinate restores the
        // timestamp, so the date kept in the map is in a form the Date reader accepts.
        assertEquals(picked, JsonManager.getObject(JsonManager.createJsonString(coordinate), OCoordinate.class).timestamp);
        Map<?, ?> backBox = (Map<?, ?>) ((List<?>) event.detail.get("packages")).get(0);
        assertEquals("SF1001", backBox.get("tracking_number"));
    }

    @Test
    public void detailMapKeepsWholeNumbersAndReadsServerDateForms() {
        HashMap<String, Object> detail = new HashMap<>();
        detail.put("os_sdk_version", 35);
        detail.put("channel", OTripEvent.TripEventDetailOption.STORE);
        HashMap<?, ?> back = JsonManager.getObject(JsonManager.createJsonString(detail), HashMap.class);
        // The expected value boxes to an Integer, which never equals a Double, so a number read
        // back as 35.0 would fail here.
        assertEquals(35, back.get("os_sdk_version"));
        assertEquals("STORE", back.get("channel"));

        Date date = new Date(1519864200000L);
        // Both strings name the same instant as the Date above, one in UTC with Z and one with a
        // +08:00 offset and milliseconds, and each must parse to the same millisecond value.
        assertEquals(date, JsonManager.getObject("\"2018-03-01T00:30:00Z\"", Date.class));
        assertEquals(date, JsonManager.getObject("\"2018-03-01T08:30:00.000+08:00\"", Date.class));
    }

    @Test(expected = JsonParseException.class)
    public void aDateThatIsNoIsoDateIsRefused() {
        // A slash-separated date is not ISO 8601, so getObject throws instead of returning a Date.
        JsonManager.getObject("\"01/03/2018\"", Date.class);
    }
}
