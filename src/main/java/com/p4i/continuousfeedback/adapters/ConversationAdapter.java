/*
 * Draws a conversation of Insights as chat bubbles. An item goes on the left when its sender's
 * user id differs from the id given to the constructor, and on the right otherwise. Its bubble
 * drawable is picked from the side and the item's type. The message and creation date are filled
 * for every item. When the item carries a touchpoint, an extra block shows either the request date
 * with a pending status, or the meeting date. The list is held by ArrayAdapter and read through
 * getItem.
 */
package com.p4i.continuousfeedback.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.p4i.continuousfeedback.Constants;
import com.p4i.continuousfeedback.R;
import com.p4i.continuousfeedback.dataObjects.Insights;

import java.text.SimpleDateFormat;
import java.util.List;

public class ConversationAdapter extends ArrayAdapter<Insights> {
    /**
     * Starts as the constructor's layout id, but every getView call overwrites it with the left or
     * right conversation layout before inflating, so the value passed in is never inflated.
     */
    private int mResource;
    private LayoutInflater mInflater;
    /**
     * Id of the viewing user, compared with each item's sender id to choose the side.
     */
    private String userId;
    private int size;

    public ConversationAdapter(Context context, int resource, List<Insights> insights, String userId) {
        super(context, resource, insights);
        mResource = resource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.userId = userId;
        this.size = insights.size();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Insights item = getItem(position);

        // Messages from other users are shown on the left
        Boolean left = !item.getFromUser().getUserId().equals(userId);

        if (left){mResource = R.layout.conv_left;}
        else {mResource = R.layout.conv_right;}


        // Inflated only once the side is known because the two layouts differ. A new row on each
        // call means a touchpoint block made visible for one item never shows up on another.
        View view = mInflater.inflate(mResource, parent, false);

        RelativeLayout bubble = (RelativeLayout) view.findViewById(R.id.bubble);


        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");

        // Left and right use separate drawables for each type; an unknown type keeps the layout's
        // own background.
        if (left) {
            switch (item.getType()) {
                case Constants.CONTINUE:
                    bubble.setBackground(getContext().getResources().getDrawable(R.drawable.green_left_bubble));
                    break;
                case Constants.CONSIDER:
                    bubble.setBackground(getContext().getResources().getDrawable(R.drawable.orange_left_bubble));
                    break;
                case Constants.REQUEST:
                    bubble.setBackground(getContext().getResources().getDrawable(R.drawable.yellow_left_bubble));
                    break;
            }
        }

        if (!left) {
            switch (item.getType()) {
                case Constants.CONTINUE:
                    bubble.setBackground(getContext().getResources().getDrawable(R.drawable.green_right_bubble));
                    break;
                case Constants.CONSIDER:
                    bubble.setBackground(getContext().getResources().getDrawable(R.drawable.orange_right_bubble));
                    break;
                case Constants.REQUEST:
                    bubble.setBackground(getContext().getResources().getDrawable(R.drawable.yellow_right_bubble));
                    break;
            }
        }



            TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
            tvMessage.setText(item.getMessage());

            TextView tvInsightDate = (TextView) view.findViewById(R.id.tvInsightDate);
            tvInsightDate.setText(dateFormat.format(item.getCreated()));

        // The touchpoint block stays as the layout defines it unless the item has a touchpoint.
        if (item.getTouchpoint() != null){
            RelativeLayout touchpointLayout = (RelativeLayout) view.findViewById(R.id.touchpointLayout);
            touchpointLayout.setVisibility(View.VISIBLE);
            TextView tvTouchpointDone = (TextView) view.findViewById(R.id.tvTouchpointDone);

            // With no meeting date the meeting is still to be held: the request date is shown with
            // a prefix, the touchpoint label goes bold and the status reads as pending. With a
            // date set, only the status line changes, showing the meeting date in the same dd MMMM
            // format.
            if (item.getTouchpoint().getMeetingDate() == null){
                TextView tvTouchpointCreated = (TextView) view.findViewById(R.id.tvTouchpointCreated);
                String created = "Richiesto il " + dateFormat.format(item.getTouchpoint().getCreated());
                tvTouchpointCreated.setText(created);
                tvTouchpointCreated.setVisibility(View.VISIBLE);
                TextView tvTouchpoint = (TextView) view.findViewById(R.id.tvTouchpoint);
                tvTouchpoint.setTypeface(null, Typeface.BOLD);
                tvTouchpointDone.setText("Meeting da fare");
            } else {
                tvTouchpointDone.setText("Meeting il " + dateFormat.format(item.getTouchpoint().getMeetingDate()));
            }
        }

        return view;
    }
    }
