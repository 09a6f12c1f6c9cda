package com.cyridor.web;

import org.json.JSONObject;

/**
 * Receives the "data" of a reply, or the failure code: the reply's "error" when the server sent
 * one, else the HTTP status, -1 when the server could not be reached.
 */
public interface JSONResponseListener
{
    public void handleSuccess(String _method, Object _tag, JSONObject _data);
    public int handleFailure(String _method, Object _tag, int _code);
}
