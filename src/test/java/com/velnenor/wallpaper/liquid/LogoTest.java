/*
 * Tests the logo's timing apart from the engine, with mcc001 choosing the resources of a device
 * with a logo. initLogo builds the logo, places it at its resource position, and works out two
 * slide points from its width and the move factors. renderAfter moves mTime back before each
 * render, so the tests step through the delay, fade and slide without waiting. The asserted values
 * show alpha rising by one per second and stopping at 1: it starts at -2, reads -1 after one
 * second, 0.5 after another 1.5 and 1 after one more.
 */
package com.velnenor.wallpaper.liquid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The logo's delay, fade and slide, and hiding it on lock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class LogoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Logo mLogo;
    private float mRestX;
    /**
     * Slide start and middle points: the rest x plus the logo's width times each move factor.
     */
    private float mStartX;
    private float mMiddleX;

    @Before
    public void initLogo() throws Exception {
        Utils.setAssetPath(context, 64, false);
        mLogo = new Logo(context, new SurfaceView(context));
        mLogo.init();
        mRestX = context.getResources().getInteger(R.integer.logo_x);
        mLogo.setPosition(mRestX, context.getResources().getInteger(R.integer.logo_y));
        // The width is read only after init and setPosition have run.
        int width = ReflectionHelpers.getField(mLogo, "mWidth");
        mStartX = mRestX + width * Float.parseFloat(context.getString(R.string.logo_move_factor_1));
        mMiddleX = mRestX + width * Float.parseFloat(context.getString(R.string.logo_move_factor_2));
    }

    @Test
    public void waitsThenFadesInWhileSlidingToItsPlace() {
        renderAfter(1000); // two seconds of delay: still hidden
        assertEquals(-1f, alpha(), 0.05f);
        assertEquals(mRestX, x(), 0f);

        renderAfter(1500); // half way through the fade
        assertEquals(0.5f, alpha(), 0.05f);
        // The expected x is the quadratic Bézier from start through middle to rest at t = 0.5,
        // whose weights are 0.25, 0.5 and 0.25.
        assertEquals(0.25f * mStartX + 0.5f * mMiddleX + 0.25f * mRestX, x(), 1f);

        renderAfter(1000);
        // 1.5 + 1 = 2.5 seconds, which would carry alpha above 1, so the exact 1 shows that alpha
        // is capped.
        assertEquals(1f, alpha(), 0f);
        assertEquals(mRestX, x(), 0f);
    }

    @Test
    public void lockHidesItAndTheFadeStartsOverOnUnlock() {
        renderAfter(5000);
        mLogo.hide();
        // Five hidden seconds leave alpha at exactly -delay, so it does not advance while the logo
        // is hidden.
        renderAfter(5000);
        float delay = Float.parseFloat(context.getString(R.string.logo_fade_in_seconds)) - 1;
        assertEquals(-delay, alpha(), 0f);

        mLogo.show();
        // After show, the delay plus half a second brings alpha back to 0.5.
        renderAfter(delay * 1000 + 500);
        assertEquals(0.5f, alpha(), 0.05f);
    }

    @Test
    public void aLogoThatCannotBeLoadedIsNotShown() throws Exception {
        // A context whose assets hold no logo image.
        Context noLogoImage = new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                // The system assets lack the logo image, so init must fail quietly rather than
                // throw.
                return Resources.getSystem().getAssets();
            }
        };
        Logo logo = new Logo(noLogoImage, new SurfaceView(context));
        logo.init();
        assertFalse(ReflectionHelpers.getField(logo, "mInitialized"));
    }

    /** Draws a frame as if the given milliseconds had passed since the last one. */
    private void renderAfter(float millis) {
        // The cast drops any fraction of a millisecond.
        long last = System.currentTimeMillis() - (long) millis;
        ReflectionHelpers.setField(mLogo, "mTime", last);
        // A zeroed matrix is enough because only mAlpha and mPosition are checked.
        mLogo.render(new float[16]);
    }

    private float alpha() {
        return ReflectionHelpers.getField(mLogo, "mAlpha");
    }

    private float x() {
        return ReflectionHelpers.<float[]>getField(mLogo, "mPosition")[0];
    }
}
