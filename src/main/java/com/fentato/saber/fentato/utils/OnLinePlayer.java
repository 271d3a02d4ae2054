/*
 * Streams one audio URL through a single MediaPlayer, built once in the constructor and reused
 * across plays. Each playback start goes through playNet, which resets the player and prepares it
 * asynchronously, so audio begins only when MyPreparedListener fires, optionally seeking to a
 * saved offset. callIsComing and callIsDown share playPosition to stop on an incoming call and
 * later resume near the same point.
 */
package com.fentato.saber.fentato.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

public class OnLinePlayer implements MediaPlayer.OnBufferingUpdateListener {
    public MediaPlayer mediaPlayer;    //媒体播放器
    private String audioUrl;      //音频路径
    private int playPosition = 0;
    private boolean pause;

    public OnLinePlayer(String audioUrl,
                        MediaPlayer.OnCompletionListener onCompletionListener,
                        MediaPlayer.OnErrorListener onErrorListener) {
        this.audioUrl = audioUrl;

        try {
            //要对MediaPlayer的参数进行设置
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(onCompletionListener);
            mediaPlayer.setOnErrorListener(onErrorListener);
            mediaPlayer.setOnBufferingUpdateListener(this);
        } catch (Exception e) {
            Log.e("MainActivity", "error", e);
        }
    }

    public void play() {
        playNet(playPosition);
    }

    /**
     * Toggles between paused and playing and returns true when left paused; if the player is
     * neither playing nor paused by this method, for example before preparation finishes, nothing
     * changes and false is returned.
     */
    public boolean pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            pause = true;
        } else if (pause){
            mediaPlayer.start();
            pause = false;
        }
        return pause;
    }

    public void callIsComing() {
        //如果正在播放我们就记录当前的播放位置以便恢复播放
        if (mediaPlayer.isPlaying()) {
            playPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
        }
    }

    public void callIsDown() {
        if (playPosition > 0) {
            playNet(playPosition);
            // Cleared after the listener has captured the offset, so a later play() starts from
            // the beginning rather than the interrupted point.
            playPosition = 0;
        }
    }

    public void stop() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * 通过onPrepared播放
     */
    private final class MyPreparedListener implements
            MediaPlayer.OnPreparedListener {
        /**
         * Copy of the offset taken when playback was requested, so later changes to the outer
         * field do not affect this preparation.
         */
        private int playPosition;

        public MyPreparedListener(int playPosition) {
            this.playPosition = playPosition;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            mediaPlayer.start();
            if (playPosition > 0) {
                mediaPlayer.seekTo(playPosition);
            }
        }
    }

    private void playNet(int playPosition) {
        try {
            mediaPlayer.reset();//重置为初始状态
            mediaPlayer.setDataSource(audioUrl);
            mediaPlayer.prepareAsync();//进行缓冲
            mediaPlayer.setOnPreparedListener(new MyPreparedListener(playPosition));//注册一个监听器
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.d("MainActivity", "onBufferingUpdate: " + percent);
    }

    public void replay() {
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
    }
}
