/*
 * Collects a logo, a background and two width scales through chained setters. create() then copies
 * them into a View that draws from those copies, so setter calls made afterwards do not change
 * views already created.
 */
package com.king.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

/**
 * Builds the splash view: the background fills it and the logo is centred, its width the view's
 * width times the scale of the current orientation.
 */
public class SplashViewBuilder {
    private final Context mContext;
    private Bitmap mLogo;
    private Bitmap mBackground;
    private float mPortraitScale = 1f;
    private float mLandscapeScale = 1f;

    public SplashViewBuilder(Context context) {
        mContext = context;
    }

    public SplashViewBuilder logo(Bitmap logo) {
        mLogo = logo;
        return this;
    }

    public SplashViewBuilder background(Bitmap background) {
        mBackground = background;
        return this;
    }

    public SplashViewBuilder portraitScale(float scale) {
        mPortraitScale = scale;
        return this;
    }

    public SplashViewBuilder landscapeScale(float scale) {
        mLandscapeScale = scale;
        return this;
    }

    public View create() {
        final Bitmap logo = mLogo;
        final Bitmap background = mBackground;
        final float portraitScale = mPortraitScale;
        final float landscapeScale = mLandscapeScale;
        return new View(mContext) {
            @Override
            protected void onDraw(Canvas canvas) {
                int width = getWidth();
                int height = getHeight();
                if (background != null) {
                    // A null source rect stretches the whole bitmap over the view, so the
                    // background ignores its own aspect ratio.
                    canvas.drawBitmap(background, null, new RectF(0, 0, width, height), null);
                }
                if (logo != null) {
                    // Orientation is read on every draw, so a rotation switches the scale without
                    // rebuilding the view; any orientation other than landscape uses the portrait
                    // scale.
                    boolean landscape = getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE;
                    float logoWidth = width * (landscape ? landscapeScale : portraitScale);
                    // Height keeps the logo's aspect ratio: a 200x100 logo at scale 0.5 in a
                    // 1080-wide view is 540 wide and 270 tall.
                    float logoHeight = logoWidth * logo.getHeight() / logo.getWidth();
                    float left = (width - logoWidth) / 2;
                    // Centring that 540x270 logo in a 1080x1920 view gives left (1080-540)/2 = 270
                    // and top (1920-270)/2 = 825.
                    float top = (height - logoHeight) / 2;
                    canvas.drawBitmap(logo, null, new RectF(left, top, left + logoWidth, top + logoHeight), null);
                }
            }
        };
    }
}
