/*
 * Keeps a static table of audio cache maps keyed by file name, with one of them current, and runs
 * downloads, deletions, loads and saves by starting the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services. Four inner receivers listen for those services'
 * local broadcasts, update the current map and re-announce results as AudioCache broadcasts.
 * Downloads are tracked by a set of pending keys and an active counter. When the counter drops to
 * zero, the map is saved if it changed since the last save and the foreground notification is
 * removed. onCreate must run before anything that broadcasts, because it sets localBroadcaster and
 * registers the receivers.
 */
package com.Lannevio.top.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The media download and cache manager. Manages download, deletion, loading
 * and saving tasks for the audio cache and reports their results as local
 * broadcasts.
 *
 * @see AudioCacheApi
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Static table from cache file name to map, shared by every instance of the service. startSave
	 * registers the map here before it starts the saver with only the file name, and getCacheMap
	 * looks maps up here when the current file changes.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Adds or replaces the map for a non-empty name, or removes the entry when map is null. A null
	 * or empty name changes nothing, and the table is created on the first call that has a usable
	 * name.
	 */
	public static void registerMap( String filename, AudioCacheMap map ) {

		if ( filename != null && filename.length() > 0 ) {

			if ( cacheMaps == null ) {

				cacheMaps = new ConcurrentHashMap<>();
			}

			if ( cacheMaps != null ) {

				if ( map != null ) {

					cacheMaps.put( filename, map );
				} else {

					cacheMaps.remove( filename );
				}
			}
		}
	}

	/**
	 * Writes a true flag under "notfound_" plus the name into this service's private preferences;
	 * apply() stores it asynchronously. A null or empty name is ignored.
	 */
	private static void markNotFound( Context context, String filename ) {

		if ( filename != null && filename.length() > 0 ) {

			SharedPreferences prefs = context.getSharedPreferences( AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE );

			if ( prefs != null ) {

				SharedPreferences.Editor editor = prefs.edit();

				if ( editor != null ) {

					editor.putBoolean( "notfound_" + filename, true );
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads back the flag written by markNotFound and returns false if it was never set. filename
	 * must not be null, because length() is called on it directly; an empty name returns false
	 * without opening the preferences.
	 */
	static boolean wasNotFound( Context context, String filename ) {

		boolean ret = false;

		if ( filename.length() > 0 ) {

			SharedPreferences prefs = context.getSharedPreferences( AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE );

			if ( prefs != null ) {

				ret = prefs.getBoolean( "notfound_" + filename, false );
			}
		}
		return ret;
	}

	/**
	 * Returns null for a null or empty name, before any map was ever registered, or when no map is
	 * registered under that name.
	 */
	public static AudioCacheMap getCacheMap( String filename ) {

		return ( filename != null && filename.length() > 0 && cacheMaps != null ) ?
				cacheMaps.get( filename ) : null;
	}

	/**
	 * Assigned in onCreate; every broadcast helper and listener below sends through it.
	 */
	LocalBroadcastManager localBroadcaster;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the file that cacheMap belongs to, empty until setCurrentFile runs. Each download
	 * carries it, so FileDownloaderReceiver can tell a result for the current map from one for
	 * another file.
	 */
	String currentFilename = "";
	/**
	 * A load waiting for the running save to report back; each saver result starts it and then
	 * clears it, and startLoad also clears it when it loads that name directly.
	 */
	private String queuedFilename = "";
	/**
	 * Wall-clock time of the latest status change or completed load; isDirty compares it with
	 * lastSaveTime.
	 */
	private long lastUpdateTime;
	private long lastSaveTime;
	/**
	 * Time the running save began; the SAVED result copies it into lastSaveTime.
	 */
	private long saveStartTime;
	/**
	 * Name being loaded. startLoad drops a second request for the same name, and the loader's
	 * CANCELLED and error results are acted on only when their name matches.
	 */
	private String loadingFilename;
	/**
	 * Name being saved. startSave drops a request for this name until a saver result clears it
	 * back to empty.
	 */
	private String savingFilename;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Keys of downloads in flight, created on the first add and reset to null when emptied;
	 * isPending treats null as an empty set.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads counted as running. Receivers clamp it at zero, so an extra decrement
	 * doesn't leave it negative for the next start.
	 */
	private int activeDownloads;

	/**
	 * Forwards a map's delete outcome as a DELETED broadcast, or as an ERROR broadcast whose
	 * message names the file path.
	 */
	private AudioCacheMap.EntryDeleteListener mapListener = new AudioCacheMap.EntryDeleteListener() {

		@Override
		public final void onEntryDeleted( String aKey, String aFilePath, boolean aDeleted) {

			if ( aDeleted ) {

				broadcastDeleted( aKey, aFilePath );
			} else {

				broadcastErrorMessage( aKey, getString( R.string.unable_to_delete_file, aFilePath ) );
			}
		}
	};

	/**
	 * The map in use. setCurrentFile and a merge-and-delete load replace it, and onDestroy sets it
	 * to null, which is why the accessors below check for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Runs on each entry status change. It stamps lastUpdateTime so the map counts as dirty,
	 * broadcasts STATUS_CHANGE with the state name and key, then forwards to statusListener when
	 * one is set.
	 */
	private StatusListener itemListener = new StatusListener() {

		@Override
		public final void onStatusChanged( String key, CacheItem.CacheState status ) {

			lastUpdateTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction( "com.Lannevio.top.music.AudioCache.broadcast.STATUS_CHANGE" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( "com.Lannevio.top.music.extra.STATUS", status.name() );
			intent.putExtra( "com.Lannevio.top.music.extra.FILE", key );
			localBroadcaster.sendBroadcast(intent);

			if ( statusListener != null ) {

				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Optional extra listener that itemListener calls after its broadcast.
	 */
	private StatusListener statusListener;

	/**
	 * Saves the current map under currentFilename only when an update came after the last save.
	 * startSave still drops an empty name or one that is already being saved.
	 */
	private void saveIfDirty() {

		if ( isDirty() ) {
			startSave(
					currentFilename,
					cacheMap
			);
		}
	}

	/**
	 * Starts AudioCacheSaver as a foreground service with only the file name, registering the map
	 * first so it can be found under that name. A request for a file that is already being saved
	 * is dropped, not queued. saveStartTime is taken here so that changes made while the save runs
	 * still count as dirty once it ends.
	 */
	private void startSave( String filename, AudioCacheMap map ) {

		if ( filename != null && filename.length() > 0 && map != null && ! filename.equals( savingFilename ) ) {

			Intent intent = new Intent( this, AudioCacheSaver.class );
			registerMap( filename, map );
			intent.putExtra( "com.Lannevio.top.music.extra.FILENAME", filename );
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Starts AudioCacheLoader for a non-empty name unless that name is already loading; the
	 * outcome arrives in AudioCacheLoaderReceiver.
	 */
	void startLoad( String filename ) {

		if ( filename != null && filename.length() > 0 && ! filename.equals( loadingFilename ) ) {

			Intent intent = new Intent( this, AudioCacheLoader.class );
			intent.putExtra( "com.Lannevio.top.music.extra.FILENAME", filename );
			loadingFilename = filename;
			startService( intent );

			if ( filename.equals( queuedFilename ) ) {

				queuedFilename = "";
			}
		}
	}

	/**
	 * Delegates to the current map and falls back to CacheItem.empty() only when the map is null,
	 * as it is after onDestroy.
	 */
	public final CacheItem getItem( String aKey ) {

		if ( cacheMap != null ) {

			return cacheMap.getItem(aKey);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem( String aKey ) {

		if ( cacheMap != null ) {

			return cacheMap.hasItem(aKey);
		}
		return false;
	}

	public final boolean isCached( String aKey ) {

		boolean ret = false;

		if ( cacheMap != null ) {

			ret = cacheMap.isCached(aKey);
		}
		return ret;
	}

	/**
	 * Returns an empty string when there is no map, otherwise whatever path the map holds for the
	 * key.
	 */
	public final String getCachedPath( String aKey ) {

		String ret = "";

		if ( cacheMap != null ) {

			ret = cacheMap.getPath(aKey);
		}
		return ret;
	}

	/**
	 * Builds the download notification once and reuses it. Its channel id "audio_cache" matches
	 * the channel that onCreate creates on Android O and later. Later callers change only the
	 * content text and progress of this shared builder.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {

		if ( notificationBuilder == null ) {

			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache"
			)
					.setContentTitle( getString( R.string.status_downloading ))
					.setCategory( Notification.CATEGORY_SERVICE )
					.setSmallIcon( android.R.drawable.stat_sys_download )
					.setTicker( "" )
					.setOnlyAlertOnce( true )
					.setOngoing( true )
					.setShowWhen( false );
		}

		return notificationBuilder;
	}

	/**
	 * ArraySet ignores duplicates, so adding a key that is already pending still leaves one entry.
	 */
	private void addPendingDownload( String aKey ) {

		if ( pendingDownloads == null ) {

			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add( aKey );
	}

	/**
	 * Null-safe: returns false for a null key or when no download is pending.
	 */
	final boolean isPending( String aKey ) {

		return pendingDownloads != null && aKey != null && pendingDownloads.contains( aKey );
	}

	/**
	 * A plain download that doesn't overwrite, has no autoplay and uses no PendingIntent.
	 */
	public final boolean download( String aURL ) {

		return downloadWithOptions( aURL, false, false, null );
	}

	/**
	 * Returns true at once for a key that is already pending, without starting a second download.
	 * With overwrite false and a cached entry whose file still exists, it marks the entry READY,
	 * broadcasts ALREADY_IN_CACHE and returns true. Otherwise it needs a connection: it queues the
	 * entry, gives it a fresh path, starts FileDownloader in the foreground and returns true. It
	 * returns false for a null or empty key, a null map or no connection.
	 */
	public final boolean downloadWithOptions( String aURL, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent ) {

		if ( isPending( aURL ) ) {

			return true;
		}
		boolean ret = false;

		// Built before any branch is chosen. Because the builder is shared, this also clears the
		// file name that an earlier PROGRESS update left as content text.
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		if ( cacheMap != null && aURL != null && aURL.length() > 0 ) {

			if (!overwrite && cacheMap.isCached(aURL)) {

				String localPath = cacheMap.getPath(aURL);

				// A cached entry whose file was removed from storage falls through to the download
				// below, so it is fetched again.
				if (new File(localPath).exists()) {

					cacheMap.setStatus(aURL, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.Lannevio.top.music.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.Lannevio.top.music.extra.FROM_URI", aURL);
					intent.putExtra("com.Lannevio.top.music.extra.TO_PATH", localPath);
					localBroadcaster.sendBroadcast(intent);

					return true;
				}
			}

			if ( ConnectivityChecker.isConnected() ) {

				// Through itemListener this status change stamps lastUpdateTime, so the map is
				// dirty and gets saved when the downloads end.
				cacheMap.setStatus( aURL, CacheItem.CacheState.QUEUED);

				// Make sure cache directory exists
				new File( cacheMap.getCacheDirectory() ).mkdirs();

				// The generated path is stored before the intent is built, so the TO_PATH extra
				// below reads this new path back from the map.
				String tempPath = cacheMap.generatePath(aURL);
				cacheMap.setPath(aURL, tempPath);

				Intent intent = new Intent( this, FileDownloader.class );
				intent.putExtra( "com.Lannevio.top.music.extra.FROM_URI", aURL );
				intent.putExtra( "com.Lannevio.top.music.extra.TO_PATH", cacheMap.getPath(aURL) );
				intent.putExtra( "com.Lannevio.top.music.extra.ACCEPT_HEADER", "audio/*" );
				intent.putExtra( "com.Lannevio.top.music.extra.AUTOPLAY", autoPlay );
				// Tags the download with the file that is current now. A result arriving after the
				// current file changes is then handled as belonging to another file.
				intent.putExtra( "com.Lannevio.top.music.extra.AUDIO_CACHE_FILENAME", currentFilename );
				intent.putExtra( "com.Lannevio.top.music.extra.TIMESTAMP", System.currentTimeMillis() );

				if ( autoPlayIntent != null ) {

					intent.putExtra( "com.Lannevio.top.music.extra.AUTOPLAY_INTENT", autoPlayIntent );
				}
				intent.putExtra( "com.Lannevio.top.music.extra.OVERWRITE", false );
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add( "text/html" );
				intent.putStringArrayListExtra( "com.Lannevio.top.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptable );
				// Only a download that starts is counted. Each increment is balanced by a decrement
				// in a receiver when the download finishes, is cancelled or fails. When the count
				// reaches zero, the cache is saved if dirty and the foreground notification is
				// removed.
				activeDownloads++;
				// Uses the same notification id that PROGRESS updates later post to, so those
				// updates replace this notification in place.
				startForeground(R.id.audio_download_notification, notification);
				startService( intent );

				// The key is marked pending only after the download started, so a repeated request
				// for it returns true at the top instead of starting it twice.
				addPendingDownload( aURL );
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Returns true as soon as a cached entry is found, while the file itself is removed later by
	 * FileDeleteTask, whose outcome comes as a DELETED or ERROR broadcast. Returns false for an
	 * uncached key, a null or empty key, a null map or no connection. An entry with an empty path
	 * returns true and changes nothing.
	 */
	public final boolean delete( String aURL ) {

		boolean ret = false;

		if ( cacheMap != null && aURL != null && aURL.length() > 0 && ConnectivityChecker.isConnected() ) {

			if ( cacheMap.isCached(aURL) ) {

				ret = true;
				final String localPath = cacheMap.getPath(aURL);

				if ( localPath != null && localPath.length() > 0 ) {

					File file = new File( localPath );

					if ( file.exists() ) {

						// On success the entry becomes uncached and READY and DELETED is
						// broadcast. On failure only an ERROR broadcast with a message is sent,
						// and the entry stays cached.
						new FileDeleteTask( new FileDeleteTask.DeleteResultListener() {
							@Override
							public final void onResult(boolean aResult) {
								if (aResult) {
									cacheMap.setCached(aURL, false);
									cacheMap.setStatus(aURL, CacheItem.CacheState.READY);
									broadcastDeleted(aURL, localPath);
								} else {
									broadcastErrorMessage(aURL, getString(R.string.unable_to_delete_file, localPath));
								}
							}
						}).execute(localPath);
					} else {
						// The file doesn't exist, so only update the cache status.
						cacheMap.setCached( aURL, false );
						// This branch sends no DELETED broadcast; listeners see only the status
						// change.
						cacheMap.setStatus( aURL, CacheItem.CacheState.READY);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Sends ERROR with an empty FILE extra and no message, for failures that aren't tied to one
	 * key.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction( "com.Lannevio.top.music.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.Lannevio.top.music.extra.FILE", "" );
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR carrying the key and a readable message.
	 */
	final void broadcastErrorMessage( String key, String message ) {
		Intent intent = new Intent();
		intent.setAction( "com.Lannevio.top.music.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.Lannevio.top.music.extra.ERROR_MESSAGE", message );
		intent.putExtra( "com.Lannevio.top.music.extra.FILE", key );
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Sends CANCELLED with a cache file name; used for both load and save cancellations.
	 */
	final void broadcastCancelled( String filename ) {
		Intent intent = new Intent();
		intent.setAction( "com.Lannevio.top.music.AudioCache.broadcast.CANCELLED" );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.Lannevio.top.music.extra.FILENAME", filename );
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Sends LOADED with the file name whose map is now available.
	 */
	final void broadcastLoaded( String filename ) {
		Intent intent = new Intent();
		intent.setAction( "com.Lannevio.top.music.AudioCache.broadcast.LOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.Lannevio.top.music.extra.FILENAME", filename );
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Sends DOWNLOADED with the source key as FROM_URI and the local file as TO_PATH.
	 */
	final void broadcastDownloaded( String key, String localPath ) {
		Intent intent = new Intent();
		intent.setAction( "com.Lannevio.top.music.AudioCache.broadcast.DOWNLOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.Lannevio.top.music.extra.FROM_URI", key );
		intent.putExtra( "com.Lannevio.top.music.extra.TO_PATH", localPath );
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Sends DELETED with the same two extras as DOWNLOADED.
	 */
	final void broadcastDeleted( String key, String localPath ) {
		Intent intent = new Intent();
		intent.setAction( "com.Lannevio.top.music.AudioCache.broadcast.DELETED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.Lannevio.top.music.extra.FROM_URI", key );
		intent.putExtra( "com.Lannevio.top.music.extra.TO_PATH", localPath );
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Saves the current map under the given name, which may differ from currentFilename, and
	 * registers the map under that name too. A null or empty name is dropped by startSave.
	 */
	final void saveFile( String filename ) {

		this.startSave( filename, cacheMap );
	}

	/**
	 * Sets the cached flag of an entry in the current cache map.
	 *
	 * @param key
	 * @param cached
	 */
	public final void setCached(String key, boolean cached ) {

		if ( cacheMap != null ) {

			cacheMap.setCached( key, cached );
		}
	}

	/**
	 * Sets the download progress of an entry in the current cache map.
	 * @param key
	 * @param progress
	 */
	public final void updateProgress( String key, int progress ) {

		if ( cacheMap != null ) {

			cacheMap.setProgress(key, progress);
		}
	}

	/**
	 * Does nothing once onDestroy has cleared cacheMap.
	 */
	public final void setStatus( String key, CacheItem.CacheState status ) {

		if ( cacheMap != null ) {

			cacheMap.setStatus(key, status);
		}
	}

	/**
	 * When no map is registered for the name, a fresh empty map becomes current at once, is
	 * registered and a load is started; the LOADED result later calls back here with
	 * retainStatuses true. When a map is registered, it is adopted with this service's listeners
	 * and, with retainStatuses, takes in the entries of the outgoing map. With a null or empty
	 * name, an empty unregistered map becomes current and no load starts.
	 */
	final void setCurrentFile( String filename, boolean retainStatuses ) {

		AudioCacheMap newMap = getCacheMap( filename );

		if ( newMap == null ) {

			cacheMap = new AudioCacheMap( mapListener );
			cacheMap.statusListener = itemListener;
			registerMap( filename, cacheMap );
			startLoad( filename );
		} else {

			newMap.deleteListener = mapListener;
			newMap.statusListener = itemListener;

			if ( retainStatuses ) {
				// Carry over the entries of the previous map.
				if ( cacheMap != null && newMap != cacheMap ) {

					// The identity check stops a map from being merged into itself when the same
					// file is set again.
					newMap.mergeFrom( cacheMap );
				}
			}
			cacheMap = newMap;
		}
		currentFilename = filename;
	}

	/**
	 * @return True if the cache map was updated after it was last saved.
	 */
	private boolean isDirty() {
		// Compares wall-clock times. An update at 1000 ms and a save started at 1200 ms is clean;
		// a further update at 1300 ms is dirty. An update in the same millisecond as the save's
		// start counts as clean.
		return lastUpdateTime > lastSaveTime;
	}

	/**
	 * Sets up the broadcaster and, on Android O and later, a low-importance channel that is hidden
	 * on the lock screen and has no badge, lights or vibration. It then attaches itemListener to
	 * the current map and registers each of the four receivers once. savingFilename and
	 * loadingFilename are reset only when their receiver is created here.
	 */
	@Override
	public void onCreate() {

		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance( this );
		notificationManager =
				(NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {

			NotificationChannel channel =
					new NotificationChannel(
							"audio_cache",
							getString( R.string.audio_manager_notification_channel ),
							NotificationManager.IMPORTANCE_LOW
					);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A null map or the shared EMPTY map is replaced, so itemListener is attached to a map
		// owned by this service and not to the shared instance.
		if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {

			cacheMap = new AudioCacheMap( mapListener );
		}
		cacheMap.statusListener = itemListener;

		// Each filter lists the actions its receiver branches on; an action left out here would
		// never reach that receiver.
		if ( downloaderReceiver == null ) {

			IntentFilter intentFilter =
					new IntentFilter( "com.Lannevio.top.music.FileDownloader.broadcast.DOWNLOADED" );
			intentFilter.addAction( "com.Lannevio.top.music.FileDownloader.broadcast.DOWNLOADING" );
			intentFilter.addAction( "com.Lannevio.top.music.FileDownloader.broadcast.PROGRESS" );
			intentFilter.addAction( "com.Lannevio.top.music.FileDownloader.broadcast.CANCELLED" );
			intentFilter.addAction( "com.Lannevio.top.music.FileDownloader.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			downloaderReceiver = new FileDownloaderReceiver();

			if ( downloaderReceiver != null ) {

				localBroadcaster.registerReceiver( downloaderReceiver, intentFilter );
			}
		}

		if ( saverReceiver == null ) {

			IntentFilter intentFilter =
					new IntentFilter( "com.Lannevio.top.music.AudioCacheSaver.broadcast.SAVED" );
			intentFilter.addAction( "com.Lannevio.top.music.AudioCacheSaver.broadcast.CANCELLED" );
			intentFilter.addAction( "com.Lannevio.top.music.AudioCacheSaver.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			saverReceiver = new AudioCacheSaverReceiver();

			if ( saverReceiver != null ) {

				localBroadcaster.registerReceiver( saverReceiver, intentFilter );
				savingFilename = "";
			}
		}

		if ( loaderReceiver == null ) {

			IntentFilter intentFilter =
					new IntentFilter( "com.Lannevio.top.music.AudioCacheLoader.broadcast.LOADED" );
			intentFilter.addAction( "com.Lannevio.top.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			intentFilter.addAction( "com.Lannevio.top.music.AudioCacheLoader.broadcast.CANCELLED" );
			intentFilter.addAction( "com.Lannevio.top.music.AudioCacheLoader.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			loaderReceiver = new AudioCacheLoaderReceiver();

			if ( loaderReceiver != null ) {

				localBroadcaster.registerReceiver( loaderReceiver, intentFilter );
				loadingFilename = "";
			}
		}

		if ( updaterReceiver == null ) {

			IntentFilter intentFilter =
					new IntentFilter( "com.Lannevio.top.music.AudioCacheUpdater.broadcast.SAVED" );
			intentFilter.addAction( "com.Lannevio.top.music.AudioCacheUpdater.broadcast.CANCELLED" );
			intentFilter.addAction( "com.Lannevio.top.music.AudioCacheUpdater.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if ( updaterReceiver != null ) {

				localBroadcaster.registerReceiver( updaterReceiver, intentFilter );
			}
		}
	}

	@Override
	public IBinder onBind( Intent aIntent ) {
		// Each bind gets a new ServiceBinder that wraps this service.
		return new ServiceBinder<>( this );
	}

	@Override
	public void onTaskRemoved( Intent aRootIntent) {
		super.onTaskRemoved( aRootIntent );
	}

	@Override
	public boolean onUnbind( Intent aIntent ) {
		// Returning true asks Android to call onRebind, instead of onBind, when clients bind
		// again.
		return true;
	}

	@Override
	public int onStartCommand( Intent aIntent, int aFlags, int startId ) {

		// aIntent and its action must not be null, because equals is called on the action
		// directly.
		String action = aIntent.getAction();

		// START and SET_ITEM only make sure the service is running, and actions not listed here
		// are ignored.
		if ( action.equals( "com.Lannevio.top.music.AudioCache.action.START" ) ) {
		// Do nothing
		} else if ( action.equals( "com.Lannevio.top.music.AudioCache.action.SAVE_CACHE" ) ) {
			String filename = aIntent.getStringExtra( "com.Lannevio.top.music.extra.FILENAME" );

			// SAVE_CACHE and LOAD_CACHE fall back to the current file when the FILENAME extra is
			// missing or empty.
			if ( ( filename == null || filename.length() == 0 ) &&
					currentFilename != null && currentFilename.length() > 0 ) {

				filename = currentFilename;
			}

			// With ONLY_IF_CHANGED set, an update at 1000 ms after a save that started at 1200 ms
			// counts as clean, so nothing is saved.
			if ( ! aIntent.getBooleanExtra( "com.Lannevio.top.music.extra.ONLY_IF_CHANGED", false )
					|| isDirty() ) {

				saveFile(filename);
			}
		} else if ( action.equals( "com.Lannevio.top.music.AudioCache.action.LOAD_CACHE" ) ) {
			String filename = aIntent.getStringExtra( "com.Lannevio.top.music.extra.FILENAME" );

			if ( ( filename == null || filename.length() == 0 ) &&
					currentFilename != null && currentFilename.length() > 0 ) {

				filename = currentFilename;
			}
			startLoad( filename );
		} else if ( action.equals( "com.Lannevio.top.music.AudioCache.action.SET_ITEM" ) ) {
			// Do nothing
		} else if ( action.equals( "com.Lannevio.top.music.AudioCache.action.DOWNLOAD" ) ) {
			String key = aIntent.getStringExtra( "com.Lannevio.top.music.extra.FROM_URI" );
			boolean overwrite = aIntent.getBooleanExtra( "com.Lannevio.top.music.extra.OVERWRITE", false );
			boolean autoplay = aIntent.getBooleanExtra( "com.Lannevio.top.music.extra.AUTOPLAY", false );
			PendingIntent autoPlayIntent =
					aIntent.getParcelableExtra( "com.Lannevio.top.music.extra.AUTOPLAY_INTENT" );
			downloadWithOptions( key, overwrite, autoplay, autoPlayIntent );
		} else if ( action.equals( "com.Lannevio.top.music.AudioCache.action.DELETE" ) ) {
			String key = aIntent.getStringExtra( "com.Lannevio.top.music.extra.FROM_URI" );
			delete( key );
		}
		// START_NOT_STICKY: if the system kills the service, it is not restarted with a null
		// intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {

		// Receivers are unregistered first, so no late result touches state that is being torn
		// down.
		if ( downloaderReceiver != null ) {

			localBroadcaster.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}

		if ( saverReceiver != null ) {

			localBroadcaster.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFilename = "";
		}

		if ( loaderReceiver != null ) {

			localBroadcaster.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFilename = "";
		}

		if ( updaterReceiver != null ) {

			localBroadcaster.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}

		// A dirty map is still saved; it remains in the static table, since startSave registers it
		// before the save starts.
		saveIfDirty();

		if ( cacheMap != null ) {

			// Detaching the listeners keeps a map that stays in the static table from calling back
			// into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Broadcast listener for the results of AudioCacheUpdater, which updates
	 * the cache map of a file that isn't the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		/**
		 * SAVED means the updater recorded a download in a file that isn't current. It fires the
		 * autoplay intent if one was requested and broadcasts DOWNLOADED. If the key was pending,
		 * it also ends that download. CANCELLED and ERROR end a pending download and broadcast
		 * nothing.
		 */
		@Override
		public void onReceive( Context aContext, Intent aIntent )
		{
			String action = aIntent.getAction();

			if ( "com.Lannevio.top.music.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {

				String key = aIntent.getStringExtra( "com.Lannevio.top.music.extra.KEY" );

				if ( key != null && key.length() > 0 ) {

					String path = aIntent.getStringExtra( "com.Lannevio.top.music.extra.PATH" );
					boolean autoplay = aIntent.getBooleanExtra( "com.Lannevio.top.music.extra.AUTOPLAY", false );

					if ( autoplay ) {

						PendingIntent intent = aIntent.getParcelableExtra( "com.Lannevio.top.music.extra.AUTOPLAY_INTENT" );

						if ( intent != null ) {

							try {
								// A PendingIntent that was already cancelled is skipped silently.
								intent.send();
							} catch ( PendingIntent.CanceledException ignored ) {
							}
						}
					}

					if ( AudioCacheService.this.isPending( key ) ) {

						if ( pendingDownloads != null ) {

							pendingDownloads.remove( key );

							if ( pendingDownloads.isEmpty() ) {

								pendingDownloads = null;
							}
						}
						broadcastDownloaded( key, path );
						activeDownloads--;

						// With two downloads running, the first result leaves the count at 1. The
						// second brings it to 0, which saves the map if dirty and removes the
						// notification.
						if ( activeDownloads <= 0 ) {

							activeDownloads = 0;
							saveIfDirty();
							stopForeground( true );
						}
					} else {

						AudioCacheService.this.broadcastDownloaded( key, path );
					}
				}
			} else if ( "com.Lannevio.top.music.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) ) {

				String key = aIntent.getStringExtra( "com.Lannevio.top.music.extra.KEY" );

				if ( key != null && key.length() > 0 && AudioCacheService.this.isPending( key ) ) {

					if ( pendingDownloads != null ) {

						pendingDownloads.remove( key );

						if ( pendingDownloads.isEmpty() ) {

							pendingDownloads = null;
						}
					}
					activeDownloads--;

					if ( activeDownloads <= 0 ) {

						activeDownloads = 0;
						saveIfDirty();
						stopForeground( true );
					}
				}
			} else if ( "com.Lannevio.top.music.AudioCacheUpdater.broadcast.ERROR".equals( action ) ) {

				String key = aIntent.getStringExtra( "com.Lannevio.top.music.extra.KEY" );

				if ( key != null && key.length() > 0 && AudioCacheService.this.isPending( key ) ) {

					if ( pendingDownloads != null ) {

						pendingDownloads.remove( key );

						if ( pendingDownloads.isEmpty() ) {

							pendingDownloads = null;
						}
					}
					activeDownloads--;

					if ( activeDownloads <= 0 ) {

						activeDownloads = 0;
						saveIfDirty();
						stopForeground( true );
					}
				}
			}
		}
	}

	/**
	 * Broadcast listener that updates the cache map when FileDownloader is done.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context aContext, Intent aIntent ) {

			String action = aIntent.getAction();
			boolean onScreen = false;
			String filename = aIntent.getStringExtra( "com.Lannevio.top.music.extra.AUDIO_CACHE_FILENAME" );

			if ( filename != null && filename.equals( currentFilename ) ) {

				onScreen = true;
			}

			if ( "com.Lannevio.top.music.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {

				String key = aIntent.getStringExtra( "com.Lannevio.top.music.extra.FROM_URI" );

				if ( key != null && key.length() > 0 ) {

					// A download for another file whose key isn't in the current map is dropped
					// here: it isn't counted, marked pending or broadcast.
					if ( ! onScreen ) {

						// The key must have already been loaded from the cache
						if ( ! cacheMap.hasItem( key ) ) {

							return;
						}
					}
					String localPath = aIntent.getStringExtra( "com.Lannevio.top.music.extra.TO_PATH" );
					cacheMap.setStatus( key, CacheItem.CacheState.DOWNLOADING );
					// Downloads started by other components also become pending here once they
					// report DOWNLOADING, and are counted like this service's own.
					if ( ! isPending( key ) ) {

						activeDownloads++;
					}
					// Adding after the count check keeps the count at one per key, even if
					// DOWNLOADING arrives more than once.
					addPendingDownload( key );

					Intent intent = new Intent();
					intent.setAction( "com.Lannevio.top.music.AudioCache.broadcast.DOWNLOADING" );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( "com.Lannevio.top.music.extra.FROM_URI", key );
					intent.putExtra( "com.Lannevio.top.music.extra.TO_PATH", localPath );
					localBroadcaster.sendBroadcast(intent);
				}
			}

			if ( "com.Lannevio.top.music.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {

				String key = aIntent.getStringExtra( "com.Lannevio.top.music.extra.FROM_URI" );

				if ( key != null && key.length() > 0 ) {

					// The current map records the download when it was tagged for this file or
					// already holds the key.
					if ( onScreen || cacheMap.hasItem( key ) ) {

						String localPath = aIntent.getStringExtra( "com.Lannevio.top.music.extra.TO_PATH" );
						cacheMap.setCached( key, true );
						cacheMap.setStatus( key, CacheItem.CacheState.DOWNLOADED );

						if ( aIntent.getBooleanExtra( "com.Lannevio.top.music.extra.AUTOPLAY", false ) ) {

							PendingIntent intent =
									aIntent.getParcelableExtra( "com.Lannevio.top.music.extra.AUTOPLAY_INTENT" );

							if ( intent != null ) {

								try {
									intent.send();
								} catch ( PendingIntent.CanceledException ignored ) {
								}
							}
						}

						// Decided before the key leaves the pending set, because isPending would
						// return false afterwards.
						boolean ourOwn = onScreen || isPending( key );

						if ( pendingDownloads != null ) {

							pendingDownloads.remove( key );

							if ( pendingDownloads.isEmpty() ) {

								pendingDownloads = null;
							}
						}

						broadcastDownloaded( key, localPath );

						// Only downloads this service counted are subtracted, so an untracked
						// result can't end the foreground state early.
						if ( ourOwn ) {

							activeDownloads--;

							if ( activeDownloads <= 0 ) {

								activeDownloads = 0;
								saveIfDirty();
								stopForeground( true );
							}
						}
					}

					// Runs whether or not the block above did, so a key that is in the current map
					// but tagged for another file is recorded in both.
					if ( ! onScreen ) {

						// Let AudioCacheUpdater mark the entry as downloaded in the cache
						// file it belongs to.
						String localPath = aIntent.getStringExtra( "com.Lannevio.top.music.extra.TO_PATH" );

						if ( filename != null && filename.length() > 0 && key != null && key.length() > 0 &&
								localPath != null && localPath.length() > 0 ) {

							Intent intent = new Intent(
									"com.Lannevio.top.music.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									AudioCacheService.this.getApplicationContext(),
									AudioCacheUpdater.class
							);
							if ( aIntent != null ) {

								// Copying the downloader's extras also passes on AUTOPLAY and
								// AUTOPLAY_INTENT. The three extras set next replace any copies
								// that have the same keys.
								intent.putExtras( aIntent.getExtras() );
							}
							intent.putExtra( "com.Lannevio.top.music.extra.AUDIO_CACHE_FILENAME", filename );
							intent.putExtra( "com.Lannevio.top.music.extra.KEY", key );
							intent.putExtra( "com.Lannevio.top.music.extra.PATH", localPath );
							ContextCompat.startForegroundService( AudioCacheService.this, intent );
						}
					}
				}
			} else if ( "com.Lannevio.top.music.FileDownloader.broadcast.PROGRESS".equals( action ) ) {

				String key = aIntent.getStringExtra( "com.Lannevio.top.music.extra.FROM_URI" );

				// Shows the part of TO_PATH after the last '/' or, if there is none, after the
				// last '\\'; "/x/song.mp3" shows as "song.mp3". Missing byte counts default to 0.
				if ( key != null && key.length() > 0 && ( onScreen || cacheMap.hasItem( key ) ) ) {

					long progress =
							aIntent.getLongExtra( "com.Lannevio.top.music.extra.PROGRESS_BYTES", 0 );

					long total =
							aIntent.getLongExtra( "com.Lannevio.top.music.extra.TOTAL_BYTES", 0 );
					String message = "";
					String localPath =
							aIntent.getStringExtra( "com.Lannevio.top.music.extra.TO_PATH" );

					if ( localPath != null ) {

						int lastSlash = localPath.lastIndexOf( '/' );

						if ( lastSlash < 0 ) {

							lastSlash = localPath.lastIndexOf( '\\' );
						}

						if ( lastSlash >= 0 ) {

							message = localPath.substring( lastSlash + 1 );
						} else {

							message = localPath;
						}
					}
					Notification notification = getNotificationBuilder()
							.setContentText(message)
							.setProgress( (int) total, (int) progress, false)
							.build();
					// Posting with the foreground notification's id updates that notification
					// instead of adding a second one.
					notificationManager.notify( R.id.audio_download_notification, notification );
				}
			} else if ( "com.Lannevio.top.music.FileDownloader.broadcast.CANCELLED".equals( action ) ) {

				String key = aIntent.getStringExtra( "com.Lannevio.top.music.extra.FROM_URI" );

				// A pending download of this service's is ended even after the current file changed;
				// only a record of the current map takes the new state.
				if ( key != null && key.length() > 0 && ( onScreen || cacheMap.hasItem( key ) || isPending( key ) ) ) {

					if ( onScreen || cacheMap.hasItem( key ) ) {

						cacheMap.setStatus( key, CacheItem.CacheState.CANCELLED );
					}

					// The count is lowered only for a download that was tagged for the current
					// file or is still pending, which matches the cases that raised it.
					if ( onScreen || AudioCacheService.this.isPending( key ) ) {

						if ( pendingDownloads != null ) {

							pendingDownloads.remove( key );

							if ( pendingDownloads.isEmpty() ) {

								pendingDownloads = null;
							}
						}
						activeDownloads--;

						if ( activeDownloads <= 0 ) {

							activeDownloads = 0;
							saveIfDirty();
							stopForeground( true );
						}
					}
				}
			} else if ( "com.Lannevio.top.music.FileDownloader.broadcast.ERROR".equals( action ) ) {

				String key = aIntent.getStringExtra( "com.Lannevio.top.music.extra.FROM_URI" );

				// A pending download for another file still produces an ERROR broadcast, even when
				// the current map has no entry to mark.
				if ( key != null && key.length() > 0 && ( onScreen || cacheMap.hasItem( key ) || isPending( key ) ) ) {

					if ( onScreen || cacheMap.hasItem( key ) ) {

						cacheMap.setStatus( key, CacheItem.CacheState.ERROR );
					}
					String errorMessage =
							aIntent.getStringExtra( "com.Lannevio.top.music.extra.ERROR_MESSAGE" );

					// The downloader's own message is passed on when present; otherwise a bare
					// error without a key is sent.
					if ( errorMessage != null && errorMessage.length() > 0 ) {

						Intent intent = new Intent();
						intent.setAction( "com.Lannevio.top.music.AudioCache.broadcast.ERROR" );
						intent.addCategory( Intent.CATEGORY_DEFAULT );
						intent.putExtra( "com.Lannevio.top.music.extra.ERROR_MESSAGE", errorMessage );
						intent.putExtra( "com.Lannevio.top.music.extra.FILE", key );
						localBroadcaster.sendBroadcast( intent );
					} else {

						AudioCacheService.this.broadcastError();
					}

					if ( onScreen || isPending( key ) ) {

						if ( pendingDownloads != null ) {

							pendingDownloads.remove( key );

							if ( pendingDownloads.isEmpty() ) {

								pendingDownloads = null;
							}
						}
						activeDownloads--;

						if ( activeDownloads <= 0 ) {

							activeDownloads = 0;
							saveIfDirty();
							stopForeground( true );
						}
					}
				}
			}
		}
	}

	/**
	 * Broadcast listener for the save operations.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context aContext, Intent aIntent ) {

			String action = aIntent.getAction();

			if ( "com.Lannevio.top.music.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {

				String filename = aIntent.getStringExtra( "com.Lannevio.top.music.extra.FILENAME" );

				if ( filename != null && filename.equals( savingFilename ) ) {

					// Stamps the time the save started: an update made while it ran may be missing
					// from the file, so only updates after that moment make isDirty true again.
					lastSaveTime = saveStartTime;

					Intent intent = new Intent();
					intent.setAction( "com.Lannevio.top.music.AudioCache.broadcast.SAVED" );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( "com.Lannevio.top.music.extra.FILENAME", filename );
					localBroadcaster.sendBroadcast( intent );
					// Cleared after the broadcast, so a new save of this file is accepted from now
					// on.
					savingFilename = "";

					if ( queuedFilename != null && queuedFilename.length() > 0 ) {

						startLoad( queuedFilename );
						queuedFilename = "";
					}
				}
			} else if ( "com.Lannevio.top.music.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {

				String filename = aIntent.getStringExtra( "com.Lannevio.top.music.extra.FILENAME" );

				if ( filename != null && filename.equals( savingFilename ) ) {

					broadcastCancelled( filename );
					savingFilename = "";

					if ( queuedFilename != null && queuedFilename.length() > 0 ) {

						startLoad( queuedFilename );
						queuedFilename = "";
					}
				}
			} else if ( "com.Lannevio.top.music.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {

				String filename = aIntent.getStringExtra( "com.Lannevio.top.music.extra.FILENAME" );

				if ( filename != null && filename.equals( savingFilename ) ) {

					broadcastError();
					savingFilename = "";

					if ( queuedFilename != null && queuedFilename.length() > 0 ) {

						startLoad( queuedFilename );
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Loader broadcast receiver.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context aContext, Intent aIntent ) {

			String action = aIntent.getAction();

			if ( "com.Lannevio.top.music.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {

				String filename = aIntent.getStringExtra( "com.Lannevio.top.music.extra.FILENAME" );

				if ( filename != null && filename.length() > 0 ) {

					// Merge and delete folds a loaded file into the current one. The current map's
					// entries are merged into the loaded map, which becomes current under
					// currentFilename. The loaded file is then deleted, flagged as not found and
					// removed from the table.
					if ( aIntent.getBooleanExtra( "com.Lannevio.top.music.extra.MERGE_AND_DELETE", false ) ) {

						// Merge with loaded map and delete it again.
						boolean success = false;

						// A file equal to the current one is never merged into itself; success
						// stays false and nothing is broadcast.
						if ( filename != null && filename.length() > 0 && ! filename.equals( currentFilename ) ) {

							AudioCacheMap newMap = getCacheMap( filename );

							if ( newMap != null ) {

								newMap.deleteListener = mapListener;
								newMap.statusListener = itemListener;

								if ( newMap != cacheMap && cacheMap != null ) {

									newMap.mergeFrom( cacheMap );
								}
								cacheMap = newMap;
								// Registered under the current name so later lookups of
								// currentFilename find the merged map.
								registerMap( currentFilename, cacheMap );

								// Now delete the cache file if it still exists.
								File fileObj = getFileStreamPath( filename );
								String fileObjPath = fileObj.getAbsolutePath();

								if ( fileObj.exists() ) {

									// The result of the deletion is ignored.
									new FileDeleteTask(
											new FileDeleteTask.DeleteResultListener() {

												@Override
												public final void onResult(boolean aResult) {
												}
											}
									).execute(fileObjPath);
								}
								// From now on wasNotFound reports true for the folded-in file.
								markNotFound( AudioCacheService.this, filename );

								if ( filename != null && filename.length() > 0 && cacheMaps != null ) {

									cacheMaps.remove( filename );
								}
								success = true;
							}
						}

						if ( success ) {

							// Stamping the update time makes the merged map dirty, so its combined
							// entries are written to the current file on the next save.
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded( filename );
						}
					} else if ( filename.equals( currentFilename ) ) {
						// Broadcast only if the loaded file is still the current one.
						setCurrentFile( filename, true );

						if ( filename.equals( queuedFilename ) ) {

							queuedFilename = "";
						}
						// The freshly loaded map also counts as dirty and is written back on the
						// next saveIfDirty.
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded( filename );
						loadingFilename = "";
					}
				}
			} else if ( "com.Lannevio.top.music.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {

				String filename = aIntent.getStringExtra( "com.Lannevio.top.music.extra.FILENAME" );

				// Only the load in progress is reported, and clearing loadingFilename lets the
				// same file be loaded again.
				if ( filename != null && filename.equals( loadingFilename ) ) {

					broadcastCancelled( filename );
					loadingFilename = "";
				}
			} else if ( "com.Lannevio.top.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {

				String filename = aIntent.getStringExtra( "com.Lannevio.top.music.extra.FILENAME" );

				// For a merge-and-delete load, a missing file is only recorded. For the load in
				// progress, a bare error is sent, and the empty placeholder map stays current.
				if ( aIntent.getBooleanExtra( "com.Lannevio.top.music.extra.MERGE_AND_DELETE", false ) ) {

					// Remember that this file doesn't exist.
					markNotFound( AudioCacheService.this, filename );
				} else if ( filename != null && filename.equals( loadingFilename ) ) {

					broadcastError();
					loadingFilename = "";
				}
			} else if ( "com.Lannevio.top.music.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
				String filename = aIntent.getStringExtra( "com.Lannevio.top.music.extra.FILENAME" );

				// Errors from merge-and-delete loads are not reported, and loadingFilename is left
				// as it is.
				if ( ! aIntent.getBooleanExtra( "com.Lannevio.top.music.extra.MERGE_AND_DELETE", false ) ) {

					if ( filename != null && filename.equals( loadingFilename ) ) {

						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}
}
