/*
 * Shows the signed-in user's contacts in a list and lets the user open a conversation with one or
 * start a new insight. onCreate reads the user from TextFileManager and fires an asynchronous
 * contacts request. It then sets up the action bar, the bottom bar and the floating button while
 * that request runs. When the contacts arrive, the callback fills the list, hides the spinner,
 * sends item taps to ConversationActivity and stores the contacts back through TextFileManager.
 */
package com.p4i.continuousfeedback;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.google.gson.Gson;
import com.p4i.continuousfeedback.adapters.BottomBarManager;
import com.p4i.continuousfeedback.adapters.ContactsAdapter;
import com.p4i.continuousfeedback.backend.BackendServiceBackendless;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class PeopleActivity extends AppCompatActivity {

    BackendlessUser user;
    /**
     * Starts empty and is replaced by the response list. The adapter and the item-click handler
     * both read this same list, so a tapped list position maps directly to an index here.
     */
    List<BackendlessUser> contacts = new ArrayList<>();
    ListView listContacts;
    ContactsAdapter contactsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people);

        user = TextFileManager.getInstance().getUser(this);

        // The request is asynchronous, so the UI setup below runs before the contacts arrive.
        // getContactsCall is already set at this point because field initializers run when the
        // activity is constructed.
        contactsRetrival();

        //setup di the ActionBar
        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.actionbar_titletext_layout, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        TextView textView = (TextView)viewActionBar.findViewById(R.id.actionbar_textview);
        textView.setText("Contatti");
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        // The icon is set to a transparent colour resource, so no visible icon appears beside the
        // centred custom title.
        abar.setIcon(R.color.transparent);

        new BottomBarManager(this, user);

        // The button opens NewInsightActivity and does not depend on the contacts having loaded.
        FloatingActionButton floatBt = (FloatingActionButton) findViewById(R.id.floatingActionButton);
        floatBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PeopleActivity.this, NewInsightActivity.class);
                startActivity(intent);
            }
        });
    }



    private void contactsRetrival() {

        BackendServiceBackendless.getInstance().getContacts(user, getContactsCall);
        Log.i("Contacts", "Retrieved with call");
    }

    /**
     * On success this builds the list from the returned data. On failure only a toast is shown,
     * and the loading spinner stays visible because nothing hides it.
     */
    private AsyncCallback<BackendlessCollection<BackendlessUser>> getContactsCall = new AsyncCallback<BackendlessCollection<BackendlessUser>>() {
        @Override
        public void handleResponse(BackendlessCollection<BackendlessUser> response) {
            contacts = response.getData();
            contactsAdapter = new ContactsAdapter(PeopleActivity.this, R.layout.contact_item, contacts);
            listContacts = (ListView)findViewById(R.id.contactsList);
            GifImageView progress = (GifImageView) findViewById(R.id.spin);
            progress.setVisibility(View.GONE);
            listContacts.setAdapter(contactsAdapter);

            listContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Gson gson = new Gson();
                    Intent intent = new Intent(PeopleActivity.this, ConversationActivity.class);
                    // The tapped contact is passed as a JSON string under the "withUser" key, so
                    // the receiving screen has to read it back from JSON.
                    intent.putExtra("withUser", gson.toJson(contacts.get(position)));
                    startActivity(intent);
                }
            });

            // The fetched list is cached locally only after it has been shown.
            TextFileManager.getInstance().setContacts(PeopleActivity.this, contacts);
        }

        @Override
        public void handleFault(BackendlessFault fault) {
            Toast.makeText(PeopleActivity.this, "Cannot retrive contacts. Please restart the app.", Toast.LENGTH_SHORT).show();

        }
    };
}
