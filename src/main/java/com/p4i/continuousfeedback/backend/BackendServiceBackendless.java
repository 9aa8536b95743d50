/*
 * Wraps Backendless SDK calls in one lazily created instance: user login, logout and updates,
 * saving Insights, BotInsights and TouchPoints, and querying them. Query methods build a
 * where-clause string from object IDs, set a page size (100 for lists, 1 for stats) and hand
 * results to the caller's AsyncCallback once the asynchronous call completes. Save methods without
 * a callback parameter only log faults, so callers learn nothing of the outcome. sendTouchpoint
 * chains two saves: the touchpoint first, then its insight with a link back to the saved
 * touchpoint.
 */
package com.p4i.continuousfeedback.backend;

import android.util.Log;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.backendless.persistence.QueryOptions;
import com.p4i.continuousfeedback.dataObjects.BotInsights;
import com.p4i.continuousfeedback.dataObjects.Insights;
import com.p4i.continuousfeedback.dataObjects.Teams;
import com.p4i.continuousfeedback.dataObjects.TouchPoints;

import java.util.ArrayList;
import java.util.List;

public class BackendServiceBackendless implements IBackendService {
    /**
     * Created on the first getInstance call; the private constructor stops other code from making
     * more instances.
     */
    private static BackendServiceBackendless instance;

