/*
 * Checks the totals, percentages and donut charts that ProfileActivity shows against insights
 * saved straight into the backend with chosen ages. Each test registers two fresh users, saves
 * insights between them dated days back, and logs one in. It then starts the activity, waits for
 * both personal percentage labels, reads labels and samples chart pixels. The server keeps its
 * data across tests, so the team total is counted from the backend rather than fixed.
 */
package com.p4i.continuousfeedback;

import static com.p4i.continuousfeedback.TestBackend.PASSWORD;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.persistence.BackendlessDataQuery;
import com.p4i.continuousfeedback.dataObjects.Insights;
import com.p4i.continuousfeedback.stats.DonutChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileStatsTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final int GREEN = Color.rgb(0x2E, 0x7D, 0x32);
    private static final int RED = Color.rgb(0xC6, 0x28, 0x28);
    private static final int YELLOW = Color.rgb(0xFB, 0xC0, 0x2D);
    /**
     * Counts setUp runs so that each test's two users get names of their own, since earlier tests'
     * users stay in the backend.
     */
    private static int people;
    private BackendlessUser me;
    private BackendlessUser other;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        people++;
        me = TestBackend.newUser("Statistica" + people, false);
        other = TestBackend.newUser("Compagno" + people, false);
    }

    /** Saves insights with a given created date, as the stand-in keeps one the client sends. */
    private static void insights(int count, BackendlessUser from, BackendlessUser to, int type, long daysAgo)
            throws Exception {
        for (int i = 0; i < count; i++) {
            Map<String, Object> insight = new HashMap<>();
            insight.put("fromUser", from);
            insight.put("toUser", to);
            insight.put("type", type);
            insight.put("message", "Insight " + i);
            // Subtracts whole days of DAY milliseconds. With daysAgo 10 the date is ten days back,
            // and the first test expects those insights to count as the previous week.
            insight.put("created", new Date(System.currentTimeMillis() - daysAgo * DAY));
            TestBackend.<Map>await(callback -> Backendless.Persistence.of("Insights").save(insight, callback));
        }
    }

    private static ProfileActivity profile() throws Exception {
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Non-empty text in both percentage labels is taken to mean the data has arrived; reading
        // earlier could see blank labels.
        TestBackend.waitUntil(() -> text(activity, R.id.personalPercentageSent).length() > 0
                && text(activity, R.id.personalPercentageReceived).length() > 0);
        return activity;
    }

    private static String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The colour of a chart's ring at an angle, clockwise from three o'clock. */
    private static int colourAt(ProfileActivity activity, int chartId, double degrees) {
        DonutChart chart = (DonutChart) activity.findViewById(chartId);
        // The chart is drawn into an off-screen bitmap of its laid-out size; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // Samples at 0.4 of the smaller side from the centre. Bitmap y grows downward, so positive
        // angles turn clockwise. For a 400 by 400 chart, 90 degrees reads pixel (200, 360),
        // straight below the centre.
        double radius = Math.min(chart.getWidth(), chart.getHeight()) * 0.4;
        double angle = Math.toRadians(degrees);
        return bitmap.getPixel((int) (chart.getWidth() / 2 + radius * Math.cos(angle)),
                (int) (chart.getHeight() / 2 + radius * Math.sin(angle)));
    }

    @Test
    public void profileShowsThisWeeksInsightsByTypeAndTheChange() throws Exception {
        // Sent this week: 4 CONTINUE, 1 CONSIDER and 1 REQUEST, six in all, against 4 sent ten
        // days ago, so (6 - 4) / 4 gives +50%. Received: 2 this week against 3 earlier, so (2 - 3)
        // / 3 is shown as -33%.
        insights(4, me, other, Constants.CONTINUE, 0);
        insights(1, me, other, Constants.CONSIDER, 0);
        insights(1, me, other, Constants.REQUEST, 0);
        insights(4, me, other, Constants.CONSIDER, 10);
        insights(2, other, me, Constants.CONTINUE, 0);
        insights(3, other, me, Constants.REQUEST, 10);
        TestBackend.logIn(me.getEmail(), PASSWORD);

        ProfileActivity activity = profile();

        assertEquals(me.getProperty("name"), text(activity, R.id.tvName));
        assertEquals("Insights inviati: 6", text(activity, R.id.tvSentTotal));
        assertEquals("+50%", text(activity, R.id.personalPercentageSent));
        assertEquals(GREEN, colourAt(activity, R.id.donutChartPersonalSent, 30));
        assertEquals(RED, colourAt(activity, R.id.donutChartPersonalSent, 180));
        assertEquals(YELLOW, colourAt(activity, R.id.donutChartPersonalSent, 240));
        assertEquals("Insights ricevuti: 2", text(activity, R.id.tvReceivedTotal));
        assertEquals("-33%", text(activity, R.id.personalPercentageReceived));
        assertEquals(GREEN, colourAt(activity, R.id.donutChartPersonalReceived, 240));
        // Both users were registered with admin false, so the team block is expected to stay
        // hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.statsTeam).getVisibility());
    }

    @Test
    public void largeRisesAndEmptyWeeksShowTheDifferenceInsteadOfAPercentage() throws Exception {
        // Six against one would be a 500% rise; the label gives the difference instead, 6 - 1 = 5.
        // With nothing received in either week, the difference is 0.
        insights(6, me, other, Constants.REQUEST, 0);
        insights(1, me, other, Constants.REQUEST, 10);
        TestBackend.logIn(me.getEmail(), PASSWORD);

        ProfileActivity activity = profile();

        assertEquals("5 in più", text(activity, R.id.personalPercentageSent));
        assertEquals(YELLOW, colourAt(activity, R.id.donutChartPersonalSent, 90));
        assertEquals("Insights ricevuti: 0", text(activity, R.id.tvReceivedTotal));
        assertEquals("0 in più", text(activity, R.id.personalPercentageReceived));
        assertEquals(GREEN, colourAt(activity, R.id.donutChartPersonalReceived, 90));
    }

    @Test
    public void adminsSeeTheTeamStatistics() throws Exception {
        insights(2, other, me, Constants.CONSIDER, 0);
        // Counts this week's insights over the whole backend, earlier tests' rows included, so the
        // expected team total matches whatever the server holds now.
        long oneWeekAgo = System.currentTimeMillis() - 7 * DAY;
        BackendlessCollection<Insights> thisWeek = TestBackend.await(callback -> Backendless.Persistence
                .of(Insights.class).find(new BackendlessDataQuery("created > '" + oneWeekAgo + "'"), callback));
        TestBackend.logIn(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD);

        ProfileActivity activity = profile();
        // profile() waits only for the personal labels, so the team label needs its own wait.
        TestBackend.waitUntil(() -> text(activity, R.id.percentageTeam).length() > 0);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.statsTeam).getVisibility());
        assertEquals("Insights: " + thisWeek.getTotalObjects(), text(activity, R.id.tvTeamTotal));
    }
}
