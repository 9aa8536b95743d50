/*
 * Builds the admin screen: a centred custom title in the action bar, the shared bottom bar for the
 * cached user, and one button that opens RegisterUserActivity.
 */
package com.p4i.continuousfeedback;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.p4i.continuousfeedback.adapters.BottomBarManager;

/**
 * The admin's screen, from which new users are registered.
 */
public class AdminActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        ActionBar abar = getSupportActionBar();
        // Inflated with a null parent because setCustomView attaches it below with the centring
        // params built on the next line.
        View viewActionBar = getLayoutInflater().inflate(R.layout.actionbar_titletext_layout, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ((TextView) viewActionBar.findViewById(R.id.actionbar_textview)).setText("Admin");
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        // The built-in title is hidden so only the custom centred text appears.
        abar.setDisplayShowTitleEnabled(false);
        abar.setIcon(R.color.transparent);

        // The instance is not kept in a field; it is built with the user read from
        // TextFileManager.
        new BottomBarManager(this, TextFileManager.getInstance().getUser(this));

        findViewById(R.id.btRegisterUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdminActivity.this, RegisterUserActivity.class);
                startActivity(intent);
            }
        });
    }
}
