/*
 * Runs playlist jobs as an IntentService: LOAD reads a saved playlist and checks its age, EXPAND
 * builds a fuller playlist from string-array resources, and SAVE writes the shared playlist to a
 * file. Jobs run one at a time on the worker thread, and each one announces its outcome through
 * LocalBroadcastManager. The static sharedPlaylist carries the result between jobs, so EXPAND and
 * SAVE act on whatever the last successful LOAD, EXPAND or setSharedPlaylist stored. Progress is
 * mirrored into SharedPreferences so that other components can poll it through readStatus and the
 * is* helpers. CANCEL is handled in onStartCommand so it can reach a job that is already running.
 */
package com.ixlerel.dev14664.app790259;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592315884_6e3f37bf97_PlaylistManager extends IntentService {
  
  private static final String PREFS_NAME =
      "com.ixlerel.dev14664.app790259.Audioplayer_1592315884_6e3f37bf97.PlaylistManager";
  
  private static final String ACTION_PREFIX = 
      "com.ixlerel.dev14664.app790259.Audioplayer_1592315884_6e3f37bf97.PlaylistManager.";
  
  // Extras use a shorter prefix than actions and broadcasts
  private static final String EXTRA_PREFIX = "com.ixlerel.dev14664.app790259.PlaylistManager.";
  
  // LOAD
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  // LOADED
  private static final String BROADCAST_PLAYLIST_LOADED = 
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  
  // EXPAND
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  // EXPANDED
  private static final String BROADCAST_PLAYLIST_EXPANDED = 
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  
  // SAVE
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  // SAVED
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  
  // CANCEL
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  // ERROR
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; 
  
  /**
   * Carries status.name() in the error and not-loaded broadcasts, so a receiver can tell STALE
   * from NOT_FOUND and the other outcomes.
   */
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  
  /**
   * These fields are volatile because the worker thread assigns them while onStartCommand and
   * onDestroy read and cancel them on the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  
  /**
   * Only onStartCommand sets this flag, and it is never cleared, so every LOAD or EXPAND that this
   * instance handles afterwards ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Holds the same value that setStatus last wrote to preferences; sendErrorBroadcast reports it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * The field is static, so it outlives the service instance; LOAD and EXPAND replace it only when
   * they succeed.
   */
  private static Playlist sharedPlaylist;
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  public Audioplayer_1592315884_6e3f37bf97_PlaylistManager() {
    super("Audioplayer_1592315884_6e3f37bf97_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    
    // Don't interrupt a save in progress.
    if (status != PlaylistStatus.SAVING) {
      // savePlaylist reuses the loader field for writing, so while the status is SAVING the loader
      // is the save and is left running; otherwise a running or pending load is marked cancelled.
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel
      }
    }
    
    // The expander is cancelled whatever the status is.
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * This runs on the main thread before the intent is queued, so a CANCEL takes effect at once
   * instead of waiting behind the current job; super still queues the intent, and onHandleIntent
   * then ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    
    if (intent != null) {
      
      String action = intent.getAction();
      
      if (ACTION_LOAD.equals(action)) {
        
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent the default allows one day; a value of zero or
        // less accepts a file of any age.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        // A null or empty name stops the job before any loader is created; a null name is left out
        // of the error broadcast.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillis);

	// Cancellation is checked after the load returns, so a cancel that arrives mid-load ends as
	// CANCELLED_LOADING even if a playlist was built. The expander's flag is included because
	// CANCEL cancels both.
	if (cancelled || (loader != null && loader.isCancelled()) || 
	    (expander != null && expander.isCancelled())) {
	  setStatus(PlaylistStatus.CANCELLED_LOADING);
	  sendErrorBroadcast(filename, null);
	  return;
	}
        
	// The status here is FRESH, set in loadPlaylist. sharedPlaylist is set before the broadcast so
	// receivers can fetch it with getSharedPlaylist.
	if (playlist != null) {
	  if (playlist != null) {
	    Intent publishIntent = new Intent();
	    publishIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    publishIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    sharedPlaylist = playlist;
	    publishIntent.putExtra(EXTRA_FILENAME, filename);
	    publishIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(publishIntent);
	  }
	} else {
	   
	  // Something wrong occurred, so send an error broadcast with details.
	  Intent publishIntent = new Intent();
	  // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or it is still LOADING when the
	  // loader reports a failure without throwing.
	  publishIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	  publishIntent.addCategory(Intent.CATEGORY_DEFAULT);
	  publishIntent.putExtra(EXTRA_STATUS, status.name());
	  publishIntent.putExtra(EXTRA_FILENAME, filename);
	  broadcastManager.sendBroadcast(publishIntent);

	}
	
	return;
	
      } else if (ACTION_EXPAND.equals(action)) {
        
        setStatus(PlaylistStatus.EXPANDING);
        
        // Without a shared playlist there is nothing to expand.
        Playlist playlist = sharedPlaylist;
        // The id is kept apart from the playlist variable so that error broadcasts can still name
        // it after a failed expand sets the playlist to null.
        String playlistId = "";
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
          return;
        } else {
          playlistId = playlist.id;
        }
        
        // A missing extra leaves the id at 0, and getStringArray fails for a resource id of 0,
        // which ends the expand in ERROR_EXPANDING.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        boolean saveAfterExpanding = false;

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test, because "".equals(null) is false; with the save flag
        // set, savePlaylist then rejects the name and reports ERROR_SAVING.
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }

        /*
         * If a cancel intent was received before this code was executed, at least handle that gracefully.
         */
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The expander is stored in the field before the resources are read, so a CANCEL or
            // onDestroy can reach it while expand runs.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            try {
              // Get the raw resource data
              String[] fileDefs = resources.getStringArray(filesResId);
              String[] playlistTitles = resources.getStringArray(titlesResId);
              String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
              String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
              // Carry the playlist's settings over to the expanded playlist
              expander.currentIndex = playlist.currentIndex;
              expander.repeatMode = playlist.repeatMode; 
              expander.order = playlist.order;
              expander.playbackPosition = playlist.playbackPosition;
              // The build result replaces only the local variable; sharedPlaylist keeps the old
              // playlist until the expand succeeds.
              playlist = expander.expand(fileDefs, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
            } catch (Resources.NotFoundException ex) {
              // A missing array, including resource id 0, yields null, which ends the job as
              // ERROR_EXPANDING.
              playlist = null;
            }
          } else {
            playlist = null;
          }
        }
        
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, playlistId);
          return;
        }
        
        // On success AudioService is told first, then sharedPlaylist is replaced and the broadcast
        // sent; an optional save then moves the status on to SAVED or ERROR_SAVING.
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            Intent publishIntent = new Intent();
            publishIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            publishIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            publishIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(publishIntent);
          }
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, playlistId);
        }
        return;
        
      } else if (ACTION_SAVE.equals(action)) {
        
        setStatus(PlaylistStatus.SAVING);
        
        // The job saves whatever is shared at this moment; a null sharedPlaylist ends in
        // ERROR_SAVING.
        Playlist playlist = sharedPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);

	return;
        
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is done in onStartCommand(), so do nothing here.
        
      }
    }
  }
  
  /**
   * The field and the preference are updated together, so sendErrorBroadcast and readStatus report
   * the same value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatusPref("STATUS", newStatus);
  }
  
  private void saveStatusPref(String key, PlaylistStatus status) {
    SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putString(key, status.name());
          // commit writes synchronously, so a readStatus call made after setStatus returns sees
          // the new value.
          editor.commit();
        }
    }
  }
  
  /**
   * Returns a playlist only when it is fresh; every other outcome returns null with the reason
   * left in status. For example, with the default one-day limit of 86,400,000 ms, a file stamped
   * 90,000,000 ms before now is STALE, and a file stamped in the future is STALE too.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    long now;
    long age;

    // The loader is stored in the field before load starts, so onStartCommand can cancel it
    // mid-read.
    loader = new Playlist.PlaylistLoader();
    try {
	// Get the current time
	now = System.currentTimeMillis();
	loader.load(this, filename);
	if (!loader.isCancelled() && !loader.hasFailed()) {
	  // Get the age of the file in msecs
	  age = now - loader.timestamp;
	  // A file dated in the future or older than maxAgeMillis is stale;
	  // a non-positive maxAgeMillis accepts any age.
	  if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	    setStatus(PlaylistStatus.STALE);
	  } else {
	    playlist = loader.toPlaylist(this);
	    setStatus(PlaylistStatus.FRESH);
	    AudioService.onPlaylistLoaded(playlist);
	  }
	}

    } catch (FileNotFoundException e) {
	setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
	e.printStackTrace();
	setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  /**
   * Every path ends in either SAVED with a saved broadcast or ERROR_SAVING with an error
   * broadcast. The new loader replaces the field, so a later CANCEL acts on the save.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Get the loader.
      loader = new Playlist.PlaylistLoader(playlist);
      try { 
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }
  
  /**
   * Returns UNKNOWN when no status has been written yet; stored names come from name(), so valueOf
   * maps them back to the same constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null && 
        settings.contains("STATUS")) {
      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * These helpers read preferences rather than the field, so any component can call them without a
   * service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * A max age of 0 makes loadPlaylist accept a file of any age; the action string is the same as
   * ACTION_LOAD.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audioplayer_1592315884_6e3f37bf97_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  private void sendSavedBroadcast(String filename) {
    Intent publishIntent = new Intent();
    publishIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    publishIntent.addCategory(Intent.CATEGORY_DEFAULT);
    publishIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(publishIntent);
  }
  
  /**
   * The current status is always attached; the filename and id are added only when they are
   * non-null.
   */
  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent publishIntent = new Intent();
    publishIntent.setAction(BROADCAST_ERROR);
    publishIntent.addCategory(Intent.CATEGORY_DEFAULT);
    publishIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) publishIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) publishIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(publishIntent);
  }
}
