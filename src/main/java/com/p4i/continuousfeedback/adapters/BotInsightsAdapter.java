/*
 * Renders each BotInsights item of a list as its own row: the row is built from the layout
 * resource given to the constructor, its bubble colour and icon are chosen from the item's type,
 * and its message and creation date are filled in. The adapter keeps only the resource id and the
 * inflater, while ArrayAdapter holds the item list that getItem reads.
 */
package com.p4i.continuousfeedback.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.p4i.continuousfeedback.Constants;
import com.p4i.continuousfeedback.R;
import com.p4i.continuousfeedback.dataObjects.BotInsights;

import java.text.SimpleDateFormat;
import java.util.List;

public class BotInsightsAdapter extends ArrayAdapter<BotInsights> {
    /**
     * Layout id given at construction; every row is inflated from it.
     */
    private int mResource;
    private LayoutInflater mInflater;

    public BotInsightsAdapter(Context context, int resource, List<BotInsights> insights) {
        super(context, resource, insights);
        mResource = resource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is never read, so nothing set on
        // an earlier row can carry over to this one.
        View view = mInflater.inflate(mResource, parent, false);

        BotInsights item = getItem(position);

        //Mette il colore background e l'immagine relativa al tipo di insights (cambia colore in base al tipo)
        RelativeLayout bubble = (RelativeLayout) view.findViewById(R.id.bubble);
        ImageView typeIcon = (ImageView) view.findViewById(R.id.type_icon);
        // A type that matches none of the three cases leaves the bubble colour and the icon as the
        // layout defines them.
        switch(item.getType()) {
            case Constants.CONTINUE:
                bubble.setBackgroundColor(getContext().getResources().getColor(R.color.green_back_continue));
                typeIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.back_continue));
                break;
            case Constants.CONSIDER:
                bubble.setBackgroundColor(getContext().getResources().getColor(R.color.orange_back_consider));
                typeIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.back_consider));
                break;
            case Constants.REQUEST:
                bubble.setBackgroundColor(getContext().getResources().getColor(R.color.yellow_back_request));
                typeIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.back_request));
                break;
        }

        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        tvMessage.setText(item.getMessage());

        // Day as two digits and the full month name in the default locale, so a creation date of 5
        // March formats as "05 March" in English.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");
        TextView tvInsightDate = (TextView)view.findViewById(R.id.tvInsightDate);
        tvInsightDate.setText(dateFormat.format(item.getCreated()));


        return view;
    }
}
