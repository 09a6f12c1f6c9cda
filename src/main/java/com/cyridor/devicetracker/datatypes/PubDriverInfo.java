package com.cyridor.devicetracker.datatypes;

import org.codehaus.jackson.annotate.JsonProperty;

/** The public part of a job's driver as the server returns it (Jackson): {"first_name","last_name"}. */
public class PubDriverInfo {
    @JsonProperty("first_name")
    public String mFirstName;
    @JsonProperty("last_name")
    public String mLastName;
}
