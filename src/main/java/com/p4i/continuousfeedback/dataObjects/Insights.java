/*
 * Represents a stored feedback item with a message, an Integer type, two BackendlessUser
 * references and a link to a TouchPoints record, and forwards its persistence to
 * Backendless.Data.of(Insights.class). TouchPoints holds an Insights in turn, so the two objects
 * can point at each other. Each operation is offered as a blocking call, as a Future-returning
 * call that is refused on Android, and with an AsyncCallback. The class is Serializable, so an
 * instance can be passed whole where Java serialization is used.
 */
package com.p4i.continuousfeedback.dataObjects;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.persistence.BackendlessDataQuery;

import java.io.Serializable;

public class Insights implements Serializable
{

    private Double serialVersionUID;

    /**
     * created, objectId, ownerId and updated can only be read here; their values come from records
     * returned by the data store.
     */
    private java.util.Date created;
    /**
     * Kept as Integer, so an unset type is null, not 0.
     */
    private Integer type;
    private String message;
    private String objectId;
    private String ownerId;
    /**
     * Holds the related TouchPoints object itself rather than its id; it is null unless set by the
     * caller or returned by the store.
     */
    private TouchPoints touchpoint;
    /**
     * fromUser and toUser are two separate user references, each set on its own through its
     * setter.
     */
    private BackendlessUser fromUser;
    private BackendlessUser toUser;
    private java.util.Date updated;

    public Double getSerialVersionUID() {
        return serialVersionUID;
    }

    public void setSerialVersionUID(Double serialVersionUID) {
        this.serialVersionUID = serialVersionUID;
    }

    public java.util.Date getCreated()
    {
        return created;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public java.util.Date getUpdated()
    {
        return updated;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage( String message )
    {
        this.message = message;
    }

    public String getObjectId()
    {
        return objectId;
    }

    public String getOwnerId()
    {
        return ownerId;
    }

    public TouchPoints getTouchpoint() {
        return touchpoint;
    }

    public void setTouchpoint(TouchPoints touchpoint) {
        this.touchpoint = touchpoint;
    }

    public BackendlessUser getFromUser() {
        return fromUser;
    }

    public void setFromUser(BackendlessUser fromUser) {
        this.fromUser = fromUser;
    }

    public BackendlessUser getToUser() {
        return toUser;
    }

    public void setToUser(BackendlessUser toUser) {
        this.toUser = toUser;
    }

    /**
     * Blocks until saved and returns the stored object, which carries the values the store
     * assigned, such as objectId.
     */
    public Insights save()
    {
        return Backendless.Data.of( Insights.class ).save( this );
    }

    public Future<Insights> saveAsync()
    {
        // Checked before the Future is created, so on Android nothing is sent and
        // UnsupportedOperationException is thrown at once.
        if( Backendless.isAndroid() )
            throw new UnsupportedOperationException( "Using this method is restricted in Android" );

        Future<Insights> future = new Future<Insights>();
        // The Future takes the callback slot of the save call, and that is how the result reaches
        // it.
        Backendless.Data.of( Insights.class ).save( this, future );

        return future;
    }

    public void saveAsync( AsyncCallback<Insights> callback )
    {
        Backendless.Data.of( Insights.class ).save( this, callback );
    }

    /**
     * Blocks until the store reports the removal and returns its Long result.
     */
    public Long remove()
    {
        return Backendless.Data.of( Insights.class ).remove( this );
    }

    public Future<Long> removeAsync()
    {
        if( Backendless.isAndroid() )
            throw new UnsupportedOperationException( "Using this method is restricted in Android" );

        Future<Long> future = new Future<Long>();
        Backendless.Data.of( Insights.class ).remove( this, future );

        return future;
    }

    public void removeAsync( AsyncCallback<Long> callback )
    {
        Backendless.Data.of( Insights.class ).remove( this, callback );
    }

    /**
     * Blocking lookup of one record by objectId.
     */
    public static Insights findById( String id )
    {
        return Backendless.Data.of( Insights.class ).findById( id );
    }

    public static Future<Insights> findByIdAsync( String id )
    {
        if( Backendless.isAndroid() )
            throw new UnsupportedOperationException( "Using this method is restricted in Android" );

        Future<Insights> future = new Future<Insights>();
        Backendless.Data.of( Insights.class ).findById( id, future );

        return future;
    }

    public static void findByIdAsync( String id, AsyncCallback<Insights> callback )
    {
        Backendless.Data.of( Insights.class ).findById( id, callback );
    }

    /**
     * Returns the record at the start of the table with no filter; findLast below gives the other
     * end.
     */
    public static Insights findFirst()
    {
        return Backendless.Data.of( Insights.class ).findFirst();
    }

    public static Future<Insights> findFirstAsync()
    {
        if( Backendless.isAndroid() )
            throw new UnsupportedOperationException( "Using this method is restricted in Android" );

        Future<Insights> future = new Future<Insights>();
        Backendless.Data.of( Insights.class ).findFirst( future );

        return future;
    }

    public static void findFirstAsync( AsyncCallback<Insights> callback )
    {
        Backendless.Data.of( Insights.class ).findFirst( callback );
    }

    public static Insights findLast()
    {
        return Backendless.Data.of( Insights.class ).findLast();
    }

    public static Future<Insights> findLastAsync()
    {
        if( Backendless.isAndroid() )
            throw new UnsupportedOperationException( "Using this method is restricted in Android" );

        Future<Insights> future = new Future<Insights>();
        Backendless.Data.of( Insights.class ).findLast( future );

        return future;
    }

    public static void findLastAsync( AsyncCallback<Insights> callback )
    {
        Backendless.Data.of( Insights.class ).findLast( callback );
    }

    /**
     * Returns one page of the records that match the query; the query's settings decide which
     * records and how many.
     */
    public static BackendlessCollection<Insights> find( BackendlessDataQuery query )
    {
        return Backendless.Data.of( Insights.class ).find( query );
    }

    public static Future<BackendlessCollection<Insights>> findAsync( BackendlessDataQuery query )
    {
        if( Backendless.isAndroid() )
            throw new UnsupportedOperationException( "Using this method is restricted in Android" );

        Future<BackendlessCollection<Insights>> future = new Future<BackendlessCollection<Insights>>();
        Backendless.Data.of( Insights.class ).find( query, future );

        return future;
    }

    /**
     * Callback form with no Android check, so it is the async option that works on Android.
     */
    public static void findAsync( BackendlessDataQuery query, AsyncCallback<BackendlessCollection<Insights>> callback )
    {
        Backendless.Data.of( Insights.class ).find( query, callback );
    }
}
