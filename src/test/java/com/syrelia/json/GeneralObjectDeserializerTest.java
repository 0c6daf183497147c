/*
 * Parses one nested API answer and one empty array through GeneralObjectDeserializer.fromJson.
 * Objects come back as HashMap, arrays as Object[], strings and booleans as plain values, and
 * numbers as Number.
 */
package com.syrelia.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class GeneralObjectDeserializerTest {

	@Test
	public void apiAnswersBecomeMapsArraysAndPlainValues() {
		HashMap<?, ?> map = (HashMap<?, ?>) GeneralObjectDeserializer.fromJson(
				"{\"concerts\":[{\"id\":\"7\",\"owned\":true}],\"total\":12,\"error\":null}");
		Object[] concerts = (Object[]) map.get("concerts");
		HashMap<?, ?> concert = (HashMap<?, ?>) concerts[0];
		assertEquals("7", concert.get("id"));
		assertEquals(Boolean.TRUE, concert.get("owned"));
		// numbers stay Gson numbers, read through Number or toString, as the screens do
		assertTrue(map.get("total") instanceof Number);
		// "total":12 must print as "12", because Integer.parseInt would throw on "12.0".
		assertEquals(12, Integer.parseInt(map.get("total").toString()));
		// assertNull holds both for a key mapped to null and for an absent key, so it does not
		// tell them apart.
		assertNull(map.get("error"));
		assertArrayEquals(new Object[0], (Object[]) GeneralObjectDeserializer.fromJson("[]"));
	}
}
