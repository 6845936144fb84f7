/*
 * A bound and started Android service that owns the currently selected audio cache map and drives
 * separate loader, saver, updater and downloader services through intents, reacting to their local
 * broadcasts in four inner receivers. A static registry maps cache file names to loaded maps, so a
 * map can be found by name. A download raises a foreground notification, bumps foregroundCount and
 * records its uri as pending; the downloader's terminal replies update item status, re-broadcast
 * to the app and release the count, saving changes once it reaches zero. Unsaved changes are
 * tracked by comparing lastChangeTime, stamped by the status listener, with lastSaveTime, taken
 * from the saver's reply.
 */
package com.elreza.roostersounds;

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

import com.elreza.roostersounds.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers are registered in onCreate and unregistered in onDestroy, and LocalBroadcastManager
 * delivers on the main thread, so receiver callbacks and the public methods below share these
 * fields without locking.
 */
public class AudioCacheService extends Service implements CacheController
{
	/**
	 * Set in onCreate; every receiver registration and every outgoing broadcast goes through it,
	 * so these events stay inside the app process.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Private preferences file holding the "notfound_" flags that markNotFound writes and
	 * mergeAndDeleteCache reads.
	 */
	private final static String SHARED_PREFERENCES = "AudioCacheService";

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the cache file whose save is in flight, or empty; startCacheSaver drops a second
	 * request for the same name, and the saver receiver ignores replies for any other name.
	 */
	private String savingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the cache file whose normal load is in flight, or empty; cleared by the loader
	 * receiver when a matching reply arrives, so the same name can be loaded again.
	 */
	private String loadingFileName;
	/**
	 * Name under which currentCache is registered and saved; empty means no cache was selected
	 * yet, which makes selectCache merge the default map into the first one chosen.
	 */
	private String currentFileName = "";
	/**
	 * A file whose load is started by the saver receiver once the save in flight finishes;
	 * startCacheLoader and the LOADED branch clear it when that file starts or finishes loading.
	 */
	private String queuedFileName = "";
	/**
	 * Wall-clock milliseconds of the last recorded change. Example: change at 1000, save requested
	 * at 1200 and confirmed, so lastSaveTime is 1200 and nothing is unsaved; a change at 1250
	 * during that save leaves 1250 > 1200, still unsaved.
	 */
	private long lastChangeTime;
	/**
	 * Set only from the timestamp the saver echoes back, which is the time the save was requested,
	 * not the time it finished.
	 */
	private long lastSaveTime;
	/**
	 * The map every accessor and setter works on; created in onCreate and set to null in
	 * onDestroy.
	 */
	private AudioCacheMap currentCache;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Number of foreground holds taken by startDownload; terminal download replies decrement it,
	 * it is clamped at zero, and reaching zero saves pending changes and leaves foreground state.
	 */
	private int foregroundCount;
	/**
	 * Uris with a download in flight; set to null whenever it becomes empty, so every reader
	 * checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Static, so it outlives any one service instance within the process; created lazily, and a
	 * ConcurrentHashMap so it can be read from other threads.
	 */
	static private Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Stores or replaces the map for a non-empty name; passing a null map removes the entry
	 * instead. Null or empty names are ignored.
	 */
	public static void registerCache( String filename, AudioCacheMap cache )
	{
		if( filename != null && filename.length() > 0 )
		{
			if( cacheRegistry == null )
			{
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if( cacheRegistry != null )
			{
				// ConcurrentHashMap rejects null values, so a null cache has to be turned into a
				// removal rather than a put.
				if( cache != null )
				{
					// replace value if already stored
					cacheRegistry.put( filename, cache );
				}
				else
				{
					// remove if cache is null
					cacheRegistry.remove( filename );
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, for a name never registered, or before the registry
	 * exists.
	 */
	public static AudioCacheMap findCache( String filename )
	{
		if( filename != null && filename.length() > 0 )
		{
			if( cacheRegistry != null )
			{
				return cacheRegistry.get( filename );
			}
		}
		return null;
	}

	/**
	 * Writes "notfound_" plus the name as true; mergeAndDeleteCache reads this and no longer
	 * starts a loader for that name. apply writes to disk asynchronously.
	 */
	private static void markNotFound( Context context, String filename )
	{
		if( filename != null && filename.length() > 0 )
		{
			SharedPreferences prefs = context.getSharedPreferences( SHARED_PREFERENCES, MODE_PRIVATE );
			if( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null )
				{
					editor.putBoolean( "notfound_" + filename, true );
					editor.apply();
				}
			}
		}
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		// Each bind hands back a new ServiceBinder built on this service instance.
		return new ServiceBinder<>( this );
	}

	@Override
	public void onCreate( )
	{
		super.onCreate( );
		broadcastManager = LocalBroadcastManager.getInstance( this );

		notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
		// NotificationChannel exists only from API 26; the id "audio_cache" must match the channel
		// id used in getNotificationBuilder or the foreground notification has no channel on those
		// versions.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			NotificationChannel channel = new NotificationChannel( "audio_cache", getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW );
			channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			channel.setShowBadge( false );
			channel.enableLights( false );
			channel.enableVibration( false );
			notificationManager.createNotificationChannel( channel );
		}

		// Create the audio cache map if there is none yet
		if( currentCache == null || currentCache == AudioCacheMap.EMPTY )
		{
			currentCache = new AudioCacheMap( defaultCacheSize( ), mapListener );
		}

		// Attached on every create so each status change stamps lastChangeTime and is broadcast as
		// STATUS_CHANGE.
		currentCache.statusListener = statusBroadcastListener;

		if( downloaderReceiver == null )
		{
			// Each receiver listens for the replies of one worker service, so these action strings
			// must match exactly what that worker broadcasts.
			IntentFilter filter = new IntentFilter( "com.elreza.roostersounds.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.elreza.roostersounds.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.elreza.roostersounds.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.elreza.roostersounds.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.elreza.roostersounds.FileDownloader.broadcast.ERROR" );
			// Intent matching requires every category on an incoming intent to be listed in the
			// filter, so senders that add CATEGORY_DEFAULT still match.
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			downloaderReceiver = new FileDownloaderReceiver( );
			if( downloaderReceiver != null )
			{
				broadcastManager.registerReceiver( downloaderReceiver, filter );
			}
		}

		if( saverReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.elreza.roostersounds.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.elreza.roostersounds.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.elreza.roostersounds.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			saverReceiver = new AudioCacheSaverReceiver( );
			if( saverReceiver != null )
			{
				broadcastManager.registerReceiver( saverReceiver, filter );
				// Starts with no save in flight, so the first startCacheSaver call for any name
				// goes ahead.
				savingFileName = "";
			}
		}

		if( loaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.elreza.roostersounds.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.elreza.roostersounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			filter.addAction( "com.elreza.roostersounds.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.elreza.roostersounds.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			loaderReceiver = new AudioCacheLoaderReceiver( );
			if( loaderReceiver != null )
			{
				broadcastManager.registerReceiver( loaderReceiver, filter );
				loadingFileName = "";
			}
		}

		if( updaterReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.elreza.roostersounds.AudioCacheUpdater.broadcast.SAVED" );
			filter.addAction( "com.elreza.roostersounds.AudioCacheUpdater.broadcast.CANCELLED" );
			filter.addAction( "com.elreza.roostersounds.AudioCacheUpdater.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			updaterReceiver = new AudioCacheUpdaterReceiver( );
			if( updaterReceiver != null )
			{
				broadcastManager.registerReceiver( updaterReceiver, filter );
			}
		}
	}

	@Override
	public void onLowMemory( )
	{
		super.onLowMemory( );
	}

	@Override
	public void onTaskRemoved( Intent rootIntent )
	{
		super.onTaskRemoved( rootIntent );
	}

	/**
	 * Returning true asks the system to call onRebind, rather than onBind, when a client binds
	 * again later.
	 */
	@Override
	public boolean onUnbind( Intent intent )
	{
		return true;
	}

	@Override
	public void onDestroy( )
	{
		// Receivers go first so that no late reply touches the map while it is being detached
		// below.
		if( downloaderReceiver != null )
		{
			broadcastManager.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}

		if( saverReceiver != null )
		{
			broadcastManager.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFileName = "";
		}

		if( loaderReceiver != null )
		{
			broadcastManager.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFileName = "";
		}

		if( updaterReceiver != null )
		{
			broadcastManager.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}

		// Starts a save of the current map under currentFileName if anything changed; the saver
		// receiver is already unregistered, so its reply does not reach this instance.
		saveIfChanged( );

		if( currentCache != null )
		{
			// The map stays in the static registry after this service is gone, so its listeners
			// are cut to stop it calling back into the destroyed service.
			currentCache.statusListener = null;
			currentCache.mapListener = null;
		}
		currentCache = null;

		super.onDestroy( );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Each action carries its data as extras; for save and load, a missing or empty
		// EXTRA_FILENAME falls back to currentFileName.
		String action = intent.getAction( );
		if( action.equals( ACTION_START ) )
		{

		}
		else if( action.equals( ACTION_SAVE_CACHE ) )
		{
			String filename = intent.getStringExtra( EXTRA_FILENAME );
			if( filename == null || filename.length( ) == 0 )
			{
				if( currentFileName != null && currentFileName.length( ) > 0 )
				{
					filename = currentFileName;
				}
			}
			// Defaults to false, so a SAVE_CACHE without this extra always saves.
			boolean onlyIfChanged = intent.getBooleanExtra( EXTRA_ONLY_IF_CHANGED, false );
			if( !onlyIfChanged || hasUnsavedChanges( ) )
			{
				// If no name was given and currentFileName is empty, filename stays null or empty
				// and startCacheSaver does nothing.
				saveCache( filename );
			}
		}
		else if( action.equals( ACTION_LOAD_CACHE ) )
		{
			String filename = intent.getStringExtra( EXTRA_FILENAME );
			if( filename == null || filename.length( ) == 0 )
			{
				if( currentFileName != null && currentFileName.length( ) > 0 )
				{
					filename = currentFileName;
				}
			}
			startCacheLoader( filename );
		}
		else if( action.equals( ACTION_SET_ITEM ) )
		{

		}
		else if( action.equals( ACTION_DOWNLOAD ) )
		{
			String uri = intent.getStringExtra( EXTRA_FROM_URI );
			boolean overwrite = intent.getBooleanExtra( EXTRA_OVERWRITE, false );
			boolean autoplay = intent.getBooleanExtra( EXTRA_AUTOPLAY, false );
			// Carried through the downloader and sent when the DOWNLOADED reply arrives, if
			// autoplay is also true.
			PendingIntent autoplayIntent = intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );

			startDownload( uri, overwrite, autoplay, autoplayIntent );
		}
		else if( action.equals( ACTION_DELETE ) )
		{
			String uri = intent.getStringExtra( EXTRA_FROM_URI );
			deleteCacheFile( uri );
		}

		// if we get killed, don't restart
		return START_NOT_STICKY;
	}

	/**
	 * Capacity argument passed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize( )
	{
		return 1024;
	}

	/**
	 * Saves under currentFileName, so nothing happens while no cache name has been selected.
	 */
	private void saveIfChanged( )
	{
		if( hasUnsavedChanges( ) )
		{
			startCacheSaver( currentFileName, currentCache );
		}
	}

	private boolean hasUnsavedChanges( )
	{
		// Strictly greater: a change stamped in the same millisecond as the save request counts as
		// saved.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Actions that clients send through startService; onStartCommand dispatches on them.
	 */
	public final static String ACTION_START = "com.elreza.roostersounds.AudioCache.action.START";
	public final static String ACTION_SAVE_CACHE = "com.elreza.roostersounds.AudioCache.action.SAVE_CACHE";
	public final static String ACTION_LOAD_CACHE = "com.elreza.roostersounds.AudioCache.action.LOAD_CACHE";
	public final static String ACTION_SET_ITEM = "com.elreza.roostersounds.AudioCache.action.SET_ITEM";
	public final static String ACTION_DOWNLOAD = "com.elreza.roostersounds.AudioCache.action.DOWNLOAD";
	public final static String ACTION_DELETE = "com.elreza.roostersounds.AudioCache.action.DELETE";

	/**
	 * Extra keys shared with the worker services and with listeners of this service's broadcasts.
	 */
	public final static String EXTRA_FILENAME = "com.elreza.roostersounds.extra.FILENAME";
	private final static String EXTRA_ONLY_IF_CHANGED = "com.elreza.roostersounds.extra.ONLY_IF_CHANGED";
	private final static String EXTRA_FROM_URI = "com.elreza.roostersounds.extra.FROM_URI";
	private final static String EXTRA_TO_PATH = "com.elreza.roostersounds.extra.TO_PATH";
	private final static String EXTRA_OVERWRITE = "com.elreza.roostersounds.extra.OVERWRITE";
	private final static String EXTRA_AUTOPLAY = "com.elreza.roostersounds.extra.AUTOPLAY";
	private final static String EXTRA_AUTOPLAY_INTENT = "com.elreza.roostersounds.extra.AUTOPLAY_INTENT";
	private final static String EXTRA_STATUS = "com.elreza.roostersounds.extra.STATUS";
	public final static String EXTRA_FILE = "com.elreza.roostersounds.extra.FILE";
	public final static String EXTRA_ERROR_MESSAGE = "com.elreza.roostersounds.extra.ERROR_MESSAGE";
	private final static String EXTRA_PROGRESS_BYTES = "com.elreza.roostersounds.extra.PROGRESS_BYTES";
	private final static String EXTRA_TOTAL_BYTES = "com.elreza.roostersounds.extra.TOTAL_BYTES";

	/**
	 * Actions this service sends to app listeners through broadcastManager.
	 */
	public final static String BROADCAST_SAVED = "com.elreza.roostersounds.AudioCache.broadcast.SAVED";
	public final static String BROADCAST_CANCELLED = "com.elreza.roostersounds.AudioCache.broadcast.CANCELLED";
	public final static String BROADCAST_ERROR = "com.elreza.roostersounds.AudioCache.broadcast.ERROR";
	public final static String BROADCAST_DOWNLOADED = "com.elreza.roostersounds.AudioCache.broadcast.DOWNLOADED";
	public final static String BROADCAST_ALREADY_IN_CACHE = "com.elreza.roostersounds.AudioCache.broadcast.ALREADY_IN_CACHE";
	public final static String BROADCAST_DOWNLOADING = "com.elreza.roostersounds.AudioCache.broadcast.DOWNLOADING";
	public final static String BROADCAST_DELETED = "com.elreza.roostersounds.AudioCache.broadcast.DELETED";
	private final static String BROADCAST_STATUS_CHANGE = "com.elreza.roostersounds.AudioCache.broadcast.STATUS_CHANGE";
	private final static String BROADCAST_LOADED = "com.elreza.roostersounds.AudioCache.broadcast.LOADED";

	/**
	 * Handles replies from AudioCacheUpdater, the service that FileDownloaderReceiver forwards
	 * DOWNLOADED events to when they belong to a cache that is not current.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public AudioCacheUpdaterReceiver( )
		{
		}

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction( );

			if( "com.elreza.roostersounds.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
			{
				// The uri arrives under "KEY", the name the forwarding code in
				// FileDownloaderReceiver puts it under.
				String uri = intent.getStringExtra( "com.elreza.roostersounds.extra.KEY" );
				if( uri != null && uri.length( ) > 0 )
				{
					String path = intent.getStringExtra( "com.elreza.roostersounds.extra.PATH" );
					// start attached intent if present
					boolean autoplay = intent.getBooleanExtra( EXTRA_AUTOPLAY, false );
					// The autoplay extras are present because the forwarding code copied all of
					// the downloader's extras into the updater intent.
					if( autoplay )
					{
						// autoplay intent
						PendingIntent pendingIntent = intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
						if( pendingIntent != null )
						{
							try
							{
								pendingIntent.send( );
							}
							catch( PendingIntent.CanceledException c )
							{
								// Do nothing.  Unable to start the intent
							}
						}
					}

					// if pending, then decrement pending
					if( isPendingDownload( uri ) )
					{
						if( pendingDownloads != null )
						{
							pendingDownloads.remove( uri );
							if( pendingDownloads.isEmpty( ) )
							{
								pendingDownloads = null;
							}
						}
						// Listeners hear of the download whether or not it was pending; only a
						// pending uri also releases a foreground hold.
						broadcastDownloaded( uri, path );

						// Clamped at zero so extra replies cannot drive the count negative;
						// reaching zero saves pending changes, then stopForeground(true) also
						// removes the notification.
						foregroundCount--;
						if( foregroundCount <= 0 )
						{
							foregroundCount = 0;

							saveIfChanged( );
							stopForeground( true );
						}
					}
					else
					{
						broadcastDownloaded( uri, path );
					}
				}
			}
			else if( "com.elreza.roostersounds.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
			{
				// Unlike SAVED, a cancel sends nothing to app listeners; it only releases the
				// pending entry and the foreground hold.
				String uri = intent.getStringExtra( "com.elreza.roostersounds.extra.KEY" );

				if( uri != null && uri.length( ) > 0 )
				{
					// if pending, then decrement pending
					if( isPendingDownload( uri ) )
					{
						if( pendingDownloads != null )
						{
							pendingDownloads.remove( uri );
							// if the list is now empty, set to null
							if( pendingDownloads.isEmpty( ) )
							{
								pendingDownloads = null;
							}
						}

						foregroundCount--;
						if( foregroundCount <= 0 )
						{
							foregroundCount = 0;

							saveIfChanged( );
							stopForeground( true );
						}
					}
				}

			}
			else if( "com.elreza.roostersounds.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
			{
				// Same release as the cancel branch; no error broadcast is sent for a cache that
				// is not current.
				String uri = intent.getStringExtra( "com.elreza.roostersounds.extra.KEY" );
				if( uri != null && uri.length( ) > 0 )
				{
					// if pending, then decrement pending
					if( isPendingDownload( uri ) )
					{
						if( pendingDownloads != null )
						{
							pendingDownloads.remove( uri );
							// if the list is now empty, set to null
							if( pendingDownloads.isEmpty( ) )
							{
								pendingDownloads = null;
							}
						}

						foregroundCount--;
						if( foregroundCount <= 0 )
						{
							foregroundCount = 0;

							saveIfChanged( );
							stopForeground( true );
						}
					}
				}
			}
		}
	}

	/**
	 * Receives downloader events for any cache file; isCurrentCache decides whether currentCache
	 * is updated directly, and DOWNLOADED events for other caches are forwarded to
	 * AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver( )
		{
		}

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction( );

			// if the downloader intent was for a file in the currently loaded cache, then update currentCache
			// If the intent was for a file not in the currentCache, then forward the data
			// to the proper cache updater

			String filename = intent.getStringExtra( "com.elreza.roostersounds.extra.AUDIO_CACHE_FILENAME" );

			// Compares the cache name the download was started under with the one now current. If
			// a download began under cache a and b is now current without that uri, only the
			// forward below runs for DOWNLOADED, and the updater's SAVED reply, finding the uri
			// still pending, releases the foreground hold there.
			boolean isCurrentCache = filename != null && filename.equals( currentFileName );

			////////////////////////////////////////////////////////////////////////////////////////////////////
			//
			// BROADCAST DOWNLOADING
			//
			////////////////////////////////////////////////////////////////////////////////////////////////////
			if( "com.elreza.roostersounds.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
			{
				String uri = intent.getStringExtra( EXTRA_FROM_URI );
				if( uri != null && uri.length( ) > 0 )
				{
					// A uri known to the current map is handled here even if the download was
					// started under another cache name.
					if( isCurrentCache || currentCache.hasItem( uri ) )
					{
						String path = intent.getStringExtra( EXTRA_TO_PATH );
						// setStatus fires statusBroadcastListener, which stamps lastChangeTime and
						// broadcasts STATUS_CHANGE.
						currentCache.setStatus( uri, CacheItemStatus.DOWNLOADING );
						// Makes isPendingDownload true, so the terminal reply for this uri goes
						// through the release path even after a cache switch; adding an existing
						// uri changes nothing.
						addPendingDownload( uri );

						Intent outgoing = new Intent( );
						outgoing.setAction( BROADCAST_DOWNLOADING );
						outgoing.addCategory( Intent.CATEGORY_DEFAULT );
						outgoing.putExtra( EXTRA_FROM_URI, uri );
						outgoing.putExtra( EXTRA_TO_PATH, path );
						broadcastManager.sendBroadcast( outgoing );
					}
				}

			}

			////////////////////////////////////////////////////////////////////////////////////////////////////
			//
			// BROADCAST DOWNLOADED
			//
			////////////////////////////////////////////////////////////////////////////////////////////////////
			if( "com.elreza.roostersounds.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
			{
				String uri = intent.getStringExtra( EXTRA_FROM_URI );
				if( uri != null && uri.length( ) > 0 )
				{
					if( isCurrentCache || currentCache.hasItem( uri ) )
					{
						String path = intent.getStringExtra( EXTRA_TO_PATH );
						// deleteCacheFile reverses this, setting the flag false with status READY
						// once the file is gone.
						currentCache.setFlag( uri, true );
						currentCache.setStatus( uri, CacheItemStatus.DOWNLOADED );

						// start attached intent if present
						boolean autoplay = intent.getBooleanExtra( EXTRA_AUTOPLAY, false );
						if( autoplay )
						{
							// autoplay intent
							PendingIntent pendingIntent = intent.getParcelableExtra( EXTRA_AUTOPLAY_INTENT );
							if( pendingIntent != null )
							{
								try
								{
									pendingIntent.send( );
								}
								catch( PendingIntent.CanceledException c )
								{
									// Do nothing.  Unable to start the intent
								}
							}
						}

						// only current cache or pending downloads decrement the foreground count
						boolean releaseForeground = isCurrentCache || isPendingDownload( uri );

						if( pendingDownloads != null )
						{
							pendingDownloads.remove( uri );
							// if the list is now empty, set to null
							if( pendingDownloads.isEmpty( ) )
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded( uri, path );

						if( releaseForeground )
						{
							foregroundCount--;
							if( foregroundCount <= 0 )
							{
								foregroundCount = 0;

								saveIfChanged( );
								stopForeground( true );
							}
						}
					}

					// If this isn't in the current cache group, then forward the intent to the right cache section
					// using the AudioCacheUpdater service
					if( !isCurrentCache )
					{
						// Forwarding needs the cache name, the uri and the path all non-empty;
						// otherwise nothing is sent.
						String path = intent.getStringExtra( EXTRA_TO_PATH );

						if( filename != null && !filename.isEmpty( ) &&
								uri != null && !uri.isEmpty( ) &&
								path != null && !path.isEmpty( ) )
						{
							Intent updateIntent = new Intent( "com.elreza.roostersounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext( ), AudioCacheUpdater.class );
							if( intent != null )
							{
								// put all extras into the updater
								updateIntent.putExtras( intent.getExtras( ) );
							}
							// Put after the copied extras so they override any of the same name,
							// under "KEY" and "PATH", the names AudioCacheUpdaterReceiver reads
							// from the reply.
							updateIntent.putExtra( "com.elreza.roostersounds.extra.AUDIO_CACHE_FILENAME", filename );
							updateIntent.putExtra( "com.elreza.roostersounds.extra.KEY", uri );
							updateIntent.putExtra( "com.elreza.roostersounds.extra.PATH", path );
							// From API 26 a service started this way must call startForeground
							// shortly after starting.
							ContextCompat.startForegroundService( AudioCacheService.this, updateIntent );
						}
					}
				}
			}

			////////////////////////////////////////////////////////////////////////////////////////////////////
			//
			// BROADCAST PROGRESS
			//
			////////////////////////////////////////////////////////////////////////////////////////////////////
			if( "com.elreza.roostersounds.FileDownloader.broadcast.PROGRESS".equals( action ) )
			{
				String uri = intent.getStringExtra( EXTRA_FROM_URI );
				if( uri != null && uri.length( ) > 0 )
				{
					if( isCurrentCache || currentCache.hasItem( uri ) )
					{
						// Both default to 0 when the extra is missing.
						long progress = intent.getLongExtra( EXTRA_PROGRESS_BYTES, 0 );
						long total = intent.getLongExtra( EXTRA_TOTAL_BYTES, 0 );

						// extract filename from path
						String path = intent.getStringExtra( EXTRA_TO_PATH );
						String filenameOnly = "";
						if( path != null )
						{
							// Example: "/files/audio/crow.mp3" gives "crow.mp3",
							// "C:\audio\crow.mp3" gives "crow.mp3", and a path with no slash is
							// shown whole.
							int start = path.lastIndexOf( '/' );
							if( start < 0 )
							{
								// try reverse slash instead
								start = path.lastIndexOf( '\\' );
							}
							if( start >= 0 )
							{
								filenameOnly = path.substring( start + 1 );
							}
							else
							{
								filenameOnly = path;
							}
						}

						// The builder is shared, so this text and progress stay on it until the
						// next update; arguments are max, current, not indeterminate.
						Notification notification = getNotificationBuilder( )
								.setContentText( filenameOnly )
								.setProgress( (int)total, (int)progress, false )
								.build( );

						// Same id as startForeground, so this updates the foreground notification
						// in place.
						notificationManager.notify( R.id.audio_download_notification, notification );
					}
				}
			}

			////////////////////////////////////////////////////////////////////////////////////////////////////
			//
			// BROADCAST CANCELLED
			//
			////////////////////////////////////////////////////////////////////////////////////////////////////
			if( "com.elreza.roostersounds.FileDownloader.broadcast.CANCELLED".equals( action ) )
			{
				String uri = intent.getStringExtra( EXTRA_FROM_URI );
				if( uri != null && uri.length( ) > 0 )
				{
					if( isCurrentCache || currentCache.hasItem( uri ) )
					{
						// Marks the item for any uri the current map knows, even one started under
						// another cache name.
						currentCache.setStatus( uri, CacheItemStatus.CANCELLED );
					}

					// The CANCELLED status is set for any matching uri, but a foreground hold
					// is released only for the current cache or a pending uri, which may belong
					// to a cache that is no longer current.
					if( isCurrentCache || isPendingDownload( uri ) )
					{
						if( pendingDownloads != null )
						{
							pendingDownloads.remove( uri );
							// if the list is now empty, set to null
							if( pendingDownloads.isEmpty( ) )
							{
								pendingDownloads = null;
							}
						}

						foregroundCount--;
						if( foregroundCount <= 0 )
						{
							foregroundCount = 0;

							saveIfChanged( );
							stopForeground( true );
						}
					}
				}
			}

			////////////////////////////////////////////////////////////////////////////////////////////////////
			//
			// BROADCAST ERROR
			//
			////////////////////////////////////////////////////////////////////////////////////////////////////
			if( "com.elreza.roostersounds.FileDownloader.broadcast.ERROR".equals( action ) )
			{
				String uri = intent.getStringExtra( EXTRA_FROM_URI );
				if( uri != null && uri.length( ) > 0 )
				{
					if( isCurrentCache || currentCache.hasItem( uri ) )
					{
						// The status changes first so STATUS_CHANGE goes out before the error
						// broadcast.
						currentCache.setStatus( uri, CacheItemStatus.ERROR );
						String errorMessage = intent.getStringExtra( EXTRA_ERROR_MESSAGE );
						if( errorMessage != null && errorMessage.length( ) > 0 )
						{
							Intent outgoing = new Intent( );
							outgoing.setAction( BROADCAST_ERROR );
							outgoing.addCategory( Intent.CATEGORY_DEFAULT );
							// The message goes out under EXTRA_FILE; without a message,
							// broadcastError sends an empty EXTRA_FILE instead.
							outgoing.putExtra( EXTRA_FILE, errorMessage );
							broadcastManager.sendBroadcast( outgoing );
						}
						else
						{
							broadcastError( );
						}
					}

					// Same release rule as the cancel branch above.
					if( isCurrentCache || isPendingDownload( uri ) )
					{
						if( pendingDownloads != null )
						{
							pendingDownloads.remove( uri );
							// if the list is now empty, set to null
							if( pendingDownloads.isEmpty( ) )
							{
								pendingDownloads = null;
							}
						}

						foregroundCount--;
						if( foregroundCount <= 0 )
						{
							foregroundCount = 0;

							saveIfChanged( );
							stopForeground( true );
						}
					}
				}
			}
		}
	}

	/**
	 * Replies are matched to savingFileName by file name, and replies for other names are ignored.
	 * Every outcome clears savingFileName and starts any queued load. Only SAVED updates
	 * lastSaveTime, to the time the save was requested.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver( )
		{
		}

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction( );
			if( "com.elreza.roostersounds.AudioCacheSaver.broadcast.SAVED".equals( action ) )
			{
				// make sure this is the executor we care about
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				if( filename != null )
				{
					if( filename.equals( savingFileName ) )
					{
						// Defaults to 0 when missing, which leaves any recorded change counted as
						// unsaved.
						lastSaveTime = intent.getLongExtra( "com.elreza.roostersounds.extra.TIMESTAMP", 0 );

						Intent outgoing = new Intent( );
						outgoing.setAction( BROADCAST_SAVED );
						outgoing.addCategory( Intent.CATEGORY_DEFAULT );
						outgoing.putExtra( EXTRA_FILENAME, filename );
						broadcastManager.sendBroadcast( outgoing );

						// Cleared before the queued load starts, so a save requested during that
						// load is not dropped as a duplicate.
						savingFileName = "";
						// if something new was queued, then start that load
						if( queuedFileName != null && queuedFileName.length( ) > 0 )
						{
							startCacheLoader( queuedFileName );
							queuedFileName = "";
						}
					}
				}
			}
			else if( "com.elreza.roostersounds.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
			{
				// make sure this is the executor we care about
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				if( filename != null )
				{
					if( filename.equals( savingFileName ) )
					{
						// A cancelled save leaves lastSaveTime alone, so the changes still count
						// as unsaved.
						broadcastCancelled( filename );

						savingFileName = "";
						// if something new was queued, then start that load
						if( queuedFileName != null && queuedFileName.length( ) > 0 )
						{
							startCacheLoader( queuedFileName );
							queuedFileName = "";
						}
					}
				}
			}
			else if( "com.elreza.roostersounds.AudioCacheSaver.broadcast.ERROR".equals( action ) )
			{
				// make sure this is the executor we care about
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				if( filename != null )
				{
					if( filename.equals( savingFileName ) )
					{
						broadcastError( );

						savingFileName = "";
						// if something new was queued, then start that load
						if( queuedFileName != null && queuedFileName.length( ) > 0 )
						{
							startCacheLoader( queuedFileName );
							queuedFileName = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Handles replies for two kinds of load: normal loads started by startCacheLoader, and
	 * merge-and-delete loads started by mergeAndDeleteCache, told apart by the MERGE_AND_DELETE
	 * extra the loader echoes back.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver( )
		{
		}

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction( );
			if( "com.elreza.roostersounds.AudioCacheLoader.broadcast.LOADED".equals( action ) )
			{
				// make sure this is the executor we care about
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				if( filename != null && filename.length( ) > 0 )
				{
					// In merge mode the loaded file is folded into the current cache and then
					// removed, instead of becoming the selected cache.
					boolean mergeAndDelete = intent.getBooleanExtra( "com.elreza.roostersounds.extra.MERGE_AND_DELETE", false );
					if( mergeAndDelete )
					{
						boolean deleted = false;
						if( filename != null && filename.length( ) > 0 )
						{
							// The current file itself is never merged into itself or deleted.
							if( !filename.equals( currentFileName ) )
							{
								// if the cache was already loaded, merge it and delete
								AudioCacheMap map = findCache( filename );
								// Proceeds only if a map is registered under that name when the
								// reply arrives; otherwise nothing changes and no LOADED broadcast
								// goes out.
								if( map != null )
								{
									// merge the loaded data into the current cache and
									// save the current cache before updating the file
									map.mapListener = mapListener;
									// The loaded map takes over as current, so its callbacks must
									// come to this service.
									map.statusListener = statusBroadcastListener;
									if( map != currentCache && currentCache != null )
									{
										// merge if loaded file is not the current cache and 
										// there is data in the current cache
										map.mergeFrom( currentCache );
									}
									// Example: current name "main", merged file "old": the map
									// loaded from "old" takes in main's entries, becomes current
									// and is registered as "main"; "old" is then deleted, marked
									// not found and dropped from the registry.
									currentCache = map;

									// Points the current name at the merged map, so later
									// findCache and saves under that name use it.
									registerCache( currentFileName, currentCache );

									// schedule the file to delete
									final File file = getFileStreamPath( filename );
									final String filepath = file.getAbsolutePath( );
									if( file.exists( ) )
									{
										new FileDeleter( new FileDeleter.DeleteListener( )
										{
											@Override
											public void onDeleted( boolean success )
											{
											}
										} ).execute( filepath );
									}

									// Stops later mergeAndDeleteCache calls from loading this name
									// again.
									markNotFound( AudioCacheService.this, filename );

									// remove from registry so other controllers can re-initialize
									// after the delete is finished and they recreate their 
									// share preferences file
									if( filename.length( ) > 0 )
									{
										if( cacheRegistry != null )
										{
											cacheRegistry.remove( filename );
										}
									}

									deleted = true;
								}
							}
						}
						if( deleted )
						{
							// notify the AudioManager that the cache has been loaded
							lastChangeTime = System.currentTimeMillis( );
							broadcastLoaded( filename );
						}
					}
					else if( filename.equals( currentFileName ) )
					{
						// A reply for a file no longer current is dropped. Here switchCache finds
						// the map registered under this name; if it is a different object from
						// currentCache, the old map's entries are merged into it as defaults
						// before it becomes current.
						switchCache( filename, true );
						// the queued file has been loaded, so clear it
						if( filename.equals( queuedFileName ) )
						{
							queuedFileName = "";
						}

						// notify the AudioManager that the cache has been loaded
						lastChangeTime = System.currentTimeMillis( );
						broadcastLoaded( filename );
						// Cleared last, so the same name can be loaded again later.
						loadingFileName = "";
					}
				}
			}
			else if( "com.elreza.roostersounds.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
			{
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Only the load in flight is reported; stale replies are ignored.
				if( filename != null && filename.equals( loadingFileName ) )
				{
					broadcastCancelled( filename );
					loadingFileName = "";
				}
			}
			else if( "com.elreza.roostersounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
			{
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				boolean mergeAndDelete = intent.getBooleanExtra( "com.elreza.roostersounds.extra.MERGE_AND_DELETE", false );
				// In merge mode the name is only marked so it is not tried again; no broadcast is
				// sent.
				if( mergeAndDelete )
				{
					markNotFound( AudioCacheService.this, filename );
				}
				else
				{
					if( filename != null && filename.equals( loadingFileName ) )
					{
						broadcastError( );
						loadingFileName = "";
					}
				}
			}
			else if( "com.elreza.roostersounds.AudioCacheLoader.broadcast.ERROR".equals( action ) )
			{
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				boolean mergeAndDelete = intent.getBooleanExtra( "com.elreza.roostersounds.extra.MERGE_AND_DELETE", false );
				// A merge-mode error sets no notfound mark, so a later mergeAndDeleteCache for the
				// name starts the loader again.
				if( mergeAndDelete )
				{
				}
				else
				{
					if( filename != null && filename.equals( loadingFileName ) )
					{
						broadcastError( );
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * This map listener monitors the audio cache for deleted files and sends a broadcast
	 * when those deletions occur
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener( )
	{
		@Override
		public void onFileDeleted( String filename, String filepath, boolean success )
		{
			if( success )
			{
				// The file name goes out under EXTRA_FROM_URI, the slot deleteCacheFile uses for
				// the uri.
				broadcastDeleted( filename, filepath );
			}
			else
			{
				broadcastErrorMessage( filename, getString( R.string.unable_to_delete_file, filepath ) );
			}
		}
	};

	/////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Cache help functions
	//
	/////////////////////////////////////////////////////////////////////////////////////////////
	private void saveCache( String filename )
	{
		// Saves the current map under whatever name is given, so a name other than currentFileName
		// registers the current map under that name too.
		startCacheSaver( filename, currentCache );
	}

	/**
	 * If the requested file has no registered map, a new map is registered and made current at
	 * once, and the loader fills it in later. If merge is true, the old current map is merged into
	 * the new or existing one. currentFileName is updated in both branches, so a LOADED
	 * reply for this file will match it.
	 */
	private void switchCache( String filename, boolean merge )
	{
		// See if the requested cache has already been loaded and, 
		// if not, load it now
		AudioCacheMap map = findCache( filename );

		if( map == null )
		{
			// no existing cache.  Create a new one
			map = new AudioCacheMap( defaultCacheSize( ), mapListener );
			// merge the old map into the new one as defaults
			if( merge && currentCache != null )
			{
				map.mergeFrom( currentCache );
			}
			currentCache = map;
			currentCache.statusListener = statusBroadcastListener;
			// Registered before the loader starts, so findCache returns this map for the name at
			// once.
			registerCache( filename, currentCache );

			// start an Async load if there is data to load
			startCacheLoader( filename );
		}
		else
		{
			// there was an existing cache.  Set the new one to current
			map.mapListener = mapListener;
			map.statusListener = statusBroadcastListener;
			// merge if loaded file is not the current cache and
			// there is data in the current cache
			if( merge && currentCache != null && map != currentCache )
			{
				// merge the old map into the new one as defaults
				map.mergeFrom( currentCache );
			}
			// The name is set after either branch, so currentFileName always names the map just
			// made current.
			currentCache = map;
		}

		// save the new cache's name
		currentFileName = filename;
	}

	private void startCacheSaver( String filename, AudioCacheMap map )
	{
		// Needs a non-empty name and a map; a request for the name already being saved is dropped,
		// not queued, and relies on its timestamp leaving newer changes unsaved.
		if( filename != null && filename.length( ) > 0 &&
				map != null )
		{
			if( !filename.equals( savingFileName ) )
			{
				Intent intent = new Intent( this, AudioCacheSaver.class );
				// The intent carries only the name and a timestamp, so the map is registered under
				// that name first.
				registerCache( filename, map );
				intent.putExtra( EXTRA_FILENAME, filename );
				// The reply carries this back, so changes made while the save runs stay unsaved.
				intent.putExtra( "com.elreza.roostersounds.extra.TIMESTAMP", System.currentTimeMillis( ) );
				savingFileName = filename;
				// From API 26 the saver must call startForeground shortly after starting.
				ContextCompat.startForegroundService( this, intent );
			}
		}
	}

	final void startCacheLoader( String filename )
	{
		if( filename != null && filename.length( ) > 0 )
		{
			// A load already in flight for the same name is not started twice; loading a different
			// name replaces loadingFileName, so replies for the earlier one are then ignored.
			if( !filename.equals( loadingFileName ) )
			{
				Intent intent = new Intent( this, AudioCacheLoader.class );
				intent.putExtra( EXTRA_FILENAME, filename );
				loadingFileName = filename;
				// Started as a plain service, unlike the saver and updater.
				startService( intent );
				if( filename.equals( queuedFileName ) )
				{
					queuedFileName = "";
				}
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Cache item access functions
	//
	/////////////////////////////////////////////////////////////////////////////////////////////
	public final boolean isCached( String uri )
	{
		// Each accessor below reads currentCache and falls back to false, an empty item or an
		// empty string when there is no map, as after onDestroy.
		if( currentCache != null )
		{
			return currentCache.contains( uri );
		}
		return false;
	}

	public final boolean hasItem( String uri )
	{
		if( currentCache != null )
		{
			return currentCache.hasItem( uri );
		}
		return false;
	}

	public final CacheItem getCacheItem( String uri )
	{
		if( currentCache != null )
		{
			return currentCache.getItem( uri );
		}
		return CacheItem.empty( );
	}

	public final String getFileName( String uri )
	{
		if( currentCache != null )
		{
			return currentCache.getFileName( uri );
		}
		return "";
	}

	public final String getFilePath( String uri )
	{
		if( currentCache != null )
		{
			return currentCache.getPath( uri );
		}
		return "";
	}

	public final String getCacheDirectory( )
	{
		if( currentCache != null )
		{
			return currentCache.getDirectory( );
		}
		return "";
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Cache group selection functions
	//
	/////////////////////////////////////////////////////////////////////////////////////////////
	public final void selectCache( String filename )
	{
		// filename must not be null; an empty name is ignored.
		if( filename.length( ) > 0 )
		{
			if( currentCache != null )
			{
				// If the new cache is the same as the old cache, then we don't
				// need to do anything
				if( filename.equals( currentFileName ) )
				{
					return;
				}

				// if no cache was selected before, merge the current values into the new cache
				if( currentFileName == null || currentFileName.length( ) <= 0 )
				{
					switchCache( filename, true );
					return;
				}

				// save old cache
				registerCache( currentFileName, currentCache );
				saveCache( currentFileName );
			}

			// load new cache
			switchCache( filename, false );
		}
	}

	public final void mergeAndDeleteCache( String filename )
	{
		if( filename.length( ) > 0 )
		{
			boolean notFound = false;
			if( filename.length( ) > 0 )
			{
				SharedPreferences prefs = getSharedPreferences( SHARED_PREFERENCES, MODE_PRIVATE );
				if( prefs != null )
				{
					// Set by markNotFound after a merge finished or its file was not found.
					notFound = prefs.getBoolean( "notfound_" + filename, false );
				}
			}
			if( !notFound )
			{
				if( !filename.equals( currentFileName ) )
				{
					// Uses its own intent without touching loadingFileName, so it neither blocks
					// nor is blocked by a normal load; the loader's reply is told apart by
					// MERGE_AND_DELETE.
					Intent intent = new Intent( this, AudioCacheLoader.class );
					intent.putExtra( EXTRA_FILENAME, filename );
					intent.putExtra( "com.elreza.roostersounds.extra.MERGE_AND_DELETE", true );
					startService( intent );
				}
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Item operations
	//
	/////////////////////////////////////////////////////////////////////////////////////////////

	public final void setItemFlag( String uri, boolean flag )
	{
		// Each setter forwards to the current map and does nothing when there is none.
		if( currentCache != null )
		{
			currentCache.setFlag( uri, flag );
		}
	}

	public final void setItemProgress( String uri, int progress )
	{
		if( currentCache != null )
		{
			currentCache.setProgress( uri, progress );
		}
	}

	public final void setItemProgressStatus( String uri, int progress, CacheItemStatus status )
	{
		if( currentCache != null )
		{
			currentCache.setProgress( uri, progress, status );
		}
	}

	public final void setItemStatus( String uri, CacheItemStatus status )
	{
		if( currentCache != null )
		{
			currentCache.setStatus( uri, status );
		}
	}

	public final boolean deleteCacheFile( final String uri )
	{
		// Returns true when the uri is in the current map and the network is connected, even if
		// its path is empty or the file is already gone; the delete itself finishes later in the
		// callback.
		if( currentCache != null )
		{
			if( uri != null && uri.length( ) > 0 )
			{
				// make sure there is a network connection before deleting
				if( NetworkChecker.isConnected( ) )
				{
					// delete the file if it exists and clear the values
					if( currentCache.contains( uri ) )
					{
						final String filepath = currentCache.getPath( uri );
						if( filepath != null && filepath.length( ) > 0 )
						{
							File file = new File( filepath );
							if( file.exists( ) )
							{
								// Deletion runs asynchronously; the item is reset and
								// BROADCAST_DELETED sent only once the delete reports success.
								new FileDeleter( new FileDeleter.DeleteListener( )
								{
									@Override
									public void onDeleted( boolean success )
									{
										if( success )
										{
											currentCache.setFlag( uri, false );
											currentCache.setStatus( uri, CacheItemStatus.READY );

											broadcastDeleted( uri, filepath );
										}
										else
										{
											broadcastErrorMessage( uri, getString( R.string.unable_to_delete_file, filepath ) );
										}
									}
								} ).execute( filepath );
							}
							else
							{
								// If the file was already deleted, reset the flag
								currentCache.setFlag( uri, false );
								currentCache.setStatus( uri, CacheItemStatus.READY );
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	public final boolean downloadFile( String uri )
	{
		// A plain download: no overwrite, no autoplay and no autoplay intent.
		return startDownload( uri, false, false, null );
	}

	// Cancels the download if it is running or queued
	public final void cancelDownload( String uri )
	{
		if( currentCache != null && uri != null && uri.length( ) > 0 )
		{
			CacheItemStatus status = currentCache.getStatus( uri );
			// Only a queued or running download is cancelled; the result comes back as the
			// downloader's CANCELLED broadcast, handled by FileDownloaderReceiver.
			if( status == CacheItemStatus.QUEUED ||
					status == CacheItemStatus.DOWNLOADING )
			{
				Intent intent = new Intent( "com.elreza.roostersounds.FileDownloader.action.CANCEL", null, getApplicationContext( ), FileDownloader.class );
				intent.putExtra( EXTRA_FROM_URI, uri );
				intent.putExtra( "com.elreza.roostersounds.extra.TIMESTAMP", System.currentTimeMillis( ) );
				// Tags the cancel with the current cache name, the same tag startDownload puts on
				// the download.
				intent.putExtra( "com.elreza.roostersounds.extra.AUDIO_CACHE_FILENAME", currentFileName );
				startService( intent );
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Broadcast functions
	//
	/////////////////////////////////////////////////////////////////////////////////////////////
	final void broadcastError( )
	{
		Intent outgoing = new Intent( );
		outgoing.setAction( AudioCacheService.BROADCAST_ERROR );
		outgoing.addCategory( Intent.CATEGORY_DEFAULT );
		// Sent with an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE, so listeners get no detail.
		outgoing.putExtra( AudioCacheService.EXTRA_FILE, "" );
		broadcastManager.sendBroadcast( outgoing );
	}

	final void broadcastErrorMessage( String filename, String message )
	{
		Intent outgoing = new Intent( );
		outgoing.setAction( AudioCacheService.BROADCAST_ERROR );
		outgoing.addCategory( Intent.CATEGORY_DEFAULT );
		// Carries the message and, under EXTRA_FILE, the uri or file name it concerns.
		outgoing.putExtra( AudioCacheService.EXTRA_ERROR_MESSAGE, message );
		outgoing.putExtra( AudioCacheService.EXTRA_FILE, filename );
		broadcastManager.sendBroadcast( outgoing );
	}

	final void broadcastCancelled( String filename )
	{
		Intent outgoing = new Intent( );
		outgoing.setAction( AudioCacheService.BROADCAST_CANCELLED );
		outgoing.addCategory( Intent.CATEGORY_DEFAULT );
		outgoing.putExtra( AudioCacheService.EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( outgoing );
	}

	final void broadcastLoaded( String filename )
	{
		Intent outgoing = new Intent( );
		outgoing.setAction( AudioCacheService.BROADCAST_LOADED );
		outgoing.addCategory( Intent.CATEGORY_DEFAULT );
		// Sent after a cache load or a merge-and-delete finishes; the action string is private to
		// this class.
		outgoing.putExtra( AudioCacheService.EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( outgoing );
	}

	final void broadcastDownloaded( String uri, String path )
	{
		Intent outgoing = new Intent( );
		outgoing.setAction( AudioCacheService.BROADCAST_DOWNLOADED );
		outgoing.addCategory( Intent.CATEGORY_DEFAULT );
		outgoing.putExtra( EXTRA_FROM_URI, uri );
		outgoing.putExtra( EXTRA_TO_PATH, path );
		broadcastManager.sendBroadcast( outgoing );
	}

	private void broadcastAlreadyInCache( String uri, String path )
	{
		Intent outgoing = new Intent( );
		outgoing.setAction( AudioCacheService.BROADCAST_ALREADY_IN_CACHE );
		outgoing.addCategory( Intent.CATEGORY_DEFAULT );
		outgoing.putExtra( EXTRA_FROM_URI, uri );
		outgoing.putExtra( EXTRA_TO_PATH, path );
		broadcastManager.sendBroadcast( outgoing );
	}

	final void broadcastDeleted( String filename, String path )
	{
		Intent outgoing = new Intent( );
		outgoing.setAction( AudioCacheService.BROADCAST_DELETED );
		outgoing.addCategory( Intent.CATEGORY_DEFAULT );
		// Callers pass a uri from deleteCacheFile or a file name from mapListener, both under
		// EXTRA_FROM_URI.
		outgoing.putExtra( EXTRA_FROM_URI, filename );
		outgoing.putExtra( EXTRA_TO_PATH, path );
		broadcastManager.sendBroadcast( outgoing );
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Download functions
	//
	/////////////////////////////////////////////////////////////////////////////////////////////
	final boolean isPendingDownload( String uri )
	{
		// False for a null uri or when no download is pending.
		return pendingDownloads != null && uri != null && pendingDownloads.contains( uri );
	}

	private void addPendingDownload( String uri )
	{
		if( pendingDownloads == null )
		{
			// Created lazily and set back to null when emptied by the receivers.
			pendingDownloads = new ArraySet<>( );
		}
		pendingDownloads.add( uri );
	}

	private NotificationCompat.Builder getNotificationBuilder( )
	{
		// Built once and reused; each caller changes content text or progress on this same builder
		// before building.
		if( notificationBuilder == null )
		{
			notificationBuilder = new NotificationCompat.Builder( getApplicationContext( ),
					"audio_cache" )
					.setContentTitle( getString( R.string.status_downloading ) )
					.setCategory( Notification.CATEGORY_SERVICE )
					.setSmallIcon( android.R.drawable.stat_sys_download )
					.setTicker( "" )
					.setOnlyAlertOnce( true )
					.setOngoing( true )
					.setShowWhen( false )
			;
		}

		return notificationBuilder;
	}

	/**
	 * Returns true if the uri is already pending, already cached with its file present, or a
	 * download was started; false with no current map, a null or empty uri, or no network.
	 */
	public final boolean startDownload( String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent )
	{
		// already downloading
		if( isPendingDownload( uri ) )
		{
			return true;
		}

		if( currentCache != null && uri != null && uri.length( ) > 0 )
		{
			// If the file is already downloaded and download is not forcing overwrite, 
			// then finish immediately
			if( !overwrite )
			{
				if( currentCache.contains( uri ) )
				{
					// make sure the file still exists
					String path = currentCache.getPath( uri );
					File file = new File( path );
					if( file.exists( ) )
					{
						// Setting READY fires the status listener, so listeners hear of it as well
						// as through ALREADY_IN_CACHE.
						currentCache.setStatus( uri, CacheItemStatus.READY );

						broadcastAlreadyInCache( uri, path );

						return true;
					}
				}
			}

			// If there is no connection, then finish immediately.
			if( !NetworkChecker.isConnected( ) )
			{
				return false;
			}

			// Startup the foreground notification, only for a download that really starts, since
			// only its reply releases it
			startForegroundNotification( getNotificationBuilder( )
					.setContentText( "" )
					.build( ) );

			// Fires the status listener, stamping lastChangeTime and broadcasting STATUS_CHANGE.
			currentCache.setStatus( uri, CacheItemStatus.QUEUED );

			// If the directory doesn't exist, then create it
			new File( currentCache.getDirectory( ) ).mkdirs( );

			// The target directory must exist before a path can be generated
			String filepath = currentCache.generatePath( uri );
			currentCache.setTargetPath( uri, filepath );

			// send a download intent to the downloader service
			Intent intent = new Intent( this, FileDownloader.class );
			intent.putExtra( EXTRA_FROM_URI, uri );
			intent.putExtra( EXTRA_TO_PATH, currentCache.getPath( uri ) );
			intent.putExtra( "com.elreza.roostersounds.extra.ACCEPT_HEADER", "audio/*" );
			intent.putExtra( EXTRA_AUTOPLAY, autoplay );
			// The downloader echoes this name back, and the receivers compare it with
			// currentFileName to pick the current-cache or forwarding path.
			intent.putExtra( "com.elreza.roostersounds.extra.AUDIO_CACHE_FILENAME", currentFileName );
			intent.putExtra( "com.elreza.roostersounds.extra.TIMESTAMP", System.currentTimeMillis( ) );
			if( autoplayIntent != null )
			{
				intent.putExtra( EXTRA_AUTOPLAY_INTENT, autoplayIntent );
			}
			intent.putExtra( EXTRA_OVERWRITE, false );
			ArrayList<String> errorTypes = new ArrayList<>( );
			errorTypes.add( "text/html" );
			intent.putStringArrayListExtra( "com.elreza.roostersounds.extra.UNACCEPTABLE_MIME_TYPES", errorTypes );
			startService( intent );

			// add the uri to the pending downloads list
			addPendingDownload( uri );

			return true;
		}

		return false;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Foreground download notification
	//
	/////////////////////////////////////////////////////////////////////////////////////////////
	private void startForegroundNotification( Notification notification )
	{
		// Each call takes one hold, and every call here is matched by one decrement in the
		// receivers; startForeground with the same id replaces the shown notification.
		foregroundCount++;
		startForeground( R.id.audio_download_notification, notification );
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Status listener
	//
	/////////////////////////////////////////////////////////////////////////////////////////////
	private CacheController.StatusListener externalStatusListener;
	/**
	 * Attached to every map made current, so any item status change lands here; an optional
	 * externalStatusListener is called after the broadcast.
	 */
	private CacheController.StatusListener statusBroadcastListener = new CacheController.StatusListener( )
	{
		@Override
		public void onStatusChanged( String uri, CacheItemStatus status )
		{
			// Every status change counts as an unsaved change for hasUnsavedChanges.
			lastChangeTime = System.currentTimeMillis( );

			Intent outgoing = new Intent( );
			outgoing.setAction( BROADCAST_STATUS_CHANGE );
			outgoing.addCategory( Intent.CATEGORY_DEFAULT );
			// Sent as the enum name, so a receiver can turn it back with CacheItemStatus.valueOf.
			outgoing.putExtra( EXTRA_STATUS, status.name( ) );
			outgoing.putExtra( EXTRA_FILE, uri );
			broadcastManager.sendBroadcast( outgoing );

			if( externalStatusListener != null )
			{
				externalStatusListener.onStatusChanged( uri, status );
			}
		}
	};
}
