package com.velvador.photostudio.utils.video;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Plays one looping video in a PlayerView for as long as a lifecycle lives: paused while the
 * lifecycle is paused, released when it is destroyed.
 */
public class VideoPlayerManager implements DefaultLifecycleObserver {

    public final Lifecycle lifecycle;
    @Nullable
    public final PlayerView playerView;
    @Nullable
    public final VideoPlayerFactory$PlayerEventsListener listener;
    @Nullable
    public SimpleExoPlayer player;

    public VideoPlayerManager(@NonNull Lifecycle lifecycle, @NonNull Context context, @Nullable PlayerView playerView,
                              @Nullable Uri uri, float volume, @Nullable VideoPlayerFactory$PlayerEventsListener listener) {
        this.lifecycle = lifecycle;
        this.playerView = playerView;
        this.listener = listener;
        if (playerView == null || uri == null) return;
        SimpleExoPlayer player = VideoPlayerFactory.createPlayer(context, uri, volume, true, listener);
        if (listener instanceof VideoPlayerFactory$SimplePlayerEventsListener) {
            final VideoPlayerFactory$SimplePlayerEventsListener simple = (VideoPlayerFactory$SimplePlayerEventsListener) listener;
            simple.onPreviewVisibilityChanged(true);
            player.addListener(new Player.Listener() {
                private boolean ready;

                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_READY && !ready) {
                        ready = true;
                        simple.onReady();
                    }
                }

                @Override
                public void onRenderedFirstFrame() {
                    simple.onPreviewVisibilityChanged(false);
                }
            });
        }
        this.player = player;
        playerView.setPlayer(player);
        lifecycle.addObserver(this);
    }

    public VideoPlayerManager(@NonNull Lifecycle lifecycle, @NonNull Context context, @Nullable PlayerView playerView,
                              @Nullable String url, float volume, @Nullable VideoPlayerFactory$PlayerEventsListener listener) {
        this(lifecycle, context, playerView, url == null ? null : Uri.parse(url), volume, listener);
    }

    public void setVolume(float volume) {
        if (player != null) player.setVolume(volume);
    }

    public void pause() {
        if (player != null) player.setPlayWhenReady(false);
    }

    public void resume() {
        if (player != null) player.setPlayWhenReady(true);
    }

    public void stopPlayback() {
        if (player != null) player.stop();
    }

    public void release() {
        lifecycle.removeObserver(this);
        if (player != null) {
            if (playerView != null) playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        resume();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        pause();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        release();
    }
}
