/*
 * Represents a stored meeting record with a meeting date and a link to one Insights, and forwards
 * its persistence to Backendless.Data.of(TouchPoints.class). Insights holds a TouchPoints in turn,
 * so the two classes form a pair of references that can point at each other. Operations come as
 * blocking calls, as Future-returning calls that throw on Android, and with an AsyncCallback. Both
 * classes are Serializable.
 */
package com.p4i.continuousfeedback.dataObjects;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.persistence.BackendlessDataQuery;

import java.io.Serializable;
import java.util.Date;

public class TouchPoints implements Serializable
{
  /**
   * Unlike objectId, ownerId and updated, created has a setter here, so a caller can put a value
   * in it before saving.
   */
  private java.util.Date created;
  /**
   * The meeting date is set by the caller and kept apart from the created and updated timestamps.
   */
  private java.util.Date meetingDate;
  private String objectId;
  private String ownerId;
  private java.util.Date updated;
  /**
   * The linked Insights object, held whole; null until set or returned by the store.
   */
  private Insights insight;
  public java.util.Date getCreated()
  {
    return created;
  }

  public void setCreated(Date created)
  {
   this.created = created;
  }


  public java.util.Date getUpdated()
  {
    return updated;
  }

    public java.util.Date getMeetingDate()
    {
      return meetingDate;
    }

    public void setMeetingDate( java.util.Date meetingDate )
    {
      this.meetingDate = meetingDate;
    }

  public String getObjectId()
  {
    return objectId;
  }

  public String getOwnerId()
  {
    return ownerId;
  }

    public Insights getInsight() {
        return insight;
    }

    public void setInsight(Insights insight) {
        this.insight = insight;
    }

    /**
     * Blocks and returns the stored object, which holds the values the store assigned, such as
     * objectId.
     */
    public TouchPoints save()
  {
    return Backendless.Data.of( TouchPoints.class ).save( this );
  }

  public Future<TouchPoints> saveAsync()
  {
    // Checked first, so on Android the call throws UnsupportedOperationException without
    // contacting the store.
    if( Backendless.isAndroid() )
      throw new UnsupportedOperationException( "Using this method is restricted in Android" );

    Future<TouchPoints> future = new Future<TouchPoints>();
    // The Future stands in for the callback, is completed by the save, and is returned before that
    // happens.
    Backendless.Data.of( TouchPoints.class ).save( this, future );

    return future;
  }

  public void saveAsync( AsyncCallback<TouchPoints> callback )
  {
    Backendless.Data.of( TouchPoints.class ).save( this, callback );
  }

  /**
   * Blocking removal; the Long is what the store reports.
   */
  public Long remove()
  {
    return Backendless.Data.of( TouchPoints.class ).remove( this );
  }

  public Future<Long> removeAsync()
  {
    if( Backendless.isAndroid() )
      throw new UnsupportedOperationException( "Using this method is restricted in Android" );

    Future<Long> future = new Future<Long>();
    Backendless.Data.of( TouchPoints.class ).remove( this, future );

    return future;
  }

  public void removeAsync( AsyncCallback<Long> callback )
  {
    Backendless.Data.of( TouchPoints.class ).remove( this, callback );
  }

  /**
   * Blocking lookup of one record by objectId.
   */
  public static TouchPoints findById( String id )
  {
    return Backendless.Data.of( TouchPoints.class ).findById( id );
  }

  public static Future<TouchPoints> findByIdAsync( String id )
  {
    if( Backendless.isAndroid() )
      throw new UnsupportedOperationException( "Using this method is restricted in Android" );

    Future<TouchPoints> future = new Future<TouchPoints>();
    Backendless.Data.of( TouchPoints.class ).findById( id, future );

    return future;
  }

  public static void findByIdAsync( String id, AsyncCallback<TouchPoints> callback )
  {
    Backendless.Data.of( TouchPoints.class ).findById( id, callback );
  }

  public static TouchPoints findFirst()
  {
    return Backendless.Data.of( TouchPoints.class ).findFirst();
  }

  public static Future<TouchPoints> findFirstAsync()
  {
    if( Backendless.isAndroid() )
      throw new UnsupportedOperationException( "Using this method is restricted in Android" );

    Future<TouchPoints> future = new Future<TouchPoints>();
    Backendless.Data.of( TouchPoints.class ).findFirst( future );

    return future;
  }

  public static void findFirstAsync( AsyncCallback<TouchPoints> callback )
  {
    Backendless.Data.of( TouchPoints.class ).findFirst( callback );
  }

  /**
   * Returns the record at the opposite end of the table from findFirst, with no filter.
   */
  public static TouchPoints findLast()
  {
    return Backendless.Data.of( TouchPoints.class ).findLast();
  }

  public static Future<TouchPoints> findLastAsync()
  {
    if( Backendless.isAndroid() )
      throw new UnsupportedOperationException( "Using this method is restricted in Android" );

    Future<TouchPoints> future = new Future<TouchPoints>();
    Backendless.Data.of( TouchPoints.class ).findLast( future );

    return future;
  }

  public static void findLastAsync( AsyncCallback<TouchPoints> callback )
  {
    Backendless.Data.of( TouchPoints.class ).findLast( callback );
  }

  /**
   * Returns one page of the records that match the query.
   */
  public static BackendlessCollection<TouchPoints> find( BackendlessDataQuery query )
  {
    return Backendless.Data.of( TouchPoints.class ).find( query );
  }

  public static Future<BackendlessCollection<TouchPoints>> findAsync( BackendlessDataQuery query )
  {
    if( Backendless.isAndroid() )
      throw new UnsupportedOperationException( "Using this method is restricted in Android" );

    Future<BackendlessCollection<TouchPoints>> future = new Future<BackendlessCollection<TouchPoints>>();
    Backendless.Data.of( TouchPoints.class ).find( query, future );

    return future;
  }

  /**
   * Callback form with no Android check, so it can be used there.
   */
  public static void findAsync( BackendlessDataQuery query, AsyncCallback<BackendlessCollection<TouchPoints>> callback )
  {
    Backendless.Data.of( TouchPoints.class ).find( query, callback );
  }
}
