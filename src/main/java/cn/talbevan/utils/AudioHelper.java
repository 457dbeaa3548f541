package cn.talbevan.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import cn.talbevan.childmind.base.controller.BaseApplication;

/**
 * Short sounds: files under assets/ and local audio files. Each call starts a new MediaPlayer and
 * returns it, so the caller can listen for its end. The players are kept until stopAllSound or
 * releasAllSound releases them.
 *
 * A sound that cannot be played still gives a player: it plays nothing and reports its end at once
 * to a completion listener set on it, so code waiting for the end goes on.
 */
public class AudioHelper {

    private static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    /**
     * Plays assets/&lt;assetName&gt;, e.g. "launch.mp3".
     */
    public static MediaPlayer playAssetSound(String assetName) {
        Context context = BaseApplication.getInstance();
        MediaPlayer player = new MediaPlayer();
        AssetFileDescriptor afd = null;
        try {
            afd = context.getAssets().openFd(assetName);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.prepare();
            player.start();
            track(player);
            return player;
        } catch (Exception e) {
            LogOut.err("asset sound failed: " + assetName);
            LogOut.err(e);
            player.release();
            return silent();
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Plays a local file given as a path or a file:// / content:// address.
     */
    public static MediaPlayer playSound(String pathOrUri) {
        if (StringUtils.isEmpty(pathOrUri)) {
            return silent();
        }
        Uri uri = pathOrUri.contains("://") ? Uri.parse(pathOrUri) : Uri.fromFile(new java.io.File(pathOrUri));
        return playSound(uri);
    }

    public static MediaPlayer playSound(Uri uri) {
        if (uri == null) {
            return silent();
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(BaseApplication.getInstance(), uri);
            player.prepare();
            player.start();
            track(player);
            return player;
        } catch (Exception e) {
            LogOut.err("sound failed: " + uri);
            LogOut.err(e);
            player.release();
            return silent();
        }
    }

    /**
     * Stops and releases every sound started here.
     */
    public static void stopAllSound() {
        List<MediaPlayer> copy;
        synchronized (players) {
            copy = new ArrayList<MediaPlayer>(players);
            players.clear();
        }
        for (MediaPlayer player : copy) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (Exception ignored) {
            }
            try {
                player.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Releases every sound started here (the spelling is the callers').
     */
    public static void releasAllSound() {
        stopAllSound();
    }

    private static MediaPlayer silent() {
        MediaPlayer player = new SilentPlayer();
        track(player);
        return player;
    }

    private static void track(MediaPlayer player) {
        synchronized (players) {
            players.add(player);
        }
    }

    /**
     * Stands in for a sound that could not be played: its completion listener is called right
     * after it is set.
     */
    private static class SilentPlayer extends MediaPlayer {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void setOnCompletionListener(final OnCompletionListener listener) {
            super.setOnCompletionListener(listener);
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCompletion(SilentPlayer.this);
                    }
                });
            }
        }

        @Override
        public boolean isPlaying() {
            return false;
        }
    }
}
