/*
 * Bridges the native engine and Java: its static Java methods reach the current activity through
 * ZufflinActivity.getActivity() and mostly forward to it, while a few read Build fields or show a
 * dialog. The native declarations are bound at run time to a loaded native library and carry
 * lifecycle, surface, input, accelerometer and joystick events from Java into the engine. Methods
 * that use getActivity need an activity to have been constructed, and the surface and screen-size
 * methods need the game surface to exist.
 */
package com.ralroren.zufflin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Build;
import android.view.Surface;

import java.io.FileDescriptor;

public class ZufflinNative 
{
    /**
     * Dialog type codes matched by messageBos's switch; any other value, including combined flags,
     * falls to its default case and gets no buttons.
     */
    static final int Z_MSGBOX_OK = 0x00000000;
    static final int Z_MSGBOX_OK_CANCEL = 0x00000001;
    static final int Z_MSGBOX_YES_NO_CANCEL = 0x00000003;
    static final int Z_MSGBOX_YES_NO = 0x00000004;

    static final int Z_MSGBOX_HELP = 0x00004000;	
	
    public static ZufflinSettings getSettings()
    {
    	return ZufflinActivity.getActivity().getSettings();
    }   	
    
    public static Surface getNativeSurface()
    {
    	return ZufflinActivity.getGameSurface().getNativeSurface();
    }
    
    public static String getPublisherKey()
    {
    	return ZufflinActivity.getActivity().getPublicLicenseKey();
    }
    
    public static String getVersionString()
    {
    	// Adds a prefix to the package's version name, for example "1.2" becomes "Android_1.2".
    	return "Android_"+ZufflinActivity.getActivity().getVersionString();
    }
    
    
    public static String getApplicationName()
    {
    	return ZufflinActivity.getActivity().getApplicationName();
    }
    
    public static String getPackage()
    {
    	return ZufflinActivity.getActivity().getPackage();
    }
    
    public static boolean isDebugSet()
    {
    	return ZufflinActivity.getActivity().getZufflinSettings().debug;
    }
    
    public static void androidShowUrl( String url )
    {
    	ZufflinActivity.getActivity().openUrl(url);
    }
    
    public static void showWebView(int x, int y, int w, int h, int r, int g, int b, int a, String url )
    {
    	ZufflinActivity.getActivity().showWebViewFromURL( x, y, w, h, r, g, b, a, url );
    }
    
    public static void showWebViewFromHTML(int x, int y, int w, int h, int r, int g, int b, int a, String html )
    {
    	ZufflinActivity.getActivity().showWebViewFromHTML( x, y, w, h, r, g, b, a, html );
    }    
    
    public static void hideWebView()
    {
    	ZufflinActivity.getActivity().hideWebView();
    }   
    
    public static boolean hasInternetConnection()
    {
    	return ZufflinActivity.getActivity().hasInternetConnection();
    }
    
    public static int getScreenWidth()
    {
    	return ZufflinActivity.getActivity().getScreenWidth();
    }
    
    public static int getScreenHeight()
    {
    	return ZufflinActivity.getActivity().getScreenHeight();
    }
    
    public static boolean isKindleFire()
    {
    	// Exact match on the manufacturer string, plus a model that is either an exact name or
    	// starts with "KF"; both comparisons are case-sensitive.
    	return (Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF")));  	
    }   
    
    public static String getDeviceManufacturer()
    {
    	// MANUFACTURER
    	return Build.MANUFACTURER;
    }
    
    public static String getDeviceModel()
    {
    	// MODEL
    	return Build.MODEL;
    }
    
    /**
     * Avoids repeating the maker when the model string already starts with it: manufacturer "acme"
     * with model "acme X1" gives "Acme X1", while model "Z5" gives "Acme Z5". The startsWith test
     * is case-sensitive.
     */
    public static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) 
        {
            return capitalize(model);
        } 
        else 
        {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) 
    {
        // Null or empty input becomes an empty string instead of throwing on charAt.
        if (s == null || s.length() == 0) 
        {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) 
        {
            return s;
        } else 
        {
            // Only the first character changes; the rest of the string is kept as it is.
            return Character.toUpperCase(first) + s.substring(1);
        }
    }    
    
