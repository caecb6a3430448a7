/*
 * Base activity whose onCreate first runs the AppCompatActivity setup and then calls the
 * subclass's onCreateActivity, so subclasses implement that hook instead of onCreate.
 */
package com.valbelia.bluetooth;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * @see com.obvelio.fundo.dfu.DfuBaseService#getNotificationTarget()
 */
@Deprecated
public abstract class KCTDfuNotificationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateActivity(savedInstanceState);
    }

    protected abstract void onCreateActivity(Bundle savedInstanceState);
}
