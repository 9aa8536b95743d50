/*
 * Shows the insights the signed-in user has sent and opens a conversation with the recipient when
 * a row is tapped. onCreateView reads the stored user and starts the sent-insights request,
 * passing the shared callback. On success the callback keeps the returned list and calls setList,
 * which fills the ListView, hides the spinner and sets the click handler. A fault only shows a
 * toast, when an activity exists, and logs the message.
 */
package com.p4i.continuousfeedback.insights;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.google.gson.Gson;
import com.p4i.continuousfeedback.ConversationActivity;
import com.p4i.continuousfeedback.R;
import com.p4i.continuousfeedback.TextFileManager;
import com.p4i.continuousfeedback.adapters.InsightsAdapter;
import com.p4i.continuousfeedback.backend.BackendServiceBackendless;
import com.p4i.continuousfeedback.dataObjects.Insights;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class SentFragment extends Fragment {
    private BackendlessUser user;
    private InsightsAdapter adapter;
    private ListView listView;
    /**
     * Null until handleResponse assigns it; each response replaces it.
     */
    private List<Insights> insights;
    private AsyncCallback<BackendlessCollection<Insights>> callback = new AsyncCallback<BackendlessCollection<Insights>>() {
        @Override
        public void handleResponse(BackendlessCollection<Insights> insightsBackendlessCollection) {
            // Kept in a field because the click handler indexes into it after setList returns.
            insights = insightsBackendlessCollection.getData();
            setList();
        }

        @Override
        public void handleFault(BackendlessFault backendlessFault) {
            // After the screen closes the fragment has no activity to show a toast in.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "Error while retrieving insights", Toast.LENGTH_SHORT).show();
            }
            Log.e("Retriving insights", backendlessFault.getMessage());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sent, container, false);
        // Read before the request, since getSentInsights is given this user.
        user = TextFileManager.getInstance().getUser(getActivity());
        // Only starts the request; the list is filled later from the callback, once the view
        // exists.
        insightsRetrival();

        return rootView;
    }

    private void insightsRetrival() {
        BackendServiceBackendless.getInstance().getSentInsights(user, callback);
        Log.i("Insights", "Retrieved with call");
    }


    private void setList() {
        try {
            // As SENDER, so each row names the recipient. The layout and adapter are otherwise
            // shared with ReceivedFragment.
            adapter = new InsightsAdapter(getActivity(), R.layout.continue_item, insights, InsightsAdapter.SENDER);
            // Relies on getView() being non-null; otherwise the catch below absorbs the exception.
            listView = (ListView) getView().findViewById(R.id.list_insights);
            GifImageView spin = (GifImageView) getView().findViewById(R.id.spin);
            // Hidden only on success, so a failed load leaves the spinner showing.
            spin.setVisibility(View.GONE);
            listView.setAdapter(adapter);

            //when click opens conversation
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Gson gson=new Gson();
                    Intent intent = new Intent(getActivity(), ConversationActivity.class);
                    // Position indexes the same list the adapter shows, so the tapped row's
                    // recipient is the one passed on as JSON.
                    intent.putExtra("withUser", gson.toJson(insights.get(position).getToUser()));

                    startActivity(intent);
                }
            });
        } catch (Exception e) {
            // Errors are logged and swallowed; no toast is shown for them.
            Log.e("List", "Error", e);
        }
    }
}
