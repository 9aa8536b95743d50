/*
 * Robolectric tests of the feedback screens against TestBackend: composing insights, the contact
 * list, the three Insights tabs, conversations with their touchpoint dialogs, the bot list, and
 * how lists behave once the session is no longer valid. setUp creates two fresh users per test and
 * logs in as the sender, so every query can be narrowed to rows from or to these users. Helpers
 * save and query Insights directly through the SDK and build list rows through the adapter, so the
 * checks do not depend on the list being laid out on screen.
 */
package com.p4i.continuousfeedback;

import static com.p4i.continuousfeedback.AccountJobsTest.nextStarted;
import static com.p4i.continuousfeedback.AccountJobsTest.type;
import static com.p4i.continuousfeedback.TestBackend.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.HeadersManager;
import com.backendless.persistence.BackendlessDataQuery;
import com.backendless.persistence.QueryOptions;
import com.google.gson.Gson;
import com.p4i.continuousfeedback.dataObjects.BotInsights;
import com.p4i.continuousfeedback.dataObjects.Insights;
import com.p4i.continuousfeedback.dataObjects.TouchPoints;
import com.p4i.continuousfeedback.insights.InsightsActivity;
import com.p4i.continuousfeedback.insights.ReceivedFragment;
import com.p4i.continuousfeedback.insights.SentFragment;
import com.p4i.continuousfeedback.insights.TouchpointFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {
    /**
     * Static, so it survives the new instance JUnit builds for each test; it numbers each test's
     * users, e.g. the third setUp gives names ending in 03 through %02d.
     */
    private static int people;
    private BackendlessUser me;
    private BackendlessUser other;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        people++;
        me = TestBackend.newUser(String.format("Mittente %02d", people), false);
        other = TestBackend.newUser(String.format("Collega %02d", people), false);
        // me is replaced by the copy that logIn returns, the one the session belongs to.
        me = TestBackend.logIn(me.getEmail(), PASSWORD);
    }

    /**
     * Saves straight through the SDK, bypassing the composer, and returns the saved copy that
     * carries its objectId.
     */
    private static Insights insight(BackendlessUser from, BackendlessUser to, int type, String message) throws Exception {
        Insights insight = new Insights();
        insight.setFromUser(from);
        insight.setToUser(to);
        insight.setType(type);
        insight.setMessage(message);
        return TestBackend.await(callback -> Backendless.Persistence.of(Insights.class).save(insight, callback));
    }

    /**
     * Runs a where-clause query on Insights sorted by the created column, so callers can compare
     * rows in the order they were saved.
     */
    private static List<Insights> insights(String where) throws Exception {
        QueryOptions options = new QueryOptions();
        options.setSortBy(Collections.singletonList("created"));
        BackendlessDataQuery query = new BackendlessDataQuery(where);
        query.setQueryOptions(options);
        BackendlessCollection<Insights> found = TestBackend.await(callback ->
                Backendless.Persistence.of(Insights.class).find(query, callback));
        return found.getData();
    }

    /**
     * Waits until the list has an adapter, which marks the load as finished, then checks that the
     * spinner under root has been hidden by then.
     */
    private static ListView loadedList(View root, int id) throws Exception {
        TestBackend.waitUntil(() -> ((ListView) root.findViewById(id)).getAdapter() != null);
        assertEquals(View.GONE, root.findViewById(R.id.spin).getVisibility());
        return (ListView) root.findViewById(id);
    }

    /**
     * Asks the adapter for a fresh row with no view to reuse, so rows can be read whether or not
     * the list has laid them out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The position doubles as the item id.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
    }

    /**
     * Yields the drawable resource the image was created from, read through its shadow.
     */
    private static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * The withUser extra carries a whole user as JSON; only its objectId is compared.
     */
    private static String withUserId(Intent intent) {
        return new Gson().fromJson(intent.getStringExtra("withUser"), BackendlessUser.class).getObjectId();
    }

    @Test
    public void sendingAnInsightSavesOneForEachNamedContact() throws Exception {
        BackendlessUser third = TestBackend.newUser(String.format("Terzo %02d", people), false);
        NewInsightActivity activity = Robolectric.buildActivity(NewInsightActivity.class).setup().get();
        AutoCompleteTextView toField = (AutoCompleteTextView) activity.findViewById(R.id.toField);
        // The composer loads contacts asynchronously; an adapter on toField means they have
        // arrived.
        TestBackend.waitUntil(() -> toField.getAdapter() != null);

        activity.findViewById(R.id.btConsider).performClick();
        // Selecting a type changes only that button's image.
        assertEquals(R.drawable.cconsiderp, imageOf(activity.findViewById(R.id.btConsider)));
        assertEquals(R.drawable.ccontinue, imageOf(activity.findViewById(R.id.btContinue)));
        // Two recipients, named and separated by a comma and a space, must give two saved
        // insights.
        toField.setText(other.getProperty("name") + ", " + third.getProperty("name"));
        type(activity, R.id.messageField, "Ottima presentazione");
        activity.findViewById(R.id.sendButton).performClick();

        assertEquals(PeopleActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        String mine = "fromUser.objectId = '" + me.getObjectId() + "'";
        // Saving continues after the screen moves on, so the count is polled; the wrapper turns
        // the query's checked exception into an error the lambda may throw.
        TestBackend.waitUntil(() -> {
            try {
                return insights(mine).size() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        for (Insights sent : insights(mine)) {
            assertEquals(Integer.valueOf(Constants.CONSIDER), sent.getType());
            assertEquals("Ottima presentazione", sent.getMessage());
            assertEquals(me.getObjectId(), sent.getFromUser().getObjectId());
        }
        // Exactly one of the two went to the third user, so each name maps to one recipient.
        assertEquals(1, insights(mine + " and toUser.objectId = '" + third.getObjectId() + "'").size());
    }

    /**
     * A name that matches no contact must block the whole send.
     */
    @Test
    public void aRecipientMatchingNobodySavesNothing() throws Exception {
        NewInsightActivity activity = Robolectric.buildActivity(NewInsightActivity.class).setup().get();
        AutoCompleteTextView toField = (AutoCompleteTextView) activity.findViewById(R.id.toField);
        TestBackend.waitUntil(() -> toField.getAdapter() != null);

        toField.setText("Sconosciuto");
        type(activity, R.id.messageField, "Ciao");
        activity.findViewById(R.id.sendButton).performClick();
        // settle comes before checking that nothing happened, since absence cannot be polled for.
        TestBackend.settle();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, insights("fromUser.objectId = '" + me.getObjectId() + "'").size());
    }

    @Test
    public void aContactWhoseNameHoldsAnotherNameGetsTheInsightAlone() throws Exception {
        // This user's name is the other user's full name plus a suffix, so a match by containment
        // would pick both users.
        BackendlessUser longer = TestBackend.newUser(other.getProperty("name") + " Bis", false);
        NewInsightActivity activity = Robolectric.buildActivity(NewInsightActivity.class).setup().get();
        AutoCompleteTextView toField = (AutoCompleteTextView) activity.findViewById(R.id.toField);
        TestBackend.waitUntil(() -> toField.getAdapter() != null);

        toField.setText(longer.getProperty("name").toString());
        type(activity, R.id.messageField, "Solo per te");
        activity.findViewById(R.id.sendButton).performClick();

        nextStarted(activity);
        String mine = "fromUser.objectId = '" + me.getObjectId() + "'";
        TestBackend.waitUntil(() -> {
            try {
                return !insights(mine).isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // After the first row appears, settle gives any second save time to land before the count
        // is taken.
        TestBackend.settle();
        List<Insights> sent = insights(mine);
        assertEquals(1, sent.size());
        assertEquals(longer.getObjectId(), sent.get(0).getToUser().getObjectId());
    }

    /** The SDK then sends a user token that the server no longer knows, as after a session expires. */
    private static void expireSession() {
        // The header stays set for the rest of the test, so every later SDK call in it carries the
        // stale token.
        HeadersManager.getInstance().addHeader(HeadersManager.HeadersEnum.USER_TOKEN_KEY, "scaduto");
    }

    @Test
    public void botAndConversationReportAListThatCannotLoad() throws Exception {
        expireSession();

        Robolectric.buildActivity(BotActivity.class).setup();
        TestBackend.waitUntil(() -> "Error while retrieving insights".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toast keeps the second wait from being satisfied by the first screen's
        // message.
        ShadowToast.reset();
        Intent intent = new Intent().putExtra("withUser", new Gson().toJson(other));
        Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        TestBackend.waitUntil(() -> "Error while retrieving insights".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tabListsFailingAfterTheScreenClosedAreOnlyLogged() throws Exception {
        expireSession();
        // Moving to page 2 makes the pager create the touchpoint fragment as well, so all three
        // tabs have started loading before the screen closes.
        ActivityController<InsightsActivity> controller = Robolectric.buildActivity(InsightsActivity.class).setup();
        ((android.support.v4.view.ViewPager) controller.get().findViewById(R.id.viewpager)).setCurrentItem(2);

        // The screen is destroyed before the failing calls return; their faults must then only be
        // logged, two for the insight tabs and one for touchpoints.
        controller.pause().stop().destroy();

        TestBackend.waitUntil(() -> ShadowLog.getLogsForTag("Retriving insights").size() == 2
                && ShadowLog.getLogsForTag("Retriving touchpoints").size() == 1);
    }

    @Test
    public void withNoCachedUserTheStoredLoginIsRestored() throws Exception {
        // Deletes the local cache while the server session stays, so the screen must restore the
        // user without sending anyone to login.
        TextFileManager.getInstance().deleteEverything(RuntimeEnvironment.getApplication());

        NewInsightActivity activity = Robolectric.buildActivity(NewInsightActivity.class).setup().get();

        TestBackend.waitUntil(() -> ((AutoCompleteTextView) activity.findViewById(R.id.toField)).getAdapter() != null);
        assertEquals(me.getObjectId(), TextFileManager.getInstance().getUser(activity).getObjectId());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theConversationButtonPrefillsTheRecipient() throws Exception {
        Intent intent = new Intent().putExtra("withUser", new Gson().toJson(other));
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        conversation.findViewById(R.id.floatingActionButton).performClick();
        Intent compose = shadowOf(conversation).getNextStartedActivity();

        NewInsightActivity activity = Robolectric.buildActivity(NewInsightActivity.class, compose).setup().get();

        // The floating button on a conversation passes the other user on, and the composer fills
        // toField with that user's name.
        assertEquals(other.getProperty("name"), ((TextView) activity.findViewById(R.id.toField)).getText().toString());
    }

    @Test
    public void contactsListsEveryOtherUserByNameAndOpensAConversation() throws Exception {
        PeopleActivity activity = Robolectric.buildActivity(PeopleActivity.class).setup().get();
        ListView list = loadedList(activity.getWindow().getDecorView(), R.id.contactsList);

        // otherAt stays -1 unless the other user is listed; previous starts empty, so the first
        // name always passes the order check.
        int otherAt = -1;
        String previous = "";
        for (int i = 0; i < list.getCount(); i++) {
            String name = text(row(list, i), R.id.tvUser);
            // Names must come in non-decreasing String order, and the logged-in user is never
            // listed.
            assertTrue(name + " after " + previous, name.compareTo(previous) >= 0);
            assertTrue(!name.equals(me.getProperty("name")));
            if (name.equals(other.getProperty("name")))
                otherAt = i;
            previous = name;
        }
        assertTrue(otherAt >= 0);
        // The list is also cached locally, one entry per row.
        assertEquals(list.getCount(), TextFileManager.getInstance().getContacts(activity).size());
        tap(list, otherAt);
        Intent conversation = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(other.getObjectId(), withUserId(conversation));
    }

    /**
     * Returns the first fragment of the given class that the pager has added, failing the test if
     * none was created.
     */
    private static <T extends Fragment> T fragment(InsightsActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    @Test
    public void insightsTabsListSentReceivedAndTouchpoints() throws Exception {
        Insights sent = insight(me, other, Constants.REQUEST, "Mi serve un parere");
        insight(other, me, Constants.CONTINUE, "Continua cosi");
        TouchPoints pending = new TouchPoints();
        // A touchpoint with a created date and no meeting date counts as requested but not yet
        // held, and the row labels it that way.
        pending.setCreated(new Date());
        pending.setInsight(sent);
        TestBackend.<TouchPoints>await(callback -> Backendless.Persistence.of(TouchPoints.class).save(pending, callback));
        // Showing page 2 makes the pager create the touchpoint fragment, so all three lists load.
        InsightsActivity activity = Robolectric.buildActivity(InsightsActivity.class).setup().get();
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);

        ListView sentList = loadedList(fragment(activity, SentFragment.class).getView(), R.id.list_insights);
        assertEquals(1, sentList.getCount());
        assertEquals(other.getProperty("name"), text(row(sentList, 0), R.id.tvUser));
        assertEquals("Mi serve un parere", text(row(sentList, 0), R.id.tvMessage));
        ListView receivedList = loadedList(fragment(activity, ReceivedFragment.class).getView(), R.id.list_insights);
        assertEquals(1, receivedList.getCount());
        // The received row names the sender, here the other user.
        assertEquals(other.getProperty("name"), text(row(receivedList, 0), R.id.tvUser));
        ListView touchpoints = loadedList(fragment(activity, TouchpointFragment.class).getView(), R.id.list_touchpoints);
        assertEquals(1, touchpoints.getCount());
        View touchpoint = row(touchpoints, 0);
        assertEquals(other.getProperty("name"), text(touchpoint, R.id.tvUser));
        assertEquals("Meeting da fare", text(touchpoint, R.id.tvTouchpointDone));
        // Only the prefix is compared, since the rest depends on the creation time.
        assertTrue(text(touchpoint, R.id.tvTouchpointCreated).startsWith("Richiesto il "));

        // Tapping a received insight or a touchpoint opens the conversation with the other user.
        tap(receivedList, 0);
        assertEquals(other.getObjectId(), withUserId(shadowOf(activity).getNextStartedActivity()));
        tap(touchpoints, 0);
        assertEquals(other.getObjectId(), withUserId(shadowOf(activity).getNextStartedActivity()));
    }

    /**
     * Opens the conversation with the given user, passed as JSON in withUser, and returns its
     * loaded list.
     */
    private ListView conversation(BackendlessUser with) throws Exception {
        Intent intent = new Intent().putExtra("withUser", new Gson().toJson(with));
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        return loadedList(activity.getWindow().getDecorView(), R.id.list_insights);
    }

    @Test
    public void conversationShowsBothSidesOldestFirstWithTouchpoints() throws Exception {
        insight(other, me, Constants.CONSIDER, "Prima");
        Insights second = insight(me, other, Constants.CONTINUE, "Seconda");
        TouchPoints done = new TouchPoints();
        done.setCreated(new Date());
        done.setMeetingDate(new Date());
        done.setInsight(second);
        // The touchpoint is saved first and the insight saved again, so the server links the two
        // before the conversation loads.
        second.setTouchpoint(TestBackend.await(callback -> Backendless.Persistence.of(TouchPoints.class).save(done, callback)));
        TestBackend.<Insights>await(callback -> Backendless.Persistence.of(Insights.class).save(second, callback));

        ListView list = conversation(other);

        // Rows run oldest first: the other user's message on a left bubble, the logged-in user's
        // on a right bubble with its touchpoint shown.
        assertEquals(2, list.getCount());
        View first = row(list, 0);
        assertEquals("Prima", text(first, R.id.tvMessage));
        assertEquals(R.drawable.orange_left_bubble, shadowOf(first.findViewById(R.id.bubble).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, first.findViewById(R.id.touchpointLayout).getVisibility());
        View mine = row(list, 1);
        assertEquals(R.drawable.green_right_bubble, shadowOf(mine.findViewById(R.id.bubble).getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.touchpointLayout).getVisibility());
        assertTrue(text(mine, R.id.tvTouchpointDone).startsWith("Meeting il "));
    }

    /**
     * Null when no dialog was shown or the latest one is closed, so a test can assert that a tap
     * opened nothing.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Confirms the latest dialog, then calls settle so the work it starts can run.
     */
    private static void answerYes() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.settle();
    }

    /**
     * Reads one insight back from the server; the objectId must exist, or get(0) throws.
     */
    private static Insights stored(String objectId) throws Exception {
        List<Insights> found = insights("objectId = '" + objectId + "'");
        return found.get(0);
    }

    @Test
    public void theRecipientRequestsATouchpoint() throws Exception {
        Insights received = insight(other, me, Constants.REQUEST, "Parliamone");
        ListView list = conversation(other);

        tap(list, 0);
        // Only the start is compared; the prompt continues past the other user's name.
        assertTrue(dialogMessage().startsWith("Voui richiedere a " + other.getProperty("name")));
        answerYes();

        // The row updates at once, before the save is confirmed; the stored copy is polled below.
        assertEquals("Meeting da fare", text(row(list, 0), R.id.tvTouchpointDone));
        TestBackend.waitUntil(() -> {
            try {
                return stored(received.getObjectId()).getTouchpoint() != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The new touchpoint must point back to the insight it was requested on.
        assertEquals(received.getObjectId(), stored(received.getObjectId()).getTouchpoint().getInsight().getObjectId());
    }

    @Test
    public void confirmingATouchpointSavesItsMeetingDate() throws Exception {
        TouchPoints requested = new TouchPoints();
        requested.setCreated(new Date());
        Insights insight = new Insights();
        insight.setFromUser(other);
        insight.setToUser(me);
        insight.setType(Constants.CONTINUE);
        insight.setMessage("Ne parliamo?");
        // The touchpoint is saved together with the insight in one call, with no meeting date, so
        // it reads as requested but not yet held.
        insight.setTouchpoint(requested);
        Insights saved = TestBackend.await(callback -> Backendless.Persistence.of(Insights.class).save(insight, callback));
        ListView list = conversation(other);

        tap(list, 0);
        // With a touchpoint already requested, the tap asks a different question than in the
        // request case.
        assertEquals("Avete già fatto il touchpoint?", dialogMessage());
        answerYes();

        assertTrue(text(row(list, 0), R.id.tvTouchpointDone).startsWith("Meeting il "));
        TestBackend.waitUntil(() -> {
            try {
                return stored(saved.getObjectId()).getTouchpoint().getMeetingDate() != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void theSenderIsNotOfferedATouchpointRequest() throws Exception {
        insight(me, other, Constants.CONTINUE, "Bravo");
        ListView list = conversation(other);
        // Clears earlier dialogs so dialogMessage reports only what the tap opens.
        ShadowDialog.reset();

        tap(list, 0);

        assertNull(dialogMessage());
    }

    @Test
    public void botListsTheUsersBotInsights() throws Exception {
        BotInsights bot = new BotInsights();
        bot.setType(Constants.CONSIDER);
        bot.setMessage("Prova a chiedere un parere");
        bot.setToUser(me);
        TestBackend.<BotInsights>await(callback -> Backendless.Persistence.of(BotInsights.class).save(bot, callback));

        BotActivity activity = Robolectric.buildActivity(BotActivity.class).setup().get();
        ListView list = loadedList(activity.getWindow().getDecorView(), R.id.list_insights);

        assertEquals(1, list.getCount());
        View row = row(list, 0);
        assertEquals("Prova a chiedere un parere", text(row, R.id.tvMessage));
        // A CONSIDER bot insight shows the back_consider icon.
        assertEquals(R.drawable.back_consider, shadowOf(((ImageView) row.findViewById(R.id.type_icon)).getDrawable()).getCreatedFromResId());
        assertNotNull(text(row, R.id.tvInsightDate));
    }
}
