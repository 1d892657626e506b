/*
 * Sets up the Android activity: it loads the eden native library, configures a splash screen and
 * immersive mode, then runs the superclass setup. Each lifecycle callback shown also forwards its
 * event to UsdkLifecycle, after the superclass call where there is one.
 */
package com.king.farmheroessupersaga;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.king.core.SplashViewBuilder;
import com.king.phoenix.usdk.lifecycle.LifecycleActivity;
import com.king.usdk.lifecycle.UsdkLifecycle;

@Keep
public class EdenActivity extends LifecycleActivity {
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Loaded first, so the native library is present before any superclass setup runs.
      System.loadLibrary("eden");
      super.setEnableImmersiveMode(true);

      // The logo and background are decoded from mipmap resources, with a scale of 0.6 in portrait
      // and 0.4 in landscape.
      setSplashView(new SplashViewBuilder(this)
              .logo(BitmapFactory.decodeResource(getResources(), R$mipmap.loading_logo))
              .background(BitmapFactory.decodeResource(getResources(), R$mipmap.orange_gradient_background))
              .portraitScale(0.6f)
              .landscapeScale(0.4f)
              .create());

      super.setEnableImmersiveMode(true);
      super.onCreate(savedInstanceState);
      // Runs after the superclass onCreate and receives the launching intent.
      UsdkLifecycle.onCreate(this.getIntent());
   }

   @Override
   public void onRestoreInstanceState(Bundle savedInstanceState) {
      // A null bundle means there is no saved state, so nothing is forwarded.
      if (savedInstanceState != null) {
         Intent intent = this.getIntent();
         // The saved state is merged into the activity's intent as extras, and that intent is then
         // passed again to UsdkLifecycle.onCreate.
         intent.putExtras(savedInstanceState);
         UsdkLifecycle.onCreate(intent);
      }
   }

   @Override
   public void onNewIntent(Intent newIntent) {
      super.onNewIntent(newIntent);
      UsdkLifecycle.onNewIntent(newIntent);
   }

   @Override
   public void onResume() {
      super.onResume();
      UsdkLifecycle.onResume();
   }

   @Override
   public void onStop() {
      super.onStop();
      UsdkLifecycle.onStop();
   }
}
