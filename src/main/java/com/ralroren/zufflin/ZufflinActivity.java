/*
 * Hosts the native game engine as an Android activity and forwards each lifecycle callback to the
 * registered ZufflinActivityListener objects. The constructor stores the instance in a static
 * field, which lets ZufflinNative's static methods reach it. onCreate loads settings, fixes the
 * orientation and registers the accelerometer and input-device listeners. It then either starts
 * the expansion-file download activity or flags the game surface for creation, and the surface is
 * built in onWindowFocusChanged once the window has focus. doMainLoopPause and doMainLoopResume
 * share bIsPaused and hasFocus, so the native loop changes state once per transition and resumes
 * only while the window has focus.
 */
package com.ralroren.zufflin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.InputDevice;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.ralroren.zufflin.GooglePlay.OBB.ZufflinObbDownloaderActivity;
import com.google.android.vending.expansion.downloader.Helpers;

import java.util.Vector;

public class ZufflinActivity extends Activity implements SensorEventListener, InputManager.InputDeviceListener

{
	public static final int STORE_SYSTEM_GOOGLE_PLAY = 0;
	public static final int STORE_SYSTEM_AMAZON = 1;
	/**
	 * Not final, so it can be reassigned; onActivityResult compares against it to recognise the
	 * downloader's result.
	 */
	public static int DOWNLOAD_OBB_REQUEST_CODE = 12393841;
	
	/**
	 * Set in the constructor, so it holds the most recently constructed instance; mContext is set
	 * only in onCreate, so static helpers that use it need onCreate to have run.
	 */
	static ZufflinActivity mActivity = null;
	static Context mContext = null;	
	static ZufflinSurface gameSurface = null;
	static WebView mWebView = null;
	/**
	 * Written only by onWindowFocusChanged; doMainLoopResume will not resume the native loop while
	 * this is false.
	 */
	static boolean hasFocus = false;
	
	/**
	 * Set in onCreate when no download is needed, or in onActivityResult after a successful
	 * download; onWindowFocusChanged consumes it once to build the surface.
	 */
	boolean createViewUponFocus = false;
	
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	/**
	 * Largest absolute accelerometer component seen so far, starting at 10.0 in onCreate; readings
	 * are divided by it, so the values sent on stay within -1..1.
	 */
	private float sensorRange;
	private InputManager mInputManager;
	private ZufflinSettings zufflinSettings = new ZufflinSettings();

	private String publicLicenseKey = "";
	private Bundle appBundle;
	/**
	 * Cleared by disableOBBDownload; onCreate then skips the downloader even when obbFiles is
	 * non-empty.
	 */
	private boolean bDownloadObbs = true;
	/**
	 * Starts false, so a doMainLoopResume call before any pause does nothing.
	 */
	private boolean bIsPaused = false;
	/**
	 * Chosen once in onCreate from the display size; onSensorChanged uses it to decide whether to
	 * remap axes.
	 */
	private boolean bLandscapeDevice = false;
	
	private Vector<ZufflinActivityListener> activityListeners = new Vector<ZufflinActivityListener>();
	/**
	 * Order matters: initialiseNativeEngine treats index 0 as the main expansion file and every
	 * later entry as a non-main one.
	 */
	private Vector<OBBFileInfo> obbFiles = new Vector<OBBFileInfo>();
	private int storeSystem = STORE_SYSTEM_GOOGLE_PLAY;
	
	public Bundle getBundle()
	{
		return appBundle;
	}
	
	public void setStoreSystem( int ss )
	{
		storeSystem = ss;
	}
	
	public void disableOBBDownload()
	{
		bDownloadObbs = false;
	}
	
	/**
	 * Must be called before onCreate (for example from a subclass constructor), because onCreate
	 * decides whether to start the download from obbFiles.size().
	 */
	public void addOBBFile( long fileSize, long fileCRC )
	{
		obbFiles.add( new OBBFileInfo( fileSize, fileCRC ) );
	}
	
	public Vector<OBBFileInfo> getObbFiles() {return obbFiles;}
	
	public void setPublisherPublicKey( String publisherPublicKey )
	{
		this.publicLicenseKey = publisherPublicKey;
	}
	
	/**
	 * Writes the same field as setPublisherPublicKey, so whichever is called last wins.
	 */
	public void setPublicLicenseKey( String publisherPublicKey )
	{
		this.publicLicenseKey = publisherPublicKey;
	}
		
