package com.melledex.songs.ikhits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread; cancel
 * requests are handled earlier, in onStartCommand.
 */
public class Audio509316_PlaylistManager extends IntentService {
   private static final String ACTION_PREFIX
      = "com.melledex.songs.ikhits.Audio509316.PlaylistManager." ;

   private final static String PREFS_NAME
      = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);   // Remove last "." char
   private final static String PREFS_KEY_STATUS
      = "STATUS";
   public final static String EXTRA_PREFIX
      = "com.melledex.songs.ikhits.PlaylistManager.extra.";
   public final static String BROADCAST_PREFIX
      = ACTION_PREFIX + "broadcast." ;
   public final static String EXTRA_STATUS
      = EXTRA_PREFIX + "STATUS";
   public final static String EXTRA_FILENAME
      = EXTRA_PREFIX + "FILENAME";
   public final static String EXTRA_PLAYLIST_ID
      = EXTRA_PREFIX + "PLAYLIST_ID";
   public final static String EXTRA_MAX_AGE_MILLISECS
      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   public final static String EXTRA_FILES_RES_ID
      = EXTRA_PREFIX + "FILES_RES_ID";
   public final static String EXTRA_TITLES_RES_ID
      = EXTRA_PREFIX + "TITLES_RES_ID";
   public final static String EXTRA_DESCRIPTIONS_RES_ID
      = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   public final static String EXTRA_TRACK_TYPES_RES_ID
      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   public final static String EXTRA_SAVE_AFTER_EXPANDING
      = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   private final static String ACTION_LOAD
      = ACTION_PREFIX + "action.LOAD";
   private final static String ACTION_SAVE
      = ACTION_PREFIX + "action.SAVE";
   private final static String ACTION_EXPAND
      = ACTION_PREFIX + "action.EXPAND";
   private final static String ACTION_CANCEL
      = ACTION_PREFIX + "action.CANCEL";

   /**
    * Static so the loaded playlist outlives each service instance; expand and save read it.
    */
   private static Playlist currentPlaylist = null;
   
   private LocalBroadcastManager broadcastManager;
   
   private volatile Playlist.Storage storageTask;
   private volatile Playlist.Expander expandTask;
   
   private volatile boolean cancelled;
   
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   
   /**
    * Creates the service with a named worker thread.
    */
   public Audio509316_PlaylistManager() {
      super("Audio509316_PlaylistManager");
   }

   
   /**
    * The PlaylistManager issues broadcasts to indicate status changes, but if 
    * a broadcast is missed (intent receiver not registered at the time it is 
    * issued), this method allows the status to be retrieved.
    *
    * @param context The execution context (application).
    * @return The last status set in internal storage by the PlaylistManager, or
    *            UNKNOWN.
    */
	static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // Status is stored in shared preferences so callers that missed a broadcast can still read
      // it.
      final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (settings != null && settings.contains(PREFS_KEY_STATUS))
         status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, 
         		PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	
	/**
	 * @return Flag stating whether an <b>*EXPAND* request</b> is in progress, which
	 *            would also mean a load "sub"request is in progress as part of
	 *            the expand workflow.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
   }

	
   /**
	 * @return Flag stating whether a **load** request is in progress, either 
    *            independently (ACTION_LOAD) or as part of an ACTION_EXPAND
	 *            request.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
 	}
	
   
   /**
    * @return Flag stating whether a **save** request is in progress.
    */
   static boolean isSaving(ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      // EXPANDING counts as saving too, because an expand may end with a save.
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }
	
	
	/**
    * Creates an *Intent* to run the PlaylistManager *IntentService* with the
    * *LOAD* action.</p>
    *<p>
	 *  Example:</p>
   *  <pre class="prettyprint">
   *   final Intent intent = Audio509316_PlaylistManager.createLoadIntent(context, filename);
   *   if (intent != null)
   *     context.startService(intent);</pre>
	 *<p>
	 * The playlist record will be loaded from the specified file; the status of
	 * the request can be monitored by registering a receiver with the
	 * LocalBroadcastManager, which will receive either an Intent with the
	 * broadcast action *PLAYLIST_LOADED* or *PLAYLIST_NOT_LOADED*.</p>
	 * 
	 * @param filename  The name of the file from which the "master" Playlist
	 *           will be loaded.
    * @param context The context from which the action is initiated.
    */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, 
				context, Audio509316_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
		// used when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * @return The prefix shared by the actions and broadcasts of this service.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	
  /**
	 * Loads the "master" playlist from the given file and sets the status
	 * accordingly.
	 *
	 * @return The loaded playlist, or null if it was not loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		storageTask = new Playlist.Storage();
		if (storageTask != null)
		try {
			final long now = System.currentTimeMillis();
			storageTask.load(this, filename);
			if (!storageTask.isCancelled() &&
				 storageTask.state != Playlist.Storage.State.FAILED) {
				final long age = now - storageTask.timestamp;
				// A timestamp in the future (negative age) is also treated as stale, so clock
				// changes do not let an old file pass.
				if (maxAge > 0 && (age < 0 || age > maxAge))
					setStatus(PlaylistStatus.STALE);
				else {
					playlist = new Playlist(storageTask, this);
					setStatus(PlaylistStatus.FRESH);
					// The status is set to FRESH before the audio service is notified.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (storageTask.state == Playlist.Storage.State.FAILED)
				setStatus(PlaylistStatus.ERROR_LOADING);
		} catch (FileNotFoundException ix) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ix) {
			ix.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	
   /**
	 * Handles <b>*SAVE* <u>command</b></u> by serializing the current playlist
	 * to internal storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty file name, or a null playlist, skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storageTask = new Playlist.Storage(playlist);
			if (storageTask == null)
				return;
			try {
				storageTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				// The early return keeps a successful save from reaching the error path below.
				return;
			} catch (IOException ix) {
				ix.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}
	

   /**
    * @return The playlist last loaded or expanded by this service.
	 */
   static Playlist getCurrentPlaylist() {
       return currentPlaylist;
   }


   static void setCurrentPlaylist(Playlist playlist) {
       currentPlaylist = playlist;
   }
	
	
	/**
	 * Updates internal storage so that status can be retrieved by other threads
	 * before a broadcast message is sent or received.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is stored before any broadcast is sent, so receivers that read it see the new
		// value.
		saveStatus(PREFS_KEY_STATUS, status);
	}
	
	
	/**
	 * Sends *PLAYLIST_SAVED* broadcast, used to synchronize intermediate
	 * playlist operations.
	 */
	private void sendPlaylistSaved(String filename) {
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);	
		broadcastManager.sendBroadcast(localIntent);
	}

	
	/**
	 * Saves the status under the given key to internal storage, in order to
	 * allow synchronization with other threads that access the same stored
	 * values.
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		final SharedPreferences settings;
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
				editor.putString(name, status.name());
				// commit() writes synchronously, so readStatus sees the value on return.
				editor.commit();
         }
     	}
	}
	
	
	/**
	 * Formats and sends an error notification for local broadcast by posting a
    * *ERROR* intent.
	 */
	private void sendError(String filename, String id) {
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PREFIX + "ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is included so receivers can tell which operation failed.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		 	localIntent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
		 	localIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(localIntent);
	}


	@Override
	public void onCreate() {		
		super.onCreate();	
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Cancels unfinished load and expand tasks, unless a save is in progress.
	 */
	@Override
	public void onDestroy() {
		// A running save is never marked cancelled, so a file being written is not left partly
		// saved on destroy.
		if (status != PlaylistStatus.SAVING && storageTask != null
				&& (storageTask.state == Playlist.Storage.State.PENDING
						|| storageTask.state == Playlist.Storage.State.RUNNING))
			storageTask.state = Playlist.Storage.State.CANCELLED;
		if (expandTask != null
				&& (expandTask.state == Playlist.Expander.State.PENDING
						|| expandTask.state == Playlist.Expander.State.RUNNING))
			expandTask.cancel();
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final Playlist playlist;
				final long	maxAge;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent; createLoadIntent always sends
				// 0.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a playlist loaded just before a cancel is
					// not broadcast.
					if (cancelled || (storageTask != null && storageTask.isCancelled()) ||
							 (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else if (playlist != null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The master playlist is stored before the broadcast, so receivers
						// calling getCurrentPlaylist see it.
						currentPlaylist = playlist;	// Capture master playlist into service.
                  // Attach filename and playlist id to the Intent
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localIntent);	
					} else {
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			} 
			//
			// ......PLAYLIST EXPAND command...
			//
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get and update exisiting master playlist.
				final Playlist masterPlaylist = currentPlaylist;
				String masterId;
				if (masterPlaylist != null) {
					masterId = masterPlaylist.id;
					// A missing resource ID defaults to 0, which getStringArray rejects by
					// throwing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					
					// A cancel received before expanding began skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, masterPlaylist.id);
					} else if (masterPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Create the expander for the master playlist.
							expandTask = new Playlist.Expander(
									masterPlaylist.id, masterPlaylist.title);
							if (expandTask != null) {
								final String[] files = resources.getStringArray(filesResId),
											titles = resources.getStringArray(titlesResId),
											descriptions = resources.getStringArray(
													descriptionsResId),
											trackTypes = resources.getStringArray(
													trackTypesResId);
								expandTask.description = masterPlaylist.description;
								expandTask.artist = masterPlaylist.artist;
								expandTask.genre = masterPlaylist.genre;
								expandTask.artwork = masterPlaylist.artwork;
								// Build the expanded playlist from the resource arrays.
								expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
							} else
								expandedPlaylist = null;
						}
					}			
					// A cancel before expanding began was reported above and leaves no playlist.
					if (expandedPlaylist != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, masterPlaylist.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Send the updated playlist to the service.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Update "master" playlist to represent new, expanded playlist.
						currentPlaylist = expandedPlaylist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(localIntent);
						// Process save command if requested and the op succeeded.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, masterId);
					}
				}
				// Else current playlist not set: nothing to expand.
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} 
			//
			// ......./SAVE the current playlist...
			//
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING); 
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if none was loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} 
			else 
				if (ACTION_CANCEL.equals(action)) {
					// Cancellation is handled in onStartCommand().
				}
		}	// end if
	} // end method


	/**
	 * Method prior to *onStart* called by each new startService() call.
	 * Method allows other threads to set "cancel" flag.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag stays set for the rest of this instance's life, so later load and
				// expand requests in it also report cancellation.
				cancelled = true;
				if (storageTask != null)
					storageTask.state = Playlist.Storage.State.CANCELLED;
				if (expandTask != null)
					expandTask.cancel();
				// stopSelf ends the service once the cancel is handled, and onDestroy then cancels
				// any unfinished tasks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
