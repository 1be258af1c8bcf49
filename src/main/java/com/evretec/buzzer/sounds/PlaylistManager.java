package com.evretec.buzzer.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads or saves a Playlist in a background thread using the Loader(s). Does the same for expanding
 * a Playlist's TrackInfos to Tracks.
 *
 */
public class PlaylistManager extends IntentService {
    // <editor-fold desc="Static Intent extra IDs">
    private static final String ACTION_EXPAND =
            "com.evretec.buzzer.sounds.Audio156032.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RESOURCE_ID =
            "com.evretec.buzzer.sounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID =
            "com.evretec.buzzer.sounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
            "com.evretec.buzzer.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
            "com.evretec.buzzer.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_LOAD =
            "com.evretec.buzzer.sounds.Audio156032.PlaylistManager.action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.evretec.buzzer.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_SAVE =
            "com.evretec.buzzer.sounds.Audio156032.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.evretec.buzzer.sounds.Audio156032.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.evretec.buzzer.sounds.Audio156032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PREFERENCES_NAME =
            "com.evretec.buzzer.sounds.Audio156032.PlaylistManager";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.evretec.buzzer.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.evretec.buzzer.sounds.Audio156032.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.evretec.buzzer.sounds.Audio156032.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.evretec.buzzer.sounds.Audio156032.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "com.evretec.buzzer.sounds.Audio156032.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID =
            "com.evretec.buzzer.sounds.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_STATUS =
            "com.evretec.buzzer.sounds.PlaylistManager.extra.STATUS";
    // </editor-fold>

    private static final String TAG = PlaylistManager.class.getSimpleName();
    /**
     * Key in the PREFERENCES_NAME file under which the status is stored by its enum name.
     * saveStatus writes it and readStatus reads it.
     */
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Default staleness threshold used by onHandleIntent: 1000 * 60 * 60 * 24 = 86,400,000 ms. It
     * applies only when a LOAD intent carries no max-age extra; createLoadIntent always passes 0,
     * which turns the age check off.
     */
    private static final long MILLISECS_TO_CONSIDER_PLAYLIST_STALE = 1000 * 60 * 60 * 24; // one day
    /**
     * Carries the playlist file in LOAD, EXPAND and SAVE intents, and is echoed back in the
     * broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.evretec.buzzer.sounds.PlaylistManager.extra.FILENAME";

    /**
     * The playlist most recently loaded or expanded.
     */
    private static Playlist currentPlaylist;