    @Override
    protected void onCreate(Bundle bundle) 
    {
        super.onCreate(bundle);

        // If this Activity is not the root of its task and was launched as a
        // MAIN/LAUNCHER entry point, it is a duplicate, so finish it.
        if( !isTaskRoot() ) // Make sure the Activity is not a .MAIN entry point
        {
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                   intentAction!=null && intentAction.equals(Intent.ACTION_MAIN)) 
            {
              finish(); // finish if this is an accidental duplicate entry point (e.g relaunch)
              return;
            }
        }
        
    	// Null on a fresh start; holds the saved state when the activity is recreated.
    	appBundle = bundle;
    	
    	mContext = getApplicationContext();
        
        // Get our settings so that we can help the native layer configure itself.
        zufflinSettings.load( this );
                
        // Set our orientation
        if( zufflinSettings.orientationLandscape && !zufflinSettings.orientationPortrait )
        {
        	// With both or neither flag set, the system chooses the orientation.
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } 
        else if( !zufflinSettings.orientationLandscape && zufflinSettings.orientationPortrait )
        {
        	// Portrait only when the portrait flag is set and the landscape flag is not.
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        	                
     // Capture our sensor manager so that we can use it to handle accelerometer data.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The listener is removed in onPause and registered again in onResume, so readings stop
        // while the activity is paused.
        mSensorManager.registerListener( this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        // Capture our input manager so that we can use it to handle multiple inputs.
        mInputManager = (InputManager) this.getSystemService(Context.INPUT_SERVICE);
        // A null handler makes the callbacks run on the calling thread's looper, here the main
        // thread.
        mInputManager.registerInputDeviceListener( this, null );
        
        // Report the joystick devices already connected.
        int[] deviceIds = mInputManager.getInputDeviceIds();
        // The device listener reports only later changes, so joysticks that are already connected
        // must be reported here.
        for (int i = 0; i < deviceIds.length; i++) 
        {
        	InputDevice device = mInputManager.getInputDevice(deviceIds[i]);
        	
        	// Only devices whose source mask contains the joystick class bit are passed to the
        	// native side.
        	if( (device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 )
        	{
	        	ZufflinNative.inputDeviceAdded(deviceIds[i]);
        	}
        }
        
        // Set our default sensor info.
        sensorRange = 10.0f;
        
        // Download obb files if there is at least one obb and the implementation
        // hasn't disabled the obb download.
        if( obbFiles.size() > 0 && bDownloadObbs )
        {
        	// The surface is not created until onActivityResult sees RESULT_OK for this request
        	// code; any other result leaves createViewUponFocus false.
        	startActivityForResult( new Intent( this, ZufflinObbDownloaderActivity.class), DOWNLOAD_OBB_REQUEST_CODE );
        }
        else
        {
        	// Nothing to download, so the surface is built on the next focus gain.
        	createViewUponFocus = true;
        }
        
        // Set the orientation for the native engine.
        final int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation(); 
        // Initial rotation; onSensorChanged sends it again on every reading.
        ZufflinNative.setScreenOrientation( rotation );            
        
        // Save if device is landscape/portrait
	    Point sz = new Point();
	    ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getSize(sz);            
	    int width = sz.x;
	    int height = sz.y;
	    // Uses the current display size, for example 1920x1080 gives landscape; a square size
	    // counts as portrait.
	    if( width > height )
	    	bLandscapeDevice = true;
	    else
	    	bLandscapeDevice = false;      
    }
    
    @Override
    protected void onStart() 
    {
    	super.onStart();
    	
        for( ZufflinActivityListener zal : activityListeners )
        {
        	zal.onStart();
        }
    }
    
    @Override
    protected void onStop() 
    {
    	super.onStop();
    	
        for( ZufflinActivityListener zal : activityListeners )
        {
        	zal.onStop();
        }
        
    	// If we are finishing then stop the game thread.
        // Without a game surface no game thread was started, so there is nothing to stop.
        if( isFinishing() && gameSurface != null )
        {
        	// Stopping without finishing leaves the game thread alive so that it can be resumed.
        	doMainLoopDestroy();
        }        
    }

	@Override
	protected void onPause() 
	{
	    super.onPause();  // Always call the superclass method first
	    
        for( ZufflinActivityListener zal : activityListeners )
        {
        	zal.onPause();
        }
        
        mSensorManager.unregisterListener( this );
        
    	// Pauses the native loop after the listeners and sensor have been handled; bIsPaused
    	// prevents a second pause.
    	doMainLoopPause();
	}
	
	@Override
	protected void onResume() 
	{
	    super.onResume();  // Always call the superclass method first
	    
        for( ZufflinActivityListener zal : activityListeners )
        {
        	zal.onResume();
        }
        
        mSensorManager.registerListener( this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        
    	// Resumes only if focus is already held; otherwise onWindowFocusChanged resumes the loop
    	// later.
    	doMainLoopResume();
	}	
	
	@Override
	public void onDestroy() 
	{
        for( ZufflinActivityListener zal : activityListeners )
        {
        	// Listeners are notified before the input listener is removed and before
        	// super.onDestroy.
        	zal.onDestroy();
        }
        
        // A duplicate finished in onCreate never registered it.
        if( mInputManager != null )
        	mInputManager.unregisterInputDeviceListener( this );
        
		super.onDestroy();
	}	
	
  	/**
  	 * Scales each reading by the largest magnitude seen, negates x, and remaps the axes for the
  	 * current rotation on landscape-sized devices. Example: values (4, 12, -3) with range 10 raise
  	 * the range to 12, giving x=-0.333, y=1.0 and z=-0.25.
  	 */
  	public void onSensorChanged(SensorEvent sensorEvent) 
	{
		int i;
		float fMult;

		for( i=0; i<3; i++ )
		{
			// The range only grows; a later, smaller reading leaves it unchanged.
			if( Math.abs( sensorEvent.values[i] ) > sensorRange )
				// raise sensor range but don't lower when sensor input is lower
				sensorRange = Math.abs( sensorEvent.values[i] );
		}

		fMult = 1.0f / sensorRange;

		float x = sensorEvent.values[0] * fMult * (-1);
		float y = sensorEvent.values[1] * fMult;
		float z = sensorEvent.values[2] * fMult;

		if (gameSurface != null)
		{
            // Rotation is read on every event because the display can rotate while the game runs.
            final int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation(); 
            ZufflinNative.setScreenOrientation( rotation );

            if( bLandscapeDevice  )
            {
	            // ROTATION_0 swaps y and z, ROTATION_270 sends (-y, -x, z), and ROTATION_180 and
	            // every other rotation send (y, x, z).
	            switch( rotation )
	            {
	            case Surface.ROTATION_0: ZufflinNative.setAccelerometer(x, z, y ); break;
	            case Surface.ROTATION_270:  ZufflinNative.setAccelerometer(-y, -x, z ); break;
	            case Surface.ROTATION_180: ZufflinNative.setAccelerometer(y, x, z ); break;
	            default: ZufflinNative.setAccelerometer(y, x, z ); break;
	            }
            }
            else
            {
	            // Devices that are portrait-sized pass the normalised axes through without
	            // remapping.
	            ZufflinNative.setAccelerometer(x, y, z );
            }
		}
	}
	
    @Override
    public void onBackPressed() 
    {
    	// super.onBackPressed is not called, so back never finishes the activity here; the native
    	// engine decides what to do with it.
    	if( gameSurface != null )
    		ZufflinNative.backPressed();
    }	
    
	// InputManager callbacks
	public void onInputDeviceAdded (int deviceId)
	{
    	InputDevice device = mInputManager.getInputDevice(deviceId);
    	
    	// Same joystick test as in onCreate, applied to devices connected later.
    	if( (device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 )
    	{ 		
	    	ZufflinNative.inputDeviceAdded(deviceId);
    	}
	}

	public void onInputDeviceChanged (int deviceid)
	{
		
	}


	public void onInputDeviceRemoved (int deviceId)
	{
		// Removals are forwarded for every device id, not only for joysticks.
		ZufflinNative.inputDeviceRemoved(deviceId);
	}
    
    @Override
    public void onWindowFocusChanged(boolean focus)
    {
        super.onWindowFocusChanged(focus);
        // Stored before the resume below, which reads it.
        hasFocus = focus;
            
        if( hasFocus )
        {
   	        	
        	if( createViewUponFocus )
        	{
        		// Cleared first so that later focus gains reuse the existing surface instead of
        		// building a new one.
        		createViewUponFocus = false;
	        	gameSurface = new ZufflinSurface(getApplication());
	        	setContentView(gameSurface);
        	}
        	
        	// Also covers onResume running before focus arrives; it does nothing unless the loop
        	// is currently paused.
        	doMainLoopResume();
        } 
    }   

    
	public void onAccuracyChanged(Sensor arg0, int arg1) 
	{
	}
	
    public void openUrl( String url)
    {
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	// Uses the static instance rather than this, so the browser is launched from the most
    	// recently constructed activity.
    	mActivity.startActivity(browserIntent);
    } 
    
    /**
     * Touches views, so it must run on the UI thread; the two runnables below call it from there.
     * The layout params fix only the size at the origin, and the translations then move the view
     * to (x, y); the colour components are passed in argb order.
     */
    public void showWebView( int x, int y, int w, int h, int r, int g, int b, int a )
    {
    	mWebView = new WebView( mActivity );
    	AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams( w, h, 0, 0 );
    	mActivity.addContentView( mWebView, params );
    	mWebView.setTranslationX( x );
    	mWebView.setTranslationY( y );
    	mWebView.setBackgroundColor( Color.argb(a, r, g, b) );
    }
    
    public void showWebViewFromURL( final int x, final int y, final int w, final int h, final int r, 
    		final int g, final int b, final int a, final String url )
    {
    	// Posted to the UI thread, so this returns before the view exists or the page loads.
    	mActivity.runOnUiThread(new Runnable() 
    	{
    	  public void run() 
    	  {
	    	showWebView( x, y, w, h, r, g, b, a );
	    	mWebView.loadUrl( url );
    	  }
    	});   	
    }
    
    public void showWebViewFromHTML( final int x, final int y, final int w, final int h, final int r, 
    		final int g, final int b, final int a, final String html )
    {
    	mActivity.runOnUiThread(new Runnable() 
    	{
    	  public void run() 
    	  {
	    	showWebView( x, y, w, h, r, g, b, a );
	    	// A null encoding is passed to loadData along with the HTML string.
	    	mWebView.loadData( html, "text/html", null );
    	  }
    	});    	
    }
    
    public void hideWebView()
    {
    	if( mWebView != null )
    	{
	    	mActivity.runOnUiThread(new Runnable() 
	    	{
	    	  public void run() 
	    	  {
	    		ViewGroup vg = (ViewGroup)mWebView.getParent();
	    		vg.removeView( mWebView );
	    		// Cleared so that a later hideWebView call skips the removal.
	    		mWebView = null;
	    	  }
	    	});
    	}
    }
    
    public boolean hasInternetConnection()
    {
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    	// getActiveNetworkInfo returns null when there is no active network, which yields false.
    	return activeNetwork != null && activeNetwork.isConnected();    	 
    }
    
    // Returns the app's external files directory.
    public static String getExternalFilesDir()
    {
        // Needs mContext, which onCreate sets; passing null asks for the app's top-level external
        // files directory.
        return mContext.getExternalFilesDir(null).getAbsolutePath();
    }

    // Returns whether we have window focus or not
    public static boolean hasFocus()
    {
    	return hasFocus;
    }
    
    public ZufflinSettings getZufflinSettings()
    {
    	return zufflinSettings;
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);

        if( requestCode == DOWNLOAD_OBB_REQUEST_CODE && 
        		resultCode == RESULT_OK )
        {
        	// Only a successful download allows the surface to be created on the next focus gain.
        	createViewUponFocus = true;
        }
        
        for( ZufflinActivityListener zal : activityListeners )
        {
        	// Listeners receive every result, including the downloader's.
        	zal.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    protected void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
        for( ZufflinActivityListener zal : activityListeners )
        {
        	zal.onSaveInstanceState(outState);
        }
    }

    public void addActivityListener( ZufflinActivityListener zal )
    {
    	activityListeners.add( zal );
    }
    
    public void removeActivityListener( ZufflinActivityListener zal )
    {
    	activityListeners.remove( zal );
    }
    
    public static ZufflinActivity getActivity()
    {
    	return mActivity;
    }
  
    public static ZufflinSurface getGameSurface()
    {
    	return gameSurface;
    }
    
    // Returns the publisher's public license key
    public String getPublicLicenseKey()
    {
    	return publicLicenseKey;
    }
    
    public ZufflinActivity() 
    {
    	// Runs before subclass constructor bodies, so MainActivity's key and expansion-file calls
    	// happen after mActivity is set and before onCreate.
    	mActivity = this;
    }
    
    /**
     * The native calls come in a fixed order: platform first, then one addPakFile per expansion
     * entry, then initialiseEngine last.
     */
    public void initialiseNativeEngine()
    {
        AssetManager assetManager = mContext.getAssets();
          
        // Passes a null file descriptor, the asset manager, the internal files path, the debug
        // setting and the chosen store constant.
        ZufflinNative.initialisePlatform( null, assetManager, mContext.getFilesDir().getPath(), zufflinSettings.debug, storeSystem );
        
        // Add each obb file as an extra .pak file
	        for( int i=0; i<obbFiles.size(); i++ )
	        {
	        	 String obb_path = Environment.getExternalStorageDirectory().getAbsolutePath();
	             // Builds the directory <external storage>/Android/obb/<package name>/ for the
	             // expansion files.
	             obb_path += "/Android/obb/"+ mContext.getPackageName() + "/";
	            
	            // The flag is true only for index 0; the expansion downloader helper builds a main
	            // or patch file name from it and the version code.
	            ZufflinNative.addPakFile(obb_path+Helpers.getExpansionAPKFileName(getActivity(), i==0, getVersionCode()));
	        }	        
                                
        // This should be called last to ensure all necessary data is passed to native engine.
        ZufflinNative.initialiseEngine();
    }
   
    public int getVersionCode()
    {
    	// Stays 0 if the package lookup throws.
    	int versionCode = 0;
    	
        try 
        {
            PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo( getApplicationContext().getPackageName(), 0 );
            versionCode = pinfo.versionCode;
        } 
        catch (Exception e) 
        {
        }
        
    	return versionCode;
    }
    
    public String getVersionString() 
    {
        // Returned when the package lookup fails.
        String s = "UNKNOWN_VERSION";
        try 
        {
            PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo( getApplicationContext().getPackageName(), 0 );
            s =  pinfo.versionName;
        } 
        catch (Exception e) 
        {
        }
        
        return s;
    }

   
    public String getApplicationName()
    {
    	String s = "NO_APPLICATION_NAME";
    	
        try 
        {
        	final int labelId = mContext.getApplicationInfo().labelRes;
        	// A labelRes of 0 means the label is not a string resource; getString then throws, and
        	// the fallback text is returned.
        	s = mContext.getString(labelId);
        } 
        catch (Exception e) 
        {
        }
        
        return s;
    }
    
    public String getPackage() 
    {
        String s = "NO_PACKAGE";
        try 
        {
        	s = mContext.getPackageName();
        } 
        catch (Exception e) 
        {
        }
        
        return s;        
    }   
    
    public int getScreenWidth()
    {
    	// Reads the surface's size, so it needs the surface to have been created on focus.
    	return gameSurface.getWidth();
    }
    
    public int getScreenHeight()
    {
    	return gameSurface.getHeight();
    }
    
    public boolean isKindleFire()
    {
    	return ZufflinNative.isKindleFire();
    }
    
    public void doNativeExit()
    {
        // Ends the whole process, not only this activity.
        System.exit( 0 );    	
    }	   
    
    /**
     * Called from onStop only when finishing and gameSurface is non-null; this method itself does
     * not check gameSurface.
     */
    public void doMainLoopDestroy()
    {
    	// Tell the native engine to exit the main engine loop
    	ZufflinNative.exit();
    	
    	// Tell the game thread to finish & wait
    	gameSurface.waitOnGameThreadExit();
    }
    
    public void doMainLoopPause()
    {
    	if( !bIsPaused )
    	{
    		// The flag is set even when the surface is not ready, so a later resume still clears
    		// it.
    		bIsPaused = true;
    		
        	if( gameSurface != null && gameSurface.isGameSurfaceReady() )
        	{
	        	ZufflinNative.pauseMainLoop();
        	}    		
    	}
    }
    
    public void doMainLoopResume()
    {
    	// Needs both a pending pause and window focus. For example, onResume before focus does
    	// nothing, and the following onWindowFocusChanged(true) resumes the loop.
    	if( bIsPaused && hasFocus )
    	{
    		bIsPaused = false;
    		
        	if( gameSurface != null && gameSurface.isGameSurfaceReady() )
        	{
	        	ZufflinNative.resumeMainLoop();
        	}    		
    	}    	
    }
    
	public ZufflinSettings getSettings() 
	{
		return zufflinSettings;
	}    
    
}
