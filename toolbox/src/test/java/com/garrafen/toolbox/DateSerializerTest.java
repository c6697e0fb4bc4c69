/*
 * Checks what the Gson date adapter reads and writes: a date-time string in the format below, a
 * JSON number taken as epoch milliseconds, null for any other string, and output written as epoch
 * milliseconds.
 */
package com.garrafen.toolbox;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateSerializerTest {

    @Test
    void readsFormattedStringsAndEpochMillisAndNoOtherStrings() throws Exception {
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateSerializer()).create();
        // The expected date is parsed in the JVM's default time zone, so equality holds only if
        // the adapter parses the string in that same zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-03-02 10:00:00"), gson.fromJson("\"2026-03-02 10:00:00\"", Date.class));
        assertEquals(new Date(0), gson.fromJson("0", Date.class));
        assertNull(gson.fromJson("\"March 2026\"", Date.class));
        assertEquals("1000", gson.toJson(new Date(1000)));
    }
}
