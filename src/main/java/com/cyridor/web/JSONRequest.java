/*
 * Builds GET and POST requests against ServiceSetup's base URL and hands each one to an
 * AsyncSender, whose callbacks are posted to the main looper. GET puts the method in the query
 * string and the data as URL-encoded JSON. POST wraps both in a single JSON body. A null data
 * object becomes an empty one in both cases.
 */
package com.cyridor.web;

import android.os.Handler;
import android.os.Looper;

import com.cyridor.services.AsyncSender;
import com.cyridor.services.CallbackWrapper;
import com.cyridor.services.ServiceSetup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/** A request in PlaceService's shape (GET ?get=&data=, POST {"method","data"}); the listener runs on the main looper. */
public class JSONRequest
{
    public static void get(String _path, String _method, JSONObject _data, Object _tag, JSONResponseListener _l)
    {
        try
        {
            String data = _data == null ? "{}" : _data.toString();
            // Example: method "x" with {"a":1} gives ?get=x&data=%7B%22a%22%3A1%7D. Only the data
            // is passed through URLEncoder.
            HttpGet get = new HttpGet(ServiceSetup.getURL(_path) + "?get=" + _method + "&data=" + URLEncoder.encode(data, "UTF-8"));
            send(get, _method, _tag, _l);
        }
        catch (UnsupportedEncodingException e)
        {
            // When building the request throws, nothing is sent and the listener is never called;
            // the same holds for post.
            e.printStackTrace();
        }
    }

    public static void post(String _path, String _method, JSONObject _data, Object _tag, JSONResponseListener _l)
    {
        try
        {
            JSONObject post_obj = new JSONObject();
            post_obj.put("method", _method);
            post_obj.put("data", _data == null ? new JSONObject() : _data);
            HttpPost post = new HttpPost(ServiceSetup.getURL(_path));
            post.setEntity(new StringEntity(post_obj.toString(), ContentType.APPLICATION_JSON));
            send(post, _method, _tag, _l);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private static void send(HttpUriRequest _request, String _method, Object _tag, JSONResponseListener _l)
    {
        // Each request gets a new thread and its own client. The Handler on the main looper means
        // callbacks run on the main thread, whichever thread called get or post.
        new AsyncSender(_request, new Handler(Looper.getMainLooper()), new CallbackWrapper(_method, _tag, _l)).start();
    }
}
