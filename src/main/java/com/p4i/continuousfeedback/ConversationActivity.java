/*
 * Shows the insights exchanged between the logged-in user and another user, who arrives as JSON in
 * the "withUser" extra. It also lets the parties request a touchpoint or mark one as held.
 * onCreate decodes withUser, reads the cached user, titles the action bar with withUser's name,
 * starts the fetch, and wires the floating button to NewInsightActivity with that name. The fetch
 * callback fills the list, hides the loading gif, and only then attaches list_listener, which
 * reads insights, adapter and user.
 */
package com.p4i.continuousfeedback;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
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
import com.p4i.continuousfeedback.adapters.ConversationAdapter;
import com.p4i.continuousfeedback.backend.BackendServiceBackendless;
import com.p4i.continuousfeedback.dataObjects.Insights;
import com.p4i.continuousfeedback.dataObjects.TouchPoints;

import java.util.Calendar;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class ConversationActivity extends AppCompatActivity {

    private BackendlessUser user;
    private BackendlessUser withUser;
    private List<Insights> insights;
    private ListView listView;
    private ConversationAdapter adapter;

    private AsyncCallback<BackendlessCollection<Insights>> callback = new AsyncCallback<BackendlessCollection<Insights>>() {
        @Override
        public void handleResponse(BackendlessCollection<Insights> response) {
            insights = response.getData();
            // The logged-in user's id is passed to the adapter along with the conv_left row
            // layout.
            adapter = new ConversationAdapter(ConversationActivity.this, R.layout.conv_left, insights, user.getUserId());
            listView = (ListView) findViewById(R.id.list_insights);
            GifImageView gif = (GifImageView)findViewById(R.id.spin);
            gif.setVisibility(View.GONE);
            listView.setAdapter(adapter);
            // The click listener is attached only after insights and adapter exist, because it
            // indexes into insights and calls adapter.notifyDataSetChanged.
            listView.setOnItemClickListener(list_listener);
            // Moves the list to its last insight, so the newest end of the loaded data is visible
            // when it opens.
            listView.setSelection(adapter.getCount() - 1);
        }

        @Override
        public void handleFault(BackendlessFault fault) {
            Toast.makeText(ConversationActivity.this, "Error while retrieving insights", Toast.LENGTH_SHORT).show();
            Log.e("Retriving insights", fault.getMessage());
        }
    };

    private AdapterView.OnItemClickListener list_listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // Kept final so the second dialog's listener can reach the same insight when the user
            // answers later.
            final Insights insight = insights.get(position);
            // Only the recipient of an insight, matched by objectId, is offered a touchpoint
            // request. The other party can still reach the "already done" check below.
            if (insight.getToUser().getObjectId().equals(user.getObjectId())) {
                Log.i("Insight user", insight.getToUser().getObjectId());
                Log.i("Logged user", user.getObjectId());
                // Shows the request dialog only while the insight has no touchpoint. The Italian
                // prompt names the sender taken from the "name" property.
                if(insight.getTouchpoint() == null) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ConversationActivity.this);
                    alertDialog.setMessage("Voui richiedere a " + insight.getFromUser().getProperty("name") + " un touchpoint su questo insight?");
                    alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Builds a touchpoint stamped with the current time and linked to the
                            // tapped insight, then sends it. It is attached locally too, so the
                            // row redraws without fetching again.
                            TouchPoints touchPoint = new TouchPoints();
                            touchPoint.setCreated(Calendar.getInstance().getTime());
                            touchPoint.setInsight(insights.get(position));
                            BackendServiceBackendless.getInstance().sendTouchpoint(touchPoint);
                            insights.get(position).setTouchpoint(touchPoint);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    alertDialog.create();
                    alertDialog.show();
                }
            }
            // Reads the current state rather than the state before the dialog above. Dialogs do
            // not block, so a touchpoint created by the request dialog is seen only on a later
            // tap. A touchpoint with no meeting date yet offers to record that the meeting took
            // place.
            if(insights.get(position).getTouchpoint() != null && insights.get(position).getTouchpoint().getMeetingDate() == null) {
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ConversationActivity.this);
                alertDialog.setMessage("Avete già fatto il touchpoint?");
                alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Sets the meeting date to now on the existing touchpoint and saves it
                        // with saveTouchpoint, not sendTouchpoint, before refreshing the row.
                        TouchPoints touchPoint = insight.getTouchpoint();
                        touchPoint.setMeetingDate(Calendar.getInstance().getTime());
                        BackendServiceBackendless.getInstance().saveTouchpoint(touchPoint);
                        insights.get(position).setTouchpoint(touchPoint);
                        adapter.notifyDataSetChanged();
                    }
                });
                alertDialog.create();
                alertDialog.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        Gson gson = new Gson();
        // withUser is rebuilt from the JSON extra, and its "name" property is used for the title
        // and for the compose button.
        withUser = gson.fromJson(getIntent().getStringExtra("withUser"), BackendlessUser.class);
        user = TextFileManager.getInstance().getUser(this);

        //CONFIGURE ACTION BAR
        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.actionbar_titletext_layout, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(//Center the textview in the ActionBar !
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        TextView textviewTitle = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);
        textviewTitle.setText(withUser.getProperty("name").toString());
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setIcon(R.color.transparent);
        abar.setHomeButtonEnabled(true);
        abar.setDisplayHomeAsUpEnabled(true);

        conversationRetrival();

        //CREATE INSIGHT FLOAT BUTTON
        FloatingActionButton floatBt = (FloatingActionButton) findViewById(R.id.floatingActionButton);

        floatBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConversationActivity.this, NewInsightActivity.class);
                // NewInsightActivity prefills its recipient field with this name and matches
                // recipients by whole name.
                intent.putExtra("toUser", withUser.getProperty("name").toString());
                startActivity(intent);
            }
        });

    }

    private void conversationRetrival() {
        // Results go to callback, which fills the list and enables item clicks.
        BackendServiceBackendless.getInstance().getConversationInsights(user, withUser, callback);
        Log.i("Insights", "Retrieved with call");
    }
}
