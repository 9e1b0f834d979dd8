/*
 * Stand-in for ZXing's CaptureActivity, the camera capture screen of the ZXing Android app. No
 * registry serves that screen as a library and the camera is a device, so this is a plain Activity
 * that Scanner can extend.
 */
package com.google.zxing.client.android;

import android.app.Activity;

/**
 * Empty body: unlike ZXing's CaptureActivity, this opens no camera and decodes nothing.
 */
public class CaptureActivity extends Activity {
}
