/*
 * Keeps one shared MediaPlayer that plays local files, asset descriptors or urls, preferring a
 * downloaded copy of a url when one exists. Position is tracked by wall clock rather than read
 * from the player: mElapsedMs holds the time accumulated before the current run, mStartTime marks
 * when the current run began (0 while the clock is stopped), and the sum is capped by duration.
 * Each play method resets or recreates the player, moves mState through IDE, PREPARED and STARTED,
 * and installs completion and error listeners. Those listeners report to both the shared
 * PlaybackListener and the per-call PlayCallback. pause, resume, stop, seekTo and restart keep the
 * clock fields in step with the player.
 */
package com.pelbelor.fep.aphone.util;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.util.media.PlayerController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import zhl.common.utils.LogUtil;

public class MediaPlayerController implements PlayerController {

    /**
     * The holder class is initialized on the first getInstance call, and the JVM guarantees class
     * initialization runs once, so there is a single instance with no locking.
     */
    private static class SingletonHolder {

        private static final MediaPlayerController instance = new MediaPlayerController();
    }


    public static final MediaPlayerController getInstance() {

        return SingletonHolder.instance;
    }

    private PlaybackListener mListener;

    /**
     * release() sets this to null. The play methods create a new player when they find it null.
     */
    public MediaPlayer mPlayer;

    /**
     * Adds up the played time across pauses and seeks. getPosition adds the running time since
     * mStartTime on top of this value.
     */
    private long mElapsedMs = 0; // milliseconds

    private PlayerState mState = PlayerState.MEDIA_IDE;

    private long mStartTime = 0;

    /**
     * Length used to cap positions and seeks. It is set by the play methods.
     */
    private int duration = -1;

    private MediaPlayerController() {
        mPlayer = new MediaPlayer();
    }

    @Override
    public void setListener(PlaybackListener listener) {
        this.mListener = listener;
    }

    @Override
    public void release() {
        // The controller stays usable afterwards, because each play method builds a new player
        // when mPlayer is null.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mState = PlayerState.MEDIA_IDE;
        mElapsedMs = 0;
        mStartTime = 0;
        mListener = null;
    }

