package com.cyridor.devicetracker.datatypes;

/** A job's rating as the server returns it (Jackson): {"rating": 0 = not rated, 1..5; "comment"}. */
public class JobRating {
    public float rating;
    public String comment;

    public boolean isValid() {
        return rating >= 0 && rating <= 5;
    }
}
