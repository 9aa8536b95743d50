/*
 * Links one BackendlessUser to one Teams record with a Boolean leader flag, and forwards
 * persistence for that link to Backendless.Data.of(UserTeam.class). Each link is its own record
 * and nothing here limits how many there are, so one user can appear in several teams and one team
 * in many links, with the flag set per link. Each operation comes as a blocking call, as a
 * Future-returning call that is refused on Android, and with an AsyncCallback.
 */
package com.p4i.continuousfeedback.dataObjects;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.persistence.BackendlessDataQuery;

/**
 * Entity for team that own user
 */
public class UserTeam {

    /**
     * created, objectId, ownerId and updated are read-only here; they carry what the data store
     * returned.
     */
    private java.util.Date created;
    /**
     * Holds the Teams object itself rather than an id string.
     */
    private Teams idTeam;
    /**
     * Boxed Boolean, so a link with no flag set reads as null rather than false.
     */
    private Boolean isLeader;
    /**
     * The user side of the link, held as a BackendlessUser object.
     */
    private BackendlessUser idUser;
    private String objectId;
    private String ownerId;
    private java.util.Date updated;

    public java.util.Date getUpdated() {
        return updated;
    }

    public String getObjectId() {
        return objectId;
    }

    public Boolean getIsLeader() {
        return isLeader;
    }

    public void setIsLeader(Boolean isLeader) {
        this.isLeader = isLeader;
    }

    public java.util.Date getCreated() {
        return created;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public Teams getIdTeam() {
        return idTeam;
    }

    public void setIdTeam(Teams idTeam) {
        this.idTeam = idTeam;
    }

    public BackendlessUser getIdUser() {
        return idUser;
    }

    public void setIdUser(BackendlessUser idUser) {
        this.idUser = idUser;
    }

    /**
     * Blocks until saved and returns the stored link with its assigned objectId.
     */
    public UserTeam save() {
        return Backendless.Data.of(UserTeam.class).save(this);
    }

    public Future<UserTeam> saveAsync() {
        // The check runs first, so on Android UnsupportedOperationException is thrown before any
        // request is made.
        if (Backendless.isAndroid())
            throw new UnsupportedOperationException("Using this method is restricted in Android");

        Future<UserTeam> future = new Future<UserTeam>();
        // The Future is passed as the callback and returned at once; it completes when the save
        // does.
        Backendless.Data.of(UserTeam.class).save(this, future);

        return future;
    }

    public void saveAsync(AsyncCallback<UserTeam> callback) {
        Backendless.Data.of(UserTeam.class).save(this, callback);
    }

    /**
     * Blocking removal that returns the Long the store reports.
     */
    public Long remove() {
        return Backendless.Data.of(UserTeam.class).remove(this);
    }

    public Future<Long> removeAsync() {
        if (Backendless.isAndroid())
            throw new UnsupportedOperationException("Using this method is restricted in Android");

        Future<Long> future = new Future<Long>();
        Backendless.Data.of(UserTeam.class).remove(this, future);

        return future;
    }

    public void removeAsync(AsyncCallback<Long> callback) {
        Backendless.Data.of(UserTeam.class).remove(this, callback);
    }

    /**
     * Blocking lookup of one link by objectId.
     */
    public static UserTeam findById(String id) {
        return Backendless.Data.of(UserTeam.class).findById(id);
    }

    public static Future<UserTeam> findByIdAsync(String id) {
        if (Backendless.isAndroid())
            throw new UnsupportedOperationException("Using this method is restricted in Android");

        Future<UserTeam> future = new Future<UserTeam>();
        Backendless.Data.of(UserTeam.class).findById(id, future);

        return future;
    }

    public static void findByIdAsync(String id, AsyncCallback<UserTeam> callback) {
        Backendless.Data.of(UserTeam.class).findById(id, callback);
    }

    /**
     * Returns the first record with no filter; picking the link for a given user or team takes a
     * query through find.
     */
    public static UserTeam findFirst() {
        return Backendless.Data.of(UserTeam.class).findFirst();
    }

    public static Future<UserTeam> findFirstAsync() {
        if (Backendless.isAndroid())
            throw new UnsupportedOperationException("Using this method is restricted in Android");

        Future<UserTeam> future = new Future<UserTeam>();
        Backendless.Data.of(UserTeam.class).findFirst(future);

        return future;
    }

    public static void findFirstAsync(AsyncCallback<UserTeam> callback) {
        Backendless.Data.of(UserTeam.class).findFirst(callback);
    }

    public static UserTeam findLast() {
        return Backendless.Data.of(UserTeam.class).findLast();
    }

    public static Future<UserTeam> findLastAsync() {
        if (Backendless.isAndroid())
            throw new UnsupportedOperationException("Using this method is restricted in Android");

        Future<UserTeam> future = new Future<UserTeam>();
        Backendless.Data.of(UserTeam.class).findLast(future);

        return future;
    }

    public static void findLastAsync(AsyncCallback<UserTeam> callback) {
        Backendless.Data.of(UserTeam.class).findLast(callback);
    }

    /**
     * Returns one page of the links that match the query, for example all links whose idTeam is
     * one team.
     */
    public static BackendlessCollection<UserTeam> find(BackendlessDataQuery query) {
        return Backendless.Data.of(UserTeam.class).find(query);
    }

    public static Future<BackendlessCollection<UserTeam>> findAsync(BackendlessDataQuery query) {
        if (Backendless.isAndroid())
            throw new UnsupportedOperationException("Using this method is restricted in Android");

        Future<BackendlessCollection<UserTeam>> future = new Future<BackendlessCollection<UserTeam>>();
        Backendless.Data.of(UserTeam.class).find(query, future);

        return future;
    }

    /**
     * Callback form with no Android check.
     */
    public static void findAsync(BackendlessDataQuery query, AsyncCallback<BackendlessCollection<UserTeam>> callback) {
        Backendless.Data.of(UserTeam.class).find(query, callback);
    }
}
