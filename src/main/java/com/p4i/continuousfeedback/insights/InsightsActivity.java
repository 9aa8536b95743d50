/*
 * Builds the home screen: a centred custom title in the action bar, a ViewPager whose adapter
 * creates one fragment per entry of TITLES and hands its labels to the TabLayout, the shared
 * bottom bar for the cached user, and a floating button that opens NewInsightActivity.
 */
package com.p4i.continuousfeedback.insights;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.p4i.continuousfeedback.NewInsightActivity;
import com.p4i.continuousfeedback.R;
import com.p4i.continuousfeedback.TextFileManager;
import com.p4i.continuousfeedback.adapters.BottomBarManager;

/**
 * Home screen: the sent, received and touchpoint lists as tabs.
 */
public class InsightsActivity extends AppCompatActivity {

    /**
     * The tab labels; the array length is the page count, and index i labels page i, matching the
     * fragment order in getItem.
     */
    private static final String[] TITLES = {"Inviati", "Ricevuti", "Touchpoint"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insights);

        ActionBar abar = getSupportActionBar();
        // Null parent because setCustomView attaches the view with the centring params below.
        View viewActionBar = getLayoutInflater().inflate(R.layout.actionbar_titletext_layout, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(//Center the textview in the ActionBar !
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        TextView textviewTitle = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);
        textviewTitle.setText("Insights");
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        // The icon is set to a transparent colour resource, so no logo shows beside the centred
        // title.
        abar.setIcon(R.color.transparent);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the sent list and 1 the received list; default covers 2, the last
                // of the three pages. The pager calls this only for a page whose fragment it has
                // not created yet.
                switch (position) {
                    case 0:
                        return new SentFragment();
                    case 1:
                        return new ReceivedFragment();
                    default:
                        return new TouchpointFragment();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Must run after setAdapter, since the tabs are built from the adapter's count and page
        // titles.
        tabLayout.setupWithViewPager(viewPager);

        //CREATE BOTTOM TOOLBAR
        new BottomBarManager(this, TextFileManager.getInstance().getUser(this));

        //CREATE INSIGHT FLOAT BUTTON
        FloatingActionButton floatBt = (FloatingActionButton) findViewById(R.id.floatingActionButton);
        // The intent has no extras, so no recipient is passed to the composer.
        floatBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InsightsActivity.this, NewInsightActivity.class);
                startActivity(intent);
            }
        });
    }
}
