package com.velnenor.wallpaper.liquid;

import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

/**
 * This allows playing of a mp4 video asset, and exposes the playing via the texture provided in
 * {@link VideoPlayer#init(int)}.
 * <p>
 * For each video play should always be preceded by a call to {@link VideoPlayer#init(int)}.
 */
class VideoPlayer extends Renderable implements SurfaceTexture.OnFrameAvailableListener {

    private static final boolean DEBUG = false;

    private final String mLogTag;

    private enum StreamState {
        PLAYING,
        STOPPED,
        REWINDING
    }

    private enum StreamCondition {
        FINE, // Good enough.
        NEEDS_RESTART, // Restarted on the next update
        NEEDS_LAZY_RESTART // Restarted on the next play
    }

    /**
     * Written by the handler thread through onResourcesLost and read on the GL thread in update
     * and bind.
     */
    private volatile StreamCondition mStreamCondition = StreamCondition.FINE;
    private final AssetManager mAssetManager;

    private final GLSurfaceView mView;
    private VideoHandler mVideoHandler = null;

    /**
     * Records the intended play state across init, so a rebuilt player resumes playback when this
     * is set.
     */
    private volatile boolean mIsPlaying = false;
    private volatile boolean mNewFrameAvailable = false;

    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private final float[] mUvTransform = new float[16];
    private int mTextureHandle;
    private final String mAssetFile;

    private VideoStream mVideoStream = null;

    /**
     * Default constructor.
     *
     * @param assetManager
     *            Used to access the video asset.
     * @param assetFile
     *            The name of the file containing the mp4 video.
     * @param view
     *            The current view.
     * @param videoShader
     *            the shader that will render the video
     * @param videoQuad
     *            the quad that the video will play on
     */
    public VideoPlayer(AssetManager assetManager, String assetFile, GLSurfaceView view,
            VideoShader videoShader, IndexedQuad videoQuad) {
        super(videoShader, videoQuad);
        mLogTag = "VideoPlayer(" + assetFile + ")";
        mAssetManager = assetManager;
        mAssetFile = assetFile;
        mView = view;
    }

    /**
     * Initiates the video playback with the video asset and the specified texture. Any previous
     * state is reset first.
     */
    public synchronized void init(int videoTextureHandle) {
        // Disposes of the old handler thread and releases the surfaces and stream before new ones
        // are built on the given texture.
        reset();

        mTextureHandle = videoTextureHandle;
        mSurfaceTexture = new SurfaceTexture(mTextureHandle);
        mSurfaceTexture.setOnFrameAvailableListener(this);

        mSurface = new Surface(mSurfaceTexture);

        // The stream decodes into mSurface, which feeds mSurfaceTexture, which writes into the
        // external texture mTextureHandle.
        mVideoStream = new VideoStream(mAssetFile, mAssetManager, mSurface);

        mStreamCondition = StreamCondition.FINE;

        mVideoHandler = new VideoHandler();
        // Runs on the handler thread. A play message queued after this sets PLAYING before the
        // rewind's REWINDING_MESSAGE runs, so that message then does nothing.
        mVideoHandler.rewind();
        if (mIsPlaying) {
            mVideoHandler.play();
        }
    }

    /**
     * Resets the video player
     */
    public synchronized void reset() {
        // dispose joins the handler thread, so no queued message can touch the stream while it is
        // released below.
        if (mVideoHandler != null) {
            mVideoHandler.dispose();
            mVideoHandler = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mVideoStream != null) {
            mVideoStream.release();
            mVideoStream = null;
        }
    }

    /**
     * Returns the texture containing the video rendered by this {@link VideoPlayer}.
     *
     * @return The video texture handle.
     */
    public int getTextureHandle() {
        return mTextureHandle;
    }

    public synchronized void update() {
        // updateTexImage has to run on the thread that owns the GL context. Frames are therefore
        // latched here rather than in onFrameAvailable.
        if (mSurfaceTexture != null && mNewFrameAvailable) {
            mNewFrameAvailable = false;
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mUvTransform);
        }

