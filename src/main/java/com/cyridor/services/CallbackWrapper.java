/*
 * Routes an AsyncSender outcome to whichever listener was passed to the constructor, and hands
 * back the method name and tag unchanged so that one listener can serve several requests. Each
 * constructor fills only one of the two listener fields. A JSONResponseListener gets only the
 * reply's "data" object, which optJSONObject returns as null when it is missing or not an object.
 * With a null listener, both outcomes are dropped.
 */
package com.cyridor.services;

import com.cyridor.web.JSONResponseListener;

import org.json.JSONObject;

/** Carries a request's method and tag to its listener: a ResponseListener gets the reply, a JSONResponseListener its "data". */
public class CallbackWrapper
{
    private String mMethod;
    private Object mUserData;
    private ResponseListener mListener;
    private JSONResponseListener mJSONListener;

    public CallbackWrapper(String _method, Object _userdata, ResponseListener _listener)
    {
        mMethod = _method;
        mUserData = _userdata;
        mListener = _listener;
    }

    public CallbackWrapper(String _method, Object _userdata, JSONResponseListener _listener)
    {
        mMethod = _method;
        mUserData = _userdata;
        mJSONListener = _listener;
    }

    public void onSuccess(JSONObject _reply)
    {
        if (mListener != null) {
            mListener.onResponseReceived(mMethod, mUserData, _reply);
        }
        else if (mJSONListener != null) {
            mJSONListener.handleSuccess(mMethod, mUserData, _reply.optJSONObject("data"));
        }
    }

    public void onFailure(int _code)
    {
        if (mListener != null) {
            mListener.onRequestFailed(mMethod, mUserData, _code);
        }
        else if (mJSONListener != null) {
            mJSONListener.handleFailure(mMethod, mUserData, _code);
        }
    }
}
