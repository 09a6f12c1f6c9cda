/*
 * Sends place requests to the taxi server and returns parsed results to a caller-supplied
 * Listener. The query, popular and destination requests go out as GETs whose JSON parameters are
 * URL-encoded into a "data" query parameter. Suggestions go out as a POST with a JSON body. Every
 * request is started on an AsyncSender with a CallbackWrapper carrying the method name. Replies
 * come back to onResponseReceived, which picks the Listener method by that name and hands back the
 * caller's user data.
 */
package com.cyridor.services;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.cyridor.datatypes.Place;
import com.cyridor.datatypes.PlaceQuery;
import com.cyridor.datatypes.PlaceSuggestion;
import com.cyridor.unicab.app.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceService implements ResponseListener
{
	/**
	 * Each callback receives as _quid the _userdata that was passed to the matching request
	 * method.
	 */
	public interface Listener
	{
		public void receivePlacesByQuery(Place[] _places, Object _quid);
		public void receivePlacesByPopular(Place[] _places, Object _quid);
		public void receivePlacesByDestination(Place[] _places, Object _quid);
	}

	public static final String METHOD_QUERY="query";
	public static final String METHOD_SUGGESTPLACE ="suggestplace";
	public static final String METHOD_POPULAR ="popular";
	public static final String METHOD_DESTINATION ="populardest";

	private Context mContext=null;


	public PlaceService(Context _c)
	{
		mContext=_c;
	}

	public void queryPlaces(PlaceQuery _query,Object _userdata, Listener _call_when_done)
	{
		JSONObject query_obj = _query.toJSONObject();
		// The listener and user data travel together as the callback's quid, so one PlaceService
		// can serve several callers at once.
		doGet(METHOD_QUERY,new WrappedUserData(_call_when_done,_userdata),query_obj,this);
	}

	public void popularPlaces(PlaceQuery _query,Object _userdata, Listener _call_when_done)
	{
		JSONObject query_obj = _query.toJSONObject();
		doGet(METHOD_POPULAR,new WrappedUserData(_call_when_done,_userdata),query_obj,this);
	}

	public void popularDestinations(PlaceQuery _query,Object _userdata, Listener _call_when_done)
	{
		JSONObject query_obj = _query.toJSONObject();
		doGet(METHOD_DESTINATION,new WrappedUserData(_call_when_done,_userdata),query_obj,this);
	}

	public void postPlaceSuggestion(PlaceSuggestion _sugg,Object _userdata, Listener _call_when_done)
	{
		try {
			JSONObject query_obj = new JSONObject();
			query_obj.put("placesuggestion", _sugg.toJSONObject());
			// A suggestplace reply matches none of the branches in onResponseReceived, so no
			// Listener method is called for it.
			doPost(METHOD_SUGGESTPLACE, query_obj, this);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void doGet(String _method,Object _userdata,JSONObject _param_obj, ResponseListener _listener)
	{
		try
		{
			// The request's JSON becomes one encoded parameter; for example {"q":"a b"} is sent as
			// data=%7B%22q%22%3A%22a+b%22%7D.
			String url = ServiceSetup.getURL("/TaxiServer/Places")+"?get="+_method+"&data="+ URLEncoder.encode(_param_obj.toString(),"UTF-8");
			HttpGet get =  new HttpGet(url);
			// new Handler() binds to the calling thread's Looper and throws on a thread without
			// one, so requests must be made from a Looper thread such as the main thread.
			new AsyncSender(get,new Handler(),new CallbackWrapper(_method,_userdata,_listener)).start();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	private void doPost(String _method, JSONObject _param_obj, ResponseListener _listener)
	{
		try
		{
			JSONObject post_obj = new JSONObject();
			post_obj.put("method",_method);
			post_obj.put("data",_param_obj);
			HttpPost post =  new HttpPost(ServiceSetup.getURL("/TaxiServer/Places"));
			StringEntity se =  new StringEntity(post_obj.toString(), "text/plain", "UTF-8");
			post.setEntity(se);
			// The POST body is plain text of the form {"method": ..., "data": ...}, and the
			// callback gets null user data.
			new AsyncSender(post,new Handler(),new CallbackWrapper(_method,null,_listener)).start();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	private class WrappedUserData
	{
		Object mUserData;
		Listener mListener;
		public WrappedUserData(Listener _listener,Object _userdata)
		{
			mListener=_listener;
			mUserData=_userdata;
		}
	}

	@Override
	public void onResponseReceived(String _method, Object _quid, JSONObject _response)
	{
		WrappedUserData wud = (WrappedUserData)_quid;
		if (_method.equals(METHOD_QUERY))
		{
			try
			{
				// Expects a reply shaped {"data":{"places":[...]}}; if a key is missing or of the
				// wrong type, a JSONException is printed and the listener is not called.
				JSONArray places_array = _response.getJSONObject("data").getJSONArray("places");
				Place[] places = Place.fromJSONArray(places_array);
				wud.mListener.receivePlacesByQuery(places, wud.mUserData);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else if (_method.equals(METHOD_POPULAR))
		{
			try
			{
				JSONArray places_array = _response.getJSONObject("data").getJSONArray("places");
				Place[] places = Place.fromJSONArray(places_array);
				wud.mListener.receivePlacesByPopular(places, wud.mUserData);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else if (_method.equals(METHOD_DESTINATION))
		{
			try
			{
				JSONArray places_array = _response.getJSONObject("data").getJSONArray("places");
				Place[] places = Place.fromJSONArray(places_array);
				wud.mListener.receivePlacesByDestination(places, wud.mUserData);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRequestFailed(String _method,Object _quid, int _errorcode)
	{
		// Every failed request only shows this toast, whatever the method, and no Listener method
		// is called.
		Toast.makeText(mContext,R.string.connection_error,Toast.LENGTH_SHORT).show();
	}
}
