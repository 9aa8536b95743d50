/*
 * Shows the logged-in user's bot insights in a list, under the shared bottom bar, with a floating
 * button that opens NewInsightActivity. onCreate reads the cached user, sets a centred custom
 * action-bar title, builds the bottom bar and the button, and then requests the insights with
 * callback. When the data arrive, the callback builds the adapter, hides the loading gif and fills
 * the list. On failure it shows a toast and logs the fault, and the gif stays visible.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.p4i.continuousfeedback.adapters.BotInsightsAdapter;
import com.p4i.continuousfeedback.adapters.BottomBarManager;
import com.p4i.continuousfeedback.backend.BackendServiceBackendless;
import com.p4i.continuousfeedback.dataObjects.BotInsights;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class BotActivity extends AppCompatActivity {

    /**
     * Starts empty and is replaced by the response data, so the list shows nothing until the
     * backend answers.
     */
    List<BotInsights> insights = new ArrayList<>();
    ListView listView;
    BotInsightsAdapter adapter;
    BackendlessUser user;

    private AsyncCallback<BackendlessCollection<BotInsights>> callback = new AsyncCallback<BackendlessCollection<BotInsights>>() {
        @Override
        public void handleResponse(BackendlessCollection<BotInsights> response) {
            // The adapter and ListView are set up here rather than in onCreate, because the rows
            // exist only once this response arrives.
            insights = response.getData();
            adapter = new BotInsightsAdapter(BotActivity.this, R.layout.bot_item, insights);
            listView = (ListView) findViewById(R.id.list_insights);
            GifImageView gif = (GifImageView)findViewById(R.id.spin);
            gif.setVisibility(View.GONE);
            listView.setAdapter(adapter);
        }

        @Override
        public void handleFault(BackendlessFault fault) {
            Toast.makeText(BotActivity.this, "Error while retrieving insights", Toast.LENGTH_SHORT).show();
            Log.e("Retriving insights", fault.getMessage());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bot);

        user = TextFileManager.getInstance().getUser(this);

        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.actionbar_titletext_layout, null);
        // The custom centred title view replaces the default title, and the icon is set to a
        // transparent colour resource.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(//Center the textview in the ActionBar !
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        TextView textviewTitle = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);
        textviewTitle.setText("Bot");
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setIcon(R.color.transparent);

        //CREATE BOTTOM TOOLBAR
        new BottomBarManager(this, user);

        //CREATE INSIGHT FLOAT BUTTON
        FloatingActionButton floatBt = (FloatingActionButton) findViewById(R.id.floatingActionButton);

        floatBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BotActivity.this, NewInsightActivity.class);
                startActivity(intent);
            }
        });

        // The request is sent last, after setContentView, because the callback looks up
        // list_insights and spin in this layout.
        BackendServiceBackendless.getInstance().getBotInsights(user, callback);
        Log.i("Insights", "Retrieved with call");
    }
}
