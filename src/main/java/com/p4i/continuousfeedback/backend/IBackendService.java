/*
 * Declares the backend operations the app relies on: authentication, sending and fetching insights
 * and touchpoints, contact lookup and statistics. Every fetch delivers its result asynchronously
 * through an AsyncCallback rather than returning it.
 */
package com.p4i.continuousfeedback.backend;

import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.p4i.continuousfeedback.dataObjects.Insights;
import com.p4i.continuousfeedback.dataObjects.Teams;
import com.p4i.continuousfeedback.dataObjects.TouchPoints;

public interface IBackendService {

    void login(String email, String password, AsyncCallback<BackendlessUser> callback);
    void resetPassword(String email, AsyncCallback<Object> callback);
    void logout(AsyncCallback<Void> callback);

    /**
     * The send methods take no callback, so implementations cannot report success or failure to
     * the caller.
     */
    void sendInsight(Insights insight);
    void getInsights(BackendlessUser user, AsyncCallback<BackendlessCollection<Insights>> callback);
    /**
     * The given insight serves as a reference point for selecting newer insights.
     */
    void getNewInsights(Insights insights, AsyncCallback<BackendlessCollection<Insights>> newInsight);

    void sendTouchpoint(TouchPoints touchPoint);
    void getTouchPoints(BackendlessUser user, AsyncCallback<BackendlessCollection<TouchPoints>> callback);

    void getUsersBySearch(String input, AsyncCallback<Object> callback);
    /**
     * The user passed in is the one whose contacts are being requested.
     */
    void getContacts(BackendlessUser user, AsyncCallback<BackendlessCollection<BackendlessUser>> callback);

    void getPrivateStats(BackendlessUser user, AsyncCallback<Object> callback);
    void getConversationStats(BackendlessUser user1, BackendlessUser user2, AsyncCallback<Object> callback);
    void getTeamStats(Teams team, AsyncCallback<Object> callback);

}
