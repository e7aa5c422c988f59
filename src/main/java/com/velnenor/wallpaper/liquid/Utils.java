package com.velnenor.wallpaper.liquid;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Class for containing functions used and shared within multiple classes.
 */
public class Utils {

    /**
     * Prefix added to asset names. Only setAssetPath changes it, and it is left as it was when the
     * logo flag is set.
     */
    private static String sAssetPath = "";
    private static boolean sHasLogo = false;

    /**
     * Returns whether the logo flag was set by the last call to
     * {@link #setAssetPath(Context, int, boolean)}.
     *
     * @return A boolean indicating whether this device has a logo or not.
     */
    public static boolean hasLogo() {
        return sHasLogo;
    }

    /**
     * Initializes the assets path using the R.bool.has_logo to determine if this device has a logo
     * or not, and checking if the assets folder exist for the given color.
     * <p>
     * Set useColorId to false if you only want to use a given assets color id cid chosen by the
     * application developer, otherwise set to true and the system will determine what cid to use
     * from the "ro.sony.color_id" system property.
     * <p>
     * If no cid folder matching the system property can be found it will fall back to the cid
     * folder matching the given assets color id instead.
     *
     * @param context
     *            The android service context.
     * @param assetColorId
     *            The assets color id used as a cid reference point.
     * @param useColorId
     *            Whether to check for a custom color id in the system properties or not.
     */
    public static void setAssetPath(Context context, int assetColorId, boolean useColorId) {
        // With the logo flag set, the method returns before touching sAssetPath, so any earlier
        // prefix is kept.
        if (context.getResources().getBoolean(R.bool.has_logo)) {
            sHasLogo = true;
            return;
        }
        sHasLogo = false;
        int colorId = assetColorId;
        // The system property may override assetColorId here. If the property cannot be read,
        // getCid returns assetColorId.
        if (useColorId) {
            colorId = getCid(assetColorId);
        }
        // Locale.ROOT keeps the digits ASCII under any default locale; for example, id 65 gives
        // "cid65/".
        sAssetPath = String.format(Locale.ROOT, "cid%d/", colorId);

        try {
            // If the folder for the chosen id is empty or cannot be listed, the path falls back to
            // assetColorId. That fallback folder is not checked.
            if (context.getAssets().list(sAssetPath).length == 0) {
                sAssetPath = String.format(Locale.ROOT, "cid%d/", assetColorId);
            }
        } catch (IOException ioe) {
            sAssetPath = String.format(Locale.ROOT, "cid%d/", assetColorId);
        }
    }

    /**
     * SystemProperties is reached by reflection. A missing method, or a RuntimeException from
     * lookup or invocation, returns colorId unchanged.
     */
    private static int getCid(int colorId) {
        int cid = colorId;
        Method getInt;
        try {
            getInt = ReflectionUtils.getMethod("android.os.SystemProperties", "getInt", int.class,
                    String.class, int.class);
            if (getInt == null)
                return cid;
            // colorId is also the default passed to getInt, so an unset property yields it.
            cid = ReflectionUtils.invokeMethod(getInt, null, null, Integer.class,
                    "ro.sony.color_id", colorId);
        } catch (RuntimeException re) {
            return cid;
        }

        return cid;
    }

    /**
     * Exception class used when a handle couldn't be successfully created or verified.
     */
    public static class InvalidHandleException extends Exception {
        public InvalidHandleException(String message) {
            super(message);
        }
    }

    /**
     * Exception class used when loading a bitmap fails.
     */
    public static class BitmapNotLoadedException extends Exception {
        public BitmapNotLoadedException(String message, Exception cause) {
            super(message, cause);
        }
    }

    /**
     * Function used for verifying that a handle has been successfully attained.
     *
     * @param handle
     *            The handle which should be verified.
     * @param name
     *            The name of the handle being verified.
     *
     * @return The unchanged handle, if it is valid.
     * @throws InvalidHandleException
     *             Thrown if the handle is negative.
     */
    public static int verifyHandle(int handle, String name)
            throws Utils.InvalidHandleException {
        // Only negative values are rejected, so 0 is returned as valid.
        if (handle < 0) {
            throw new InvalidHandleException(name);
        }
        return handle;
    }

    public static AssetFileDescriptor openFile(AssetManager assetManager, String fileName)
            throws IOException {
        // Always applies the color prefix, unlike loadTexture, where the prefix is optional.
        return assetManager.openFd(sAssetPath + fileName);
    }

    /**
     * Loads a {@link Bitmap} using the {@link AssetManager#open(String)} function.
     *
     * @param assetManager
     *            The asset manager, used when opening the resource.
     * @param path
     *            The name of the resource which should be loaded.
     * @param useColorIdPrefix
     *            Boolean to indicate if path should be added to sAssetPath (which includes
     *            color-id)
     *
     * @return A bitmap generated from the named resource.
     */
    public static Bitmap loadTexture(AssetManager assetManager, String path, boolean useColorIdPrefix)
            throws BitmapNotLoadedException {
        String fullPath = path;
        if (useColorIdPrefix) {
            fullPath = sAssetPath + path;
        }
        try (final InputStream is = assetManager.open(fullPath)) {
            // decodeStream returns null for data it cannot decode. That null is passed on rather
            // than turned into an exception.
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            // The message names the path without the color prefix.
            throw new BitmapNotLoadedException("Could not load bitmap: " + path, e);
        }
    }

    /**
     * Tries to create a new string from the specified raw data resource.
     *
     * @param context
     *            The service context.
     * @param resourceId
     *            The resource to create a string from.
     * @return The created string.
     * @throws IOException
     *             Thrown if the resource could not be read.
     */
    public static String loadStringFromRawResource(Context context, int resourceId)
            throws IOException {
        try (InputStream stream = context.getResources().openRawResource(resourceId)) {
            byte[] buffer = new byte[8 * 1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int read;

            // Reads in 8 KiB chunks and decodes once at the end, so UTF-8 characters split across
            // chunks stay intact.
            while ((read = stream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
