/*
 * A scanner screen built on the ZXing capture activity that shows its own layout and closes when
 * the back key or a back button is pressed.
 */
package com.jaltanix.mqmobileapp;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.zxing.client.android.CaptureActivity;

public class Scanner extends CaptureActivity {
	private static final String TAG="Scanner";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, so this layout replaces any content view the parent set.
        setContentView(R.layout.scanner);
        Log.e(TAG, "in OnCreate of Scanner");
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		Log.d(TAG, "onKeyDown-KEYCODE_BACK");

    		this.finish();
    		// Returning true consumes the key, so the parent's onKeyDown never sees it.
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Public with a single View argument, the signature an XML onClick attribute needs.
     */
    public void OnBackButtonClick(View view) {
     Log.d(TAG, "OnBackButtonClick");
     this.finish();
    }
}
