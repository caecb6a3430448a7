/*
 * Plays the default ringtone or notification sound together with a repeating vibration. Each ring
 * method first calls stopRing, so only one MediaPlayer is held in mMediaPlayer at a time, then
 * starts the vibration pattern before preparing the sound. Sound plays only when the matching
 * stream volume is above zero. Otherwise the method returns false, but the vibration keeps
 * running. Callers must call stopRing to release the player and cancel the vibration.
 */
package com.pelrinor.bluetoothservice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.valbelia.bluetooth.utils.Log;

public class FindMeRingManager {
    
    private static final String TAG = FindMeRingManager.class.getSimpleName();
    
    private Context mContext;
    private Vibrator mVibrator;
    private MediaPlayer mMediaPlayer;
    /**
     * Timings in milliseconds: no delay, 500 on, 1000 off, 500 on.
     */
    private long[] mPattern = {0, 500, 1000, 500};// 停止 开启 停止 开启
    
    public FindMeRingManager(Context context) {
        // Keeps the application context rather than the caller's, since it is used later for the
        // data source and the audio service.
        mContext = context.getApplicationContext();
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
    
    /**
     * 默认铃声
     */
    public boolean ring() {
        try {
            // Releases any earlier player first, so a repeated call doesn't leave the old one
            // playing.
            stopRing();
            vibrate();// 响铃加震动
            
            mMediaPlayer = new MediaPlayer();
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mMediaPlayer.setDataSource(mContext, uri);
            
            // 是否静音
            AudioManager audioManager = (AudioManager) mContext
                    .getSystemService(Context.AUDIO_SERVICE);
            // A zero ring volume means the phone is silenced, so no sound starts and false is
            // returned, while the vibration started above still runs.
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                // Looping is off, but this listener restarts playback each time the tone ends, so
                // the ringtone repeats until stopRing.
                mMediaPlayer.setOnCompletionListener(mediaPlayer -> mMediaPlayer.start());
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "ring() ", e);
        }
        return false;
    }
    
    /**
     * 默认通知铃声
     */
    public boolean ringNotification() {
        try {
            stopRing();
            vibrate();// 响铃加震动
            
            mMediaPlayer = new MediaPlayer();
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mMediaPlayer.setDataSource(mContext, uri);
            
            // 是否静音
            AudioManager audioManager = (AudioManager) mContext
                    .getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.prepare();
                // Unlike ring(), there is no completion listener, so the notification sound plays
                // once while the vibration keeps repeating.
                mMediaPlayer.start();
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "ringNotification() ", e);
        }
        return false;
    }
    
    /**
     * 停止铃声和震动
     */
    public void stopRing() {
        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                // Cleared so the next ring creates a fresh player and a later stopRing skips the
                // released one.
                mMediaPlayer = null;
            }
            stopVibrate();
        } catch (Exception e) {
            Log.w(TAG, "stopRing() ", e);
        }
    }
    
    /**
     * 震动
     * 
     * @param ms 时长
     */
    public void vibrate(int ms) {
        try {
            if (mVibrator != null) {
                mVibrator.vibrate(ms);
            }
        } catch (Exception e) {
            Log.w(TAG, "vibrate(int ms) ", e);
        }
    }
    
    /**
     * 间歇震动
     */
    public void vibrate() {
        try {
            if (mVibrator != null) {
                // Repeat index 0 loops the whole pattern until stopVibrate or stopRing cancels it.
                mVibrator.vibrate(mPattern, 0);
            }
        } catch (Exception e) {
            Log.w(TAG, "vibrate() ", e);
        }
    }
    
    /**
     * 停止震动
     */
    public void stopVibrate() {
        try {
            if (mVibrator != null) {
                mVibrator.cancel();
            }
        } catch (Exception e) {
            Log.w(TAG, "stopVibrate() ", e);
        }
    }
}
