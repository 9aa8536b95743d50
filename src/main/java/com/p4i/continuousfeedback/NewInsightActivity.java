/*
 * Composes an insight of the selected type and sends it to the contacts named in the recipient
 * field. onCreate prefills the recipient from the "toUser" extra, sets the title and type buttons,
 * and then obtains the user from the cache or from the stored login. Only after that does it load
 * contacts and wire the send button. The contacts callback builds nameContacts in the same order
 * as contacts and feeds the autocomplete. Sending matches names to indexes, calls sendInsight for
 * each match, and opens PeopleActivity if anything was sent.
 */
package com.p4i.continuousfeedback;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.local.UserIdStorageFactory;
import com.backendless.persistence.local.UserTokenStorageFactory;
import com.p4i.continuousfeedback.backend.BackendServiceBackendless;
import com.p4i.continuousfeedback.dataObjects.Insights;

import java.util.Arrays;
import java.util.List;

/**
 * Composes an insight of the chosen type. It is sent to every contact whose name is one of the
 * comma-separated names in the recipient field.
 */
public class NewInsightActivity extends AppCompatActivity {

    /**
     * contacts and nameContacts share indexes: nameContacts[i] is the name of contacts.get(i). The
     * send loop and sendInsight depend on this.
     */
    private List<BackendlessUser> contacts;
    private String[] nameContacts;
    private AutoCompleteTextView toField;
    private EditText txtMess;
    /**
     * Starts as CONTINUE, is changed only by the three type buttons, and is read whenever an
     * insight is built.
     */
    private int type = Constants.CONTINUE;
    private BackendlessUser user;
    private AsyncCallback<BackendlessCollection<BackendlessUser>> getContactsCall = new AsyncCallback<BackendlessCollection<BackendlessUser>>() {
        @Override
        public void handleResponse(BackendlessCollection<BackendlessUser> response) {
            contacts = response.getData();
            setNameContacts();
        }

        @Override
        public void handleFault(BackendlessFault fault) {
            Toast.makeText(NewInsightActivity.this, "Cannot retrive contacts", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_insight);

        toField = (AutoCompleteTextView) findViewById(R.id.toField);
        txtMess = (EditText) findViewById(R.id.messageField);

        // When a recipient is prefilled, focus moves straight to the message field.
        if (getIntent().getStringExtra("toUser") != null) {
            toField.setText(getIntent().getStringExtra("toUser"));
            txtMess.requestFocus();
        }

        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.actionbar_titletext_layout, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(//Center the textview in the ActionBar !
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        TextView textviewTitle = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);
        textviewTitle.setText("Nuovo Insight");
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setIcon(R.color.transparent);
        abar.setHomeButtonEnabled(true);
        abar.setDisplayHomeAsUpEnabled(true);

        setButtonsType();

        user = TextFileManager.getInstance().getUser(this);
        // With no cached user, the user is restored from the stored login (token and user id) before
        // loading contacts.
        // The send button is wired only once a user exists. Without a token, or if the lookup
        // fails, LoginActivity opens.
        if(user == null) {
            String userToken = UserTokenStorageFactory.instance().getStorage().get();
            if(userToken != null && !userToken.equals("")) {
                String userId = UserIdStorageFactory.instance().getStorage().get();
                // Restores the user from the stored id, caches it, and then proceeds exactly as
                // the cached-user branch does.
                BackendServiceBackendless.getInstance().getUser(userId, new AsyncCallback<BackendlessUser>() {
                    @Override
                    public void handleResponse(BackendlessUser response) {
                        user = response;
                        TextFileManager.getInstance().saveUser(NewInsightActivity.this, user);
                        getContacts();
                        setSendButton();
                    }

                    @Override
                    public void handleFault(BackendlessFault fault) {
                        Intent intent = new Intent(NewInsightActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }
        } else {
            getContacts();
            setSendButton();
        }
    }

    private void setSendButton() {
        Button sendButton = (Button) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // contacts may not be loaded yet
                if (nameContacts == null) {
                    return;
                }
                String message = txtMess.getText().toString();
                String toStr = toField.getText().toString();
                // Becomes true on the first match. With no match, nothing is sent and the screen
                // stays open.
                Boolean done = false;
                // Matching is by whole name, so one tap can send several insights. For example,
                // text "AB, CD" sends to contacts AB and CD, and text "ABC" not to contact AB.
                List<String> toNames = Arrays.asList(toStr.trim().split("\\s*,\\s*"));
                for (int i = 0; i < nameContacts.length; i++) {
                    // Every index is checked, so two contacts sharing a listed name both receive
                    // the insight.
                    if (toNames.contains(nameContacts[i])) {
                        sendInsight(i, message);
                        done = true;
                    }
                }
                // Navigates to PeopleActivity only after at least one insight has been sent.
                if(done) {
                    Intent intent = new Intent(NewInsightActivity.this, PeopleActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    private void sendInsight(int position, String message) {
        // Each call builds a new insight from the current user, the contact at the given index,
        // the type selected now and the message text. It is sent without a callback, so the
        // outcome is not observed here.
        Insights insight = new Insights();
        insight.setFromUser(user);
        insight.setToUser(contacts.get(position));
        insight.setType(type);
        insight.setMessage(message);
        BackendServiceBackendless.getInstance().sendInsight(insight);
    }

    private void getContacts() {
        BackendServiceBackendless.getInstance().getContacts(user, getContactsCall);
        Log.i("Contacts", "Retrieved with call");
    }

    private void setNameContacts() {
        // Rebuilt as a whole on each contacts response, taking each name from the "name" property
        // in contact order.
        nameContacts = new String[contacts.size()];
        for (int i = 0; i < contacts.size(); i++) {
            nameContacts[i] = contacts.get(i).getProperty("name").toString();
        }
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, nameContacts);
        toField.setAdapter(adapter);
        Log.i("done", "done");
    }

    /**
     * Each listener acts only when its type differs from the current one, so tapping the selected
     * button does nothing. The selected button gets its drawable ending in p, and the other two
     * get their plain drawables, so exactly one button looks selected.
     */
    private void setButtonsType() {
        final ImageView btContinue = (ImageView) findViewById(R.id.btContinue);
        final ImageView btConsider = (ImageView) findViewById(R.id.btConsider);
        final ImageView btRequest = (ImageView) findViewById(R.id.btRequest);

        btContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type != Constants.CONTINUE) {
                    type = Constants.CONTINUE;
                    btContinue.setImageDrawable(getDrawable(R.drawable.ccontinuep));
                    btConsider.setImageDrawable(getDrawable(R.drawable.cconsider));
                    btRequest.setImageDrawable(getDrawable(R.drawable.crequest));
                }
            }
        });

        btConsider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type != Constants.CONSIDER) {
                    type = Constants.CONSIDER;
                    btContinue.setImageDrawable(getDrawable(R.drawable.ccontinue));
                    btConsider.setImageDrawable(getDrawable(R.drawable.cconsiderp));
                    btRequest.setImageDrawable(getDrawable(R.drawable.crequest));
                }
            }
        });

        btRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type != Constants.REQUEST) {
                    type = Constants.REQUEST;
                    btContinue.setImageDrawable(getDrawable(R.drawable.ccontinue));
                    btConsider.setImageDrawable(getDrawable(R.drawable.cconsider));
                    btRequest.setImageDrawable(getDrawable(R.drawable.crequestp));
                }
            }
        });
    }
}
