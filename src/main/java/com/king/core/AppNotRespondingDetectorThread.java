/*
 * A daemon watchdog that checks whether the UI thread and the GL thread stay responsive. Once per
 * second it posts a timing probe to each thread, through Activity.runOnUiThread and
 * GLSurfaceView.queueEvent. It then takes the largest lag among the probes and compares it with a
 * threshold that every instance shares. The first breach calls native onStart, later breaches call
 * onUpdate, and a return under the threshold posts onStop to the GL thread. mKillSyncFlag guards
 * the probe list, and kill takes the same lock.
 */
package com.king.core;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Debug;
import android.util.Log;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Checks if the app is not responding by monitoring the UI and GL threads.
 *
 * This class monitor two threads:
 * - UI Thread
 * - GL Thread
 *
 * An ANR is detected when the UI thread (user interactions, activity callbacks and so on) or the GL thread
 * (everything which is linked to the GL lifecycle like preloading) didn't respond during the {@link #mMaximumResponseLag}
 * time.
 */
@Keep
public class AppNotRespondingDetectorThread extends Thread {
    private static final String TAG = AppNotRespondingDetectorThread.class.getName();
    /**
     * Milliseconds between posting probes and checking their lag.
     */
    private static final int SleepTimeBetweenTests = 1000;
    private static final boolean IGNORE_ANR_DETECTION_ON_DEBUGGER_CONNECTED = true;

    /**
     * Maximum tolerable lag in milliseconds.
     */
    private static final AtomicInteger mMaximumResponseLag = new AtomicInteger(10000);

    /**
     * task runners to validate responsiveness
     */
    private final List<TaskRunner> mTaskRunners = new ArrayList<>();

    /**
     * Native ANR handler to notify on ANR events.
     */
    private final long mNativeHandler;

    /**
     * Access to stop the thread
     */
    private final Object mKillSyncFlag = new Object();

    /**
     * The game thread.
     */
    private GLSurfaceView mGameThread;

    /**
     * Track if there is already an ONGOING ANR.
     */
    private volatile boolean mOngoingANR = false;

    /**
     * Default constructor.
     *
     * @param handler The handler for the native environment
     * @param activity The {@link Activity} instance.
     * @param gameThread The {@link GLSurfaceView} instance.
     */
    public AppNotRespondingDetectorThread(final long handler, final Activity activity, final GLSurfaceView gameThread, final String threadName) {
        // Opaque value handed back unchanged to every native callback.
        mNativeHandler = handler;
        mGameThread = gameThread;

        setName(threadName);
        setDaemon(true);

        // The order of these two adds decides ties: the lag search uses a strict comparison, so
        // "ui" wins over "game" when both lag equally.
        mTaskRunners.add(new TaskRunner("ui", new ActivityTaskRunner(activity)));
        mTaskRunners.add(new TaskRunner("game", new GLSurfaceViewTaskRunner(gameThread)));
    }

    /**
     * Set the maximum response lag tolerable while considering the application is responsive.
     * if responseTime is detected above the defined lag => app is not responsive
     */
    public static void setMaximumResponseLag(int maximumResponseLagInMillis) {
        // Static, so the new value applies to every detector from its next check on.
        mMaximumResponseLag.set(maximumResponseLagInMillis);
    }

    /**
     * Kill the thread properly.
     */
    public void kill() {
        synchronized (mKillSyncFlag) {
            // Holding the lock means the interrupt cannot land while a scheduling or evaluation
            // block is running. It is seen either by the sleep or by the isInterrupted checks.
            interrupt();
        }
    }

