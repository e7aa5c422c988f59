package com.velnenor.wallpaper.liquid;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Handles a stream of video. The object is initialized with a render target surface which data is rendered to.
 */
public class VideoStream {
    private final String mLogTag;
    private static final boolean DEBUG = false;
    private final AssetManager mAssetManager;
    private final String mAssetFile;
    private final Surface mSurface;

    private MediaExtractor mMediaExtractor;
    private MediaCodec mMediaCodec;
    private MediaFormat mMediaFormat;
    private OnStreamResourcesLostListener mOnStreamResourcesLostListener = null;
    private boolean mConfigured = false;
    private boolean mInEos = false;
    private boolean mOutEos = false;
    /**
     * -1 marks that no frame has been timed yet; start() resets it so the next output frame
     * re-anchors the clock.
     */
    private long mStartTimeNanos = -1;

    /**
     * Creates a new VideoStream which hooks up to the surface given. The data source of the stream
     * is read from the assets when an asset manager is given, otherwise it is opened as a path.
     *
     * @param dataSourceFileNameUri path to the asset file.
     * @param mediaSurface          the target surface where the video is decoded to.
     */
    public VideoStream(final String dataSourceFileNameUri, final AssetManager assetManager, final Surface mediaSurface) {
        mLogTag = "VideoStream(" + dataSourceFileNameUri + ")";
        mAssetManager = assetManager;
        mAssetFile = dataSourceFileNameUri;
        mSurface = mediaSurface;
    }

    /**
     * Creates a suitable media codec for video streaming based on media format the mime contains "video/".
     *
     * @return A MediaCodec for video streaming or NULL if no codec or track could be found
     * @exception IOException If the codec cannot be created.
     */
    private MediaCodec createMediaCodec() throws IOException {
        final int trackCount = mMediaExtractor.getTrackCount();
        for (int trackIdx = 0; trackIdx < trackCount; trackIdx++) {
            // Overwritten for every track scanned, so after a video match this holds the selected
            // track's format, which configure() hands to the codec.
            mMediaFormat = mMediaExtractor.getTrackFormat(trackIdx);
            String mime = mMediaFormat.getString(MediaFormat.KEY_MIME);
            // A track without a MIME type ends the search; the null return makes configure()
            // report the stream as lost.
            if (mime == null) {
                mMediaExtractor.release();
                return null;
            }
            if (mime.contains("video/")) {
                mMediaExtractor.selectTrack(trackIdx);
                return MediaCodec.createDecoderByType(mime);
            }
        }
        return null;
    }

    /**
     * Set an OnStreamResourcesLostListener for this stream. The listener method will be called if any of
     * the underlying stream resources is lost due to decoder trouble or resources reclaimed.
     */
    public void setOnStreamResourcesLostListener(final OnStreamResourcesLostListener listener) {
        mOnStreamResourcesLostListener = listener;
    }

    /**
     * Release the data source and the decoder.
     */
    public void release() {
        if (mMediaCodec != null) {
            mMediaCodec.release();
            mMediaCodec = null;
        }
        if (mMediaExtractor != null) {
            mMediaExtractor.release();
            mMediaExtractor = null;
        }
    }

    /**
     * Check if the decoder has reached the end of the stream. For local data sources this is when
     * the last frame leaves the decoder.
     *
     * @return True if the end of the video stream has been reached.
     */
    public boolean reachedEndOfStream() {
        // The stream counts as finished only once the end flag has been queued on input and has
        // also come out of the decoder.
        return mInEos && mOutEos;
    }

    /**
     * Check if the decoder has already decoded at least one frame and has set a start time. This
     * can be useful for checking if something has been rendered to a GL texture or not.
     *
     * @return True if a frame has been decoded.
     */
    public boolean hasRenderedOneFrame() {
        return mStartTimeNanos > 0;
    }

    private boolean configure() {
        if (!mConfigured) {
            try {
                mMediaExtractor = new MediaExtractor();
                if (mAssetManager != null) {
                    try (AssetFileDescriptor fileDescriptor = Utils.openFile(mAssetManager, mAssetFile)) {
                        mMediaExtractor.setDataSource(fileDescriptor);
                    }
                } else {
                    mMediaExtractor.setDataSource(mAssetFile);
                }
                mMediaCodec = createMediaCodec();
            } catch (final IOException e) {
                onStreamResourcesLost();
                return false;
            }

            if (mMediaCodec == null) {
                onStreamResourcesLost();
                return false;
            }

            try {
                // Flag 0 configures a decoder, and giving a surface sends decoded frames to it
                // rather than to readable output buffers.
                mMediaCodec.configure(mMediaFormat, mSurface, null, 0 /* decoder */);
                mMediaCodec.start();
            } catch (final IllegalArgumentException
                    | IllegalStateException
                    | MediaCodec.CryptoException e) {
                onStreamResourcesLost();
                return false;
            }

            // Set only after start() succeeds, so every failure path above leaves the stream
            // unconfigured and released.
            mConfigured = true;
        }
        return true;
    }

