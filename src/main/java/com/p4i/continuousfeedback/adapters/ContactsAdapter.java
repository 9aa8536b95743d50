/*
 * Adapts a list of users to rows inflated from the layout resource given to the constructor, each
 * row showing one user's name in its tvUser view.
 */
package com.p4i.continuousfeedback.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.backendless.BackendlessUser;
import com.p4i.continuousfeedback.R;

import java.util.List;

/**
 * Lists contacts by their "name" property.
 */
public class ContactsAdapter extends ArrayAdapter<BackendlessUser> {
    private int mResource;
    private LayoutInflater mInflater;

    public ContactsAdapter(Context context, int resource, List<BackendlessUser> contacts) {
        super(context, resource, contacts);
        mResource = resource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; false leaves attaching it to the ListView, which
        // adds the row itself.
        View view = mInflater.inflate(mResource, parent, false);

        TextView tvUser = (TextView) view.findViewById(R.id.tvUser);
        // Every contact must carry a non-null name property, since toString is called on it
        // directly.
        tvUser.setText(getItem(position).getProperty("name").toString());

        return view;
    }
}
