package com.velnenor.wallpaper.liquid;

/**
 * Helper class for all global application constants
 */
public class Constants {
    /** Video action state when playing the unlock animation. */
    public static final int PLAY_MESSAGE = 0;
    /** Video action state when stopping the unlock animation. */
    public static final int STOP_MESSAGE = 1;
    /** Video action state when rewinding the unlock animation. */
    public static final int REWIND_MESSAGE = 3;
    /** Video action state when advancing the unlock animation. */
    public static final int ADVANCE_MESSAGE = 2;
    /** Video action state when the unlock animation is reversed/rewinding. */
    public static final int REWINDING_MESSAGE = 4;
}