    /**
     * So that we can make our own callbacks.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The current status of the PlaylistManager (what it's doing and how it went).
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set once a cancel request has been received.
     */
    private volatile boolean cancelled;
    /**
     * The Playlist Loader that loads and saves the files.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The Playlist Expander that expands the Playlist (List<TrackInfo> into List<Track>).
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Constructor. We HAVE to have one (without arguments) and call super();
     */
    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    /**
     * Creates an intent to start the service loading the given playlist file.
     *
     * @param context  The context.
     * @param filename The filename to load.
     * @return The Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The service class is given explicitly, so the intent goes only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the staleness check, so a playlist loaded through this intent is accepted
        // however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist file.
     *
     * @param filename        The filename to load.
     * @param maxAgeMillisecs The actual age of the playlist must be below that threshold (in
     *                        milliseconds). To disable this test, pass 0.
     * @return The loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Stays null on every path except a fresh, uncancelled, successful load.
        Playlist playlist = null;
        // A constructor never returns null, so this null check never triggers. The loader is kept
        // in a field so onDestroy and onStartCommand can cancel it from another thread.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            long calledAt = System.currentTimeMillis();
            // The time is taken before load() runs, so the time spent loading does not count
            // toward the playlist's age.
            loader.load(this, filename);
            // Age of the playlist
            long playlistAge =
                    calledAt - loader.createdAtMillisecs;

            // A cancelled loader returns null without changing the status, which the caller then
            // sets; a FAILED one sets ERROR_LOADING.
            if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // A negative age means the file claims to have been created after the load started,
            // and it is treated as stale the same way as one that is too old. Example: with a
            // limit of 86,400,000 and an age of 90,000,000, the status becomes STALE and null is
            // returned.
            if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Create final playlist
            playlist = new Playlist(loader, this);

            // Reached only when the loader neither failed nor was cancelled and the age passed the
            // check.
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException fnfe) {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // a subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Looks if we are using the playlist manager already to expand the playlist.
     *
     * @param activity The activity that sent the intent.
     * @return True if we are in background already expanding the playlist, false otherwise.
     */
    static boolean isExpanding(ContextWrapper activity) {
        // These helpers read the persisted status rather than the service's field, so any
        // component can call them without binding to the service.
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Looks if the playlist manager is loading or expanding a playlist right now.
     *
     * @param activity The activity that sent the intent.
     * @return True if loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Looks if the playlist manager is saving or expanding a playlist right now.
     *
     * @param activity The activity that sent the intent.
     * @return True if saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The status is persisted in the shared preferences file, so it survives the service being
     * killed.
     *
     * @param activity The activity that wants to know the status.
     * @return The PlaylistStatus (or UNKNOWN).
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        // Returns UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The same preferences file and mode that saveStatus writes to.
        SharedPreferences preferences =
                activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            // Renaming a PlaylistStatus constant breaks reading a value stored under the old name,
            // because valueOf throws IllegalArgumentException.
            if (preferences.contains(PREF_KEY_STATUS)) {
                // The status is stored by its enum name.
                status =
                        PlaylistStatus.valueOf(
                                preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * @return The Intent actions have a common, constant prefix.
     */
    public static String getActionPrefix() {
        // This must match the start of every ACTION_ and BROADCAST_ string. The EXTRA_ keys use a
        // different prefix that has no "Audio156032", so they do not share it.
        return "com.evretec.buzzer.sounds.Audio156032.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file.
     *
     * @param filename The filename to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename is reported as ERROR_SAVING before SAVING
        // is ever set.
        if (playlist == null || filename == null || "".equals(filename)) {
            // The status is set first because broadcastError puts the current status into the
            // broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the loader field is replaced, so onDestroy will not cancel this
        // loader.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a later CANCEL marks this loader. save() never checks that
        // mark.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            // SAVED is persisted before the broadcast, so receivers calling readStatus already see
            // it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Sets the member variable to the new status and saves it to the preferences file (so it
     * survives killing of the service).
     *
     * @param status The new status.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is what broadcastError and onDestroy read.
        this.status = status;
        // The status is written to the member field and also committed to preferences, so
        // readStatus from other components sees it even after the service is killed. Note that a
        // status left at LOADING, EXPANDING or SAVING by a killed service stays that way until the
        // next setStatus call.
        saveStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Informs the subscribing activity about the status.
     *
     * @param filename the name of the last playlist (can be saved again)
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        // broadcaster is set in onCreate, which runs before any onHandleIntent call.
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Saves a status under the given key (by its name) in the app's preferences
     * (SharedPreferences).
     *
     * @param key    The key (used when getting it back).
     * @param status The value.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by name, which readStatus turns back into the enum with valueOf.
                editor.putString(key, status.name());
                // commit() writes synchronously. That is acceptable here because this runs on the
                // IntentService worker thread and it means the status is on disk before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a message if an error occurred.
     *
     * @param filename   The filename specified for the loading of the playlist (if loading).
     * @param playlistId The ID of the playlist as specified in the file.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Subscribers read the error reason from this extra, so setStatus must always be called
        // before broadcastError.
        broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * @return The current playlist (if there is one already).
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        // super.onCreate must run first because it starts the worker thread that delivers
        // onHandleIntent.
        super.onCreate();

        // So that we can broadcast to our activity
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel everything in case we were killed, but not in case we are saving
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.PlaylistLoader.LoaderState.STARTED ||
                        loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            // This runs on the main thread while the worker may still be loading. The loader sees
            // the change at its next cancellation check.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.STARTED ||
                expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }

        // super.onDestroy stops the worker thread's looper.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // As this does not happen in the main thread (of the service), we do not need to create
        // a separate thread ourselves (the services also does not need to be destroyed/disconnected
        // afterwards.
        if (intent != null) {
            final String action = intent.getAction();
            // Stays "" for actions that never read a filename.
            String filename = "";
            // Used when a LOAD intent carries no max-age extra.
            long maxAgeMillisecs = MILLISECS_TO_CONSIDER_PLAYLIST_STALE;
            String playlistId = null;

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename check, so an invalid filename goes from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MILLISECS_TO_CONSIDER_PLAYLIST_STALE);

                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the load result is looked at, so a playlist
                    // that finished loading is still thrown away if a cancel came in at any point.
                    // The expander check can also match a cancelled expansion left over from an
                    // earlier EXPAND intent.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // This replaces whatever status loadPlaylist set, and broadcastError sends
                        // it. cancelled is only ever set to true, so after a CANCEL every LOAD
                        // this instance still handles ends here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast message to the subscribers
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static current playlist is replaced only on a successful,
                            // uncancelled load. Because the field is static, it is shared across
                            // service instances and with setCurrentPlaylist callers.
                            currentPlaylist = playlist;
                            // AudioService is told only here, after the cancel check, as for an
                            // expansion.
                            AudioService.onPlaylistLoaded(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // Broadcast message to the subscribers
                        Intent broadcast = new Intent();
                        // NOT_LOADED covers stale, missing and unreadable files. ERROR is used for
                        // an invalid filename or a cancel.
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // status at this point holds the reason set by loadPlaylist (STALE,
                        // NOT_FOUND or ERROR_LOADING).
                        broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename may be null here; broadcastError then leaves out the filename
                    // extra.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set even when there is no current playlist; ERROR_EXPANDING follows
                // below in that case.
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied into a local once, so an outside setCurrentPlaylist
                // call during the expansion cannot change which playlist is expanded.
                final Playlist playlistTemp = currentPlaylist;
                if (playlistTemp != null) {
                    playlistId = playlistTemp.playlistId;
                    // Resource IDs default to 0 when the extra is missing; getStringArray on ID 0
                    // throws Resources.NotFoundException, and nothing here catches it.
                    final int filesResourceId =
                            intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    final int titlesResourceId =
                            intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    final int descriptionsResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int trackTypesResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) &&
                                    !"".equals(filename);

                    Playlist expandedPlaylist;

                    // Checked only before the expansion starts. A cancel that arrives during the
                    // expansion reaches it through expander.cancel().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistTemp.playlistId);
                        return;
                    } else if (playlistTemp != null) {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // Stored in the field so onStartCommand and onDestroy cancel this
                            // expansion and not an earlier one.
                            expander = new Playlist.PlaylistExpander(playlistTemp.playlistId,
                                    playlistTemp.trackInfos);
                            if (expander != null) {
                                // All four arrays must list the same tracks in the same order,
                                // since expand matches them by index.
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResourceId);
                                // expand builds the new playlist from these expander fields, so
                                // they must be set before expand() runs.
                                expander.title = playlistTemp.title;
                                expander.description = playlistTemp.description;
                                expander.subtitle = playlistTemp.subtitle;
                                expander.category = playlistTemp.category;

                                expandedPlaylist =
                                        expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            } else {
                                expandedPlaylist = null;
                            }
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // This check comes before the null-result check, so a cancelled expansion is
                    // always reported as CANCELLED_EXPANDING and never as an expansion error.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist == null) {
                        // Covers arrays of unequal length and track files missing from the files
                        // array.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, as do the current
                        // playlist and the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast message to the subscribers
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // A later SAVE without a new LOAD saves this expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);

                            broadcaster.sendBroadcast(broadcast);
                        }

                        // Should we save now that the playlist is expanded?
                        if (saveAfterExpanding) {
                            // The save runs on this worker thread after the EXPANDED broadcast has
                            // been sent, so subscribers first hear that expansion finished and
                            // then, separately, that it was saved or that saving failed.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so neither a filename nor a playlist
                    // ID is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The filename may be null or empty; savePlaylist rejects both with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // SAVING is set here and again inside savePlaylist. Saving uses whatever playlist
                // is current when the intent is handled, which may be null.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread, before the intent is queued for the worker.
            // That is why a cancel can reach work already in progress.
            final String action = intent.getAction();
            // Allow us to cancel from within the service
            if (ACTION_CANCEL.equals(action)) {
                // Cancel operation by setting test flag:
                cancelled = true;

                // Only the most recent loader and expander are reachable from here.
                if (loader != null) {
                    // The loader is cancelled by writing its state directly, while the expander is
                    // cancelled through its cancel() method. A running load only stops if the
                    // loader itself checks this state.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // If we're cancelled, we want to stop the service from running
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed to the IntentService queue, so
        // onHandleIntent later receives the CANCEL too and does nothing with it. The flag and
        // loader/expander state have already been changed on the calling thread at this point,
        // which is why those fields are volatile.
        return super.onStartCommand(intent, flags, startId);
    }
}
