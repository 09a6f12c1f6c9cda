package com.cyridor.common.data;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/** The one Jackson mapper for the common data types (public fields; unknown properties ignored). */
public class CommonJSONMapper {
    private static final ObjectMapper sMapper = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ObjectMapper get() {
        return sMapper;
    }
}
