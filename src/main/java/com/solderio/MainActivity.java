package com.solderio;

import android.app.Activity;
import android.os.Bundle;

/**
 * The Activity that Android launches. It hands the game its lifecycle.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
