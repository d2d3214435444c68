/*
 * Stand-in for JsonHelper of com.syntak.library, the maker's own library, which no registry serves.
 * Written from this project's calls: a Map into a JSONObject, with org.json from Android.
 */
package com.syntak.library;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class JsonHelper {

    public static Object toJSON(Object object) throws JSONException {
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet())
                json.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
            return json;
        }
        return object;
    }
}
