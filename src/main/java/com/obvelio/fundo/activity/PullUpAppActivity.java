/*
 * An activity that sets no content and calls finish() straight after super.onCreate, so it never
 * stays on the screen.
 */
package com.obvelio.fundo.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by ESIMWrapper (FLAG_ACTIVITY_NEW_TASK) while an eSIM profile downloads: starting it
 * brings the app's task to the front. It shows nothing and closes at once.
 */
public class PullUpAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
