/*
 * Fans each game activity callback out to a list of listeners. addListener and removeListener
 * change the list under the object's lock. Each dispatch method loops over a snapshot taken by
 * listeners(), so listeners run outside the lock and can add or remove listeners without
 * disturbing the loop in progress.
 */
package com.king.core;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Hands each activity callback to every listener that was added and not yet removed. */
public class ActivityCallbackMultiplexer {
    private final List<GameActivityListener> mListeners = new ArrayList<GameActivityListener>();

    public synchronized void addListener(GameActivityListener listener) {
        // Duplicates are kept, so a listener added twice is called twice for each event.
        mListeners.add(listener);
    }

    public synchronized void removeListener(GameActivityListener listener) {
        // Only the first equal entry is removed, so a listener added twice stays registered once.
        mListeners.remove(listener);
    }

    /** A copy, so a listener may remove itself while it is called. */
    private synchronized List<GameActivityListener> listeners() {
        return new ArrayList<GameActivityListener>(mListeners);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (GameActivityListener listener : listeners()) {
            listener.onGameActivityResult(requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (GameActivityListener listener : listeners()) {
            listener.onGameActivityIntent(intent);
        }
    }

    public void onResume() {
        for (GameActivityListener listener : listeners()) {
            listener.onGameActivityResume();
        }
    }

    public void onDestroy() {
        for (GameActivityListener listener : listeners()) {
            listener.onGameActivityDestroy();
        }
    }
}
