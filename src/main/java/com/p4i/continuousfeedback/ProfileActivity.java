/*
 * Shows the signed-in user's profile with weekly insight statistics drawn as donut charts, and
 * offers password change and logout. onCreate loads the user, fixes the one-week and two-week
 * cut-off timestamps, and starts up to three groups of four asynchronous count queries: insights
 * sent, insights received and, for admins only, all insights. Each query writes its count into a
 * four-slot stats array, sets the matching flag and calls its group's setGraph method. That method
 * draws only once all four flags are set, so the answers may arrive in any order. Slots 0 to 2
 * hold this week's per-type counts and slot 3 holds the previous week's total.
 */
package com.p4i.continuousfeedback;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.p4i.continuousfeedback.adapters.BottomBarManager;
import com.p4i.continuousfeedback.backend.BackendServiceBackendless;
import com.p4i.continuousfeedback.dataObjects.Insights;
import com.p4i.continuousfeedback.stats.DonutChart;

public class ProfileActivity extends AppCompatActivity {

    private BackendlessUser user;
    /**
     * Epoch milliseconds seven days before onCreate ran. Queries count insights created after this
     * as this week's.
     */
    private long oneWeek;
    /**
     * Epoch milliseconds fourteen days before onCreate ran. Together with oneWeek it bounds the
     * previous week.
     */
    private long twoWeeks;
    private DonutChart teamChart;
    private DonutChart personalChartSent;
    private DonutChart personalChartReceived;
    private TextView tvPersonalPercentageSent;
    private TextView tvPersonalPercentageReceived;
    private TextView tvPercentageTeam;
    /**
     * Per-group counts. Slot 1 becomes the red arc and slot 2 the yellow arc, slot 0 feeds green
     * through the remainder, and slot 3 is last week's total used for the comparison.
     */
    int statsSent[];
    int statsReceived[];
    int statsTeam[];
    /**
     * Completion flags that parallel the stats arrays. A chart is drawn only once all four of its
     * flags are true, and a failed query leaves its flag false, so that chart is never filled in.
     */
    boolean checkSent[];
    boolean checkReceived[];
    boolean checkTeam[];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        //setup della ActionBar
        ActionBar abar = getSupportActionBar();
        abar.hide();

        user = TextFileManager.getInstance(). getUser(this);

        new BottomBarManager(this, user);

        TextView tvName = (TextView) findViewById(R.id.tvName);
        // toString is called on the "name" property, so the stored user has to carry that
        // property.
        tvName.setText(user.getProperty("name").toString());

        setButtons();

        // 1000*60*60*24 = 86,400,000 is computed in int, where it fits, and then widened to long,
        // so the 7× and 14× multiples are done in long arithmetic.
        long DAY_IN_MS = 1000 * 60 * 60 * 24;
        oneWeek = System.currentTimeMillis() - (7 * DAY_IN_MS);
        // Both cut-offs are fixed once here. A screen left open keeps the same windows until it is
        // recreated.
        twoWeeks = System.currentTimeMillis() - (14 * DAY_IN_MS);

        personalChartSent = (DonutChart) findViewById(R.id.donutChartPersonalSent);
        tvPersonalPercentageSent = (TextView) findViewById(R.id.personalPercentageSent);
        statsSent = new int[4];
        checkSent = new boolean[] {false, false, false, false};

        personalChartReceived = (DonutChart) findViewById(R.id.donutChartPersonalReceived);
        tvPersonalPercentageReceived = (TextView) findViewById(R.id.personalPercentageReceived);
        statsReceived = new int[4];
        checkReceived = new boolean[] {false, false, false, false};

        teamChart = (DonutChart) findViewById(R.id.donutChartTeam);
        tvPercentageTeam = (TextView) findViewById(R.id.percentageTeam);
        statsTeam = new int[4];
        // All flags start false so each setGraph call waits for every reply in its group.
        checkTeam = new boolean[] {false, false, false, false};

