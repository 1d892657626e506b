/*
 * Tests FacebookLib and FacebookLike inside a Robolectric EdenActivity against a local
 * GraphServer, which the SDK reaches because its Facebook domain is pointed there. Engine
 * callbacks are observed as log entries under the eden tag. Each step triggers a call, then
 * awaitEngineCall idles the main looper and calls facebook.poll until a matching entry appears.
 * The log is cleared before steps so an earlier entry with the same prefix cannot satisfy a wait.
 */
package com.king.facebook.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.Settings;
import com.king.farmheroessupersaga.EdenActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.facebook.GraphServer;

/** FacebookLib and FacebookLike against the Graph stand-in, their callbacks reaching the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLibTest {
    /**
     * The token in this URL is the one setUp registers with the server, so signing in with it
     * succeeds without the login activity.
     */
    static final String SIGN_IN_URL = "fb123456789://authorize?access_token=token-ada&expires_in=3600";
    EdenActivity activity;
    GraphServer graph;
    FacebookLib facebook;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(EdenActivity.class).setup().get();
        graph = new GraphServer("target/graph-standin.p12", "standin");
        // Sends the SDK's Graph and dialog requests to the local server's port.
        Settings.setFacebookDomain(GraphServer.DOMAIN + ":" + graph.getPort());
        // The user record whose fields requestUser is checked against, with the two permissions
        // that refreshPermissions later finds.
        graph.addUser("token-ada", new JSONObject().put("id", "100").put("name", "Ada Lovelace").put("first_name", "Ada")
                .put("last_name", "Lovelace").put("link", "https://www.facebook.test/ada").put("username", "ada"),
                "public_profile", "publish_actions");
        facebook = new FacebookLib(555);
        facebook.setAppId("123456789");
        // Drops entries logged during setup, so only this test's engine calls are searched.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        facebook.destroy();
        graph.stop();
    }

    /** Runs the UI thread and the engine's poll until the engine got a call that starts with prefix. */
    String awaitEngineCall(String prefix) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about ten seconds, before failing with the requests the
        // server saw.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Both the main looper and facebook.poll are driven each round, since the awaited
            // entry may depend on either.
            facebook.poll();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("eden")) {
                if (item.msg.startsWith(prefix)) {
                    return item.msg;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no engine call " + prefix + "; graph saw " + graph.requests);
    }

    void signIn() throws InterruptedException {
        ShadowLog.clear();
        facebook.signIn(new String[] {"public_profile"}, SIGN_IN_URL, 11);
        // Success is a null error and code 0, followed by the caller's request id 11.
        assertEquals("FacebookLib.onOpenWithReadPermissions [null, 0, 11]", awaitEngineCall("FacebookLib.onOpenWithReadPermissions"));
        ShadowLog.clear();
    }

    /** Plays the login activity's part: the user cancels it, and its result reaches the game activity. */
    void cancelLogin() {
        // Takes the intent that started the login screen for a result and answers it with
        // RESULT_CANCELED and no data, so the cancellation reaches FacebookLib only through the
        // activity's result path.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
    }

    void awaitGraphRequest(String request) throws InterruptedException {
        // Same ten-second bound as awaitEngineCall, but only the looper runs, since the awaited
        // effect is a request the server records.
        for (int i = 0; i < 400 && !graph.requests.contains(request); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(graph.requests.toString(), graph.requests.contains(request));
    }

    @Test
    public void signInFromUrlThenUserGraphAndPermissions() throws Exception {
        // Request numbers are handed out in order from 0, even before sign-in; the POST and DELETE
        // below get 1 and 2.
        assertEquals(0, facebook.requestWithGraphPath("GET", "me", new String[0], new String[0], 10));
        signIn();
        assertTrue(facebook.isSessionValid());
        assertEquals("token-ada", facebook.getAccessToken());
        assertEquals(Settings.getSdkVersion() + "-v2.2", facebook.getSdkVersion());

        facebook.requestUser(12);
        String user = awaitEngineCall("FacebookLib.onRequestUserComplete");
        // Fields arrive as id, name, first name, last name, link and username, then the request id
        // and the raw JSON.
        assertTrue(user, user.startsWith("FacebookLib.onRequestUserComplete [100, Ada Lovelace, Ada, Lovelace, https://www.facebook.test/ada, ada, 12, {"));

        assertEquals(1, facebook.requestWithGraphPath("POST", "me/feed", new String[] {"message"}, new String[] {"Hello"}, 13));
        // The server assigns post id 100_1000, which the DELETE below removes.
        assertEquals("FacebookLib.onGraphComplete [1, {\"id\":\"100_1000\"}, 13]", awaitEngineCall("FacebookLib.onGraphComplete [1,"));
        assertEquals("Hello", graph.getObject("100_1000").getString("message"));
        assertEquals(2, facebook.requestWithGraphPath("DELETE", "100_1000", new String[0], new String[0], 14));
        awaitEngineCall("FacebookLib.onGraphComplete [2,");
        assertEquals(null, graph.getObject("100_1000"));

        // publish_actions is absent until refreshPermissions fetches the server's list; the fetch
        // is asynchronous, so the loop waits up to five seconds.
        assertFalse(facebook.hasPermissions(new String[] {"publish_actions"}));
        facebook.refreshPermissions();
        for (int i = 0; i < 200 && !facebook.hasPermissions(new String[] {"publish_actions"}); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(facebook.hasPermissions(new String[] {"public_profile", "publish_actions"}));
    }

    @Test
    public void graphErrorsReachEngine() throws Exception {
        // A URL without an access token fails with code 4 and this message.
        facebook.signIn(new String[] {"public_profile"}, "fb123456789://authorize", 20);
        assertEquals("FacebookLib.onOpenWithReadPermissions [Failed to create access token from url, 4, 20]",
                awaitEngineCall("FacebookLib.onOpenWithReadPermissions"));
        // A token the server does not know still opens the session; the rejection only shows when
        // requestUser asks the server.
        facebook.signIn(new String[] {"public_profile"}, "fb123456789://authorize?access_token=revoked&expires_in=0", 21);
        awaitEngineCall("FacebookLib.onOpenWithReadPermissions [null, 0, 21]");
        facebook.requestUser(22);
        assertEquals("FacebookLib.onRequestUserError [Invalid OAuth access token., 22]", awaitEngineCall("FacebookLib.onRequestUserError"));

        facebook.destroy();
        facebook = new FacebookLib(555);
        facebook.setAppId("123456789");
        signIn();
        facebook.requestWithGraphPath("GET", "no/such/path", new String[0], new String[0], 23);
        // The error carries the request number, the server's message and the request id.
        assertEquals("FacebookLib.onGraphError [1, Unknown path components: /no/such/path, 23]", awaitEngineCall("FacebookLib.onGraphError"));
    }

    @Test
    public void cancelledLoginAndReauthorizeComeBackThroughTheMultiplexer() throws Exception {
        // Reauthorizing with no session still starts the login activity, and its cancellation must
        // come back to the engine through the activity result path.
        facebook.reauthorizeForPublish(new String[] {"publish_actions"}, 30);
        shadowOf(Looper.getMainLooper()).idle();
        cancelLogin();
        // Cancellation is code 2 with an empty list of granted permissions.
        assertEquals("FacebookLib.onReauthorizeWithPublishPermissions [User canceled login, [], 2, 30]",
                awaitEngineCall("FacebookLib.onReauthorizeWithPublishPermissions"));
        ShadowLog.clear();

        facebook.signIn(new String[] {"public_profile"}, null, 31);
        shadowOf(Looper.getMainLooper()).idle();
        cancelLogin();
        assertEquals("FacebookLib.onOpenWithReadPermissions [User canceled login, 2, 31]",
                awaitEngineCall("FacebookLib.onOpenWithReadPermissions"));

        // The same cancellation is checked again once a session is open.
        signIn();
        ShadowLog.clear();
        facebook.reauthorizeForPublish(new String[] {"publish_actions"}, 41);
        shadowOf(Looper.getMainLooper()).idle();
        cancelLogin();
        assertEquals("FacebookLib.onReauthorizeWithPublishPermissions [User canceled login, [], 2, 41]",
                awaitEngineCall("FacebookLib.onReauthorizeWithPublishPermissions"));
    }

    @Test
    public void dialogCompletionReachesEngine() throws Exception {
        // Android grants the manifest's INTERNET permission at install; Robolectric does not.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        signIn();
        assertEquals(1, facebook.dialog("feed", new String[] {"link"}, new String[] {"https://www.facebook.test/farm"}, 51));
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String loaded = shadowOf(page).getLastLoadedUrl();
        // The page must target the v2.2 feed dialog with the session token as its first query
        // parameter.
        assertTrue(loaded, loaded.contains("/v2.2/dialog/feed?access_token=token-ada&"));
        assertTrue(loaded, loaded.contains("frictionless=0"));

        // Simulates the page redirecting to the success URL; its query parameters come back to the
        // engine as parallel key and value lists.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success?post_id=100_77");
        assertEquals("FacebookLib.onDialogComplete [1, [post_id], [100_77], 51]", awaitEngineCall("FacebookLib.onDialogComplete"));
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void likeInfoAndToggleReachListeners() throws Exception {
        signIn();
        facebook.refreshPermissions();
        for (int i = 0; i < 200 && !facebook.hasPermissions(new String[] {"publish_actions"}); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        FacebookLike like = new FacebookLike();
        like.addLikeListener(61);
        like.initLike("https://www.facebook.test/farm");
        // A fresh like reports not liked, count 0 and the social sentence, tagged with listener id
        // 61.
        assertEquals("FacebookLike.onLikeInfoUpdated [false, 0, 0 people like this., 61]", awaitEngineCall("FacebookLike.onLikeInfoUpdated"));

        // After the controller's reset, its updates still reach the listeners.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.facebook.sdk.LikeActionController.DID_RESET"));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowLog.clear();
        like.toggleLike();
        assertEquals("FacebookLike.onLikeInfoUpdated [true, 1, You like this., 61]", awaitEngineCall("FacebookLike.onLikeInfoUpdated"));
        // Listeners see the like first; the server's POST is awaited separately, and the stored
        // like object 1001 refers to object 1000.
        awaitGraphRequest("POST /v2.2/me/og.likes");
        assertEquals("1000", graph.getObject("1001").getString("object"));

        ShadowLog.clear();
        like.toggleLike();
        assertEquals("FacebookLike.onLikeInfoUpdated [false, 0, 0 people like this., 61]", awaitEngineCall("FacebookLike.onLikeInfoUpdated"));
        // Unliking deletes that same object 1001 on the server.
        awaitGraphRequest("DELETE /v2.2/1001");
        assertEquals(null, graph.getObject("1001"));

        like.removeLikeListener(61);
        ShadowLog.clear();
        like.requestLikeInfo();
        // Once the listener is removed, requestLikeInfo must produce no engine call.
        assertTrue(ShadowLog.getLogsForTag("eden").isEmpty());
        like.destroy();
    }

    @Test
    public void destroyClosesSessionAndLeavesMultiplexer() throws Exception {
        signIn();
        facebook.destroy();
        assertFalse(facebook.isSessionValid());
        assertEquals(null, facebook.getAccessToken());
        // After destroy, an activity result must no longer reach FacebookLib, checked by the
        // absence of its onActivityResult log line.
        activity.startActivityForResult(new Intent("any"), 5);
        shadowOf(activity).receiveResult(new Intent("any"), Activity.RESULT_OK, null);
        assertTrue(ShadowLog.getLogsForTag("FacebookLib").stream().noneMatch(item -> item.msg.equals("onActivityResult()")));
    }
}
