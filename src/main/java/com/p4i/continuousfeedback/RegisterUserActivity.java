/*
 * Lets the logged-in user register a new account. onCreate loads the current user from
 * TextFileManager, builds the bottom bar and a centred custom action-bar title, initialises
 * Backendless and attaches the register button listener. On click, the email is validated, a
 * random 12-digit password is generated, and registerUser sends the new account to
 * Backendless.UserService. When registration succeeds, a welcome bot insight goes to the new user
 * and the credentials are emailed to them. Only a successful email opens AdminActivity, and each
 * failure ends the chain with a toast.
 */
package com.p4i.continuousfeedback;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.p4i.continuousfeedback.adapters.BottomBarManager;
import com.p4i.continuousfeedback.backend.BackendServiceBackendless;
import com.p4i.continuousfeedback.backend.BackendSettings;
import com.p4i.continuousfeedback.dataObjects.BotInsights;

import java.security.SecureRandom;

public class RegisterUserActivity extends AppCompatActivity {

    /**
     * User read from the local file in onCreate. Its "name" property is quoted as the inviter in
     * the credentials email, so onCreate must have loaded it before a registration response
     * arrives.
     */
    private BackendlessUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user);

        //Recupero dati da file
        user = TextFileManager.getInstance().getUser(this);

        //Creazione bottom navbar
        BottomBarManager bottomBarManager = new BottomBarManager(this, user);

        // Hides the default title and shows the inflated layout's text view instead, centred by
        // the WRAP_CONTENT/MATCH_PARENT/CENTER params.
        ActionBar actionBar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.actionbar_titletext_layout, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ((TextView)viewActionBar.findViewById(R.id.actionbar_textview)).setText("Registrazione utente");
        actionBar.setCustomView(viewActionBar, params);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(R.color.transparent);
        actionBar.setHomeButtonEnabled(true);

        // Must run before any click, because registerUser calls Backendless.UserService, which
        // relies on this initialisation.
        Backendless.initApp(this, BackendSettings.APPLICATION_ID, BackendSettings.ANDROID_SECRET_KEY, BackendSettings.VERSION);

        //Creo il bottone di registrazione
        Button registerButton = (Button) findViewById(R.id.registerButton);

        //Creo l'on click listener, in particolare registro l'utente
        View.OnClickListener registerButtonClickListener = createRegisterButtonClickListener();

        //Setto la on click al bottone
        registerButton.setOnClickListener(registerButtonClickListener);
    }

    /**
     * Only the email decides the result. Validator.isEmailValid shows its own toast ("Email is
     * empty" or "Email not valid") before returning false, so callers need not report the failure.
     */
    public boolean isRegistrationValuesValid(CharSequence name, CharSequence email)
    {
        //Controllo che l'email sia valido
        return Validator.isEmailValid(this,email);
    }

    /**
     * TextUtils.equals also treats two nulls as equal. On a mismatch the toast is shown here and
     * false is returned, so the caller only has to stop.
     */
    public boolean isPasswordsMatch(CharSequence password, CharSequence passwordConfirm)
    {
        if (!TextUtils.equals(password,passwordConfirm)) {
            Toast.makeText(this, "Passwords don't match", Toast.LENGTH_LONG).show();
            return false;
        } else return true;
    }

    //Metodo che registra l'utente e richiama la callback passata con l'utente registrato
    public void registerUser(String name, String email, String password, Boolean admin, AsyncCallback<BackendlessUser> registrationCallback) {

        // A new local object that shadows the field, so the logged-in user is never modified.
        // Email and password are the login credentials, while "name" and "admin" are stored as
        // extra user properties.
        BackendlessUser user = new BackendlessUser();
        user.setEmail( email );
        user.setPassword( password );
        user.setProperty("name", name);
        user.setProperty("admin", admin);

        // Returns at once, and the outcome arrives later in registrationCallback's handleResponse
        // or handleFault.
        Backendless.UserService.register( user, registrationCallback);
    }

    // Creo il metodo che registra l'utente dopo aver fatto la validazione dell'email
    private View.OnClickListener createRegisterButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                EditText nameField = (EditText) findViewById(R.id.nameField);
                EditText emailField = (EditText) findViewById(R.id.emailField);
                CheckBox adminBox = (CheckBox) findViewById(R.id.checkBoxAdmin);

                final CharSequence name = nameField.getText();
                final CharSequence email = emailField.getText();
                // The three values are final so the anonymous callbacks below can still use them
                // when the server answers.
                final Boolean admin = adminBox.isChecked();

                //Se l'indirizzo email è valido, allora registro
                if (isRegistrationValuesValid(name, email)) {
                    // Password temporanea di 12 cifre (100000000000-999999999999)
                    long passwordTemp = (new SecureRandom().nextLong() >>> 1) % 900000000000L + 100000000000L;
                    // Kept as a String because the same value is both registered as the password
                    // and sent in the email. Shifting right by one clears the sign bit, so the
                    // remainder is never negative. For example, a shifted value of
                    // 1,900,000,000,005 gives remainder 100,000,000,005, and adding
                    // 100,000,000,000 gives 200,000,000,005.
                    final String password = Long.toString(passwordTemp);
                    LoadingCallback<BackendlessUser> registerCallback = new LoadingCallback<BackendlessUser>(RegisterUserActivity.this,"Registrazione in corso...") {
                        @Override
                        public void handleResponse(BackendlessUser response) {
                            super.handleResponse(response);
                            // Runs only after the server has created the account. The welcome
                            // insight is addressed to the returned user object, so it carries the
                            // new user's server identity.
                            BotInsights benvenuto = new BotInsights();
                            benvenuto.setType(Constants.CONTINUE);
                            benvenuto.setMessage("Benvenuto su Gimme4, la nuova piattaforma per il continuous feedback aziendale. Mi presento, io sono il tuo bot personale! Ti darò insights sul tuo utilizzo dell'app. Stay tuned!");
                            benvenuto.setToUser(response);
                            // No callback is passed here, so the email step starts without waiting
                            // for the insight to be delivered.
                            BackendServiceBackendless.getInstance().sendBotInsight(benvenuto);
                            // The message puts the plain password next to the email address,
                            // because the new user has no other way to learn it.
                            String message = "Gentile " + name + ",\n" +
                                    "sei stato/a invitato/a da " + RegisterUserActivity.this.user.getProperty("name") +
                                    " su Gimme4, la nuova app per il continuous feedback aziendale. Devi accedere con le seguenti credenziali:\n\nEmail: " + email + "\nPassword: " + password + "\n\nPotrai cambiare la password al primo accesso.\n\n" +
                                    "Se hai un device android, puoi scaricare l'app sul Google Play Store al link http://links.example/app.\n" +
                                    "Se proprio non hai un device android puoi utilizzarla da PC scaricando l'emulatore Genymotion (free for personal use), facendo partire un virtual device android (ad esempio Samsung S7), scaricando l'apk dell'app al link http://links.example/apk e trascinandolo all'interno del device.";
                            // Navigation to AdminActivity waits for this send to succeed. If it
                            // fails, the account already exists but the user stays on this screen
                            // with only a toast.
                            BackendServiceBackendless.getInstance().sendTextEmail("Benvenuto su Gimme4", message, email.toString(), new AsyncCallback<Void>() {
                                @Override
                                public void handleResponse(Void response) {
                                    Toast.makeText(RegisterUserActivity.this, String.format("Successfully registered"), Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(RegisterUserActivity.this, AdminActivity.class);
                                    startActivity(intent);
                                }

                                @Override
                                public void handleFault(BackendlessFault fault) {
                                    Toast.makeText(RegisterUserActivity.this, String.format("Errore durante l'invio delle credenziali"), Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            // Reached when the server rejects the registration, so no insight or
                            // email is sent.
                            Toast.makeText(RegisterUserActivity.this, String.format("Errore durante la registrazione del nuovo utente"), Toast.LENGTH_LONG).show();
                        }
                    };
                    // The loading indicator is started before the asynchronous call, so it is
                    // visible while the request is in flight.
                    registerCallback.showLoading();
                    registerUser(name.toString(), email.toString(), password, admin, registerCallback);
                }

            }
        };
    }





}