        // The three groups run independently, and none of them waits for another.
        getDataSent();
        getDataReceived();
        getDataTeam();
    }

    /**
     * Starts the three this-week type queries and the previous-week query for sent insights. The
     * order of these calls does not matter, because the replies are joined in setGraphSent.
     */
    private void getDataSent() {
        getTypeSent(Constants.CONTINUE);
        getTypeSent(Constants.CONSIDER);
        getTypeSent(Constants.REQUEST);
        getLastWeekSent();
    }

    /**
     * Counts the user's sent insights of one type created in the last seven days. type is also the
     * slot index in statsSent and checkSent, and setGraphSent needs slots 0, 1 and 2 set, so the
     * three type constants have to cover those indices for the chart to draw.
     */
    private void getTypeSent(final int type)  {

        StringBuilder whereClause = new StringBuilder();
        // The filter is built as text from the user's objectId, the numeric type and the cut-off
        // in milliseconds, each wrapped in quotes.
        whereClause.append("fromUser.objectId = '" + user.getObjectId() + "' ");
        whereClause.append("and type = '" + type + "' ");
        whereClause.append("and created > '" + oneWeek + "'");

        BackendServiceBackendless.getInstance().getInsightsForStats(whereClause.toString(), new AsyncCallback<BackendlessCollection<Insights>>() {
            @Override
            public void handleResponse(BackendlessCollection<Insights> response) {
                // The count is stored and a draw is attempted. Only the last of the four replies
                // gets past the completion check.
                statsSent[type] = response.getTotalObjects();
                checkSent[type] = true;
                setGraphSent();
            }

            // An empty fault handler leaves checkSent[type] false, so the sent chart and its
            // totals stay blank.
            @Override
            public void handleFault(BackendlessFault fault) {
            }
        });
    }

    /**
     * Counts all sent insights, of every type, created between fourteen and seven days ago, as the
     * comparison base in slot 3.
     */
    private void getLastWeekSent() {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("fromUser.objectId = '" + user.getObjectId() + "' ");
        whereClause.append("and created < '" + oneWeek + "'");
        whereClause.append("and created > '" + twoWeeks + "'");

        BackendServiceBackendless.getInstance().getInsightsForStats(whereClause.toString(), new AsyncCallback<BackendlessCollection<Insights>>() {
            @Override
            public void handleResponse(BackendlessCollection<Insights> response) {
                statsSent[3] = response.getTotalObjects();
                checkSent[3] = true;
                setGraphSent();
            }

            @Override
            public void handleFault(BackendlessFault fault) {
            }
        });
    }

    /**
     * If the data are already available inserts them in the Chart
     */
    private void setGraphSent() {
        // Every reply calls this method, and the chart is drawn only by the call that finds all
        // four flags set.
        if (checkSent[0] && checkSent[1] && checkSent[2] && checkSent[3]) {
            int green, red, yellow;
            int thisWeek = statsSent[0]+statsSent[1]+statsSent[2];
            // With no insights this week, the split still sums to 360: 358 green and 1 degree each
            // of red and yellow.
            if (thisWeek == 0) {
                green = 358;
                red = 1;
                yellow = 1;
            } else {
                // Each count is turned into degrees of 360 by integer division, and green takes
                // the remainder so the three always sum to 360. For counts {4, 1, 2}: total 7, red
                // = 360/7 = 51, yellow = 720/7 = 102, green = 207, which absorbs the rounding
                // loss.
                red = (statsSent[1] * 360) / thisWeek;
                yellow = (statsSent[2] * 360) / thisWeek;
                green = 360 - red - yellow;
            }
            personalChartSent.setMeasure(green, red, yellow);
            // invalidate makes the chart redraw with the new measures.
            personalChartSent.invalidate();

            // Setting the textview with the total number of insights
            TextView tvSentTotal = (TextView) findViewById(R.id.tvSentTotal);
            // The total shown covers only this week's three types, not slot 3.
            tvSentTotal.setText("Insights inviati: " + Integer.toString(thisWeek));

            int lastWeek = statsSent[3];
            String percentage;
            // A percentage is shown only when last week is non-zero and this week is at most five
            // times last week. The division truncates toward zero: last 4 and this 6 give
            // (2*100)/4 = "+50%", and last 4 and this 3 give "-25%".
            if ((lastWeek != 0) && (thisWeek <= (5 * lastWeek))) {
                int p = ((thisWeek - lastWeek) * 100) / lastWeek;
                if (p >= 0) {
                    percentage = "+" + Integer.toString(p) +"%";
                } else {
                     percentage = Integer.toString(p) + "%";
                }
            } else {
                // Otherwise the raw difference is shown. Last 0 and this 5 give "5 in più", and
                // last 4 and this 25, which is over five times 4, give "21 in più".
                percentage = Integer.toString(thisWeek - lastWeek) + " in più";
            }
            tvPersonalPercentageSent.setText(percentage);
        }
    }

    /**
     * Same flow as getDataSent, for insights where the user is the recipient.
     */
    private void getDataReceived() {
        getTypeReceived(Constants.CONTINUE);
        getTypeReceived(Constants.CONSIDER);
        getTypeReceived(Constants.REQUEST);
        getLastWeekReceived();
    }

    /**
     * Matches on toUser instead of fromUser. The type-to-slot rule and the seven-day cut-off are
     * the same as in getTypeSent.
     */
    private void getTypeReceived(final int type)  {

        StringBuilder whereClause = new StringBuilder();
        whereClause.append("toUser.objectId = '" + user.getObjectId() + "' ");
        whereClause.append("and type = '" + type + "' ");
        whereClause.append("and created > '" + oneWeek + "'");

        BackendServiceBackendless.getInstance().getInsightsForStats(whereClause.toString(), new AsyncCallback<BackendlessCollection<Insights>>() {
            @Override
            public void handleResponse(BackendlessCollection<Insights> response) {
                statsReceived[type] = response.getTotalObjects();
                checkReceived[type] = true;
                setGraphReceived();
            }

            @Override
            public void handleFault(BackendlessFault fault) {
            }
        });
    }

    /**
     * Counts every insight the user received between fourteen and seven days ago, into
     * statsReceived[3].
     */
    private void getLastWeekReceived() {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("toUser.objectId = '" + user.getObjectId() + "' ");
        whereClause.append("and created < '" + oneWeek + "'");
        whereClause.append("and created > '" + twoWeeks + "'");

        BackendServiceBackendless.getInstance().getInsightsForStats(whereClause.toString(), new AsyncCallback<BackendlessCollection<Insights>>() {
            @Override
            public void handleResponse(BackendlessCollection<Insights> response) {
                statsReceived[3] = response.getTotalObjects();
                checkReceived[3] = true;
                setGraphReceived();
            }

            @Override
            public void handleFault(BackendlessFault fault) {
            }
        });
    }

    /**
     * If the data are already available inserts them in the Chart
     */
    private void setGraphReceived() {
        // Same completion check, 360-degree split, zero-week default and percentage rule as
        // setGraphSent, applied to the received counts.
        if (checkReceived[0] && checkReceived[1] && checkReceived[2] && checkReceived[3]) {
            int green, red, yellow;
            int thisWeek = statsReceived[0]+statsReceived[1]+statsReceived[2];
            if (thisWeek == 0) {
                green = 358;
                red = 1;
                yellow = 1;
            } else {
                red = (statsReceived[1] * 360) / thisWeek;
                yellow = (statsReceived[2] * 360) / thisWeek;
                green = 360 - red - yellow;
            }
            personalChartReceived.setMeasure(green, red, yellow);
            personalChartReceived.invalidate();

            // Setting the textview with the total number of insights
            TextView tvReceivedTotal = (TextView) findViewById(R.id.tvReceivedTotal);
            tvReceivedTotal.setText("Insights ricevuti: " + Integer.toString(thisWeek));

            int lastWeek = statsReceived[3];
            String percentage;
            if ((lastWeek != 0) && (thisWeek <= (5 * lastWeek))) {
                int p = ((thisWeek - lastWeek) * 100) / lastWeek;
                if (p >= 0) {
                    percentage = "+" + Integer.toString(p) +"%";
                } else {
                    percentage = Integer.toString(p) + "%";
                }
            } else {
                percentage = Integer.toString(thisWeek - lastWeek) + " in più";
            }
            tvPersonalPercentageReceived.setText(percentage);
        }
    }

    /**
     * Team statistics are fetched and shown only when the user's admin property is true. Otherwise
     * no team queries run and the team section keeps its layout visibility. The property is
     * unboxed, so it has to be present on the stored user.
     */
    private void getDataTeam() {
        Boolean admin = (Boolean)user.getProperty("admin");
        if (admin) {
            LinearLayout llTeam = (LinearLayout) findViewById(R.id.statsTeam);
            llTeam.setVisibility(View.VISIBLE);
            getTypeTeam(Constants.CONTINUE);
            getTypeTeam(Constants.CONSIDER);
            getTypeTeam(Constants.REQUEST);
            getLastWeekTeam();
        }
    }

    // Get the number of insights for the company
    private void getTypeTeam(final int type)  {

        // There is no user filter, so this counts every insight of this type from the last seven
        // days.
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("type = '" + type + "' ");
        whereClause.append("and created > '" + oneWeek + "'");

        BackendServiceBackendless.getInstance().getInsightsForStats(whereClause.toString(), new AsyncCallback<BackendlessCollection<Insights>>() {
            @Override
            public void handleResponse(BackendlessCollection<Insights> response) {
                statsTeam[type] = response.getTotalObjects();
                checkTeam[type] = true;
                setGraphTeam();
            }

            @Override
            public void handleFault(BackendlessFault fault) {
            }
        });
    }

    /**
     * Counts all insights from the previous week, regardless of user or type, into statsTeam[3].
     */
    private void getLastWeekTeam() {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("created < '" + oneWeek + "'");
        whereClause.append("and created > '" + twoWeeks + "'");

        BackendServiceBackendless.getInstance().getInsightsForStats(whereClause.toString(), new AsyncCallback<BackendlessCollection<Insights>>() {
            @Override
            public void handleResponse(BackendlessCollection<Insights> response) {
                statsTeam[3] = response.getTotalObjects();
                checkTeam[3] = true;
                setGraphTeam();
            }

            @Override
            public void handleFault(BackendlessFault fault) {
            }
        });
    }

    /**
     * If the data are already available inserts them in the Chart
     */
    private void setGraphTeam() {
        // Same completion check, split, zero-week default and percentage rule as setGraphSent,
        // applied to the team counts.
        if (checkTeam[0] && checkTeam[1] && checkTeam[2] && checkTeam[3]) {
            int green, red, yellow;
            int thisWeek = statsTeam[0]+statsTeam[1]+statsTeam[2];
            if (thisWeek == 0) {
                green = 358;
                red = 1;
                yellow = 1;
            } else {
                red = (statsTeam[1] * 360) / thisWeek;
                yellow = (statsTeam[2] * 360) / thisWeek;
                green = 360 - red - yellow;
            }
            teamChart.setMeasure(green, red, yellow);
            teamChart.invalidate();

            // Setting the textview with the total number of insights
            TextView tvTeamTotal = (TextView) findViewById(R.id.tvTeamTotal);
            tvTeamTotal.setText("Insights: " + Integer.toString(thisWeek));

            int lastWeek = statsTeam[3];
            String percentage;
            if ((lastWeek != 0) && (thisWeek <= (5 * lastWeek))) {
                int p = ((thisWeek - lastWeek) * 100) / lastWeek;
                if (p >= 0) {
                    percentage = "+" + Integer.toString(p) +"%";
                } else {
                    percentage = Integer.toString(p) + "%";
                }
            } else {
                percentage = Integer.toString(thisWeek - lastWeek) + " in più";
            }
            tvPercentageTeam.setText(percentage);
        }
    }

    /**
     * Sets up the two profile rows. Change password opens a dialog with two password fields, and
     * logout asks for confirmation first.
     */
    private void setButtons() {
        LinearLayout llChangePassword = (LinearLayout) findViewById(R.id.llChangePassword);
        llChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ProfileActivity.this);
                alertDialog.setIcon(R.drawable.change_password);
                alertDialog.setTitle("Cambio password");

                LinearLayout layout = new LinearLayout(ProfileActivity.this);
                layout.setOrientation(LinearLayout.VERTICAL);

                final EditText inputField = new EditText(ProfileActivity.this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // The same LayoutParams object, with its 80/20/80/15 pixel margins, is reused for
                // both fields.
                lp.setMargins(80, 20, 80, 15);
                inputField.setLayoutParams(lp);
                inputField.setHint("Password");
                // Combining the text class with the password variation hides the typed characters.
                inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                inputField.setTextColor(getResources().getColor(R.color.dark_blue));
                inputField.setTextSize(20f);
                layout.addView(inputField);

                final EditText inputField2 = new EditText(ProfileActivity.this);
                inputField2.setLayoutParams(lp);
                inputField2.setHint("Confirm password");
                inputField2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                inputField2.setTextColor(getResources().getColor(R.color.dark_blue));
                inputField2.setTextSize(20f);
                layout.addView(inputField2);

                alertDialog.setView(layout);

                // Cancel needs no action of its own, because the dialog closes on any button
                // press.
                alertDialog.setNegativeButton("Cancella", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertDialog.setPositiveButton("Salva", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String password1 = inputField.getText().toString();
                        String password2 = inputField2.getText().toString();
                        // The change goes ahead only when both fields are non-empty and equal. In
                        // any other case the dialog closes with no message and nothing is sent.
                        if ((!password1.isEmpty()) && (!password2.isEmpty())) {
                            if (password1.equals(password2)) {
                                // Update user properties with new password and login
                                user.setProperty("password", password1);
                                // The new password is set on the in-memory user before the update
                                // call. password1 is final so the nested login callback can reuse
                                // it.
                                LoadingCallback<BackendlessUser> updateCallback = new LoadingCallback<BackendlessUser>(ProfileActivity.this, "Cambio password in corso ...") {
                                    @Override
                                    public void handleResponse(BackendlessUser response) {
                                        // After the update succeeds, the app logs in again with
                                        // the new password and the email from the returned user. A
                                        // successful login reopens this screen, and a failed one
                                        // shows a message.
                                        BackendServiceBackendless.getInstance().login(response.getEmail(), password1, new AsyncCallback<BackendlessUser>() {
                                            @Override
                                            public void handleResponse(BackendlessUser response) {
                                                Toast.makeText(ProfileActivity.this, "Password cambiata.", Toast.LENGTH_SHORT).show();
                                                // A new ProfileActivity is started on top, and this
                                                // instance is not finished.
                                                Intent intent = new Intent(ProfileActivity.this, ProfileActivity.class);
                                                startActivity(intent);
                                            }

                                            @Override
                                            public void handleFault(BackendlessFault fault) {
                                                // The update has already succeeded at this point, so
                                                // only the re-login failed.
                                                Toast.makeText(ProfileActivity.this, "Password cambiata, accesso non riuscito", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void handleFault(BackendlessFault fault) {
                                        Toast.makeText(ProfileActivity.this, "Impossibile cambiare la password", Toast.LENGTH_SHORT).show();
                                    }
                                };

                                // The loading indicator is shown before the update request is
                                // sent, so it covers the whole network wait.
                                updateCallback.showLoading();
                                // Sends the whole user object with its changed password property.
                                // updateCallback's handlers run when the server answers.
                                BackendServiceBackendless.getInstance().updateUser(user, updateCallback);

                            }
                        }
                    }
                });

                alertDialog.create();
                alertDialog.show();
            }
        });

        LinearLayout llLogout = (LinearLayout) findViewById(R.id.llLogout);
        llLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ProfileActivity.this);
                alertDialog.setIcon(R.drawable.logout);
                alertDialog.setTitle("Logout");
                alertDialog.setMessage("Vuoi effettuare il logout?");

                alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertDialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Local data is wiped and the login screen opened only after the server
                        // confirms the logout. A failed logout changes nothing and shows no
                        // message.
                        BackendServiceBackendless.getInstance().logout(new AsyncCallback<Void>() {
                            @Override
                            public void handleResponse(Void response) {
                                // Delete stored data
                                TextFileManager.getInstance().deleteEverything(ProfileActivity.this);

                                // Return to login page
                                Intent intent = new Intent(ProfileActivity.this, LoginActivity.class);
                                // LoginActivity is started on top without finishing this screen.
                                startActivity(intent);
                            }

                            @Override
                            public void handleFault(BackendlessFault fault) {
                            }
                        });
                    }
                });

                alertDialog.create();
                alertDialog.show();
            }
        });
    }

}
