/*
 * The lifecycle events ZufflinActivity forwards to registered listeners; LifecycleTest hears them
 * in the order onStart, onResume, onActivityResult, onPause, onSaveInstanceState, onStop,
 * onDestroy.
 */
package com.ralroren.zufflin;

import android.content.Intent;
import android.os.Bundle;

/**
 * Told of ZufflinActivity's lifecycle events; added with ZufflinActivity.addActivityListener.
 */
public interface ZufflinActivityListener
{
	void onStart();
	void onStop();
	void onPause();
	void onResume();
	void onDestroy();
	void onActivityResult( int requestCode, int resultCode, Intent data );
	void onSaveInstanceState( Bundle outState );
}