    /**
     * Shows a non-blocking dialog whose buttons depend on msgType and always returns 0 right away,
     * so the caller never learns which button was pressed.
     */
    public static int messageBos(String heading, String text, int msgType )
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder( ZufflinActivity.getActivity() );
        
    	// Setting Dialog Title
       alertDialog.setTitle( heading );
    	        
       // Setting Dialog Message
       alertDialog.setMessage( text );
       
       
       // One listener is shared by every button and only dismisses the dialog.
       DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() 
       {
               public void onClick(DialogInterface dialog, int id ) 
               {
                      // Any button closes the dialog
                      dialog.dismiss();
               }
       }; 
       
       switch( msgType )
       {
	       case Z_MSGBOX_OK:
	       {
	           // Setting Positive "OK" Button
	           alertDialog.setPositiveButton("OK", buttonListener );
	           // Not cancelable, so back or an outside tap cannot close the dialog; the user must
	           // press OK.
	           alertDialog.setCancelable(false);
	           break;
	       }
	       
	       case Z_MSGBOX_OK_CANCEL:
	       {
	           // Setting Positive "OK" Button
	           alertDialog.setPositiveButton("OK", buttonListener);
	           alertDialog.setCancelable(true);
	           break;
	       }
	       
	       case Z_MSGBOX_YES_NO_CANCEL:
	       {
	           // Setting Positive "Yes" Button
	           alertDialog.setPositiveButton("Yes", buttonListener);
	           
	           // Setting Negative "NO" Button
	           alertDialog.setNegativeButton("No", buttonListener );
	           alertDialog.setCancelable(true);
	           break;
	       }
	        	       
	       case Z_MSGBOX_YES_NO:
	       {
	           // Setting Positive "Yes" Button
	           alertDialog.setPositiveButton("Yes", buttonListener);
	           
	           // Setting Negative "NO" Button
	           alertDialog.setNegativeButton("No", buttonListener );
	           // Like the yes/no/cancel case, but not cancelable, so Yes or No must be pressed.
	           alertDialog.setCancelable(false);
	           break;
	       }
	       
	       default:
	    	 break;
       }
       
       // show() returns at once, before any button is pressed.
       alertDialog.create().show();

    	return 0;
    }    
    
    
    // OS System Calls
    public static native void keyPressed(int key, int shift );
    public static native void keyReleased(int keyCode, int shift );    
    
    // OS Main Loop calls
    public static native void initialisePlatform(FileDescriptor assetFd, AssetManager _assetManager, String dataFolder, boolean debug, int storeSystem );
    public static native void addPakFile( String pakFile );
    /**
     * Called after every addPakFile, so the engine sees all expansion files.
     */
    public static native void initialiseEngine();
    public static native void mainLoop();
    public static native void resume();
    public static native void suspend();
    public static native void exit();    
    public static native void pauseMainLoop();
    public static native void resumeMainLoop();    
    
    /**
     * Receives axes already normalised to the sensor range and remapped for rotation.
     */
    public static native void setAccelerometer(float x, float y, float z) ;
    /**
     * Receives a Surface.ROTATION_* value read from the default display.
     */
    public static native void setScreenOrientation( int screenOrientation );
    
    public static native void nativeSurfaceChanged();
    public static native void nativeSurfaceDestroyed();
    public static native void nativeSurfaceResized(int width, int height); 
    
    // Input
    public static native void touchBegan( int pointerId, int x, int y );
    public static native void touchMoved( int pointerId, int x, int y );
    public static native void touchEnded( int pointerId, int x, int y );
    public static native void backPressed();
    
    /**
     * Added only for joystick-class devices, but removed for any device id.
     */
    public static native void inputDeviceAdded(int id) ;
    public static native void inputDeviceRemoved(int id);
    
    public static native boolean setJoystickAxes( int id, float x, float y, float z, float r, float u, float v, float slider, float hat );
}
