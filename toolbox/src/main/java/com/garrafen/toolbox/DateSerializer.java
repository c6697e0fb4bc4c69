/*
 * Converts java.util.Date to and from JSON for Gson. Dates are written as epoch milliseconds. When
 * reading, a string is parsed as "yyyy-MM-dd HH:mm:ss", and any other element is read as a
 * millisecond count.
 */
package com.garrafen.toolbox;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(Date src, Type srcType, JsonSerializationContext context) {
        return src == null ? null : new JsonPrimitive(src.getTime());
    }

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        if (json != null && json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            String dateAsString = json.getAsString();
            // A new formatter is built on each call and uses the JVM's default time zone, so the
            // same string can map to different instants on different machines.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                Date dateFromString = dateFormat.parse(dateAsString);
                if (dateFromString != null) {
                    return dateFromString;
                }
            } catch (ParseException ex) {
                // An unparseable string gives null and does not fall through to the numeric path.
                return null;
            }

        }
        // A number such as 1000 becomes one second after the epoch; null input gives null.
        return json == null ? null : new Date(json.getAsLong());
    }
}