    @Override
    public void pause() {
        try {
            // This also covers a url that is still preparing. Clearing the prepared listener stops
            // the asynchronous prepare from starting playback after the pause.
            if (mPlayer != null && (mPlayer.isPlaying() || mState == PlayerState.MEDIA_PREPARED)) {
                mPlayer.setOnPreparedListener(null);
                if (mState == PlayerState.MEDIA_PREPARED) {
                    // A stream still preparing has not played yet; resume() starts it.
                    mElapsedMs = 0;
                } else {
                    mPlayer.pause();
                    // For example, a run started at t=1000 and paused at t=4000 adds 3000 ms.
                    // mStartTime then drops to 0, so the clock stays stopped until resume.
                    mElapsedMs += (System.currentTimeMillis() - mStartTime);
                }
                mStartTime = 0;
                mState = PlayerState.MEDIA_PAUSED;

                if (mListener != null) {
                    mListener.onPause();
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resume() {
        // Only a paused player resumes. mElapsedMs keeps the time already played, and the clock
        // restarts from now.
        if (mPlayer != null && mState.equals(PlayerState.MEDIA_PAUSED)) {
            mPlayer.start();
            mStartTime = System.currentTimeMillis();
            mState = PlayerState.MEDIA_STARTED;

            if (mListener != null) {
                mListener.onStart();
            }
        }
    }

    @Override
    public void stop() {
        if (mPlayer != null) {
            // Only STARTED and PAUSED call MediaPlayer.stop. A finished or still-preparing player
            // just has its prepared listener cleared, so a pending prepare cannot start it.
            if (mState.equals(PlayerState.MEDIA_STARTED) || mState.equals(PlayerState.MEDIA_PAUSED) || mState.equals(PlayerState.MEDIA_FINISHED) || mState.equals(PlayerState.MEDIA_PREPARED)) {
                mPlayer.setOnPreparedListener(null);

                if (mState.equals(PlayerState.MEDIA_STARTED) || mState.equals(PlayerState.MEDIA_PAUSED)) {
                    mPlayer.stop();
                }

                mState = PlayerState.MEDIA_STOPED;
                // Running time is added only while the clock runs. After a pause, mStartTime is 0,
                // so nothing more is added.
                mElapsedMs += mStartTime != 0 ? (System.currentTimeMillis() - mStartTime) : 0;

                if (mListener != null) {
                    mListener.onStop();
                }
            }
        }
    }

    /**
     * Requires mPlayer. Keeps the length the play method set, so positions and seeks stay capped
     * by it.
     */
    @Override
    public void restart() {
        // seekTo skips the seek unless 0 is below duration, but the clock below is reset to zero
        // either way.
        seekTo(0);
        mPlayer.start();
        mState = PlayerState.MEDIA_STARTED;
        mElapsedMs = 0;
        mStartTime = System.currentTimeMillis();
    }

    @Override
    public void reset() {
        // Like restart, this needs a player. mStartTime and duration keep their old values until
        // the next play method sets them.
        mPlayer.reset();
        mState = PlayerState.MEDIA_IDE;
        mElapsedMs = 0;
    }

    /**
     * Returns the cached length unless it is 0.
     */
    @Override
    public int getDuration() {
        // Before any play method runs, this returns the initial -1. While a url with time 0 is
        // preparing, duration is 0, so the player is asked instead.
        return duration != 0 ? duration : mPlayer.getDuration();
    }

    @Override
    public boolean isActive() {
        boolean ret = false;

        if (mPlayer != null) {
            try {
                // A url that is still preparing counts as active, so callers see it as busy before
                // any sound starts.
                if(mState == PlayerState.MEDIA_PREPARED || mPlayer.isPlaying()){
                    ret = true;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    public PlayerState getState() {
        return mState;
    }

    @Override
    public int getPosition() {

        int ret = 0;

        try {
            if (mPlayer != null && mPlayer.isPlaying()) {
                // For example, 3000 ms played before a resume 2000 ms ago, with duration 4000,
                // gives min(5000, 4000) = 4000. A stopped, finished or idle player reports 0.
                ret = (int) Math.min(mElapsedMs + System.currentTimeMillis() - mStartTime, duration);
            } else if (mState == PlayerState.MEDIA_PAUSED) {
                ret = (int) Math.min(mElapsedMs, duration);
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    @Override
    public void seekTo(int msec) {
        // Seeks at or beyond the known length are ignored. On a seek, the wall clock restarts from
        // the target, or waits for resume() while paused.
        if (mPlayer != null && msec < duration) {
            // The player seeks too, but positions reported here come from mElapsedMs, not from the
            // player.
            mPlayer.seekTo(msec);
            mElapsedMs = msec;
            if (mStartTime != 0) {
                mStartTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void setVolume(float level) {
        // This controller has no volume control, so every call throws.
        throw new UnsupportedOperationException("MediaPlayer no support");
    }

    @Override
    public void playFile(String path, final PlayCallback callback) {
        // Each play starts from an idle player: the existing one is reset, or a new one is created
        // after release().
        if (mPlayer != null) {
            mPlayer.reset();
            mState = PlayerState.MEDIA_IDE;
        } else {
            mPlayer = new MediaPlayer();
            mPlayer.reset();
            mState = PlayerState.MEDIA_IDE;
        }
        try {
            File file = new File(path);
            final FileInputStream inputStream = new FileInputStream(file);
            mPlayer.setDataSource(inputStream.getFD());
            // The player keeps its own copy of the descriptor, so the stream can be closed now.
            inputStream.close();
            // PREPARED is set before the synchronous prepare, so an error raised during prepare is
            // handled by an error listener that is already installed.
            mState = PlayerState.MEDIA_PREPARED;
            setupErrorListener();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mListener != null) {
                        mListener.onComplete();
                    }
                    if (callback != null) {
                        callback.onComplete();
                    }
                    // The state changes after both callbacks run, so during the callbacks getState
                    // still reports STARTED.
                    mState = PlayerState.MEDIA_FINISHED;
                }
            });
            // prepare() blocks the calling thread until the file is ready, and start follows at
            // once.
            mPlayer.prepare();
            mPlayer.start();
            // The length is read after start and caps getPosition and seekTo until the next play
            // method.
            duration = mPlayer.getDuration();
            mState = PlayerState.MEDIA_STARTED;
            mElapsedMs = 0;
            mStartTime = System.currentTimeMillis();
            if (mListener != null) {
                LogUtil.log("start", "start11");
                mListener.onStart();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // A missing file, or one that cannot be set or prepared, is reported as an immediate
            // completion so callers move on. The other exceptions are only logged, and no callback
            // fires.
            if (mListener != null) {
                mListener.onComplete();
            }
            if (callback != null) {
                callback.onComplete();
            }
            mState = PlayerState.MEDIA_FINISHED;
            e.printStackTrace();
        }
    }

    @Override
    public void playFileWithDuration(String path, int durationMs, final PlayCallback callback) {
        if (mPlayer != null) {
            mPlayer.reset();
            mState = PlayerState.MEDIA_IDE;
        } else {
            mPlayer = new MediaPlayer();
            mPlayer.reset();
            mState = PlayerState.MEDIA_IDE;
        }
        try {
            File file = new File(path);
            final FileInputStream inputStream = new FileInputStream(file);
            mPlayer.setDataSource(inputStream.getFD());
            inputStream.close();
            mState = PlayerState.MEDIA_PREPARED;
            setupErrorListener();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mListener != null) {
                        mListener.onComplete();
                    }
                    if (callback != null) {
                        callback.onComplete();
                    }
                    mState = PlayerState.MEDIA_FINISHED;
                }
            });
            mPlayer.prepare();
            mPlayer.start();
            // 0 means the file's own length. Any other value caps positions and seeks without
            // cutting playback short. For example, durationMs 5000 on an 8000 ms file keeps
            // getPosition at 5000 and ignores seekTo(6000).
            if (durationMs == 0) {
                duration = mPlayer.getDuration();
            } else {
                duration = durationMs;
            }
            mState = PlayerState.MEDIA_STARTED;
            mElapsedMs = 0;
            mStartTime = System.currentTimeMillis();
            if (mListener != null) {
                LogUtil.log("start", "start11");
                mListener.onStart();
            }
        } catch (IllegalArgumentException e) {
            LogUtil.log("IllegalArgumentException", "IllegalArgumentException");
            e.printStackTrace();
        } catch (IllegalStateException e) {
            LogUtil.log("IllegalStateException", "IllegalStateException");
            e.printStackTrace();
        } catch (IOException e) {
            LogUtil.log("IOException", "IOException");
            if (mListener != null) {
                mListener.onComplete();
            }
            if (callback != null) {
                callback.onComplete();
            }
            mState = PlayerState.MEDIA_FINISHED;
            e.printStackTrace();
        }
    }

    @Override
    public void setupErrorListener() {
        // Needs mPlayer to exist. The listener reads mState and calls stop() on this controller,
        // so it acts on whatever is playing when the error arrives.
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtil.log("MediaPlayerController", "Media Player error  " + what);
                // Only this code stops playback; any other error ends it as a completion.
                switch (what) {
                    // network failure
                    case 261:
                        ToastUtils.show(OwnApplicationLike.getAppContext(), "网络连接失败,请检查网络设置");
                        stop();
                        return true;
                }
                // Returning false makes MediaPlayer follow the error with OnCompletionListener,
                // so the listener and the callback hear that playback ended.
                mState = PlayerState.MEDIA_FINISHED;
                return false;
            }

        });
    }

    @Override
    public void playUrl(String url, final PlayCallback callback, int time) {
        // A local copy, when present, is played synchronously by playFileWithDuration with the
        // same time. With time 0, that path falls back to the file's own length.
        String path = DownloadManager.getLocalPath(2, 0L, url);
        if (FileUtils.exists(path)) {
            playFileWithDuration(path, time, callback);
        } else {
            if (mPlayer != null) {
                mPlayer.reset();
                mState = PlayerState.MEDIA_IDE;
            } else {
                mPlayer = new MediaPlayer();
                mState = PlayerState.MEDIA_IDE;
            }

            // An empty url ends at once through both callbacks and leaves the state IDE.
            if (TextUtils.isEmpty(url)) {
                if (mListener != null) {
                    mListener.onComplete();
                }
                if (callback != null) {
                    callback.onComplete();
                }
            } else {
                try {
                    // Set before preparing, so positions are capped while the stream loads.
                    // onPrepared replaces 0 with the stream's real length.
                    duration = time;
                    mPlayer.setDataSource(url);
                    mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Playback starts here once the stream is ready. pause and stop remove
                            // this listener, which keeps a stream stopped during preparation from
                            // starting.
                            mPlayer.start();
                            mElapsedMs = 0;
                            if (duration == 0) {
                                duration = mPlayer.getDuration();
                            }
                            LogUtil.log("prepare", mPlayer.getDuration() + "");
                            mStartTime = System.currentTimeMillis();
                            mState = PlayerState.MEDIA_STARTED;

                            if (mListener != null) {
                                mListener.onStart();
                            }
                        }
                    });
                    mState = PlayerState.MEDIA_PREPARED;
                    // This returns immediately. The state stays PREPARED until onPrepared moves it
                    // to STARTED.
                    mPlayer.prepareAsync();
                    setupErrorListener();
                    // Unlike the file methods, this completion listener leaves mState unchanged.
                    // Only the error listener marks a failed stream FINISHED.
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (mListener != null) {
                                mListener.onComplete();
                            }
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    });
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    // A url that cannot be set completes at once, as an empty one does.
                    if (mListener != null) {
                        mListener.onComplete();
                    }
                    if (callback != null) {
                        callback.onComplete();
                    }
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Plays a range of a file descriptor without closing afd here. Every exception is only logged,
     * and no callback fires on failure.
     */
    public void playAsset(AssetFileDescriptor afd, final PlayCallback callback) {
        if (mPlayer != null) {
            mPlayer.reset();
            mState = PlayerState.MEDIA_IDE;
        } else {
            mPlayer = new MediaPlayer();
            mState = PlayerState.MEDIA_IDE;
        }
        try {
            mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Unlike the file methods, prepare runs before the listeners are installed and before
            // the state becomes PREPARED.
            mPlayer.prepare();
            duration = mPlayer.getDuration();
            mState = PlayerState.MEDIA_PREPARED;
            setupErrorListener();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion records the full length as elapsed, but leaves the state STARTED.
                    mElapsedMs = duration;
                    if (mListener != null) {
                        mListener.onComplete();
                    }
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            });
            mPlayer.start();
            mElapsedMs = 0;
            mStartTime = System.currentTimeMillis();
            mState = PlayerState.MEDIA_STARTED;
            if (mListener != null) {
                mListener.onStart();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
