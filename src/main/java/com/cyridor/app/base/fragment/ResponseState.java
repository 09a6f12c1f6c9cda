package com.cyridor.app.base.fragment;

import java.io.Serializable;

/**
 * How a request to the server failed: its failure code (-1 = unreachable) and the text to show.
 */
public class ResponseState implements Serializable {
    public int mCode;
    public String mMessage;

    public ResponseState(int code, String message) {
        mCode = code;
        mMessage = message;
    }
}
