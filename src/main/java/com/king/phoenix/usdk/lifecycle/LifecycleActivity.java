/*
 * onCreate publishes the activity to GameLib and ActivityHelper, creates a fresh callback
 * multiplexer and builds a frame holding the game view and the optional splash. It then registers
 * a Facebook listener bound to the game view. Later lifecycle callbacks are forwarded to the
 * multiplexer, and resume and pause also drive the game view's GL thread.
 */
package com.king.phoenix.usdk.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.king.core.ActivityCallbackMultiplexer;
import com.king.core.GameLib;
import com.king.core.GameView;
import com.king.core.activityhelper.ActivityHelper;
import com.king.facebook.GameActivityFacebookListener;

/**
 * The game's activity: its content is the GameView, with the splash view over it until the game
 * view draws its first frame. Activity callbacks reach the listeners of
 * GameLib.mActivityCallbackMultiplexer.
 */
public class LifecycleActivity extends Activity {
    private boolean mEnableImmersiveMode;
    private View mSplashView;
    private GameView mGameView;

    /**
     * The flag is read only in onCreate, so it must be set before then.
     */
    public void setEnableImmersiveMode(boolean enable) {
        mEnableImmersiveMode = enable;
    }

    /**
     * The splash is read only in onCreate, so a splash set after that is never shown.
     */
    public void setSplashView(View splashView) {
        mSplashView = splashView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameLib.mActivity = this;
        // Each onCreate replaces the multiplexer, which drops every listener added to the previous
        // one.
        GameLib.mActivityCallbackMultiplexer = new ActivityCallbackMultiplexer();
        ActivityHelper.getInstance().setActivity(this);

        final FrameLayout content = new FrameLayout(this);
        final View splashView = mSplashView;
        // The first-frame callback runs on the GL thread, so the view removal is posted to the UI
        // thread; with no splash, no callback is passed.
        mGameView = new GameView(this, splashView == null ? null : new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        content.removeView(splashView);
                    }
                });
            }
        });
        content.addView(mGameView);
        // The splash is added after the game view, so it is drawn on top of it.
        if (splashView != null) {
            content.addView(splashView);
        }
        setContentView(content);
        GameLib.mActivityCallbackMultiplexer.addListener(new GameActivityFacebookListener(mGameView));

        if (mEnableImmersiveMode) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GameLib.mActivityCallbackMultiplexer.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GameLib.mActivityCallbackMultiplexer.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGameView.onResume();
        GameLib.mActivityCallbackMultiplexer.onResume();
    }

    @Override
    protected void onPause() {
        // The GL thread pauses before the activity's own pause, the reverse of onResume, where it
        // resumes after super.
        mGameView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Listeners hear destroy before the activity's own teardown.
        GameLib.mActivityCallbackMultiplexer.onDestroy();
        super.onDestroy();
    }
}
