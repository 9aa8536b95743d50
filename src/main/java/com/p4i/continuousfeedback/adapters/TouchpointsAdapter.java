/*
 * Lists TouchPoints, each showing the other person of its underlying insight and its meeting
 * status. A new row is inflated from the constructor's layout for each position. The viewer's id
 * decides whose name appears, and a missing meeting date marks the row as pending in bold.
 */
package com.p4i.continuousfeedback.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.p4i.continuousfeedback.R;
import com.p4i.continuousfeedback.dataObjects.TouchPoints;

import java.text.SimpleDateFormat;
import java.util.List;

public class TouchpointsAdapter extends ArrayAdapter<TouchPoints> {
    private int mResource;
    private LayoutInflater mInflater;
    /**
     * Compared with the object id of the insight's sender: on a match the viewer sent it and the
     * recipient is named, otherwise the sender is named.
     */
    private String userId;
    private int size;

    public TouchpointsAdapter(Context context, int resource, List<TouchPoints> touchPoints, String userId) {
        super(context, resource, touchPoints);
        mResource = resource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.userId = userId;
        this.size = touchPoints.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        TouchPoints item = getItem(position);

        View view = mInflater.inflate(mResource, parent, false);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");

        TextView tvUser = (TextView) view.findViewById(R.id.tvUser);
        if (item.getInsight().getFromUser().getObjectId().equals(userId)){
            tvUser.setText(item.getInsight().getToUser().getProperty("name").toString());
        }
        else {
            tvUser.setText(item.getInsight().getFromUser().getProperty("name").toString());
        }

        TextView tvTouchpointDone = (TextView) view.findViewById(R.id.tvTouchpointDone);

        // A pending touchpoint shows its request date, so one created on 5 March reads "Richiesto
        // il 05 March" in an English locale, and the name, request and status lines all turn bold.
        // A scheduled one shows only the meeting date.
        if (item.getMeetingDate() == null){
            TextView tvTouchpointCreated = (TextView) view.findViewById(R.id.tvTouchpointCreated);
            String created = "Richiesto il " + dateFormat.format(item.getCreated());
            tvTouchpointCreated.setText(created);
            tvTouchpointCreated.setVisibility(View.VISIBLE);
            tvUser.setTypeface(null,Typeface.BOLD);
            tvTouchpointDone.setText("Meeting da fare");
            tvTouchpointCreated.setTypeface(null, Typeface.BOLD);
            tvTouchpointDone.setTypeface(null, Typeface.BOLD);
        } else {
            tvTouchpointDone.setText("Meeting il " + dateFormat.format(item.getMeetingDate()));
        }

        return view;
    }
}
