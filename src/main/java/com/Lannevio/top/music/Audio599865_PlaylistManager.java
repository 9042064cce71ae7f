/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * fills the current playlist with tracks from string-array resources, and SAVE writes the current
 * playlist to private app storage. Each step records its progress with setStatus, which keeps the
 * status in a field and in shared preferences so the static readStatus helpers can report it from
 * outside the service. Results go out as local broadcasts, and the static currentPlaylist links
 * the actions: a successful load or expansion replaces it, and EXPAND and SAVE read it as their
 * source. CANCEL is caught on the main thread in onStartCommand, which sets volatile flags and
 * loader or builder states that the worker checks after its long calls return.
 */
package com.Lannevio.top.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio599865_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
	 * "broadcast.ERROR", and both onStartCommand and onHandleIntent match incoming actions by
	 * building the same concatenation.
	 */
	public static String getActionPrefix()
	{
		return("com.Lannevio.top.music.Audio599865.PlaylistManager.");
	}
	
	/**
	 * The field is static, so the playlist outlives any one service instance and is shared with
	 * callers of these static helpers.
	 */
	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}
	
	/**
	 * Reads the same preferences file and key that setStatus writes, so the result reflects the
	 * last status any instance stored. It is UNKNOWN until the first setStatus call. setStatus
	 * stores status.name(), which valueOf maps back to the same constant.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context)
	{
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;		
    	SharedPreferences prefs = context.getSharedPreferences("com.Lannevio.top.music.Audio599865.PlaylistManager", Context.MODE_PRIVATE);
       	        
       	if ((prefs != null) && (prefs.contains("STATUS")))
       	{
       		status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
       	}
       	
       	return(status);
	}
	
	// true if the playlist manager is expanding a playlist.
	static boolean isExpanding(ContextWrapper context)
	{
		return(Audio599865_PlaylistManager.readStatus(context) == PlaylistManagerStatus.EXPANDING);
	}

	// true if the playlist manager is loading or expanding a playlist.
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus status = Audio599865_PlaylistManager.readStatus(context);
		return((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
	}

	/**
	 * True while a save is running or while an expansion that may end in a save is running.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus status = Audio599865_PlaylistManager.readStatus(context);
		return((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));
	}

	/**
	 * EXPAND and SAVE use whatever playlist is stored here at the moment they are handled.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	public Audio599865_PlaylistManager()
	{
		// The string names the IntentService worker thread.
		super("Audio599865_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Set before any intent is handled, so every broadcast method below can use it; local
		// broadcasts reach only receivers registered in this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A maximum age of 0 turns off the freshness check, because loadPlaylist tests maxAgeMillis >
	 * 0, so a saved playlist of any age loads. Without this extra the age limit would default to
	 * one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio599865_PlaylistManager.class);
		intent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return(intent);
	}

    /**
     * Runs on the main thread as soon as the intent arrives, before it is queued behind earlier
     * work, which lets CANCEL reach a load or expansion still running on the worker. CANCEL is
     * still passed to super and queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Nothing in this class sets the flag back to false, so for the rest of this
                // instance a LOAD reports CANCELLED_LOADING and an EXPAND reports
                // CANCELLED_EXPANDING.
                cancelled = true;

                if (playlistLoader != null)
                {
                    // Stop the playlist loading.
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    public void onDestroy()
    {
        // A running save is left alone so the file write can finish. Loads, and loader saves not
        // yet reflected in the status, are marked cancelled.
        if (this.status != PlaylistManagerStatus.SAVING)
        {
    		if ((playlistLoader != null) && ((playlistLoader.state == Playlist.PlaylistLoader.LoadState.LOADING) || (playlistLoader.state == Playlist.PlaylistLoader.LoadState.SAVING)))
    		{
    			// Stop the playlist loading.
    			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
        }

		// Only a builder that has not finished is cancelled; one already built is left as it is.
		if ((playlistExpander != null) && ((playlistExpander.source == Playlist.PlaylistBuilder.BuilderSource.PENDING) ||
                                           (playlistExpander.source == Playlist.PlaylistBuilder.BuilderSource.BUILDING)))
		{
		    playlistExpander.cancel();
		}

        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			   
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				Playlist result = null;

				setStatus(PlaylistManagerStatus.LOADING);
				
				String filename = intent.getStringExtra("com.Lannevio.top.music.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAgeMillis = intent.getLongExtra("com.Lannevio.top.music.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename skips loading and reports ERROR_LOADING, with the
				// filename extra added only when it is not null.
				if ((filename != null) && (!"".equals(filename)))
				{
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself.
					// Cancellation is checked three ways because onStartCommand may have set the
					// flag, the loader state or the builder state from the main thread.
					result = loadPlaylist(filename, maxAgeMillis);
					
					// Cancelled while loading.
					if ((cancelled) ||
						((playlistLoader != null) && (playlistLoader.isCancelled())) ||
						((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
					{
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result != null)
					{
					    if (result != null)
					    {
    						// Notify listeners that the playlist was loaded.
    			            Intent completedIntent = new Intent();
    			            completedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    			            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			            // currentPlaylist is set before the broadcast, so a receiver calling
    			            // getCurrentPlaylist sees the loaded playlist.
    			            currentPlaylist = result;
    			            completedIntent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.FILENAME", filename);
    			            completedIntent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(completedIntent);
					    }
					}
					else
					{
	                    // Notify listeners that the playlist was not loaded.
	                    Intent completedIntent = new Intent();
	                    completedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	                    completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Status may be NOT_FOUND, STALE or ERROR_LOADING.
	                    completedIntent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.STATUS", this.status.name());
	                    completedIntent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(completedIntent);
					}
				}
				else
				{
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				// The current playlist serves as a placeholder supplying the id, revision, name
				// and other metadata; the tracks come from four string-array resources whose ids
				// arrive as extras.
				setStatus(PlaylistManagerStatus.EXPANDING);
				Playlist playlistPlaceholder = currentPlaylist;
				
				if (playlistPlaceholder != null)
				{
					String playlistId = playlistPlaceholder.id;
					Playlist result = null;
					
				    // A missing extra yields resource id 0, which getStringArray cannot resolve,
				    // so all four ids must be supplied.
				    int filesResId = intent.getIntExtra("com.Lannevio.top.music.PlaylistManager.extra.FILES_RES_ID", 0);
				    int titlesResId = intent.getIntExtra("com.Lannevio.top.music.PlaylistManager.extra.TITLES_RES_ID", 0);
				    int descriptionsResId = intent.getIntExtra("com.Lannevio.top.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.Lannevio.top.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    String filename = intent.getStringExtra("com.Lannevio.top.music.PlaylistManager.extra.FILENAME");
                    
                    // Save only if the filename is not empty and saving was requested.
                    boolean saveAfterExpanding = (!("".equals(filename)) &&
                                                 (intent.getBooleanExtra("com.Lannevio.top.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    if (cancelled)
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistPlaceholder.id);
					}
					else if (playlistPlaceholder != null)
					{
					    // Get all the arrays.
						Resources resources = getResources();
						
						if (resources != null)
						{
						    // Stored in a field rather than a local so that onStartCommand and
						    // onDestroy can cancel it while build runs.
						    this.playlistExpander = new Playlist.PlaylistBuilder(playlistPlaceholder.id, playlistPlaceholder.revision);
	
						    if (this.playlistExpander != null)
						    {
						    	String[] files = resources.getStringArray(filesResId);
						    	String[] titles = resources.getStringArray(titlesResId);
						    	String[] descriptions = resources.getStringArray(descriptionsResId);
						    	String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
						    
						    	// Copy the placeholder's details into the builder.
						    	this.playlistExpander.name = playlistPlaceholder.name;
						    	this.playlistExpander.description = playlistPlaceholder.description;
						    	this.playlistExpander.genre = playlistPlaceholder.genre;
						    	this.playlistExpander.artwork = playlistPlaceholder.artwork;
						    
						    	result = this.playlistExpander.addTracks(files, titles, descriptions, trackTypeStrings).build();
					    	}
						}
					}
					
					// Cancellation is checked before the result, so a cancelled build reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
					{
                        // Can't use the result even if it has something.
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
					}
					else if (result != null)
					{
					    setStatus(PlaylistManagerStatus.EXPANDED);
					    
						// AudioService gets the expanded playlist before currentPlaylist changes
						// and before listeners are told.
						AudioService.onPlaylistExpanded(result);

						if (result != null)
						{
						    // Notify listeners that the playlist was expanded.
						    Intent completedIntent = new Intent();
                            completedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            completedIntent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(completedIntent);
						}

						// savePlaylist moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, so EXPANDED stays stored only when no save follows.
						if (saveAfterExpanding)
						{
						    savePlaylist(result, filename);
						}
					}
					else
					{
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No current playlist to expand: the error broadcast carries neither filename
					// nor playlist id.
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistManagerStatus.SAVING);

				Playlist playlistPlaceholder = currentPlaylist;
				String filename = intent.getStringExtra("com.Lannevio.top.music.PlaylistManager.extra.FILENAME");
				
				// savePlaylist sets SAVING again and sends its own broadcasts; a null current
				// playlist or empty filename ends in ERROR_SAVING.
				savePlaylist(playlistPlaceholder, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Handled in onStartCommand.
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;

		// Create a new playlist.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before load runs, so the age is measured from the start of the
				// call.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);
                        
				boolean loadCancelled = playlistLoader.isCancelled();
				
				if (loadCancelled || (playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED))
				{
					// Cancelled or failed; nothing to return. A failure is reported as ERROR_LOADING.
					if (!loadCancelled)
					{
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Refuse to create a loaded playlists if it's too old.
					boolean fresh = true;

					if (maxAgeMillis > 0)
					{
						// Example: with a one-day limit of 86,400,000 ms and a file saved two
						// hours ago, the age is 7,200,000 and the playlist is fresh. A saved time
						// ahead of the clock gives a negative age and counts as stale.
						long ageMillis = now - playlistLoader.savedTimeMillis;

						// false when age exceeds allowed age.
						fresh = ((ageMillis >= 0) && (ageMillis <= maxAgeMillis));
					}                       

					if (fresh)
					{
					    // Create a Playlist from the PlaylistLoader.
					    result = new Playlist(playlistLoader, this);
			    		setStatus(PlaylistManagerStatus.FRESH);

			    		// AudioService is told about the playlist before onHandleIntent broadcasts
			    		// PLAYLIST_LOADED.
			    		AudioService.onPlaylistLoaded(result);
			    	}
					else
					{
					    setStatus(PlaylistManagerStatus.STALE);
					}
				}	
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for a missing file to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}		
		
		return(result);
	}

	/**
	 * Wraps the playlist in a new loader that serializes it into a private app file, replacing any
	 * file with that name. The loader is kept in the field so onDestroy can see its SAVING state.
	 * Success returns early after broadcasting PLAYLIST_SAVED; every other path falls through to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, final String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistManagerStatus.SAVING);

		    this.playlistLoader = new Playlist.PlaylistLoader(playlist);
    
		    if (this.playlistLoader == null)
		    {
		    	return;
		    }

	    	try
	    	{
	    		this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.SAVING;
                DataOutputStream stream = null;

                try
                {
                    stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    this.playlistLoader.save(stream);
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.SAVED;
                }
                catch (IOException ex)
                {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.FAILED;
                    // The exception is rethrown after FAILED is set so the outer catch reports
                    // ERROR_SAVING. The finally block still flushes and closes the stream, and
                    // closes it when the flush fails.
                    throw(ex);
                }
                finally
                {
                    if (stream != null)
                    {
                        try
                        {
                            stream.flush();
                        }
                        finally
                        {
                            stream.close();
                        }
                    }
                }

	    		setStatus(PlaylistManagerStatus.SAVED);

                // Notify listeners that the playlist was saved.
                Intent completedIntent = new Intent();
                completedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                completedIntent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(completedIntent);
                return;
	    	}
	    	catch (IOException ex)
	    	{
	    		ex.printStackTrace();
	    	}
        }

		// Reached when the playlist or filename is missing or an IOException was caught above.
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	/**
	 * The field serves this instance's broadcasts and onDestroy; the preference serves readStatus.
	 * commit writes synchronously, so the stored value is current before the broadcast that
	 * usually follows.
	 */
	private void setStatus(PlaylistManagerStatus status)
	{
        this.status = status;

        // Save the status.
        SharedPreferences prefs = getSharedPreferences("com.Lannevio.top.music.Audio599865.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from this.status, so setStatus must run first, as it does before
     * every call in this class.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null)
        {
            intent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null)
        {
            intent.putExtra("com.Lannevio.top.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

    // Set when a cancel request arrives.
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	// Initially unknown.
 	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	/**
	 * Shared by every instance of the service and by the static accessors above.
	 */
	private static Playlist currentPlaylist;
}
