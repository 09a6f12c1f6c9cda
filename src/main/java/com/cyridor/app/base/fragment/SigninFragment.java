/*
 * Sends the trimmed email and the password as typed to the ClientSessionManager. It turns the
 * asynchronous answer into a message on screen plus one AuthListener call. The button is disabled
 * while a request is pending and re-enabled by either outcome. Code 401 means wrong credentials;
 * any other failure code becomes a ResponseState whose text depends on whether the code is -1.
 */
package com.cyridor.app.base.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.unicab.app.R;
import com.cyridor.web.JSONResponseListener;

import org.json.JSONObject;

/**
 * Signs the client in with email and password. A wrong password keeps the screen with its message;
 * a server that fails or cannot be reached is reported to the listener (or shown in ErrorDialog
 * when there is none). With closeOnSuccess the screen pops its "SignInFragment" back-stack entry
 * itself once signed in.
 */
public class SigninFragment extends Fragment {
    private AuthListener mAuthListener;
    private boolean mCloseOnSuccess;
    private EditText mEmail;
    private EditText mPassword;
    private Button mSigninButton;
    private TextView mMessage;

    /**
     * The listener and the flag are kept in fields, not in arguments. Callers that pop the entry
     * themselves, like the booking flow, pass false. With true, the fragment must have been added
     * under the back-stack name SignInFragment.
     */
    public static SigninFragment newInstance(AuthListener listener, boolean closeOnSuccess) {
        SigninFragment fragment = new SigninFragment();
        fragment.mAuthListener = listener;
        fragment.mCloseOnSuccess = closeOnSuccess;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signin, container, false);
        mEmail = (EditText) view.findViewById(R.id.signin_email);
        mPassword = (EditText) view.findViewById(R.id.signin_password);
        mSigninButton = (Button) view.findViewById(R.id.signin_button);
        mMessage = (TextView) view.findViewById(R.id.signin_message);
        mSigninButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        return view;
    }

    private void signIn() {
        // Disabling the button keeps a second login from starting while this one is pending.
        mSigninButton.setEnabled(false);
        mMessage.setText(R.string.signin_signing_in);
        CyriDorAppBase app = (CyriDorAppBase) getActivity().getApplication();
        // Only the email is trimmed; the password is sent exactly as typed.
        app.getClientSessionManager().login(mEmail.getText().toString().trim(), mPassword.getText().toString(), new JSONResponseListener() {
            @Override
            public void handleSuccess(String method, Object tag, JSONObject data) {
                mSigninButton.setEnabled(true);
                mMessage.setText(R.string.signin_signed_in);
                // The listener runs before any self-pop, so with closeOnSuccess the sign-in entry
                // is still on the back stack when it is called.
                if (mAuthListener != null) {
                    mAuthListener.onLoginSuccess();
                }
                if (mCloseOnSuccess) {
                    getFragmentManager().popBackStack("SignInFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }

            @Override
            public int handleFailure(String method, Object tag, int code) {
                mSigninButton.setEnabled(true);
                if (code == 401) {
                    mMessage.setText(R.string.signin_wrong_credentials);
                    if (mAuthListener != null) {
                        mAuthListener.onLoginFail();
                    }
                    // A 401 is answered only on screen and through onLoginFail, and the screen
                    // stays open for another try.
                    return code;
                }
                mMessage.setText("");
                // Code -1 gets the connection error text. Any other code gets the server error
                // text with the code filled in; for example, 500 gives the server error message
                // formatted with 500.
                ResponseState state = new ResponseState(code == -1 ? getString(R.string.connection_error) : getString(R.string.signin_server_error, code));
                if (mAuthListener != null) {
                    mAuthListener.onConnectionFailure(state);
                } else {
                    // Without a listener, the failure is shown here in an ErrorDialog instead.
                    ErrorDialog.newInstance(state).show(getFragmentManager(), "errordialog");
                }
                return code;
            }
        });
    }
}
