/*
 * Bridges native game code to an Android video surface: the public methods only store the request
 * in static fields and post a message to mHandler, and the handler then builds, plays or tears
 * down the player on its own thread. The call order is setActivity, setLayoutParent and
 * setQueueMessage, then initPlayer, then playMovie, and finally releasePlayer. Initialising puts a
 * full-size SurfaceView into the parent FrameLayout and wraps it in an SSMoviePlayer. Playback
 * events go back to native code through the shared queue message, as 1-based state codes.
 */
package kr.co.sysavan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.SSMoviePlayer;

public class SSGameMediaPlayer
{

    /**
     * Must be a FrameLayout, because the internal methods cast it to one in order to add and
     * remove the movie surface.
     */
    static View	mLayoutParent = null;
    static Activity mActivity = null;
    static SSMoviePlayer mMoviePlayer = null;
    static SurfaceView mSvMovie = null;
    static boolean mBGMode = false;


    public native static void		onSSGameMediaPlayerPlayState(int state);

    public interface SSMediaPlayerQueueMessage extends CommonGLQueueMessage
    {
    }
    /**
     * Every native state callback is wrapped in a Runnable and handed to this queue, so the native
     * method runs wherever the queue runs it rather than on the media thread.
     */
    static CommonGLQueueMessage mQueueMessage;

    public static void setQueueMessage(final CommonGLQueueMessage q)
    {
        mQueueMessage = q;
    }


    public static void setLayoutParent(View v)
    {
        mLayoutParent = v;
    }

    public static void setActivity(Activity a)
    {
        mActivity = a;
    }

    /**
     * Each constant's ordinal is used as Message.what, and the handler turns it back with
     * values()[what], so the order of these constants must not change.
     */
    enum Msg
    {
        InitPlayer,
        PlayMovie,
        ReleasePlayer
    }

    /**
     * If the activity or the parent view is missing, this returns quietly and nothing is queued;
     * otherwise the surface and the player are built later, when the handler takes the message.
     */
    public static void initPlayer(boolean isBGMode)
    {
        if( mLayoutParent == null || mActivity == null )
            return;
        
        mBGMode = isBGMode;
        mHandler.sendEmptyMessage(Msg.InitPlayer.ordinal());
    }

    static boolean mFromAsset = false;
    static String mUrl = ""; 
    static AssetFileDescriptor mAfd = null;
    /**
     * There is only one slot for a pending request, so if playMovie is called twice before the
     * handler runs, both queued messages play the second url.
     */
    public static void playMovie(String url, boolean fromAsset)
    {
        mUrl = url;
        mFromAsset = fromAsset;
        mHandler.sendEmptyMessage(Msg.PlayMovie.ordinal());
    }

    /**
     * The asset descriptor is closed first, then the surface is detached and the player is
     * released, and each reference is set to null so that a second call does nothing.
     */
    public static void releasePlayerInternal()
    {
    	if( mAfd != null )
        {
	      	try {
				mAfd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	      	mAfd = null;
        }

        if( mSvMovie != null )
        {
            ((FrameLayout) mLayoutParent).removeView(mSvMovie);
            mSvMovie = null;
        }

        if( mMoviePlayer != null )
        {
            mMoviePlayer.release();
            mMoviePlayer = null;
        }
    }

    public static void releasePlayer()
    {
        mHandler.sendEmptyMessage(Msg.ReleasePlayer.ordinal());
    }

    /**
     * The ordinal plus one is what native code receives, so Play is sent as 1 and Stop as 4.
     */
    enum EventState
    {
        EventStatePlay,
        EventStatePause,
        EventStateResume,
        EventStateStop,
    }

    /**
     * Relies on initPlayerInternal having created mMoviePlayer first; in the asset branch the
     * opened descriptor is kept in mAfd so that releasePlayerInternal can close it.
     */
    public static void playMovieInternal()
    {
    	if( mFromAsset )
    	{
    		try
    		{
                mAfd = mActivity.getResources().getAssets().
                        openFd(mUrl);
                mMoviePlayer.play(mAfd);
                mMoviePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp)
                    {
                        mQueueMessage.run(new Runnable() {
                            @Override
                            public void run() {
                                onSSGameMediaPlayerPlayState(EventState.EventStatePlay.ordinal()+1);
                            }
                        });
                    }
                });
    		}catch(Exception e){
    			
    		}
    	}
    	else
    	{
    		// For a url the play state 1 is not sent when the player is prepared but on every
    		// buffering update, so native code may receive it many times.
    		mMoviePlayer.play(mUrl);
            mMoviePlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent)
                {
                    mQueueMessage.run(new Runnable() {
                        @Override
                        public void run() {
                            onSSGameMediaPlayerPlayState(EventState.EventStatePlay.ordinal()+1);
                        }
                    });
                }
            });

    	}
    	
        // When playback completes, state 4 is sent for both sources.
        if( mMoviePlayer != null )
        {
            mMoviePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mQueueMessage.run(new Runnable() {
                        @Override
                        public void run() {
                            onSSGameMediaPlayerPlayState(EventState.EventStateStop.ordinal()+1);
                        }
                    });
                }
            });
        }
    }

    /**
     * Releasing first means that a repeated init replaces the surface and the player instead of
     * stacking a second SurfaceView in the parent.
     */
    public static void initPlayerInternal()
    {
        releasePlayerInternal();

        FrameLayout fl = (FrameLayout) mLayoutParent;
        ViewGroup.LayoutParams lParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mSvMovie = new SurfaceView(mActivity);

        mSvMovie.setLayoutParams(lParam);
        fl.addView(mSvMovie);

        mMoviePlayer = new SSMoviePlayer(mActivity,mSvMovie);
    }

    @SuppressLint("HandlerLeak")
    static Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            Msg mmsg = Msg.values()[msg.what];
            switch (mmsg)
            {
            case InitPlayer:
                initPlayerInternal();
                break;
            case PlayMovie:
                playMovieInternal();
                break;
            case ReleasePlayer:
                releasePlayerInternal();
                break;
            default:
                break;
            }
        }
    };

}