    private BackendServiceBackendless(){
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static BackendServiceBackendless getInstance () {
        if (instance == null) instance = new BackendServiceBackendless();

        return instance;
    }

    @Override
    public void login(String email, String password, AsyncCallback<BackendlessUser> callback) {
        // The trailing true is the SDK's stay-logged-in flag, so the session is kept between app
        // launches.
        Backendless.UserService.login(email, password, callback, true );
    }

    @Override
    public void resetPassword(String email, AsyncCallback<Object> callback) {

    }

    @Override
    public void logout(AsyncCallback<Void> callback) {
        Backendless.UserService.logout(callback);
    }

    public void getUser(String id ,AsyncCallback<BackendlessUser> callback) {
        // Looks up one user record by its objectId; the user or a fault is delivered to the
        // callback.
        Backendless.Data.of(BackendlessUser.class).findById(id, callback);
    }

    @Override
    public void sendInsight(Insights insight) {
        // The caller gets no result from this save; a fault is only written to the log under the
        // tag "Save insight".
        Backendless.Persistence.of(Insights.class).save(insight, new AsyncCallback<Insights>() {
            @Override
            public void handleResponse(Insights response) {}

            @Override
            public void handleFault(BackendlessFault fault) {
                Log.e("Save insight","failure");
                Log.e("Save insight",fault.getMessage());
            }
        });
    }

    public void sendBotInsight(BotInsights insight){
        // Uses the same "Save insight" log tag as sendInsight, so faults from the two methods
        // cannot be told apart by tag.
        Backendless.Persistence.of(BotInsights.class).save(insight, new AsyncCallback<BotInsights>() {
            @Override
            public void handleResponse(BotInsights response) {

            }

            @Override
            public void handleFault(BackendlessFault fault) {
                Log.e("Save insight","failure");
                Log.e("Save insight",fault.getMessage());
            }
        });
    }

    @Override
    public void getInsights(BackendlessUser user, AsyncCallback<BackendlessCollection<Insights>> callback) {
        StringBuilder whereClause = new StringBuilder();
        // Matches insights the user sent or received; for an objectId of abc the clause is
        // "fromUser.objectId = 'abc' OR toUser.objectId = 'abc'". The space after the first quote
        // keeps OR apart from the value.
        whereClause.append("fromUser.objectId = '").append(user.getObjectId()).append("' ");
        whereClause.append("OR toUser.objectId = '").append(user.getObjectId()).append("'");

        QueryOptions queryOptions = new QueryOptions();
        // Only the first page of at most 100 matches is requested; any further matches are not
        // fetched here.
        queryOptions.setPageSize(100);

        BackendlessDataQuery dataQuery = new BackendlessDataQuery();
        dataQuery.setWhereClause(whereClause.toString());
        dataQuery.setQueryOptions(queryOptions);

        Backendless.Persistence.of(Insights.class).find(dataQuery, callback);
    }

    /**
     * The caller's where clause is used unchanged, and a page size of 1 limits the returned data
     * to a single record per call.
     */
    public void getInsightsForStats(String whereClause, AsyncCallback<BackendlessCollection<Insights>> callback){
        QueryOptions queryOptions = new QueryOptions();
        queryOptions.setPageSize(1);

        BackendlessDataQuery dataQuery = new BackendlessDataQuery();
        dataQuery.setWhereClause(whereClause);
        dataQuery.setQueryOptions(queryOptions);

        Backendless.Persistence.of(Insights.class).find(dataQuery, callback);
    }

    @Override
    public void getNewInsights(Insights insights, AsyncCallback<BackendlessCollection<Insights>> callback) {
        StringBuilder whereClause = new StringBuilder();
        // Selects insights created after the given insight, comparing against the text of its
        // Date's toString(). No QueryOptions are set, so the SDK's default page size applies.
        whereClause.append("created > '").append(insights.getCreated().toString()).append("' ");

        BackendlessDataQuery dataQuery = new BackendlessDataQuery();
        dataQuery.setWhereClause(whereClause.toString());

        Backendless.Persistence.of(Insights.class).find(dataQuery, callback);
    }

    public void getSentInsights(BackendlessUser user, AsyncCallback<BackendlessCollection<Insights>> callback) {
        StringBuilder whereClause = new StringBuilder();
        // Only insights the user sent.
        whereClause.append("fromUser.objectId = '").append(user.getObjectId()).append("' ");

        QueryOptions queryOptions = new QueryOptions();
        queryOptions.setPageSize(100);

        BackendlessDataQuery dataQuery = new BackendlessDataQuery();
        dataQuery.setWhereClause(whereClause.toString());
        dataQuery.setQueryOptions(queryOptions);

        Backendless.Persistence.of(Insights.class).find(dataQuery, callback);
    }

    public void getReceivedInsights(BackendlessUser user, AsyncCallback<BackendlessCollection<Insights>> callback) {
        StringBuilder whereClause = new StringBuilder();
        // Only insights addressed to the user.
        whereClause.append("toUser.objectId = '").append(user.getObjectId()).append("'");

        QueryOptions queryOptions = new QueryOptions();
        queryOptions.setPageSize(100);

        BackendlessDataQuery dataQuery = new BackendlessDataQuery();
        dataQuery.setWhereClause(whereClause.toString());
        dataQuery.setQueryOptions(queryOptions);

        Backendless.Persistence.of(Insights.class).find(dataQuery, callback);
    }

    public void getConversationInsights(BackendlessUser user1, BackendlessUser user2, AsyncCallback<BackendlessCollection<Insights>> callback){
        StringBuilder whereClause = new StringBuilder();
        // Both sender and recipient must be one of the two users, so messages in either direction
        // match. For IDs a and b the clause is "fromUser.objectId IN ('a', 'b') and
        // toUser.objectId IN ('a', 'b')".
        whereClause.append("fromUser.objectId IN ('").append(user1.getObjectId()).append("', '").append(user2.getObjectId()).append("') ");
        whereClause.append("and toUser.objectId IN ('").append(user1.getObjectId()).append("', '").append(user2.getObjectId()).append("') ");

        QueryOptions queryOptions = new QueryOptions();
        queryOptions.setPageSize(100);
        List<String> sortBy = new ArrayList<>();
        // No direction is given, so results are sorted by creation time ascending, oldest first,
        // unlike getTouchPoints.
        sortBy.add("created");
        queryOptions.setSortBy(sortBy);

        BackendlessDataQuery dataQuery = new BackendlessDataQuery();
        dataQuery.setWhereClause(whereClause.toString());
        dataQuery.setQueryOptions(queryOptions);

        Backendless.Persistence.of(Insights.class).find(dataQuery, callback);
    }

    public void getBotInsights(BackendlessUser user, AsyncCallback<BackendlessCollection<BotInsights>> callback) {
        StringBuilder whereClause = new StringBuilder();
        // Bot insights are filtered only by recipient.
        whereClause.append("toUser.objectId = '").append(user.getObjectId()).append("'");

        QueryOptions queryOptions = new QueryOptions();
        queryOptions.setPageSize(100);
        BackendlessDataQuery dataQuery = new BackendlessDataQuery();
        dataQuery.setWhereClause(whereClause.toString());
        dataQuery.setQueryOptions(queryOptions);

        Backendless.Persistence.of(BotInsights.class).find(dataQuery, callback);
    }

    @Override
    public void sendTouchpoint(TouchPoints touchPoint) {
        Backendless.Persistence.of(TouchPoints.class).save(touchPoint, new AsyncCallback<TouchPoints>() {
            @Override
            public void handleResponse(TouchPoints tp) {
                // Link the saved touchpoint back to its insight
                Insights i = tp.getInsight();
                // Relies on the saved touchpoint returned by the server carrying its insight
                // relation; if it does not, i is null here.
                i.setTouchpoint(tp);
                // The second save runs only after the touchpoint save succeeds, so the insight is
                // linked to a touchpoint that already has an objectId.
                Backendless.Persistence.of(Insights.class).save(i, new AsyncCallback<Insights>() {
                    @Override
                    public void handleResponse(Insights response) {

                    }

                    @Override
                    public void handleFault(BackendlessFault fault) {
                        Log.e("Save insight", fault.getMessage());
                    }
                });

            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // When the touchpoint save fails, the insight is never updated.
                Log.e("Save touchpoint", fault.getMessage());
            }
        });
    }

    @Override
    public void getTouchPoints(BackendlessUser user,AsyncCallback<BackendlessCollection<TouchPoints>> callback) {
        StringBuilder whereClause = new StringBuilder();
        // Filters touchpoints through their related insight, so a touchpoint matches when the user
        // is either party of that insight.
        whereClause.append("insight.fromUser.objectId = '").append(user.getObjectId()).append("' ");
        whereClause.append("OR insight.toUser.objectId = '").append(user.getObjectId()).append("'");

        QueryOptions queryOptions = new QueryOptions();
        queryOptions.setPageSize(100);
        List<String> sortBy = new ArrayList<>();
        // Newest touchpoints come first.
        sortBy.add("created DESC");
        queryOptions.setSortBy(sortBy);

        BackendlessDataQuery dataQuery = new BackendlessDataQuery();
        dataQuery.setWhereClause(whereClause.toString());
        dataQuery.setQueryOptions(queryOptions);

        Backendless.Persistence.of(TouchPoints.class).find(dataQuery, callback);
    }



    public void saveTouchpoint(TouchPoints touchPoint){
        // Saves the touchpoint alone, without the insight back-link that sendTouchpoint adds.
        Backendless.Persistence.of(TouchPoints.class).save(touchPoint, new AsyncCallback<TouchPoints>() {
            @Override
            public void handleResponse(TouchPoints response) {

            }

            @Override
            public void handleFault(BackendlessFault fault) {
                Log.e("Save touchpoint", fault.getMessage());
            }
        });
    }

    @Override
    public void getUsersBySearch(String input, AsyncCallback<Object> callback) {

    }

    public void saveUser(BackendlessUser user, AsyncCallback<BackendlessUser> callback) {
        // Goes through the generic data API, whereas updateUser goes through UserService.
        Backendless.Persistence.of(BackendlessUser.class).save(user, callback);
    }

    public void updateUser(BackendlessUser user, AsyncCallback<BackendlessUser> callback) {
        Backendless.UserService.update(user, callback);
    }

    @Override
    public void getContacts(BackendlessUser user, AsyncCallback<BackendlessCollection<BackendlessUser>> contactsCall) {
        // Contacts are every user except the given one, sorted by name, first 100 only.
        QueryOptions queryOptions = new QueryOptions();
        List<String> sortBy = new ArrayList<>();
        sortBy.add("name");
        queryOptions.setSortBy(sortBy);
        queryOptions.setPageSize(100);

        StringBuilder whereClause = new StringBuilder();
        // Excludes the requesting user by objectId.
        whereClause.append("objectId != '").append(user.getObjectId()).append("'");

        BackendlessDataQuery dataQuery = new BackendlessDataQuery();
        dataQuery.setQueryOptions(queryOptions);
        dataQuery.setWhereClause(whereClause.toString());

        Backendless.Persistence.of(BackendlessUser.class).find(dataQuery, contactsCall);
    }

    @Override
    public void getPrivateStats(BackendlessUser user, AsyncCallback<Object> callback) {

    }

    @Override
    public void getConversationStats(BackendlessUser user1, BackendlessUser user2, AsyncCallback<Object> callback) {

    }

    @Override
    public void getTeamStats(Teams team, AsyncCallback<Object> callback) {

    }

    public void sendTextEmail(String subject, String messageBody, String recipient, AsyncCallback<Void> responder){
        // Passes straight through to the messaging service; success or a fault reaches the
        // responder.
        Backendless.Messaging.sendTextEmail(subject,messageBody,recipient,responder);
    }

}
