// Stand-in for the Cocos2d-x engine's activity. It puts onCreateView()'s view in the content and
// carries the Google Play games sign-in helper: a sign-in screen opened for a result, whose
// account signs the client in.
package org.cocos2dx.lib;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class Cocos2dxActivity extends Activity {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";
    private static final String EXTRA_REQUESTED_CLIENTS = "requested_clients";
    private static final int RC_SIGN_IN = 9001;

    private final GoogleApiClient mGoogleApiClient = new GoogleApiClient();
    private int mRequestedClients;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the engine, which also loads its native library and sets up the renderer here,
        // this stub only shows the view.
        FrameLayout frame = new FrameLayout(this);
        frame.addView(onCreateView());
        setContentView(frame);
    }

    public abstract Cocos2dxGLSurfaceView onCreateView();

    public abstract void onSignInSucceeded();

    public abstract void onSignInFailed();

    /** The bit mask of the game service clients that sign-in asks for. */
    public void setRequestedClients(int clients) {
        mRequestedClients = clients;
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    public boolean isSignedIn() {
        return mGoogleApiClient.isConnected();
    }

    /** Opens the sign-in screen; its result arrives in onActivityResult. */
    public void beginUserInitiatedSignIn() {
        Intent i = new Intent(ACTION_SIGN_IN);
        i.putExtra(EXTRA_REQUESTED_CLIENTS, mRequestedClients);
        startActivityForResult(i, RC_SIGN_IN);
    }

    public void signOut() {
        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        String account = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (resultCode == RESULT_OK && account != null) {
            mGoogleApiClient.connect(account);
            onSignInSucceeded();
        } else {
            onSignInFailed();
        }
    }
}
