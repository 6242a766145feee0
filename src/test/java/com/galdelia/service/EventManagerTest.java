/*
 * Tests EventManager directly, with no service or network. Inline JSON defines event 1 with one
 * near trigger and event 2 with an OR of a near and a far trigger. Parsing must succeed before
 * matching; getMatchEventList is then fed BeaconEvents built by seen with a chosen signal and
 * region 1. Checks cover target keys, proximity matching, the accepted top-level shapes, the hit
 * JSON built for an OR event, and defaults for a trigger without beacons and a time without end.
 */
package com.galdelia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
	private static final String UUID_A = "11111111-2222-3333-4444-555555555555";
	private static final String UUID_B = "AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE";

	/**
	 * Builds a trigger that needs both signal and region, with one beacon whose beacon_id equals
	 * the trigger ID and whose major is 1.
	 */
	private static String trigger(int id, String signal, String uuid, int minor) {
		return "{\"trigger_id\":" + id + ",\"type\":{\"signal\":true,\"region\":true},\"signal_condition\":\"" + signal
				+ "\",\"region_condition\":\"in\",\"beacons\":[{\"beacon_id\":" + id + ",\"uuid\":\"" + uuid
				+ "\",\"major\":1,\"minor\":" + minor + "}]}";
	}

	/**
	 * Event 2's OR names trigger IDs 21 and 22, which come back as positions 0 and 1 in the hit
	 * JSON.
	 */
	private static final String EVENTS = "[{\"event_id\":1,\"priority\":1,\"triggers\":[" + trigger(11, "near", UUID_A, 1) + "]},"
			+ "{\"event_id\":2,\"priority\":2,\"triggers\":[" + trigger(21, "near", UUID_B, 2) + "," + trigger(22, "far", UUID_B, 3) + "],"
			+ "\"trigger_condition\":{\"$or\":[21,22]}}]";

	/**
	 * Region 1 makes the "in" region condition hold, so only the signal value decides a match.
	 */
	private static BeaconEvent seen(String uuid, int minor, int signal) {
		BeaconEvent beaconEvent = new BeaconEvent(uuid, 1, minor);
		beaconEvent.signal = signal;
		beaconEvent.region = 1;
		return beaconEvent;
	}

	@Test
	public void signalAndRegionTriggerMatchesOnlyItsProximity() {
		EventManager eventManager = new EventManager();
		assertTrue(eventManager.parseJsonEvents("{\"events\":" + EVENTS + "}"));
		assertTrue(eventManager.isTargetBeacon(BeaconEvent.makeKey(UUID_A, 1, 1)));
		assertFalse(eventManager.isTargetBeacon(BeaconEvent.makeKey(UUID_A, 1, 9)));

		// Signal 2 matches a "near" trigger and signal 1 does not; for the "far" trigger below it
		// is the other way round.
		ArrayList<Event> hits = eventManager.getMatchEventList(seen(UUID_A, 1, 2));
		assertEquals(1, hits.size());
		assertEquals(Integer.valueOf(1), hits.get(0).cEvent_id);
		assertTrue(eventManager.getMatchEventList(seen(UUID_A, 1, 1)).isEmpty());
	}

	@Test
	public void bareArrayIsAcceptedAndInvalidJsonRefused() {
		EventManager eventManager = new EventManager();
		assertTrue(eventManager.parseJsonEvents(EVENTS));
		// Truncated JSON and a missing "events" key are both refused with false.
		assertFalse(eventManager.parseJsonEvents("{\"events\":[{"));
		assertFalse(eventManager.parseJsonEvents("{\"other\":[]}"));
	}

	@Test
	public void orConditionFiresOnEitherTriggerAndReportsTheHit() throws Exception {
		EventManager eventManager = new EventManager();
		assertTrue(eventManager.parseJsonEvents(EVENTS));

		ArrayList<Event> first = eventManager.getMatchEventList(seen(UUID_B, 2, 2));
		assertEquals(1, first.size());
		JSONObject hit = first.get(0).makeHitEvent();
		assertEquals(2, hit.getInt("event_id"));
		assertEquals("{\"$or\":[0,1]}", hit.getJSONObject("trigger_condition").toString());
		// 位置チェックのないビーコンも発火JSONにできる
		assertEquals(21, hit.getJSONArray("triggers").getJSONObject(0).getJSONArray("beacons").getJSONObject(0).getInt("beacon_id"));

		assertEquals(1, eventManager.getMatchEventList(seen(UUID_B, 3, 1)).size());
		assertTrue(eventManager.getMatchEventList(seen(UUID_B, 3, 2)).isEmpty());
	}

	@Test
	public void triggerWithoutBeaconsAndTimeWithoutEndTakeTheDefaults() {
		// 時刻だけのトリガー: beacons キーがなく、time に end がない（24:00 まで）
		String events = "[{\"event_id\":3,\"priority\":1,\"triggers\":[" + trigger(31, "near", UUID_A, 5) + ","
				+ "{\"trigger_id\":32,\"type\":{\"time\":true},\"time\":{\"start\":\"00:00\"}}],"
				+ "\"trigger_condition\":{\"$and\":[31,32]}}]";
		EventManager eventManager = new EventManager();
		assertTrue(eventManager.parseJsonEvents(events));
		// A time trigger with start 00:00 and no end covers the whole day, so the AND holds
		// whenever the beacon matches.
		assertEquals(1, eventManager.getMatchEventList(seen(UUID_A, 5, 2)).size());
	}
}