        // NEEDS_RESTART, set when resources were lost before any frame was shown, rebuilds
        // everything on the next update. resetStream always returns true.
        if (mStreamCondition == StreamCondition.NEEDS_RESTART) {
            mIsPlaying = resetStream();
        }
    }

    /**
     * While the stream condition is anything but FINE, the shader draws the backup bitmap instead
     * of the video.
     */
    @Override
    public synchronized void bind(float[] mvpMatrix) {
        ((VideoShader) mShader).setUvTransform(mUvTransform);
        ((VideoShader) mShader).useBackup(mStreamCondition != StreamCondition.FINE);
        super.bind(mvpMatrix);

        // The video uses texture unit 1, which matches the uTexture sampler VideoShader sets to 1.
        // Unit 0 is kept for the backup bitmap.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureHandle);
    }

    /**
     * Rebuilds the handler thread and stream on the same texture. Called from update and play.
     */
    private boolean resetStream() {
        init(mTextureHandle);
        mView.requestRender();
        return true;
    }

    /**
     * Prepares the video for a future playing. This will ready the stream to start at the
     * beginning.
     */
    public synchronized void prepare() {
        if (mVideoHandler != null) {
            mVideoHandler.rewind();
        }
    }

    /**
     * Plays the video from the current playing position.
     */
    public synchronized void play() {
        mIsPlaying = true;
        // Rebuilds a lost stream before playing. init already queues play because mIsPlaying is
        // true, and the extra play queued below is ignored once the state is PLAYING.
        if (mStreamCondition != StreamCondition.FINE && !resetStream()) {
            return;
        }

        // Order the stream to start pumping, we don't request a redraw, as the OpenGL visuals has
        // not yet changed.
        if (mVideoHandler != null) {
            mVideoHandler.play();
        }
    }

    /**
     * Stops the playing of the video.
     */
    public synchronized void stop() {
        // Stop is only sent to a FINE stream; a lost stream was already set STOPPED by the
        // handler.
        if (mVideoHandler != null && mStreamCondition == StreamCondition.FINE) {
            mVideoHandler.stop();
        }
        mIsPlaying = false;
    }

    private void onResourcesLost(boolean hasRenderedOneFrame) {
        // If a frame was already shown, or the loss came during a rewind, the restart waits for
        // the next play and playback is marked stopped. Otherwise it happens on the next update.
        // Both cases request a render so bind switches to the backup image.
        if (hasRenderedOneFrame) {
            mStreamCondition = StreamCondition.NEEDS_LAZY_RESTART;
            mIsPlaying = false;
        } else {
            mStreamCondition = StreamCondition.NEEDS_RESTART;
        }
        mView.requestRender();
    }

    private void onPlayingComplete() {
        mIsPlaying = false;
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // May be called on any thread. It only flags the frame, and update latches the frame on
        // the GL thread.
        mNewFrameAvailable = true;

        if (mView != null) {
            mView.requestRender();
        }
    }

    protected VideoHandler getVideoHandler() {
        return mVideoHandler;
    }

    /**
     * A wrapping handler class bridging VideoStream interactions back and forth with the gl-thread.
     */
    protected class VideoHandler implements Handler.Callback,
            VideoStream.OnStreamResourcesLostListener {

        private Handler mHandler;

        private StreamState mStreamState = StreamState.STOPPED;
        // indicates that the stream has lost its resources. This could happen multiple times
        // ahead of reconnecting.
        private boolean mResourcesLost = false;

        /**
         * Creates a private handler thread.
         */
        public VideoHandler() {
            mHandler = createHandler();
            mVideoStream.setOnStreamResourcesLostListener(this);

            rewindStream();
        }

        /**
         * Orders the stream to be started playing as of the current playhead.
         */
        public void play() {
            getValidHandler().sendEmptyMessage(Constants.PLAY_MESSAGE);
        }

        /**
         * Orders the stream to fall idle, and leaves the playhead untouched.
         */
        public void stop() {
            getValidHandler().sendEmptyMessage(Constants.STOP_MESSAGE);
        }

        /**
         * Orders the stream to be rewound to its beginning.
         */
        public void rewind() {
            getValidHandler().sendEmptyMessage(Constants.REWIND_MESSAGE);
        }

        /**
         * Disposes of the handler;
         */
        public void dispose() {
            // Drops queued messages and quits the looper, then waits for the thread to end so no
            // message runs afterwards. An interrupt ends the wait early without any report.
            try {
                mHandler.removeCallbacksAndMessages(null);
                mHandler.getLooper().quit();
                mHandler.getLooper().getThread().join();
            } catch (InterruptedException e) {
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            // The advance messages requeue themselves, so only a state change or a cleared queue
            // ends those loops.
            switch (msg.what) {
                case Constants.PLAY_MESSAGE: { // Start playing (from current position)
                    if (mStreamState != StreamState.PLAYING) {
                        mVideoStream.start();
                        changeState(StreamState.PLAYING);
                        getValidHandler().sendEmptyMessage(Constants.ADVANCE_MESSAGE);
                    }
                }
                    break;

                case Constants.STOP_MESSAGE: { // Stop rendering
                    mVideoStream.stop();
                    changeState(StreamState.STOPPED);
                }
                    break;

                case Constants.ADVANCE_MESSAGE: { // Advance
                    if (mStreamState == StreamState.PLAYING) {
                        mVideoStream.advance();
                        if (!mVideoStream.reachedEndOfStream()) {
                            getValidHandler().sendEmptyMessage(Constants.ADVANCE_MESSAGE);
                        } else {
                            // After a resource loss the state is already STOPPED, so completion is
                            // not reported.
                            if (!mResourcesLost) {
                                onPlayingComplete();
                                changeState(StreamState.STOPPED);
                                mVideoStream.stop();
                            }
                        }
                    }
                }
                    break;

                case Constants.REWIND_MESSAGE: { // Rewind
                    rewindStream();
                    changeState(StreamState.REWINDING);
                    // Request Advance, so as to properly cancel the sequence when queued up;
                    getValidHandler().sendEmptyMessage(Constants.REWINDING_MESSAGE);
                }
                    break;

                case Constants.REWINDING_MESSAGE: { // Advance if still rewinding.
                    if (mStreamState == StreamState.REWINDING) {
                        // Repeats until advance returns true, then rewinds again and leaves the
                        // stream STOPPED at its start.
                        if (!mVideoStream.advance()) {
                            getValidHandler().sendEmptyMessage(Constants.REWINDING_MESSAGE);
                        } else {
                            rewindStream();
                            changeState(StreamState.STOPPED);
                        }
                    }
                }
                    break;
                default:
                    break;
            }
            return true;
        }

        private void rewindStream() {
            mVideoStream.rewind();
        }

        private void changeState(StreamState streamState) {
            mStreamState = streamState;
        }

        @Override
        public void onStreamResourcesLost() {
            // Reacts only once per handler because the flag is never cleared; only a new handler
            // from init reacts again. Clearing the queue breaks the advance loop.
            if (!mResourcesLost) {
                mResourcesLost = true;
                VideoPlayer.this.onResourcesLost(mVideoStream.hasRenderedOneFrame()
                        || mStreamState == StreamState.REWINDING);
                getValidHandler().removeCallbacksAndMessages(null);
                changeState(StreamState.STOPPED);
            }
        }

        protected Handler getCurrentHandler() {
            return mHandler;
        }

        private Handler getValidHandler() {
            // If the looper thread has ended, for example after dispose, a new thread is started
            // so later messages are not dropped.
            if (!mHandler.getLooper().getThread().isAlive()) {
                mHandler = createHandler();
            }
            return mHandler;
        }

        private Handler createHandler() {
            HandlerThread handlerThread = new HandlerThread("VideoHandlerThread");
            handlerThread.start();
            return new Handler(handlerThread.getLooper(), this);
        }
    }
}
