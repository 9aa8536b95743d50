/*
 * Robolectric tests that drive the account screens as a user would, through real activities
 * against TestBackend: login and its stored session, admin registration with the emailed password,
 * password change, logout and the bottom bar. Clicks start SDK calls that finish asynchronously,
 * so results are polled with TestBackend.waitUntil or fetched through TestBackend.await. Checks
 * that something did not happen run after TestBackend.settle. The static helpers nextStarted and
 * type are shared with FeedbackJobsTest.
 */
package com.p4i.continuousfeedback;

import static com.p4i.continuousfeedback.TestBackend.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.p4i.continuousfeedback.dataObjects.BotInsights;
import com.p4i.continuousfeedback.insights.InsightsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test; each test then creates the users it needs.
        TestBackend.start();
    }

    /**
     * Polls until the shadow reports a started activity and returns its intent; the one-element
     * array lets the lambda store it, since captured locals must be effectively final.
     * getNextStartedActivity removes the intent it returns, so a later call sees only newer
     * starts.
     */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        final Intent[] started = new Intent[1];
        TestBackend.waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * The view under id must be an EditText, or the cast fails.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * setup drives the activity through create, start and resume before the fields are filled; the
     * click's outcome is asynchronous, so callers wait for it themselves.
     */
    private LoginActivity loginWith(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.emailField, email);
        type(activity, R.id.passwordField, password);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    /**
     * Logs in through the SDK directly, bypassing every screen, to test a password: it returns an
     * empty string on success or the fault message on failure. The array stays null while the call
     * is pending, which is the condition waitUntil polls on.
     */
    private static String loginFault(String email, String password) throws InterruptedException {
        final String[] message = new String[1];
        Backendless.UserService.login(email, password, new AsyncCallback<BackendlessUser>() {
            @Override
            public void handleResponse(BackendlessUser response) {
                message[0] = "";
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                message[0] = fault.getMessage();
            }
        });
        TestBackend.waitUntil(() -> message[0] != null);
        return message[0];
    }

    @Test
    public void loginCachesTheUserSavesItsDeviceIdAndOpensInsights() throws Exception {
        BackendlessUser user = TestBackend.newUser("Lucia Rossi", false);

        LoginActivity activity = loginWith(user.getEmail(), PASSWORD);

        assertEquals(InsightsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        BackendlessUser cached = TextFileManager.getInstance().getUser(activity);
        assertEquals(user.getEmail(), cached.getEmail());
        // Reads the user back from the server rather than from the cache, to show that login saved
        // the device id remotely.
        BackendlessUser stored = TestBackend.await(callback ->
                Backendless.Data.of(BackendlessUser.class).findById(user.getObjectId(), callback));
        assertEquals(Backendless.Messaging.DEVICE_ID, stored.getProperty("deviceId"));
    }

    @Test
    public void loginRejectsAnEmptyPasswordAndReportsAWrongOne() throws Exception {
        BackendlessUser user = TestBackend.newUser("Marco Neri", false);

        LoginActivity empty = loginWith(user.getEmail(), "");
        // settle comes before the checks, since the absence of a started activity cannot be polled
        // for.
        TestBackend.settle();
        assertEquals("La password non valida", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(empty).getNextStartedActivity());

        LoginActivity wrong = loginWith(user.getEmail(), "wrong");
        // A wrong password does reach the server, so the test waits for the toast carrying the
        // server's fault text.
        TestBackend.waitUntil(() -> "Invalid login or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(wrong).getNextStartedActivity());
    }

    @Test
    public void aStoredLoginSkipsTheForm() throws Exception {
        BackendlessUser user = TestBackend.newUser("Anna Blu", false);
        // nextStarted waits for the first login to finish, so the session is stored before a
        // second LoginActivity is built.
        nextStarted(loginWith(user.getEmail(), PASSWORD));

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // No field is filled and nothing is clicked: setup alone forwards to InsightsActivity.
        assertEquals(InsightsActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adminRegistersAUserWhoCanLogInWithTheEmailedPassword() throws Exception {
        TestBackend.logIn(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD);
        InsightsActivity home = Robolectric.buildActivity(InsightsActivity.class).setup().get();
        // fifthLayout holds the admin button; it is visible here because the logged-in account is
        // the admin.
        assertEquals(View.VISIBLE, home.findViewById(R.id.fifthLayout).getVisibility());
        home.findViewById(R.id.btActionAdmin).performClick();
        Intent admin = shadowOf(home).getNextStartedActivity();
        AdminActivity adminActivity = Robolectric.buildActivity(AdminActivity.class, admin).setup().get();
        adminActivity.findViewById(R.id.btRegisterUser).performClick();
        // AdminActivity's listener calls startActivity inside onClick, so the intent is there
        // without waiting.
        Intent register = shadowOf(adminActivity).getNextStartedActivity();
        RegisterUserActivity activity = Robolectric.buildActivity(RegisterUserActivity.class, register).setup().get();
        // nanoTime keeps the address unique, so repeated runs never register an email that already
        // exists.
        String email = "giulia" + System.nanoTime() + "@example.com";
        type(activity, R.id.nameField, "Giulia Verdi");
        type(activity, R.id.emailField, email);
        // Clicking the checkbox requests an admin account, which is checked below through the
        // admin property.
        activity.findViewById(R.id.checkBoxAdmin).performClick();

        activity.findViewById(R.id.registerButton).performClick();

        // Registration is asynchronous; once it finishes, the screen returns to AdminActivity.
        assertEquals(AdminActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("Successfully registered", ShadowToast.getTextOfLatestToast());
        // Finds the mail to this address and takes the first run of digits after a later Password:
        // label; [\s\S]*? crosses line breaks and, being lazy, stops at the first such label.
        Matcher mail = Pattern.compile("To: " + Pattern.quote(email) + "\\n[\\s\\S]*?Password: (\\d+)").matcher(TestBackend.outbox());
        assertTrue("the credentials reached the outbox", mail.find());
        // The generated password is twelve digits long.
        assertEquals(12, mail.group(1).length());
        // Logging in with the emailed password proves that the mail carries the real credentials.
        BackendlessUser registered = TestBackend.logIn(email, mail.group(1));
        assertEquals("Giulia Verdi", registered.getProperty("name"));
        assertEquals(Boolean.TRUE, registered.getProperty("admin"));
        // Counts the BotInsights addressed to the new user: registration must create exactly one
        // welcome entry.
        BackendlessDataQuery query = new BackendlessDataQuery("toUser.objectId = '" + registered.getObjectId() + "'");
        BackendlessCollection<BotInsights> welcome = TestBackend.await(callback ->
                Backendless.Persistence.of(BotInsights.class).find(query, callback));
        assertEquals(1, welcome.getTotalObjects());
    }

    @Test
    public void anInvalidEmailRegistersNobody() throws Exception {
        TestBackend.logIn(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD);
        RegisterUserActivity activity = Robolectric.buildActivity(RegisterUserActivity.class).setup().get();
        type(activity, R.id.nameField, "Nessuno");
        type(activity, R.id.emailField, "not-an-email");
        // Outbox snapshot taken before the click; equality afterwards shows that no mail was sent.
        String outbox = TestBackend.outbox();

        activity.findViewById(R.id.registerButton).performClick();
        TestBackend.settle();

        assertEquals("Email not valid", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(outbox, TestBackend.outbox());
    }

    /**
     * Collects EditTexts depth-first in child order, so the list follows the layout: index 0 is
     * the first field in the dialog.
     */
    private static List<EditText> editTexts(View view, List<EditText> found) {
        if (view instanceof EditText)
            found.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                editTexts(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /**
     * Expects at least two fields in the dialog, the new password first and its confirmation
     * second, and every one of them masked.
     */
    private static void changePassword(ProfileActivity activity, String password, String confirm) {
        activity.findViewById(R.id.llChangePassword).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = editTexts(dialog.getWindow().getDecorView(), new ArrayList<>());
        for (EditText field : fields)
            assertTrue("the password is masked", field.getTransformationMethod() instanceof PasswordTransformationMethod);
        fields.get(0).setText(password);
        fields.get(1).setText(confirm);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void changingThePasswordLogsInAgainWithTheNewOne() throws Exception {
        BackendlessUser user = TestBackend.newUser("Paolo Gialli", false);
        TestBackend.logIn(user.getEmail(), PASSWORD);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        changePassword(activity, "nuova1", "nuova1");

        // A successful change restarts ProfileActivity; after it the old password fails and the
        // new one logs in, shown by the empty string.
        assertEquals(ProfileActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("Password cambiata.", ShadowToast.getTextOfLatestToast());
        assertEquals("Invalid login or password", loginFault(user.getEmail(), PASSWORD));
        assertEquals("", loginFault(user.getEmail(), "nuova1"));
    }

    @Test
    public void differentOrEmptyPasswordsSendNothing() throws Exception {
        BackendlessUser user = TestBackend.newUser("Sara Viola", false);
        TestBackend.logIn(user.getEmail(), PASSWORD);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        // A mismatch and an empty pair are both refused without reaching the server, so the
        // original password still works below.
        changePassword(activity, "uno", "due");
        changePassword(activity, "", "");
        TestBackend.settle();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", loginFault(user.getEmail(), PASSWORD));
    }

    @Test
    public void logoutDeletesLocalDataAndShowsTheForm() throws Exception {
        BackendlessUser user = TestBackend.newUser("Luca Bianchi", false);
        // A real login through the form, so there is cached local data for logout to delete.
        nextStarted(loginWith(user.getEmail(), PASSWORD));
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        // Logout asks for confirmation; the positive button of the latest dialog confirms it.
        activity.findViewById(R.id.llLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent login = nextStarted(activity);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(TextFileManager.getInstance().getUser(activity));
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // With the cache cleared the form no longer forwards, and its login button has a listener.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertTrue(form.findViewById(R.id.loginButton).hasOnClickListeners());
    }

    @Test
    public void bottomBarOpensEachScreenAndShowsAdminOnlyToAdmins() throws Exception {
        BackendlessUser user = TestBackend.newUser("Elena Grigi", false);
        TestBackend.logIn(user.getEmail(), PASSWORD);
        BotActivity activity = Robolectric.buildActivity(BotActivity.class).setup().get();
        // buttons[i] must open screens[i]; each click's intent is popped before the next click, so
        // every assertion sees only its own click.
        int[] buttons = {R.id.btActionPeople, R.id.btActionInsights, R.id.btActionBot, R.id.btActionProfile};
        Class<?>[] screens = {PeopleActivity.class, InsightsActivity.class, BotActivity.class, ProfileActivity.class};

        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // For a non-admin the admin slot is hidden and its button has no listener, so it does
        // nothing even if reached.
        assertEquals(View.GONE, activity.findViewById(R.id.fifthLayout).getVisibility());
        assertFalse(activity.findViewById(R.id.btActionAdmin).hasOnClickListeners());
    }
}
