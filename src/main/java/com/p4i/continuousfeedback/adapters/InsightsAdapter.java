/*
 * Lists Insights using one layout per type, and shows the other party's name, the message and the
 * creation date. The role fixed at construction decides which party that is. As SENDER the
 * recipient's name is shown, and as RECEIVER the sender's.
 */
package com.p4i.continuousfeedback.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.p4i.continuousfeedback.Constants;
import com.p4i.continuousfeedback.R;
import com.p4i.continuousfeedback.dataObjects.Insights;

import java.text.SimpleDateFormat;
import java.util.List;

public class InsightsAdapter extends ArrayAdapter<Insights> {
    /**
     * Values for userRole; any other value leaves the name field as the layout has it.
     */
    public static final int SENDER = 0;
    public static final int RECEIVER = 1;
    /**
     * Replaced on each call by the layout for the item's type. For a type that matches none of the
     * three cases, the layout used for the previous row is inflated instead, or the constructor's
     * layout on the first call.
     */
    private int mResource;
    private LayoutInflater mInflater;
    private int userRole;

    public InsightsAdapter(Context context, int resource, List<Insights> insights, int userRole) {
        super(context, resource, insights);
        mResource = resource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.userRole = userRole;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        Insights item = getItem(position);
        switch(item.getType()) {
            case Constants.CONTINUE:
                mResource = R.layout.continue_item;
                break;
            case Constants.CONSIDER:
                mResource = R.layout.consider_item;
                break;
            case Constants.REQUEST:
                mResource = R.layout.request_item;
                break;
        }

        View view = mInflater.inflate(mResource, parent, false);

        TextView tvUser = (TextView) view.findViewById(R.id.tvUser);
        if (userRole == SENDER){
            // The name property is read through toString, so the user object must carry it.
            tvUser.setText(item.getToUser().getProperty("name").toString());
        }
        else if (userRole == RECEIVER){
            tvUser.setText(item.getFromUser().getProperty("name").toString());
        }

        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        tvMessage.setText(item.getMessage());


        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");
        TextView tvInsightDate = (TextView)view.findViewById(R.id.tvInsightDate);
        tvInsightDate.setText(dateFormat.format(item.getCreated()));


        return view;
    }
}
