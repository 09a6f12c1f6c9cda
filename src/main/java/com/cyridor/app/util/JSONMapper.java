/*
 * Converts any object to an org.json JSONObject by writing it as JSON text with the shared Jackson
 * mapper and parsing that text back.
 */
package com.cyridor.app.util;

import com.cyridor.common.data.CommonJSONMapper;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/** Jackson POJOs into org.json. */
public class JSONMapper {
    public static ObjectMapper getMapper() {
        return CommonJSONMapper.get();
    }

    public static JSONObject toJSON(Object o) throws JSONException {
        try {
            // An IOException from Jackson is rethrown as JSONException, so callers handle one
            // exception type; a value that serializes to a non-object also fails with
            // JSONException.
            return new JSONObject(getMapper().writeValueAsString(o));
        } catch (IOException e) {
            throw new JSONException(e.toString());
        }
    }
}
