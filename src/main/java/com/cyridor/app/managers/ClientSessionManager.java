/*
 * Opens a client session on the server, ends it, and keeps the resulting profile. login() and
 * setPhone() post to the session path and, on success, build the profile and user from the reply's
 * "client" object in setProfile(). setProfile() creates the voucher manager and then notifies the
 * subscribers, all before the caller's own success callback runs. logout() clears everything
 * locally without waiting for the server and announces EVENT_LOGGED_OUT. A session counts as open
 * exactly while a profile is held.
 */
package com.cyridor.app.managers;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.devicetracker.datatypes.BaseClient;
import com.cyridor.services.ServiceSetup;
import com.cyridor.web.JSONRequest;
import com.cyridor.web.JSONResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The signed-in client's session and profile; listeners hear when either changes. */
public class ClientSessionManager
{
    /**
     * The event is one of the EVENT_ constants. The data is the new BaseClient for a login or
     * profile update, and null for a logout.
     */
    public interface ClientSessionListener
    {
        public void onClientSessionEvent(int _event, Object _data);
    }

    public static class User
    {
        private String mPhone;

        User(String _phone)
        {
            mPhone = _phone;
        }

        /** The verified phone number, empty while none is verified. */
        public String getPhone()
        {
            return mPhone;
        }
    }

    public static final int EVENT_LOGGED_IN = 1;
    public static final int EVENT_LOGGED_OUT = 2;
    public static final int EVENT_PROFILE_UPDATED = 3;

    private static final String PATH = "/TaxiServer/Session";
    /**
     * The offset is shared by all instances so that serverTimeMillis() can be static. It stays 0
     * until the first successful login.
     */
    private static long sServerTimeOffset = 0;

    private CyriDorAppBase mApp;
    private VoucherManager mVoucherManager;
    private BaseClient mProfile;
    private User mUser;
    private ArrayList<ClientSessionListener> mListeners = new ArrayList<>();

    public ClientSessionManager(CyriDorAppBase _app)
    {
        mApp = _app;
    }

    /**
     * For example, if the server clock was 1500 ms ahead at login, this returns local time plus
     * 1500.
     */
    public static long serverTimeMillis()
    {
        return System.currentTimeMillis() + sServerTimeOffset;
    }

    public boolean isSessionOpen()
    {
        return mProfile != null;
    }

    public BaseClient getProfile()
    {
        return mProfile;
    }

    public User getUser()
    {
        return mUser;
    }

    /**
     * The manager is created at most once and is kept across logout.
     */
    public VoucherManager getVoucherManager()
    {
        if (mVoucherManager == null) {
            mVoucherManager = new VoucherManager(mApp);
        }
        return mVoucherManager;
    }

    public void subscribe(ClientSessionListener _l)
    {
        if (!mListeners.contains(_l)) {
            mListeners.add(_l);
        }
    }

    public void unsubscribe(ClientSessionListener _l)
    {
        mListeners.remove(_l);
    }

    /**
     * If building the JSON fails, the error is printed and the request is still sent with whatever
     * fields were set.
     */
    public void login(String _email, String _password, final JSONResponseListener _l)
    {
        JSONObject data = new JSONObject();
        try {
            data.put("email", _email);
            data.put("password", _password);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        JSONRequest.post(PATH, "login", data, null, new JSONResponseListener() {
            @Override
            public void handleSuccess(String _method, Object _tag, JSONObject _data) {
                // If the reply has no "server_time", the default is the local clock, so the offset
                // comes out at about 0.
                sServerTimeOffset = _data.optLong("server_time", System.currentTimeMillis()) - System.currentTimeMillis();
                // optString yields "" when the reply has no token.
                ServiceSetup.setSessionToken(_data.optString("token"));
                // The session is stored before the caller hears success, so the caller already
                // sees isSessionOpen() as true.
                setProfile(_data.optJSONObject("client"), EVENT_LOGGED_IN);
                _l.handleSuccess(_method, _tag, _data);
            }

            @Override
            public int handleFailure(String _method, Object _tag, int _code) {
                // A failure only passes the code through and changes no state.
                return _l.handleFailure(_method, _tag, _code);
            }
        });
    }

    public void logout()
    {
        // Without an open session nothing is sent and no event fires.
        if (!isSessionOpen()) {
            return;
        }
        // No response listener is given, and the local state is cleared right away, whatever the
        // server answers.
        JSONRequest.post(PATH, "logout", null, null, null);
        ServiceSetup.setSessionToken(null);
        mProfile = null;
        mUser = null;
        notifyListeners(EVENT_LOGGED_OUT, null);
    }

    /** Stores the client's phone on the server and takes the profile it answers with. */
    public void setPhone(String _phone, final JSONResponseListener _l)
    {
        JSONObject data = new JSONObject();
        try {
            data.put("phone", _phone);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        JSONRequest.post(PATH, "setphone", data, null, new JSONResponseListener() {
            @Override
            public void handleSuccess(String _method, Object _tag, JSONObject _data) {
                setProfile(_data.optJSONObject("client"), EVENT_PROFILE_UPDATED);
                _l.handleSuccess(_method, _tag, _data);
            }

            @Override
            public int handleFailure(String _method, Object _tag, int _code) {
                return _l.handleFailure(_method, _tag, _code);
            }
        });
    }

    /**
     * The user's phone is the profile number only when the profile marks it as verified, and ""
     * otherwise.
     */
    private void setProfile(JSONObject _client, int _event)
    {
        BaseClient bc = BaseClient.fromJSON(_client);
        mProfile = bc;
        mUser = new User(bc.mPhoneVerified ? bc.mPhoneNumber : "");
        // Created before the listeners hear of the session, so it loads the client's vouchers too.
        getVoucherManager();
        notifyListeners(_event, bc);
    }

    private void notifyListeners(int _event, Object _data)
    {
        // Subscribers are called over a copy of the list, so they may unsubscribe during the
        // callback.
        for (ClientSessionListener l : new ArrayList<>(mListeners)) {
            l.onClientSessionEvent(_event, _data);
        }
    }
}