    private void onStreamResourcesLost() {
        // Cleared before release so the next configure() builds a fresh extractor and codec
        // instead of using nulled fields.
        mConfigured = false;
        release();
        if (mOnStreamResourcesLostListener != null) {
            mOnStreamResourcesLostListener.onStreamResourcesLost();
        }
    }

    /**
     * Start the decoder from the start of the stream.
     */
    public void start() {
        // The configure() result is ignored; on failure the listener has already been told and
        // advance() returns false.
        configure();
        mStartTimeNanos = -1;
        mInEos = false;
        mOutEos = false;
    }

    /**
     * Stop the decoder if it's currently running and release all data.
     */
    public void stop() {
        if (mConfigured) {
            try {
                mMediaCodec.stop();
            } catch (final IllegalStateException e) {
                // This already releases and nulls everything, so the release() below does nothing
                // in that case.
                onStreamResourcesLost();
            }
            release();
            mConfigured = false;
            mInEos = false;
            mOutEos = false;
        }
    }

    /**
     * Rewind back to the start of the stream to reload the video stream again
     */
    public void rewind() {
        try {
            if (configure()) {
                // rewind
                mMediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
                mMediaCodec.flush();
            }
        } catch (final IllegalStateException e) {
            onStreamResourcesLost();
        }
    }

    /**
     * Advance to the next frame in the video and sleep the thread to simulate current FPS.
     * The first frame will start immediately, but the next frames will be delayed according to
     * their presentation time.
     *
     * @return True if a frame has been decoded.
     */
    public boolean advance() {
        if (!mConfigured) {
            return false;
        }

        try {
            if (!mInEos) {
                // The dequeue timeout is in microseconds.
                final int timeout = 2000; // 2 ms
                final int inputBufferId = mMediaCodec.dequeueInputBuffer(timeout);
                if (inputBufferId >= 0) {
                    final ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputBufferId);
                    if (inputBuffer != null) {
                        int size = mMediaExtractor.readSampleData(inputBuffer, 0);
                        // A negative size means no samples are left; an empty buffer carrying the
                        // end-of-stream flag is queued instead.
                        if (size < 0) {
                            mInEos = true;
                            size = 0;
                        }
                        final long presentationTimeUs = mMediaExtractor.getSampleTime();
                        mMediaCodec.queueInputBuffer(
                                inputBufferId, 0, size, presentationTimeUs,
                                mInEos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        mMediaExtractor.advance();
                    }
                }
            }

            if (!mOutEos) {
                final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Zero polls without blocking; try-again and format or buffer change results are
                // negative and fall through to return false.
                final int timeout = 0;
                final int outputBufferId = mMediaCodec.dequeueOutputBuffer(bufferInfo, timeout);
                if (outputBufferId >= 0) {
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        mOutEos = true;
                    }

                    // Microseconds to nanoseconds, e.g. 40,000 us becomes 40,000,000 ns.
                    final long sleepTimeNanos = bufferInfo.presentationTimeUs * 1000;

                    if (mStartTimeNanos < 0) {
                        // The first frame anchors the clock at its own timestamp, so it shows at
                        // once; a frame at 40,000 us then waits until 40 ms after it.
                        mStartTimeNanos = System.nanoTime() - sleepTimeNanos;
                    }
                    final long timeToSleep = mStartTimeNanos + sleepTimeNanos - System.nanoTime();

                    if (timeToSleep > 0) {
                        try {
                            // Split into whole milliseconds and a nanosecond remainder below
                            // 1,000,000, e.g. 12,345,678 ns sleeps 12 ms plus 345,678 ns.
                            Thread.sleep(
                                    timeToSleep / 1000000 /*ms*/, (int) (timeToSleep % 1000000) /*ns*/);
                        } catch (final InterruptedException e) {
                        }
                    }
                    // Released only after the sleep, so the frame reaches the surface at its
                    // scheduled time.
                    mMediaCodec.releaseOutputBuffer(outputBufferId, true /* render */);

                    return true;
                }
            }
        } catch (final IllegalStateException e) {
            // Both end flags are set so reachedEndOfStream() reports true after a decoder failure.
            mInEos = true;
            mOutEos = true;
            onStreamResourcesLost();
            mStartTimeNanos = -1;
        }
        return false;
    }

    /**
     * A listener that is used to detect resource loss due to e.g. resource reclaims or
     * decoder malfunction.
     */
    public interface OnStreamResourcesLostListener {
        /**
         * Will be called if the VideoStream resources are lost due to e.g. resource reclaims.
         */
        void onStreamResourcesLost();
    }
}
