/*
 * Plays the new_order sound on the music stream at full volume, with repeating vibration, as an
 * alert. Each start requests audio focus and records the volume as it was. It plays only if focus
 * is granted; otherwise it tries again one second later. The focus listener pauses, resumes or
 * stops the alert as focus changes. stopAndRelease cancels any pending retry, gives up focus,
 * stops vibration, frees the player and puts back the recorded volume.
 */
package com.solrodor.racingcourier.utility;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.solrodor.racingcourier.R;

public class AlarmVibration {

    private Context mContext;
    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;
    private Vibrator mVibrator;
    private boolean isLooping;
    private Handler mHandler;

    private int mCurrentVolume;
    private int mMaxVolume;

    /**
     * A retry reuses the isLooping flag from the last start call.
     */
    Runnable retryStartRunnable = new Runnable() {
        @Override
        public void run() {
            start(isLooping);
        }
    };

    public AlarmVibration(Context context) {
        if (context == null) throw new RuntimeException("Context object can not be null");
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void start(boolean isLooping) {

        this.isLooping = isLooping;

        // The switch has only a default branch, so silent and vibrate ringer modes behave the same
        // as normal mode.
        switch (mAudioManager.getRingerMode()) {
            default:
                //audio focus
                int audioFocusResult = mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                try {
                    mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                } catch (Exception e) {
                    // -1 marks the volume as unknown, so resetVolume will leave the volume
                    // unchanged.
                    mCurrentVolume = -1;
                    e.printStackTrace();
                }

                // Each start replaces the player, so repeated starts or retries do not keep older
                // players alive.
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                }
                mMediaPlayer = MediaPlayer.create(mContext, R.raw.new_order);

                mMediaPlayer.setLooping(isLooping);
                boolean isSuccess = audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? true : false;
                // If focus is refused, the new player stays idle and start runs again after 1000
                // ms. Only stopAndRelease removes that pending retry.
                if (isSuccess) {
                    // 非重复，取消前必然播放完成，播完直接干掉
                    if (!isLooping) {
                        // A one-shot alert cleans up after itself when playback ends: the volume
                        // is restored and focus is given up.
                        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                stopAndRelease();
                            }
                        });
                    }
                    changeVolumeToMax();
                    mMediaPlayer.start();
                    continueVibrate();
                } else {
                    mHandler.postDelayed(retryStartRunnable, 1000);
                }
                break;
        }
    }

    /**
     * 持续震动
     */
    private void continueVibrate() {

        if (mVibrator != null) {
            mVibrator.cancel();
            // With pattern {700, 1000} and repeat index 0, the device waits 700 ms, vibrates for
            // 1000 ms, and repeats until cancel is called.
            long[] pattern = {700, 1000};
            mVibrator.vibrate(pattern, 0);

        }
    }

    private void pauseVibrate() {
        if (mVibrator != null) {
            mVibrator.cancel();
        }
    }

    private void pausePlay() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mMediaPlayer.seekTo(0);
        }
    }

    private void continuePlay() {
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    private synchronized void stopPlay() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

    public synchronized void stopAndRelease() {
        mHandler.removeCallbacks(retryStartRunnable);

        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        pauseVibrate();
        // Once this is null, later starts on this instance play sound without vibration.
        mVibrator = null;

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        resetVolume();
    }


    AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // A transient loss pauses the sound and rewinds it to 0, so a later gain replays it
            // from the start. A permanent loss stops the player instead.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                    focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {

                resetVolume();
                pausePlay();
                pauseVibrate();

            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {


                changeVolumeToMax();
                continueVibrate();
                continuePlay();

            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {

                resetVolume();
                stopPlay();
                pauseVibrate();
            }
        }
    };

    private void changeVolumeToMax(){
        try {
            // mMaxVolume is read in start, and flag 0 sets the volume without showing any volume
            // UI.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMaxVolume, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetVolume(){
        if (mCurrentVolume != -1) {
            try {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
