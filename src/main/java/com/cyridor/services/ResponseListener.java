package com.cyridor.services;

import org.json.JSONObject;

/** Receives the whole reply of a request sent by AsyncSender, or its failure code. */
public interface ResponseListener
{
    public void onResponseReceived(String _method, Object _userdata, JSONObject _response);
    public void onRequestFailed(String _method, Object _userdata, int _errorcode);
}
