/*
 * Connects Facebook like state for one object id to native listeners, each identified by a long
 * handle. The constructor registers a local broadcast receiver on the UI thread for the
 * controller's update, error and reset actions. initLike asks LikeActionController for a
 * controller, which arrives later through onComplete. Update broadcasts and requestLikeInfo then
 * push the liked flag, like count and social sentence to every registered handle through a native
 * call. Until onComplete has run, mActionController is null, so requestLikeInfo and toggleLike
 * only log.
 */
package com.king.facebook.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.internal.LikeActionController;
import com.king.core.GameLib;

import java.util.ArrayList;

/** Bridges the Facebook LikeActionController to native like listeners. */
public class FacebookLike implements LikeActionController.CreationCallback {

    private final static String TAG = "FacebookLike";
    /**
     * Static and replaced by GameLib.mActivity in every constructor call, so all instances share
     * the most recently set activity.
     */
    private static Activity sActivity;

    /**
     * May hold duplicates; a handle added twice gets two callbacks per notification.
     */
    private ArrayList<Long> mListeners = new ArrayList<Long>();        /**< List of listener handles passed to native callbacks */
    private LikeActionController mActionController;                    /**< Like controller for the current object */
    private BroadcastReceiver receiver;                                /**< Receiver for LikeActionController (to get information about like status) */
    private String currentObject;

    public FacebookLike() {
        android.util.Log.v(TAG, "FacebookLike()");
        sActivity = GameLib.mActivity;
        init();
    }

    private void init() {
        // Registration is posted to the UI thread, so receiver stays null until the runnable has
        // run.
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(sActivity);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.facebook.sdk.LikeActionController.UPDATED");
                filter.addAction("com.facebook.sdk.LikeActionController.DID_ERROR");
                filter.addAction("com.facebook.sdk.LikeActionController.DID_RESET");
                receiver = new FFLikeControlBroadcastReceiver();
                broadcastManager.registerReceiver(receiver, filter);
            }
        });
    }

    /**
     * Called both from the receiver on update broadcasts and from requestLikeInfo; does nothing
     * beyond logging while no controller has been delivered.
     */
    private void notifyListeners() {
        if (mActionController != null) {
            android.util.Log.v(TAG, "onLikeInfoUpdated");
            for (Long listener : mListeners) {
                // The controller is re-read for each listener, so every handle gets the values
                // current at its own call.
                boolean liked = mActionController.isObjectLiked();
                String likeCountString = "";
                // Null count or sentence strings are replaced with empty strings, so the native
                // side never receives null for them.
                if(mActionController.getLikeCountString() != null)
                    likeCountString = mActionController.getLikeCountString();
                String socialSentence = "";
                if(mActionController.getSocialSentence() != null)
                    socialSentence = mActionController.getSocialSentence();
                android.util.Log.v(TAG, "onLikeInfoUpdated: " + liked + " : " + likeCountString + " : " + socialSentence);
                onLikeInfoUpdated(liked, likeCountString, socialSentence, listener);
            }
        }
        else
            android.util.Log.v(TAG, "notifyListeners: Like action controller has not yet been initialized!");
    }
    private native void onLikeInfoUpdated(boolean liked, String likeCountString, String socialSentence, long nativeObj);

    private void tearDown() {
        // Unregistering by this reference needs the same receiver object that init registered.
        LocalBroadcastManager.getInstance(sActivity).unregisterReceiver(receiver);
        receiver = null;
    }

    /*
     * PUBLIC METHODS
     */
    public void addLikeListener(long nativeObj) {
        mListeners.add(nativeObj);
    }

    public void destroy() {
        android.util.Log.v(TAG, "destroy()");
        // Cleanup
        tearDown();
    }

    public void initLike(final String newObject) {
        currentObject = newObject;

        sActivity.runOnUiThread(new Runnable()
        {
            public void run() {
                // Create the like controller
                LikeActionController.getControllerForObjectId(sActivity, currentObject, FacebookLike.this);
            }
        });
    }

    /**
     * Creation callback from LikeActionController; the controller it stores enables
     * notifyListeners, requestLikeInfo and toggleLike.
     */
    public void onComplete(LikeActionController likeActionController) {
        mActionController = likeActionController;
    }

    public void removeLikeListener(long nativeObj) {
        // The long argument is boxed to Long, so this removes the first equal handle rather than
        // an index; with a handle added twice, one copy stays.
        mListeners.remove(nativeObj);
    }

    public void requestLikeInfo() {
        // Make sure we got the call-back (controller) first
        if (mActionController != null)
            notifyListeners();
        else
            android.util.Log.v(TAG, "requestLikeInfo: Like action controller has not yet been initialized!");
    }

    public void toggleLike() {
        // The assert only fires when assertions are enabled; the if below covers the other case.
        assert mActionController != null;
        if (mActionController != null)
        {
            // The toggle is run on the UI thread; its resulting state comes back through the
            // UPDATED broadcast.
            sActivity.runOnUiThread(new Runnable()
            {
                public void run() {
                    mActionController.toggleLike(sActivity, null, new Bundle());
                }
            });
        }
        else
            android.util.Log.v(TAG, "toggleLike: Like action controller has not yet been initialized!");
    }

    /*
     * LISTENER
     */
    private class FFLikeControlBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastToJava) {
            String event = broadcastToJava.getAction();

            // Comparing from the constant side avoids a NullPointerException when the intent has
            // no action.
            if ("com.facebook.sdk.LikeActionController.UPDATED".equals(event)) {
                notifyListeners();
            } else if ("com.facebook.sdk.LikeActionController.DID_ERROR".equals(event)) {
                if (mActionController != null)
                    android.util.Log.v(TAG, "FacebookLike() ERROR for object: " + mActionController.getObjectId());
                else
                    android.util.Log.v(TAG, "FFLikeControlBroadcastReceiver: Like action controller has not yet been initialized!");
            } else if ("com.facebook.sdk.LikeActionController.DID_RESET".equals(event)) {
                if (mActionController != null)
                    android.util.Log.v(TAG, "FacebookLike() RESET for object: " + mActionController.getObjectId());
                else
                    android.util.Log.v(TAG, "FFLikeControlBroadcastReceiver: Like action controller has not yet been initialized!");
                // The receiver is unregistered and registered again, then a new controller is
                // requested for the same object id kept in currentObject.
                tearDown();
                init();
                initLike(currentObject);
            }
        }
    }


}
