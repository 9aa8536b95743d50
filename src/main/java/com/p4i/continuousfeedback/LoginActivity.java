/*
 * Entry screen that initializes Backendless. If a stored session token and user id both exist, it
 * goes straight to InsightsActivity; otherwise it prepares the login form. On login, the password
 * is checked for emptiness and the backend login runs with a loading callback. On success, the
 * user's "deviceId" property is made to match this device's messaging id, saving the user first
 * when it differs. The user is then cached through TextFileManager and InsightsActivity opens.
 * Faults from the login or the save are shown in a long toast.
 */
package com.p4i.continuousfeedback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.local.UserIdStorageFactory;
import com.backendless.persistence.local.UserTokenStorageFactory;
import com.p4i.continuousfeedback.backend.BackendServiceBackendless;
import com.p4i.continuousfeedback.backend.BackendSettings;
import com.p4i.continuousfeedback.insights.InsightsActivity;

public class LoginActivity extends Activity {

    /**
     * Runs after the user with an updated deviceId is saved. It caches the saved response and
     * continues to InsightsActivity, as the unchanged-device path does directly.
     */
    private AsyncCallback<BackendlessUser> idSavingCallback = new AsyncCallback<BackendlessUser>() {
        @Override
        public void handleResponse(BackendlessUser response) {
            TextFileManager.getInstance().saveUser(LoginActivity.this, response);
            Intent intent = new Intent(LoginActivity.this, InsightsActivity.class);
            startActivity(intent);
        }

        @Override
        public void handleFault(BackendlessFault fault) {
            Toast.makeText(LoginActivity.this, fault.getMessage(), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Runs first so that the storage reads and messaging calls below use this app's settings.
        Backendless.initApp(this,
                BackendSettings.APPLICATION_ID, BackendSettings.ANDROID_SECRET_KEY, BackendSettings.VERSION);


        String userToken = UserTokenStorageFactory.instance().getStorage().get();
        String userId = UserIdStorageFactory.instance().getStorage().get();

        // A null or empty value in either the token or the user id counts as no session and leads
        // to the login form.
        if (userToken == null || userToken.equals("") || userId == null || userId.equals("")) {
            //Register device for push notifications
            Backendless.Messaging.registerDevice(BackendSettings.SENDER_ID);
            //SetLoginButton
            Button loginButton = (Button) findViewById(R.id.loginButton);
            loginButton.setOnClickListener(createLoginButtonListener());

            // On this no-session path, the local data kept by TextFileManager is cleared.
            TextFileManager.getInstance().deleteEverything(LoginActivity.this);
        } else {
            Intent intent = new Intent(LoginActivity.this, InsightsActivity.class);
            startActivity(intent);
        }
    }

    private View.OnClickListener createLoginButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText emailField = (EditText) findViewById(R.id.emailField);
                EditText passwordField = (EditText) findViewById(R.id.passwordField);
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();

                if (isValidLogin(email, password)) {
                    LoadingCallback<BackendlessUser> loginCallback = new LoadingCallback<BackendlessUser>(LoginActivity.this, "Logging in") {
                        @Override
                        public void handleResponse(BackendlessUser response) {
                            Log.i("Login", "Logged in");
                            // A missing deviceId, or one that differs from the current
                            // Backendless.Messaging.DEVICE_ID, is overwritten and saved before
                            // navigating. Both branches end with the user cached and
                            // InsightsActivity started.
                            String deviceId = (String) response.getProperty("deviceId");
                            if(deviceId == null || !deviceId.equals(Backendless.Messaging.DEVICE_ID)) {
                                response.setProperty("deviceId", Backendless.Messaging.DEVICE_ID);
                                BackendServiceBackendless.getInstance().saveUser(response, idSavingCallback);
                            } else {
                                TextFileManager.getInstance().saveUser(LoginActivity.this, response);
                                Intent intent = new Intent(LoginActivity.this, InsightsActivity.class);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            Toast.makeText(LoginActivity.this, fault.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    };
                    // showLoading is called before login is requested, with "Logging in" as the
                    // message passed to the callback.
                    loginCallback.showLoading();
                    BackendServiceBackendless.getInstance().login(email, password, loginCallback);
                }
            }
        };
    }

    /**
     * Only the password is checked: an empty one shows a toast and blocks the login call. The
     * email is passed on unchecked.
     */
    private boolean isValidLogin(String email, String password) {
        boolean toReturn = true;
        if (password.isEmpty()) {
            Toast.makeText(LoginActivity.this, "La password non valida", Toast.LENGTH_LONG).show();
            toReturn = false;
        }
        return toReturn;
    }
}
