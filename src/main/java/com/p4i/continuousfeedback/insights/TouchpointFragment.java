/*
 * Lists the signed-in user's touchpoints and, on a tap, opens a conversation with the other party
 * of that touchpoint's insight. onCreateView loads the user, then requests touchpoints from
 * BackendServiceBackendless with the callback field. The response is stored and passed to setList,
 * which builds the adapter, hides the spinner and sets the click handler. Unlike the insight
 * lists, one touchpoint may involve the user as either sender or recipient, so the click handler
 * works out which side to open.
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
import com.p4i.continuousfeedback.adapters.TouchpointsAdapter;
import com.p4i.continuousfeedback.backend.BackendServiceBackendless;
import com.p4i.continuousfeedback.dataObjects.TouchPoints;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class TouchpointFragment extends Fragment {
    /**
     * Null until the response arrives; the adapter and click handler read the same list.
     */
    private List<TouchPoints> touchpoints;
    private BackendlessUser user;
    private TouchpointsAdapter adapter;
    private ListView listView;
    private AsyncCallback<BackendlessCollection<TouchPoints>> callback = new AsyncCallback<BackendlessCollection<TouchPoints>>() {
        @Override
        public void handleResponse(BackendlessCollection<TouchPoints> touchPointsBackendlessCollection) {
            // Assigned before setList so row positions line up with this list.
            touchpoints = touchPointsBackendlessCollection.getData();
            setList();
        }

        @Override
        public void handleFault(BackendlessFault backendlessFault) {
            // After the screen closes the fragment has no activity to show a toast in.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "Error while retrieving touchpoints", Toast.LENGTH_SHORT).show();
            }
            Log.e("Retriving touchpoints", backendlessFault.getMessage());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_touchpoints, container, false);
        // Needed both for the request and for later comparisons in the click handler.
        user = TextFileManager.getInstance().getUser(getActivity());
        touchpointsRetrival();

        return rootView;
    }

    private void touchpointsRetrival() {
        BackendServiceBackendless.getInstance().getTouchPoints(user,callback);
        Log.i("Insights","Retrieved with call");

    }

    private void setList() {
        try {
            // The user's id is passed to the adapter alongside the list.
            adapter = new TouchpointsAdapter(getActivity(), R.layout.touchpoint_item, touchpoints,user.getUserId());
            // getView() must still return the inflated root; if not, the exception goes to the
            // catch below.
            listView = (ListView) getView().findViewById(R.id.list_touchpoints);
            GifImageView spin= (GifImageView) getView().findViewById(R.id.spin);
            // Hidden only after data arrives; a fault leaves it visible.
            spin.setVisibility(View.GONE);
            listView.setAdapter(adapter);

            //when click opens conversation
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Gson gson=new Gson();
                    Intent intent = new Intent(getActivity(), ConversationActivity.class);
                    // Compares object ids rather than objects, so a user loaded separately still
                    // matches. For example, if A sent the insight to B, A's tap opens B and B's
                    // tap opens A.
                    if (touchpoints.get(position).getInsight().getFromUser().getObjectId().equals(user.getObjectId())) {
                        intent.putExtra("withUser", gson.toJson(touchpoints.get(position).getInsight().getToUser()));
                    } else {
                        // Also covers insights where the signed-in user is the recipient.
                        intent.putExtra("withUser", gson.toJson(touchpoints.get(position).getInsight().getFromUser()));
                    }

                    startActivity(intent);
                }
            });
        } catch (Exception e) {
            // Failures while building the list are only logged.
            Log.e("List", "Error", e);
        }

    }
}
