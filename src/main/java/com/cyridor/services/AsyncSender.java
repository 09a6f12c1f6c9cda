/*
 * Sends one HTTP request on its own thread and posts the outcome to a Handler, where the
 * CallbackWrapper receives either a parsed JSON reply or a failure code. The session token is read
 * in the constructor, so a token set after construction does not reach this request. run() builds
 * a fresh client for plain http only and executes the request. Every outcome ends in one of two
 * forms: a 200 reply whose body parses as a JSON object, or a code.
 */
package com.cyridor.services;

import android.os.Handler;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/** Runs one request off the main thread; its CallbackWrapper gets the reply or failure code on the handler's thread. */
public class AsyncSender extends Thread
{
    private HttpUriRequest mRequest;
    private Handler mHandler;
    private CallbackWrapper mCallback;

    public AsyncSender(HttpUriRequest _request, Handler _handler, CallbackWrapper _callback)
    {
        mRequest = _request;
        mHandler = _handler;
        mCallback = _callback;
        if (ServiceSetup.getSessionToken() != null) {
            mRequest.setHeader("X-Session-Token", ServiceSetup.getSessionToken());
        }
    }

    @Override
    public void run()
    {
        // Stays at -1 when execution throws, for example when the server cannot be reached or the
        // URL's scheme is not the registered http.
        int code = -1;
        JSONObject reply = null;
        // Plain http only: the server is a setting on this machine, and HttpClient's default SSL
        // factory clashes with the older org.apache.http.conn.ssl classes Android itself carries.
        Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
        // try-with-resources closes the client, and with it this request's connection manager,
        // once the reply has been read.
        try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(schemes)).build())
        {
            HttpResponse response = client.execute(mRequest);
            code = response.getStatusLine().getStatusCode();
            // A response without an entity is read as an empty text. JSONObject cannot parse that,
            // so reply becomes null and the request counts as a failure.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            try {
                reply = new JSONObject(body);
            }
            catch (Exception e) {
                reply = null;
            }
            if (code != 200 || reply == null) {
                // A JSON error reply lends its "error" field as the code. Status 400 with
                // {"error":65536} gives 65536, while a 200 whose body is not JSON keeps 200. reply
                // is then cleared so that the posted Runnable picks onFailure.
                code = reply != null && reply.has("error") ? reply.optInt("error", code) : code;
                reply = null;
            }
        }
        catch (Exception e)
        {
            code = -1;
        }
        final JSONObject result = reply;
        final int failure = code;
        // The callback runs on the handler's thread. A null result selects onFailure with the
        // final code.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    mCallback.onSuccess(result);
                }
                else {
                    mCallback.onFailure(failure);
                }
            }
        });
    }
}
