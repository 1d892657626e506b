/*
 * Builds EdenActivity under Robolectric and checks what reaches the engine, read as eden-tagged
 * log entries through engineCalls, alongside what reaches listeners on GameLib's multiplexer. The
 * tests cover the start screen, lifecycle forwarding, turning a Facebook token intent into an
 * authorize URL opened on the game thread, and the ANR watchdog. awaitEngineCall does not idle the
 * main looper, so it suits calls made from other threads.
 */
package com.king.farmheroessupersaga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.king.core.AppNotRespondingDetectorThread;
import com.king.core.GameActivityListener;
import com.king.core.GameLib;
import com.king.core.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Start, lifecycle forwarding, the ANR watchdog and the Facebook URL. */
@RunWith(RobolectricTestRunner.class)
public class EdenActivityTest {
    static List<String> engineCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("eden")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Waits, without running the main looper, until the engine got a call that starts with prefix. */
    static String awaitEngineCall(String prefix) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds.
        for (int i = 0; i < 100; i++) {
            for (String call : engineCalls()) {
                if (call.startsWith(prefix)) {
                    return call;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no engine call " + prefix + " in " + engineCalls());
    }

    private static ViewGroup root(Activity activity) {
        // The first child of the content frame is the activity's own root, which holds the game
        // view and the splash.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startShowsSplashOverGameViewAndHandsLaunchIntentToEngine() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("origin", "launcher");
        EdenActivity activity = Robolectric.buildActivity(EdenActivity.class, launch).setup().get();

        ViewGroup root = root(activity);
        // Two children: the game view below and the splash above it, still visible at this point.
        assertEquals(2, root.getChildCount());
        assertTrue(root.getChildAt(0) instanceof GameView);
        assertEquals(View.VISIBLE, root.getChildAt(1).getVisibility());
        // The engine's first two calls are onCreate with the launch intent, then onResume.
        assertTrue(engineCalls().get(0).startsWith("UsdkLifecycle.onCreate [Intent { act=android.intent.action.MAIN"));
        assertEquals("UsdkLifecycle.onResume []", engineCalls().get(1));

        // What the screen shows at start: the splash, written for the start command to look at.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The corner is expected to show the background and the centre the logo, each as an exact
        // ARGB value.
        assertEquals(0xFFFF8C00, screen.getPixel(2, 2));
        assertEquals(0xFFFFFFFF, screen.getPixel(root.getWidth() / 2, root.getHeight() / 2));
        try (FileOutputStream out = new FileOutputStream(new File("target/start-screen.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (String call : engineCalls()) {
            System.out.println("engine: " + call);
        }
    }

    @Test
    public void lifecycleReachesEngineAndMultiplexerListeners() {
        ActivityController<EdenActivity> controller = Robolectric.buildActivity(EdenActivity.class).setup();
        EdenActivity activity = controller.get();
        List<String> heard = new ArrayList<>();
        GameActivityListener listener = new GameActivityListener() {
            public void onGameActivityResult(int requestCode, int resultCode, Intent data) {
                heard.add("result " + requestCode + " " + resultCode + " " + data.getAction());
            }

            public void onGameActivityResume() {
                heard.add("resume");
            }

            public void onGameActivityDestroy() {
                heard.add("destroy");
            }

            public void onGameActivityIntent(Intent intent) {
                heard.add("intent " + intent.getAction());
            }
        };
        // The listener is added after setup, so it hears only the steps below; the log is cleared
        // so only their engine calls are counted.
        GameLib.mActivityCallbackMultiplexer.addListener(listener);
        ShadowLog.clear();

        controller.newIntent(new Intent("new.intent"));
        controller.pause().resume();
        activity.startActivityForResult(new Intent("pick"), 7);
        shadowOf(activity).receiveResult(new Intent("pick"), Activity.RESULT_OK, new Intent("picked"));
        // A null bundle must not reach the engine, while a saved bundle is expected to end up in
        // the activity's intent and trigger a second UsdkLifecycle.onCreate.
        activity.onRestoreInstanceState(null);
        Bundle saved = new Bundle();
        saved.putString("level", "12");
        activity.onRestoreInstanceState(saved);
        // Stop is the fourth and last engine call, and the activity result reaches only the
        // listener.
        controller.stop();

        List<String> calls = engineCalls();
        assertEquals(4, calls.size());
        assertTrue(calls.get(0).startsWith("UsdkLifecycle.onNewIntent [Intent { act=new.intent"));
        assertEquals("UsdkLifecycle.onResume []", calls.get(1));
        assertTrue(calls.get(2).startsWith("UsdkLifecycle.onCreate [Intent {"));
        assertEquals("12", activity.getIntent().getStringExtra("level"));
        assertEquals("UsdkLifecycle.onStop []", calls.get(3));
        // GameActivityListener has no restore or stop callbacks, so the listener hears exactly
        // these three events.
        assertEquals(List.of("intent new.intent", "resume", "result 7 -1 picked"), heard);

        GameLib.mActivityCallbackMultiplexer.removeListener(listener);
        // After removal, neither the new intent nor destroy reaches the listener.
        controller.newIntent(new Intent("again")).destroy();
        assertEquals(3, heard.size());
    }

    @Test
    public void facebookIntentBecomesAuthorizeUrlOnGameThread() throws Exception {
        ActivityController<EdenActivity> controller = Robolectric.buildActivity(EdenActivity.class).setup();
        GameView gameView = (GameView) root(controller.get()).getChildAt(0);
        // The latch keeps the game thread busy, so anything queued behind it cannot reach the
        // engine until countDown.
        CountDownLatch gameThreadBusy = new CountDownLatch(1);
        gameView.runOnGameThread(() -> {
            try {
                gameThreadBusy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });

        // The first token holds a space and an ampersand to check URL encoding; the second intent
        // has no expires_in and is expected to open no URL.
        controller.newIntent(new Intent().putExtra("access_token", "to ken&1").putExtra("expires_in", "3600"));
        controller.newIntent(new Intent().putExtra("access_token", "no expiry"));
        Thread.sleep(200);
        // Nothing reaches OpenUrlSystem while the game thread is blocked, which shows the call is
        // queued on that thread.
        assertFalse(String.join("\n", engineCalls()).contains("OpenUrlSystem"));
        gameThreadBusy.countDown();

        String call = awaitEngineCall("OpenUrlSystem.onURLOpen");
        assertTrue(call, call.startsWith("OpenUrlSystem.onURLOpen [fb000000000000000://authorize?"));
        // The space is encoded as + and the ampersand as %26.
        assertTrue(call, call.contains("access_token=to+ken%261"));
        assertTrue(call, call.contains("expires_in=3600"));
        Thread.sleep(200);
        // Exactly one OpenUrlSystem entry is expected, because the intent without expires_in
        // produces none.
        assertEquals(1, String.join("\n", engineCalls()).split("OpenUrlSystem", -1).length - 1);
    }

    @Test
    public void anrWatchdogReportsHeldUiThreadUntilItIsFree() throws Exception {
        EdenActivity activity = Robolectric.buildActivity(EdenActivity.class).setup().get();
        GameView gameView = (GameView) root(activity).getChildAt(0);
        // A 500 ms limit keeps the wait for a report short.
        AppNotRespondingDetectorThread.setMaximumResponseLag(500);
        AppNotRespondingDetectorThread watchdog = new AppNotRespondingDetectorThread(42, activity, gameView, "anr-watchdog");
        watchdog.start();

        // The test thread is the UI thread: while it sleeps, the watchdog's probes stay queued.
        String start = awaitEngineCall("AppNotRespondingDetectorThread.onStart");
        assertTrue(start, start.startsWith("AppNotRespondingDetectorThread.onStart [42, "));
        // onStart carries the watchdog id 42 and ends with the name of the watched UI thread,
        // which here is the test thread.
        assertTrue(start, start.endsWith(", " + Thread.currentThread().getName() + "]"));

        // Idling the main looper runs the queued probes, after which the watchdog is expected to
        // report onStop.
        for (int i = 0; i < 100 && !String.join("\n", engineCalls()).contains("onStop"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(engineCalls().contains("AppNotRespondingDetectorThread.onStop [42]"));

        // join waits up to three seconds for the killed thread to end.
        watchdog.kill();
        watchdog.join(3000);
        assertFalse(watchdog.isAlive());
    }
}
