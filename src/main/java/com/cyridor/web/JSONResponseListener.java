package com.cyridor.web;

import org.json.JSONObject;

/** Gets a reply's "data", or the failure code: the reply's "error", else the HTTP status, -1 when unreachable. */
public interface JSONResponseListener
{
    public void handleSuccess(String _method, Object _tag, JSONObject _data);
    public int handleFailure(String _method, Object _tag, int _code);
}
