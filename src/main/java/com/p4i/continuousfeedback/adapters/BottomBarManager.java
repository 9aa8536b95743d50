/*
 * Wires the bottom navigation bar of whichever activity is passed in. Each icon is found by id in
 * that activity's layout and starts a different activity when clicked. The admin entry is shown
 * and wired only when the user's "admin" property is true. All the work happens in the
 * constructor, so it has to run after the activity's content view holding these ids is set, or
 * findViewById returns null. The listeners capture the activity and start each target with a plain
 * Intent that carries no extras.
 */
package com.p4i.continuousfeedback.adapters;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.backendless.BackendlessUser;
import com.p4i.continuousfeedback.AdminActivity;
import com.p4i.continuousfeedback.BotActivity;
import com.p4i.continuousfeedback.PeopleActivity;
import com.p4i.continuousfeedback.ProfileActivity;
import com.p4i.continuousfeedback.R;
import com.p4i.continuousfeedback.insights.InsightsActivity;

public class BottomBarManager {
    public BottomBarManager(final AppCompatActivity activity, BackendlessUser user){
        ImageView btActionPeople = (ImageView) activity.findViewById(R.id.btActionPeople);
        btActionPeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PeopleActivity.class);
                activity.startActivity(intent);
            }
        });


        ImageView btActionInsights = (ImageView) activity.findViewById(R.id.btActionInsights);
        btActionInsights.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, InsightsActivity.class);
                activity.startActivity(intent);
            }
        });

        ImageView btActionBot = (ImageView) activity.findViewById(R.id.btActionBot);
        btActionBot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, BotActivity.class);
                activity.startActivity(intent);
            }
        });

        ImageView btActionProfile = (ImageView) activity.findViewById(R.id.btActionProfile);
        btActionProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, ProfileActivity.class);
                activity.startActivity(intent);
            }
        });

        // The property is read from the user object as a Boolean and unboxed in the if test, so it
        // has to be set on the user passed in.
        Boolean adminProperty = (Boolean) user.getProperty("admin");

        if (adminProperty){
            Log.i("Admin", "yes");

            // The fifth slot is made visible only here; for other users it stays as the layout
            // leaves it, and its button gets no listener.
            LinearLayout fifth = (LinearLayout) activity.findViewById(R.id.fifthLayout);
            fifth.setVisibility(View.VISIBLE);

            ImageView btActionAdmin = (ImageView) activity.findViewById(R.id.btActionAdmin);

            btActionAdmin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(activity, AdminActivity.class);
                    activity.startActivity(intent);
                }
            });
        }


    }
}
