/*
 * Plays local audio files with one MediaPlayer per loaded path and reports progress and completion
 * twice: as MUSIC_ACTION broadcasts and as MusicEvents on the event bus, both tagged with
 * musicType. newInstance replaces a static instance and stops the previous one's progress loop.
 * play reloads only when the path differs from currentPath, then starts a ProgressThread that
 * sends position updates while the player is playing. A loop ends when running is cleared or a
 * newer thread replaces it in progressThread, so starting a new thread retires the old one.
 */
package com.pelbelor.fep.aphone.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.pelbelor.fep.aphone.event.MusicEvent;

import java.io.File;
import java.io.IOException;

import messaging.bus.core.EventDispatcher;

public class MusicPlayer {

    /**
     * Holds the most recent player, so that newInstance can stop that player's progress loop
     * before replacing it.
     */
    private static MusicPlayer instance;

    public MediaPlayer player = new MediaPlayer();

    private volatile ProgressThread progressThread = new ProgressThread();

    /**
     * The last position read, which getCurrentPosition updates on each call.
     */
    private long lastPosition = 0L;

    private boolean running = true;

    private String currentPath = "";

    private int musicType = 0;

    private Context context;

    private MusicPlayer() {
    }

    /**
     * Each call returns a new player. Exceptions from Thread.stop are ignored, since the old loop
     * exits anyway once it sees running cleared.
     */
    public static MusicPlayer newInstance(Context context, int musicType) {
        if (instance != null) {
            try {
                instance.running = false;
                instance.progressThread.stop();
            } catch (Exception e) {
            }
        }
        MusicPlayer musicPlayer = new MusicPlayer();
        musicPlayer.context = context;
        musicPlayer.musicType = musicType;
        instance = musicPlayer;
        return musicPlayer;
    }

    public boolean play(String path) {
        // A null path is rejected with a toast and false, before the player is touched.
        if (path == null) {
            ToastUtils.show(context, "文件不存在，无法播放");
            return false;
        }

        try {
            // 与当前文件不同时重新加载
            if (!path.trim().equals(currentPath.trim())) {
                try {
                    player.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                player = new MediaPlayer();
                // Cleared before loading, so a missing file or a failed prepare does not leave the
                // path marked as loaded.
                currentPath = "";
                File file = new File(path);
                if (!file.isFile() || !file.exists()) {
                    ToastUtils.show(context, "文件不存在，无法播放");
                    return false;
                }
                player.reset();
                player.setDataSource(path);

                // Synchronous, so when play returns true the file is loaded and playing.
                player.prepare();

                currentPath = path;
            }
            player.start();
            startProgressThread();
            // The listeners are installed on each call, after start, and replace the previous ones
            // on this player.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopProgressThread();

                    // 语音类型不同，发不一样的广播
                    Intent intent = new Intent("MUSIC_ACTION");
                    intent.putExtra("T", "C");

                    // 发送广播标记 音乐类型
                    intent.putExtra("musicType", musicType);

                    context.sendBroadcast(intent);

                    // Clearing the path makes the next play of the same file reload it from the
                    // start.
                    currentPath = "";
                    // 通过事件总线发送消息
                    EventDispatcher.getInstance().dispatch(new MusicEvent(MusicEvent.MusicEventType.PLAYCOMPLETE, musicType));
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    stopProgressThread();

                    ToastUtils.show(context, "播放失败");
                    try {
                        mp.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 放回false的时候调用OnCompletionListener 反之则不调用
                    return false;
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Callbacks from a player that has since been replaced are ignored.
                    if (mp == player) {
                        mp.start();
                    }
                }
            });
            return true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when setDataSource, prepare or start throws. The path stays cleared, so a retry
        // reloads.
        return false;
    }

    private void stopProgressThread() {
        try {
            running = false;
            progressThread.stop();
        } catch (Exception e) {
        }
    }

    private void startProgressThread() {
        running = true;
        // A fresh thread each time. Any older loop sees progressThread is no longer itself and
        // exits.
        progressThread = new ProgressThread();
        progressThread.start();
    }

    public void togglePause() {
        if (player.isPlaying()) {
            stopProgressThread();
            player.pause();
        } else {
            // Resuming also restarts the progress loop, since pausing ended it.
            player.start();
            startProgressThread();
        }
    }

    public int getDuration() {
        if (player != null) {
            return player.getDuration();
        }
        return -1;
    }

    public void stop() {
        stopProgressThread();
        // Clearing the path makes the next play reload the file rather than restart this stopped
        // player.
        currentPath = "";
        player.stop();
    }

    public void release() {
        // The path is cleared, so a later play reloads, and that reload also replaces the released
        // player.
        currentPath = "";
        if (player != null) {
            player.stop();
            player.reset();
            player.release();

            stopProgressThread();
        }
    }

    public boolean isPlaying(String path) {
        // True only for the loaded path while it is playing. Comparing trimmed paths matches
        // play's own check.
        if (player != null && path.trim().equals(currentPath.trim())) {
            return player.isPlaying();
        }
        return false;
    }

    public long getCurrentPosition() {
        if (player != null) {
            lastPosition = player.getCurrentPosition();
            return lastPosition;
        }
        return -1;
    }

    public void seekTo(int ms) {
        player.seekTo(ms);
    }

    public int getMusicType() {
        return musicType;
    }

    /**
     * Polls the player and publishes each position as a broadcast with T set to P and as a PLAYING
     * event, both carrying musicType.
     */
    class ProgressThread extends Thread {
        @Override
        public void run() {
            // Exceptions are swallowed, so the loop keeps running until running is cleared or a newer
            // thread replaces it.
            while (running && progressThread == this) {
                try {
                    if (player != null && player.isPlaying()) {
                        // 发广播通知音乐播放进度
                        Intent intent = new Intent("MUSIC_ACTION");

                        // 发送广播标记 音乐类型
                        intent.putExtra("musicType", musicType);

                        // 播放中
                        intent.putExtra("T", "P");

                        // The position is read separately for the broadcast and for the event, so
                        // the two may differ by a few milliseconds.
                        intent.putExtra("progress", getCurrentPosition());
                        context.sendBroadcast(intent);
                        EventDispatcher.getInstance().dispatch(new MusicEvent(MusicEvent.MusicEventType.PLAYING,(int) getCurrentPosition(), musicType));

                        // A 20 ms pause between updates gives roughly 50 updates a second while
                        // playing.
                        Thread.sleep(20);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public String getCurrentPath() {
        return currentPath;
    }

}
