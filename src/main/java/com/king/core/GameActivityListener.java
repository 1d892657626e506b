package com.king.core;

import android.content.Intent;

/** Receives the game activity's callbacks through GameLib.mActivityCallbackMultiplexer. */
public interface GameActivityListener {
    void onGameActivityResult(int requestCode, int resultCode, Intent data);

    void onGameActivityResume();

    void onGameActivityDestroy();

    void onGameActivityIntent(Intent intent);
}
