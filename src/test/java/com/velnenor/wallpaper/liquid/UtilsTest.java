/*
 * Checks which asset folder Utils.setAssetPath picks for a colour id. Each test compares the first
 * pixel of backup.png loaded through Utils.loadTexture with the prefix applied against that pixel
 * decoded directly from the expected folder. freshProcess clears the static sAssetPath first,
 * because Robolectric keeps statics between tests. The hardware id comes from the ro.sony.color_id
 * property.
 */
package com.velnenor.wallpaper.liquid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** Which asset folder Utils.setAssetPath picks for a colour id. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(Utils.class, "sAssetPath", "");
    }

    @Test
    public void fixedIdIgnoresTheHardwareId() throws Exception {
        ShadowSystemProperties.override("ro.sony.color_id", "165");
        // Passing false keeps the given id 65 even though the hardware reports 165, and there is
        // no logo without mcc001.
        Utils.setAssetPath(context, 65, false);
        assertFalse(Utils.hasLogo());
        assertEquals(pixel("cid65/"), prefixedPixel());
    }

    @Test
    public void hardwareIdFallsBackToTheOwnIdWhenItsFolderIsMissingOrItCannotBeRead() throws Exception {
        // One id has no cid99 folder and the other can't be parsed, yet both fall back to the
        // given 163; the message names the id that failed.
        for (String hardwareId : new String[] {"99", "not a number"}) {
            ShadowSystemProperties.override("ro.sony.color_id", hardwareId);
            Utils.setAssetPath(context, 163, true);
            assertEquals(hardwareId, pixel("cid163/"), prefixedPixel());
        }
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void deviceWithALogoReadsTheAssetRoot() throws Exception {
        ShadowSystemProperties.override("ro.sony.color_id", "165");
        // mcc001 marks a device with a logo, so files come from the asset root and the expected
        // folder is empty.
        Utils.setAssetPath(context, 64, true);
        assertTrue(Utils.hasLogo());
        assertEquals(pixel(""), prefixedPixel());
    }

    private int prefixedPixel() throws Exception {
        // Goes through Utils so the chosen prefix is applied to the plain file name.
        return Utils.loadTexture(context.getAssets(), "backup.png", true).getPixel(0, 0);
    }

    private int pixel(String folder) throws Exception {
        try (InputStream in = context.getAssets().open(folder + "backup.png")) {
            return BitmapFactory.decodeStream(in).getPixel(0, 0);
        }
    }
}