    /**
     * When the ANR is over, updates the native resolve.
     */
    private void onANRReleased() {
        Log.w(TAG, "ANR Released, application is responsive again.");
        // Both onStop and the reset of mOngoingANR run on the GL thread, so mOngoingANR stays true
        // until this queued event executes.
        new GLSurfaceViewTaskRunner(mGameThread).run(() -> {
            // Notify the native ANR resolve on the right thread
            onStop(mNativeHandler);

            // We finished an ANR
            mOngoingANR = false;
        });
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            // Protect from concurrent modification
            synchronized (mKillSyncFlag) {
                for (TaskRunner taskRunner : mTaskRunners) {
                    // schedule reposts only when the previous probe has run, so a blocked thread
                    // keeps a single pending probe whose age keeps growing.
                    taskRunner.schedule();
                }
            }

            try {
                Thread.sleep(SleepTimeBetweenTests);
            } catch (final InterruptedException interruptedException) {
                // Recommended way to handle interruption on a thread and set the interrupted flag
                Log.w(TAG, "ANR Detected thread interrupted", interruptedException);
                // Restores the interrupt flag cleared by the exception, then leaves the loop,
                // which ends the thread.
                Thread.currentThread().interrupt();
                break;
            }

            // Protect from concurrent modification
            synchronized (mKillSyncFlag) {
                if (isInterrupted() || mTaskRunners.isEmpty()) {
                    // continue goes back to the while condition, which exits when interrupted.
                    continue;
                }

                // Starting below 0 with a strict comparison means that a runner is chosen even
                // when every runner reports 0, so the release path still runs.
                long responseTime = -1;
                TaskRunner mostLaggingTaskRunner = null;
                // Define the worst responseTime ever
                for (TaskRunner taskRunner : mTaskRunners) {
                    if (taskRunner.getExecutionTime() > responseTime) {
                        responseTime = taskRunner.getExecutionTime();
                        mostLaggingTaskRunner = taskRunner;
                    }
                }

                if (mostLaggingTaskRunner == null) {
                    // Not valid state, skipping
                    continue;
                }

                // if responseTime is detected above the defined lag (mMaximumResponseLag) => app is not responsive, so update the different JNI listener
                if (responseTime > mMaximumResponseLag.get()) {
                    // If the debugger is plugged, this will generate FALSE POSITIVE ANR
                    if (Debug.isDebuggerConnected() && IGNORE_ANR_DETECTION_ON_DEBUGGER_CONNECTED) {
                        Log.w(TAG, "ANR Detected, but debugger is plugged. Ignoring.");
                        continue;
                    }
                    if (mOngoingANR) {
                        // Notify the native ANR handler
                        onUpdate(mNativeHandler, responseTime);
                    } else {
                        // Notify the native ANR handler
                        onStart(mNativeHandler, responseTime, mostLaggingTaskRunner.getThreadName());
                        // Set on the watchdog thread; later breaches go to onUpdate until
                        // onANRReleased clears it.
                        mOngoingANR = true;
                    }
                } else if (mOngoingANR) {
                    onANRReleased();
                }
            }
        }
    }

    /**
     * Called when an ANR starts.
     *
     * @param handler The handler to get the native context from.
     * @param duration The duration of the ANR at this time in milliseconds.
     * @param mostLaggingThread The lagging thread name (if any)
     */
    public native void onStart(long handler, long duration, String mostLaggingThread);

    /**
     * Called when an ANR is released.
     *
     * @param handler The handler to get the native context from.
     */
    public native void onStop(long handler);

    /**
     * Called on ANR updates.
     *
     * @param handler The handler to get the native context from.
     * @param duration The duration of the ANR at this time in milliseconds.
     */
    public native void onUpdate(long handler, long duration);

    /**
     * Posts an action to one specific thread.
     */
    private interface IRunner {
        void run(Runnable action);
    }

    @Keep
    private class ActivityTaskRunner implements IRunner {

        private final Activity mActivity;

        ActivityTaskRunner(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void run(Runnable action) {
            mActivity.runOnUiThread(action);
        }
    }

    @Keep
    private class GLSurfaceViewTaskRunner implements IRunner {

        private final GLSurfaceView mGlSurfaceView;

        GLSurfaceViewTaskRunner(GLSurfaceView surfaceView) {
            mGlSurfaceView = surfaceView;
        }

        @Override
        public void run(Runnable action) {
            mGlSurfaceView.queueEvent(action);
        }
    }

    /**
     * Pairs a thread-posting strategy with a reusable timing probe and the name of the thread it
     * targets.
     */
    @Keep
    private class TaskRunner {
        private final IRunner mRunner;
        private final String mName;
        private final Task mTask;
        private String mThreadName;

        TaskRunner(String name, IRunner runner) {
            mRunner = runner;
            mName = name;
            mTask = new Task();
            mThreadName = name;
            // Posts a one-off action that records the real name of the thread it runs on. Until it
            // runs, getThreadName returns the label "ui" or "game".
            run(() -> mThreadName = Thread.currentThread().getName());
        }

        public void schedule() {
            // A probe still queued or running is left alone, so its start timestamp is not reset.
            if (!mTask.isRunning()) {
                mTask.reset();
                run(mTask);
            }
        }

        private void run(Runnable action) {
            mRunner.run(action);
        }

        public long getExecutionTime() {
            return mTask.getExecutionTime();
        }

        public String getName() {
            return mName;
        }

        public String getThreadName() {
            return mThreadName;
        }
    }

    /**
     * Times one probe from posting to execution. The measured time therefore includes the wait in
     * the target thread's queue.
     */
    @Keep
    private class Task implements Runnable {
        private long mStartTimestamp;
        private long mExecutionDuration;
        private boolean mIsRunning;

        public void reset() {
            // The timestamp is taken when the probe is posted, not when it starts running.
            mStartTimestamp = System.currentTimeMillis();
            mExecutionDuration = -1;
            mIsRunning = true;
        }

        @Override
        public void run() {
            // Example: reset at t=1000 and run at t=1300 gives a duration of 300.
            mExecutionDuration = System.currentTimeMillis() - mStartTimestamp;
            mIsRunning = false;
        }

        public boolean isRunning() {
            return mIsRunning;
        }

        public long getExecutionTime() {
            // While pending it reports its age so far, so a stuck probe's lag grows with each
            // check. Before the first reset it reports 0.
            return isRunning() ? System.currentTimeMillis() - mStartTimestamp : mExecutionDuration;
        }

    }
}
