// Stand-in for AppMetrica (com.yandex.android:mobmetricalib, not served here): only the members the
// app calls. Events go to android.util.Log under the tag "AppMetrica".
package com.yandex.metrica;

import android.util.Log;

public final class YandexMetrica {
    private YandexMetrica() {
    }

    public static void reportEvent(String eventName) {
        Log.i("AppMetrica", "event " + eventName);
    }
}
