package com.solderio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.game.MainGameActivityHelper;

/**
 * The Activity that Android launches. It hands the game its lifecycle.
 */
public class MainActivity extends Activity {
    private MainGameActivityHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new MainGameActivityHelper(this);
        helper.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        helper.onResume();
    }

    @Override
    protected void onPause() {
        helper.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        helper.onDestroy();
        super.onDestroy();
    }

    /** The helper takes back while a level is open; on the level list back leaves the app. */
    @Override
    public void onBackPressed() {
        if (!helper.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        helper.onActivityResult(requestCode, resultCode, data);
    }
}
