/*
 * Wraps one MediaPlayer for the object's lifetime and ties its display to a SurfaceView's surface
 * through the SurfaceHolder callback. The player's own listeners are set once in the constructor
 * and forward to the replaceable fields below, so swapping a listener never touches the
 * MediaPlayer. Calls go in the order play, then events, then release. After release the player
 * must not be used again.
 */
package kr.co.sysavan.ssgamelib;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import kr.co.sysavan.sspatcher.SSLog;

/**
 * Plays one movie at a time on a SurfaceView. play sets the source at once (an asset's descriptor
 * stays the caller's to close), prepares it and starts it when prepared. Listeners may be set
 * after play: each event reaches the listener set when it happens.
 */
public class SSMoviePlayer implements SurfaceHolder.Callback {
    private static final String TAG = "SSMoviePlayer";

    private final MediaPlayer mPlayer = new MediaPlayer();
    private MediaPlayer.OnPreparedListener mPreparedListener = null;
    private MediaPlayer.OnBufferingUpdateListener mBufferingListener = null;
    private MediaPlayer.OnCompletionListener mCompletionListener = null;

    public SSMoviePlayer(Activity activity, SurfaceView surfaceView) {
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        surfaceView.getHolder().addCallback(this);
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts before the caller's listener runs, so that listener already sees
                // a playing player.
                mp.start();
                if (mPreparedListener != null)
                    mPreparedListener.onPrepared(mp);
            }
        });
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (mBufferingListener != null)
                    mBufferingListener.onBufferingUpdate(mp, percent);
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mCompletionListener != null)
                    mCompletionListener.onCompletion(mp);
            }
        });
    }

    public void play(String url) {
        try {
            // reset returns the player to idle from any state, which setDataSource requires, so
            // play can be called again for the next movie.
            mPlayer.reset();
            mPlayer.setDataSource(url);
            // prepareAsync returns at once, and playback begins in the prepared callback set in
            // the constructor.
            mPlayer.prepareAsync();
        } catch (IOException e) {
            SSLog.e(TAG, "play " + url, e);
        }
    }

    public void play(AssetFileDescriptor afd) {
        try {
            mPlayer.reset();
            // Only the asset's region of the descriptor is read, given by its start offset and
            // length.
            mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mPlayer.prepareAsync();
        } catch (IOException e) {
            SSLog.e(TAG, "play asset", e);
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mPreparedListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mBufferingListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mCompletionListener = listener;
    }

    public void release() {
        mPlayer.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Video is drawn only while a surface exists.
        mPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The display is cleared when the surface goes, so the player holds no destroyed surface.
        mPlayer.setDisplay(null);
    }
}
