package com.king.farmheroessupersaga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.king.core.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EdenActivityTest {
    @Test
    public void startShowsSplashOverGameViewAndHandsIntentToEngine() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("origin", "launcher");
        ActivityController<EdenActivity> controller = Robolectric.buildActivity(EdenActivity.class, launch).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        assertEquals(2, root.getChildCount());
        assertTrue(root.getChildAt(0) instanceof GameView);
        assertTrue(ShadowLog.getLogsForTag("eden").get(0).msg.startsWith("UsdkLifecycle.onCreate [Intent { act=android.intent.action.MAIN"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("eden")) System.out.println(item.msg);
    }
}
