package com.cyridor.app.base.fragment;

import java.io.Serializable;

/**
 * How a request to the server failed: the text to show.
 */
public class ResponseState implements Serializable {
    public String mMessage;

    public ResponseState(String message) {
        mMessage = message;
    }
}
