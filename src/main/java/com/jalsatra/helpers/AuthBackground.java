/*
 * Plays four bundled videos one after another, in a loop, as a background on a TextureView. The
 * object acts as the view's surface listener. When the texture becomes available, it wraps the
 * texture in a Surface and builds a player from the head of the URI queue. On each completion, the
 * finished player is released and the next URI is polled; when the queue runs dry it is refilled
 * with all four, so playback cycles without end. Destroying the texture, or calling onDestroy,
 * stops and releases the current player.
 */
package com.jalsatra.helpers;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

import com.ralvovio.framework.FD;
import com.jalsatra.R;

import java.util.ArrayDeque;
import java.util.Queue;

public class AuthBackground implements TextureView.SurfaceTextureListener {

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private Activity activity;
    private TextureView textureView;
    /**
     * Drained by poll in initPlayer and refilled in the same order by initVideoQueue once empty.
     */
    private Queue<Uri> videos = new ArrayDeque<>();

    public AuthBackground(Activity activity, TextureView textureView) {
        this.activity = activity;
        this.textureView = textureView;

        this.initVideoQueue();
    }

    private void initVideoQueue() {
        // Each entry is an android.resource URI built from the package name and a raw resource id,
        // which MediaPlayer can open directly.
        videos.add(Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.auth_bg_1));
        videos.add(Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.auth_bg_2));
        videos.add(Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.auth_bg_3));
        videos.add(Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.auth_bg_4));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surface = new Surface(surface);
        this.initPlayer();
    }

    private void initPlayer() {
        try {
            // poll removes the head, so each call plays the video after the one before it.
            this.mediaPlayer = MediaPlayer.create(activity, videos.poll());

            this.mediaPlayer.setSurface(surface);
            // Looping stays off so that the completion listener fires and can move on to the next
            // video.
            this.mediaPlayer.setLooping(false);
            // This is the width the video takes when scaled to the view's height. For example, a
            // 1920x1080 video in a 1000 px tall view gives a ratio of about 1.78, so expectedSize
            // is about 1778 px.
            float video_ratio = (float) this.mediaPlayer.getVideoWidth() / (float) this.mediaPlayer.getVideoHeight();
            float expectedSize = video_ratio * textureView.getHeight();
            this.mediaPlayer.setOnCompletionListener(completionListener);
            this.mediaPlayer.setOnPreparedListener(mediaPlayer -> {
                // Scaling the view horizontally by expectedSize over the screen width keeps the
                // aspect ratio while filling the height; with a 1080 px wide screen, 1778 / 1080
                // gives a scale of about 1.65.
                textureView.setScaleX(expectedSize / FD.screen().width());
                mediaPlayer.start();
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The queue is refilled before polling, so the following initPlayer call finds a URI.
            if (videos.size() == 0) {
                initVideoQueue();
            }

            // The finished player is released before the next one is created, so only one player
            // holds the surface at a time.
            mp.release();
            initPlayer();
        }
    };

    public void onDestroy() {
        // The field is cleared after release, so a second call does nothing.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player and surface go with the texture; the next available texture starts anew.
        onDestroy();
        this.surface.release();
        // Returning true tells the TextureView that the SurfaceTexture can now be released.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
