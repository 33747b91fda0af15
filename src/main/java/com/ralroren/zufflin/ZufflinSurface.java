package com.ralroren.zufflin;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

// The surface class for the view
// This provides the glue needed to bridge between the Android surface and
// the game process
// This class also bridges the input (touch && joystick) between the OS && the
// game

public class ZufflinSurface
	extends SurfaceView
	implements View.OnTouchListener,
			   View.OnKeyListener,
			   SurfaceHolder.Callback
{
	// Constructor method, sets up the necessary pieces for the game to
	// run under Android.
	public ZufflinSurface(Context ctx)
	{
		super(ctx);

		getHolder().setFormat(PixelFormat.TRANSLUCENT);

		// Register this class as a listener for surface events
		getHolder().addCallback(this);

		// Set view attribuites
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Being focusable in touch mode keeps key and controller input reaching this view after
		// the screen is touched.
		requestFocus();
		// Register listeners for touch && key input
		setOnTouchListener(this);
		setOnKeyListener(this);
	}

	private boolean bSurfaceIsReady = false;

	// Process the touch input
	@Override public boolean onTouch(View view, MotionEvent motionEvent)
	{
		final int iAction = motionEvent.getAction();
		// The action value also packs the pointer index, so it is masked off to match the bare
		// action codes.
		switch(iAction & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
			{
				// The first finger down and the last finger up come through this path, so every
				// pointer in the event is reported.
				for(int iPointer = 0; iPointer < motionEvent.getPointerCount(); ++iPointer)
				{
					ZufflinNative.touchBegan(
						motionEvent.getPointerId(iPointer),
						(int)motionEvent.getX(iPointer),
						(int)motionEvent.getY(iPointer)
					);
				}
			}
			break;
			case MotionEvent.ACTION_CANCEL: // Fall-through
			case MotionEvent.ACTION_UP:
			{
				for(int iPointer = 0; iPointer < motionEvent.getPointerCount(); ++iPointer)
				{
					ZufflinNative.touchEnded(
						motionEvent.getPointerId(iPointer),
						(int)motionEvent.getX(iPointer),
						(int)motionEvent.getY(iPointer)
					);
				}
			}
			break;
			case MotionEvent.ACTION_MOVE:
			{
				for(int iPointer = 0; iPointer < motionEvent.getPointerCount(); ++iPointer)
				{
					// A move event carries every active pointer at once. Pointer ids, not indices,
					// identify fingers across events.
					ZufflinNative.touchMoved(
						motionEvent.getPointerId(iPointer),
						(int)motionEvent.getX(iPointer),
						(int)motionEvent.getY(iPointer)
					);
				}
			}
			break;
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				// Only the finger that went down is reported. Indices shift as fingers lift, so
				// the native side gets the stable id.
				final int iPointerIndex = motionEvent.getActionIndex();
				final int iPointerID = motionEvent.getPointerId(iPointerIndex);
				final int iPointerX = (int)motionEvent.getX(iPointerIndex);
				final int iPointerY = (int)motionEvent.getY(iPointerIndex);
				ZufflinNative.touchBegan(iPointerID, iPointerX, iPointerY);
			}
			break;
			case MotionEvent.ACTION_POINTER_UP:
			{
				final int iPointerIndex = motionEvent.getActionIndex();
				final int iPointerID = motionEvent.getPointerId(iPointerIndex);
				final int iPointerX = (int)motionEvent.getX(iPointerIndex);
				final int iPointerY = (int)motionEvent.getY(iPointerIndex);
				ZufflinNative.touchEnded(iPointerID, iPointerX, iPointerY);
			}
			break;
		}// switch
	
		// Every touch event is consumed, including actions not listed here, so the
		// view keeps receiving the rest of the gesture.
		return true;
	}// onTouch
	
	// Process the keyboard's input
	@Override public boolean onKey(View view, int iKeyCode, KeyEvent keyEvent)
	{
		boolean bIsGameKey = false;
		// Is this key one that we want? (not volume or something like that)
		switch(keyEvent.getKeyCode())
		{
			case KeyEvent.KEYCODE_DPAD_UP: // Fall-through
			case KeyEvent.KEYCODE_DPAD_DOWN: // Fall-through
			case KeyEvent.KEYCODE_DPAD_LEFT: // Fall-through
			case KeyEvent.KEYCODE_DPAD_RIGHT: // Fall-through
			case KeyEvent.KEYCODE_DPAD_CENTER: // Fall-through
			case KeyEvent.KEYCODE_BACK: // Fall-through
			case KeyEvent.KEYCODE_MENU: // Fall-through
			case KeyEvent.KEYCODE_BUTTON_A: // Fall-through
			case KeyEvent.KEYCODE_BUTTON_B: // Fall-through
			case KeyEvent.KEYCODE_BUTTON_X: // Fall-through
			case KeyEvent.KEYCODE_BUTTON_Y: // Fall-through
			case KeyEvent.KEYCODE_BUTTON_L1: // Fall-through
			case KeyEvent.KEYCODE_BUTTON_R1: // Fall-through
			case KeyEvent.KEYCODE_BUTTON_THUMBL: // Fall-through
			case KeyEvent.KEYCODE_BUTTON_THUMBR:
				bIsGameKey = true;
				break;
		}// keycode switch
	
		if(bIsGameKey)
		{
			// Raw button state
			if(keyEvent.getAction() == KeyEvent.ACTION_DOWN)
			{
				ZufflinNative.keyPressed(keyEvent.getKeyCode(), keyEvent.isShiftPressed() ? 1 : 0);
			}
			else if(keyEvent.getAction() == KeyEvent.ACTION_UP)
			{
				ZufflinNative.keyReleased(keyEvent.getKeyCode(), keyEvent.isShiftPressed() ? 1 : 0);
			}
		}// if(bIsGameKey)
		// Keys outside the list are left unconsumed so the system still handles them, such as
		// volume. Listed keys are consumed even when the action is neither down nor up.
		return bIsGameKey;
	}// onKey

	@Override public boolean onGenericMotionEvent(MotionEvent event)
	{
		boolean bMotionHandled = false;
		// Check that the event came from a game controller
		if((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
		{
			// getAxisValue returns 0 for any axis the device lacks, so every axis can be read
			// without checking.
			final float fJoyAxisX			= event.getAxisValue(MotionEvent.AXIS_X);
			final float fJoyAxisY			= event.getAxisValue(MotionEvent.AXIS_Y);
			final float fJoyAxisZ			= event.getAxisValue(MotionEvent.AXIS_Z);
			final float fJoyAxisRZ			= event.getAxisValue(MotionEvent.AXIS_RZ);
			final float fJoyAxisLTrigger	= event.getAxisValue(MotionEvent.AXIS_BRAKE);
			final float fJoyAxisRTrigger	= event.getAxisValue(MotionEvent.AXIS_GAS);
			final float fHatX				= event.getAxisValue(MotionEvent.AXIS_HAT_X);
			final float fHatY				= event.getAxisValue(MotionEvent.AXIS_HAT_Y);

			// The native result decides whether the event is consumed; false lets it pass on to
			// other handlers.
			bMotionHandled = ZufflinNative.setJoystickAxes(
				event.getDeviceId(),
				fJoyAxisX,
				fJoyAxisY,
				fJoyAxisZ,
				fJoyAxisRZ,
				fJoyAxisLTrigger,
				fJoyAxisRTrigger,
				fHatX,
				fHatY
			);
		}// if
		return bMotionHandled;
	}// onGenericMotionEvent

	public Surface getNativeSurface()
	{
		return(getHolder().getSurface());
	}// getNativeSurface()

	// Track the game thread
	private Thread gameThread = null;

	// Called when the view surface is changed
	@Override public void surfaceChanged(
		SurfaceHolder holder, int iFormat, int iWidth, int iHeight)
	{
		// The new size is sent before the surface is marked ready and the change is signalled, so
		// the native side has the current dimensions when it reacts.
		ZufflinNative.nativeSurfaceResized(iWidth, iHeight);
		bSurfaceIsReady = true;
		ZufflinNative.nativeSurfaceChanged();

		// Create the new thread if needed
		if(gameThread == null)
		{
			// Start the native side game running
			gameThread = new Thread(new ZufflinMain(), "ZufflinThread");
			// The game thread is started only on the first surface change; later changes only
			// resize.
			gameThread.start();

			// Ensure that the OS exits correctly
			Thread threadLifetimeWatch = new Thread(new Runnable()
			{
				@Override public void run()
				{
					try
					{
						gameThread.join();
					}
					catch(Exception error)
					{
						// Do nothing, this is just to force the cleanup action
					}
					finally
					{
						// This runs whether join returns or throws, so the activity exits whenever
						// the main loop ends.
						ZufflinActivity.getActivity().doNativeExit();
					}
				}// run
			});
			threadLifetimeWatch.start();
		}// if(need new thread)
	}// surfaceChanged

	// Called when the surface is created
	@Override public void surfaceCreated(SurfaceHolder holder)
	{
	}// surfaceCreated

	@Override public void surfaceDestroyed(SurfaceHolder holder)
	{
		// The flag is cleared before the native side is told, so isGameSurfaceReady reports false
		// from here on.
		bSurfaceIsReady = false;

		// Signal to the native side that the surface is gone
		ZufflinNative.nativeSurfaceDestroyed();
	}// surfaceDestroyed

	public boolean isGameSurfaceReady()
	{
		return(bSurfaceIsReady);
	}// isGameSurfaceReady

	public void waitOnGameThreadExit()
	{
		try
		{
			if(gameThread != null)
			{ gameThread.join(); }
		}
		catch(Exception error)
		{
		}
	}// waitOnGameThreadExit

	// Class that manages the core main loop/thread for the game
	class ZufflinMain
		implements Runnable
	{
		@Override public void run()
		{
			// The engine is initialised on the game thread itself, before its main loop starts.
			ZufflinActivity.getActivity().initialiseNativeEngine();
			// Enter the main loop
			ZufflinNative.mainLoop();
		}// run
	}// ZufflinMain
}// ZufflinSurface
