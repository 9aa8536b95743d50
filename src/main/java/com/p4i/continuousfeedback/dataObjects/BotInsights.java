/*
 * Maps a stored record holding a message, an Integer type and a target BackendlessUser, and wraps
 * the Backendless data calls for that record's table. Each persistence method passes the work to
 * Backendless.Data.of(BotInsights.class), so the class's fields are what get sent and filled in.
 * Each operation comes in three forms: a blocking call, a no-argument async form that returns a
 * Future and is refused on Android, and a form that reports through an AsyncCallback.
 */
package com.p4i.continuousfeedback.dataObjects;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.persistence.BackendlessDataQuery;

public class BotInsights 
{
  /**
   * created, objectId, ownerId and updated have getters but no setters here, so they hold only
   * what the data store returns, and a freshly built instance leaves them null.
   */
  private java.util.Date created;
  private String message;
  private String objectId;
  private String ownerId;
  private BackendlessUser toUser;
  private java.util.Date updated;
  /**
   * Boxed Integer, so an unset type stays null rather than defaulting to 0.
   */
  private Integer type;
  public java.util.Date getCreated()
  {
    return created;
  }

  public String getObjectId()
  {
    return objectId;
  }

  public String getMessage()
  {
    return message;
  }

  public void setMessage( String message )
  {
    this.message = message;
  }

  public String getOwnerId()
  {
    return ownerId;
  }

  public java.util.Date getUpdated()
  {
    return updated;
  }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public BackendlessUser getToUser() {
        return toUser;
    }

    public void setToUser(BackendlessUser toUser) {
        this.toUser = toUser;
    }

    /**
     * Blocks the calling thread until the store answers; the returned object carries the stored
     * values, such as the objectId given to a new record.
     */
    public BotInsights save()
  {
    return Backendless.Data.of( BotInsights.class ).save( this );
  }

  public Future<BotInsights> saveAsync()
  {
    // The Android check runs before any request is made, so on Android the call fails at once with
    // UnsupportedOperationException; the callback overload below has no such check.
    if( Backendless.isAndroid() )
      throw new UnsupportedOperationException( "Using this method is restricted in Android" );

    Future<BotInsights> future = new Future<BotInsights>();
    // The Future is passed where a callback goes, so the data call completes it, while the caller
    // gets it back straight away.
    Backendless.Data.of( BotInsights.class ).save( this, future );

    return future;
  }

  public void saveAsync( AsyncCallback<BotInsights> callback )
  {
    Backendless.Data.of( BotInsights.class ).save( this, callback );
  }

  /**
   * Blocks until the store reports the removal, and returns the Long it gives back.
   */
  public Long remove()
  {
    return Backendless.Data.of( BotInsights.class ).remove( this );
  }

  public Future<Long> removeAsync()
  {
    if( Backendless.isAndroid() )
      throw new UnsupportedOperationException( "Using this method is restricted in Android" );

    Future<Long> future = new Future<Long>();
    Backendless.Data.of( BotInsights.class ).remove( this, future );

    return future;
  }

  public void removeAsync( AsyncCallback<Long> callback )
  {
    Backendless.Data.of( BotInsights.class ).remove( this, callback );
  }

  /**
   * Looks up one record by its objectId string and blocks until it arrives.
   */
  public static BotInsights findById( String id )
  {
    return Backendless.Data.of( BotInsights.class ).findById( id );
  }

  public static Future<BotInsights> findByIdAsync( String id )
  {
    if( Backendless.isAndroid() )
      throw new UnsupportedOperationException( "Using this method is restricted in Android" );

    Future<BotInsights> future = new Future<BotInsights>();
    Backendless.Data.of( BotInsights.class ).findById( id, future );

    return future;
  }

  public static void findByIdAsync( String id, AsyncCallback<BotInsights> callback )
  {
    Backendless.Data.of( BotInsights.class ).findById( id, callback );
  }

  /**
   * Applies no filter and returns the record at one end of the table; findLast below returns the
   * other end.
   */
  public static BotInsights findFirst()
  {
    return Backendless.Data.of( BotInsights.class ).findFirst();
  }

  public static Future<BotInsights> findFirstAsync()
  {
    if( Backendless.isAndroid() )
      throw new UnsupportedOperationException( "Using this method is restricted in Android" );

    Future<BotInsights> future = new Future<BotInsights>();
    Backendless.Data.of( BotInsights.class ).findFirst( future );

    return future;
  }

  public static void findFirstAsync( AsyncCallback<BotInsights> callback )
  {
    Backendless.Data.of( BotInsights.class ).findFirst( callback );
  }

  public static BotInsights findLast()
  {
    return Backendless.Data.of( BotInsights.class ).findLast();
  }

  public static Future<BotInsights> findLastAsync()
  {
    if( Backendless.isAndroid() )
      throw new UnsupportedOperationException( "Using this method is restricted in Android" );

    Future<BotInsights> future = new Future<BotInsights>();
    Backendless.Data.of( BotInsights.class ).findLast( future );

    return future;
  }

  public static void findLastAsync( AsyncCallback<BotInsights> callback )
  {
    Backendless.Data.of( BotInsights.class ).findLast( callback );
  }

  /**
   * Runs the given query and returns one page as a BackendlessCollection; the query decides the
   * filter and how many records come back.
   */
  public static BackendlessCollection<BotInsights> find( BackendlessDataQuery query )
  {
    return Backendless.Data.of( BotInsights.class ).find( query );
  }

  public static Future<BackendlessCollection<BotInsights>> findAsync( BackendlessDataQuery query )
  {
    if( Backendless.isAndroid() )
      throw new UnsupportedOperationException( "Using this method is restricted in Android" );

    Future<BackendlessCollection<BotInsights>> future = new Future<BackendlessCollection<BotInsights>>();
    Backendless.Data.of( BotInsights.class ).find( query, future );

    return future;
  }

  /**
   * Reports the page through the callback instead of returning it, and is allowed on Android.
   */
  public static void findAsync( BackendlessDataQuery query, AsyncCallback<BackendlessCollection<BotInsights>> callback )
  {
    Backendless.Data.of( BotInsights.class ).find( query, callback );
  }
}
