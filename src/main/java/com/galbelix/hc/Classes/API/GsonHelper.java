/*
 * Holds one Gson instance, built once when the class loads, that APIHelper uses both to write
 * request bodies and to read replies.
 */
package com.galbelix.hc.Classes.API;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;

/**
 * The one Gson setup of the app. LocalDateTime goes as ISO text, since Gson can't reach its
 * fields by reflection on Java 17.
 */
public class GsonHelper {
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(LocalDateTime.class, new TypeAdapter<LocalDateTime>() {
                @Override
                public void write(JsonWriter out, LocalDateTime value) throws IOException {
                    // A null date is written as JSON null. Any other date is written with
                    // toString, which gives ISO-8601 text that LocalDateTime.parse reads back.
                    out.value(value == null ? null : value.toString());
                }

                @Override
                public LocalDateTime read(JsonReader in) throws IOException {
                    // The null token must be consumed, or the reader would stay on it. Calling
                    // nextString on a null token would throw.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    return LocalDateTime.parse(in.nextString());
                }
            })
            .create();

    public static Gson getGson() {
        return gson;
    }
}
