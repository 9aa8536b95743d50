/*
 * Holds a named team record and forwards its persistence to Backendless.Data.of(Teams.class). The
 * name is the only field a caller sets; the rest are filled from what the store returns. Save,
 * remove and each lookup come as a blocking call, as a Future-returning call that is rejected on
 * Android, and as an AsyncCallback call.
 */
package com.p4i.continuousfeedback.dataObjects;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.persistence.BackendlessDataQuery;

public class Teams 
{
  /**
   * created, updated, ownerId and objectId have getters only, so a Teams built in code leaves them
   * null until one is read back from the store.
   */
  private java.util.Date created;
  private java.util.Date updated;
  private String ownerId;
  private String name;
  private String objectId;
  public java.util.Date getUpdated()
  {
    return updated;
  }

  public String getOwnerId()
  {
    return ownerId;
  }

  public java.util.Date getCreated()
  {
    return created;
  }

  public String getObjectId()
  {
    return objectId;
  }

  public String getName()
  {
    return name;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  /**
   * Blocks until the store answers and returns the saved team, including the objectId it was
   * given.
   */
  public Teams save()
  {
    return Backendless.Data.of( Teams.class ).save( this );
  }

  public Future<Teams> saveAsync()
  {
    // The Android test comes first, so on Android no request is started and
    // UnsupportedOperationException is raised.
    if( Backendless.isAndroid() )
      throw new UnsupportedOperationException( "Using this method is restricted in Android" );

    Future<Teams> future = new Future<Teams>();
    // The Future is used as the callback and handed back unfinished; its value arrives when the
    // save completes.
    Backendless.Data.of( Teams.class ).save( this, future );

    return future;
  }

  public void saveAsync( AsyncCallback<Teams> callback )
  {
    Backendless.Data.of( Teams.class ).save( this, callback );
  }

  /**
   * Blocking removal that returns the Long the store reports.
   */
  public Long remove()
  {
    return Backendless.Data.of( Teams.class ).remove( this );
  }

  public Future<Long> removeAsync()
  {
    if( Backendless.isAndroid() )
      throw new UnsupportedOperationException( "Using this method is restricted in Android" );

    Future<Long> future = new Future<Long>();
    Backendless.Data.of( Teams.class ).remove( this, future );

    return future;
  }

  public void removeAsync( AsyncCallback<Long> callback )
  {
    Backendless.Data.of( Teams.class ).remove( this, callback );
  }

  /**
   * Blocking lookup of one team by objectId.
   */
  public static Teams findById( String id )
  {
    return Backendless.Data.of( Teams.class ).findById( id );
  }

  public static Future<Teams> findByIdAsync( String id )
  {
    if( Backendless.isAndroid() )
      throw new UnsupportedOperationException( "Using this method is restricted in Android" );

    Future<Teams> future = new Future<Teams>();
    Backendless.Data.of( Teams.class ).findById( id, future );

    return future;
  }

  public static void findByIdAsync( String id, AsyncCallback<Teams> callback )
  {
    Backendless.Data.of( Teams.class ).findById( id, callback );
  }

  /**
   * No filter is applied; the record at the start of the table comes back.
   */
  public static Teams findFirst()
  {
    return Backendless.Data.of( Teams.class ).findFirst();
  }

  public static Future<Teams> findFirstAsync()
  {
    if( Backendless.isAndroid() )
      throw new UnsupportedOperationException( "Using this method is restricted in Android" );

    Future<Teams> future = new Future<Teams>();
    Backendless.Data.of( Teams.class ).findFirst( future );

    return future;
  }

  public static void findFirstAsync( AsyncCallback<Teams> callback )
  {
    Backendless.Data.of( Teams.class ).findFirst( callback );
  }

  public static Teams findLast()
  {
    return Backendless.Data.of( Teams.class ).findLast();
  }

  public static Future<Teams> findLastAsync()
  {
    if( Backendless.isAndroid() )
      throw new UnsupportedOperationException( "Using this method is restricted in Android" );

    Future<Teams> future = new Future<Teams>();
    Backendless.Data.of( Teams.class ).findLast( future );

    return future;
  }

  public static void findLastAsync( AsyncCallback<Teams> callback )
  {
    Backendless.Data.of( Teams.class ).findLast( callback );
  }

  /**
   * Returns one page of the teams that match the query.
   */
  public static BackendlessCollection<Teams> find( BackendlessDataQuery query )
  {
    return Backendless.Data.of( Teams.class ).find( query );
  }

  public static Future<BackendlessCollection<Teams>> findAsync( BackendlessDataQuery query )
  {
    if( Backendless.isAndroid() )
      throw new UnsupportedOperationException( "Using this method is restricted in Android" );

    Future<BackendlessCollection<Teams>> future = new Future<BackendlessCollection<Teams>>();
    Backendless.Data.of( Teams.class ).find( query, future );

    return future;
  }

  /**
   * Delivers the page through the callback and has no Android check.
   */
  public static void findAsync( BackendlessDataQuery query, AsyncCallback<BackendlessCollection<Teams>> callback )
  {
    Backendless.Data.of( Teams.class ).find( query, callback );
  }
}
