package com.cyrerio.mcommerce.base;

import android.app.Activity;

/**
 * Common superclass of the app's screens (framework Activity, action bar and android.app.Fragment).
 */
public class BaseActivity extends Activity {
}
