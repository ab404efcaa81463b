/*
 * Plays PCM audio from a PcmSource through an Android AudioTrack, with a volatile integer state as
 * the shared control signal. play stores the source and listener and starts a new PlayThread
 * handed this player. pause, resume and stop only change state and touch no audio objects.
 * prepAudioPlayer builds the track lazily and rebuilds it when the stream type changes; release
 * frees it under a private lock.
 */
package com.iflytek.aipsdk.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.util.Logs;

public class PcmPlayer {

	/**
	 * 音频播放器
	 */
	AudioTrack audioTrack = null;
	/**
	 * PCM音源
	 */
	PcmSource source = null;
	/**
	 * 上下文
	 */
	Context context = null;
	/**
	 * 当前音频播放线程
	 */
	PlayThread playThread = null;
	/**
	 * 播放状态监听器
	 */
	PlayListener listener = null;
	/**
	 * 播放状态：0 未开始，2 暂停，3 播放中，4 已停止
	 */
	volatile int state = 0;
	/**
	 * 播放器类型
	 */
	private int streamType = AudioManager.STREAM_MUSIC;
	/**
	 * 音频焦点
	 */
	boolean audioFocus = true;
	/**
	 * 是否需要请求焦点
	 */
	boolean focusRequested = false;

	boolean prepared = false;

	/**
	 * Monitor held by release so stopping, releasing and clearing the track happen as one step.
	 */
	private Object lock = new Object();

	/**
	 * 创建PCMPlayer
	 */
	public PcmPlayer(Context ctx) {
		// Leaves streamType at STREAM_MUSIC and focusRequested false.
		context = ctx;
	}

	/**
	 * Minimum buffer size in bytes for the current source; the track itself is given twice this.
	 */
	int bufferSize;

	private void createAudioTrack() throws Exception {
		Logs.d("AIPSDK", "[" + Thread.currentThread().getName()
				+ "][PcmPlayer][createAudio] [Line "
				+ Thread.currentThread().getStackTrace()[2].getLineNumber()
				+ "] createAudio start");

		int sampleRate = source.getSampleRate();
		int channentConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int format = AudioFormat.ENCODING_PCM_16BIT;

		// 缓冲区大小
		bufferSize = AudioTrack.getMinBufferSize(sampleRate, channentConfig,
				format);

		// Frees the previous native track before it is replaced.
		if (audioTrack != null) {
			release();
		}

		Logs.d("AIPSDK", "[" + Thread.currentThread().getName()
				+ "][PcmPlayer][createAudio] [Line "
				+ Thread.currentThread().getStackTrace()[2].getLineNumber()
				+ "] createAudio || mStreamType = " + streamType
				+ " mBufferSize=" + bufferSize);
		// Doubled buffer: a minimum of 1280 bytes gives the track 2560.
		audioTrack = new AudioTrack(streamType, sampleRate, channentConfig,
				format, bufferSize * 2, AudioTrack.MODE_STREAM);

		if (bufferSize == AudioTrack.ERROR_BAD_VALUE
				|| bufferSize == AudioTrack.ERROR) {
			throw new Exception();
		}

		Logs.d("AIPSDK", "[" + Thread.currentThread().getName()
				+ "][PcmPlayer][createAudio] [Line "
				+ Thread.currentThread().getStackTrace()[2].getLineNumber()
				+ "] createAudio end");
	}

	public void release() {
		synchronized (lock) {
			if (null != audioTrack) {
				// stop is called only while playing, before release.
				if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					audioTrack.stop();
				}
				audioTrack.release();
				// Clearing the field makes the next prepAudioPlayer call build a new track.
				audioTrack = null;
			}

			Logs.d("AIPSDK", "[" + Thread.currentThread().getName()
					+ "][PcmPlayer][release] [Line "
					+ Thread.currentThread().getStackTrace()[2].getLineNumber()
					+ "] mAudioTrack released");
		}
	}

	/**
	 * 准备播放，音频流类型改变时重新创建AudioTrack
	 */
	final void prepAudioPlayer() throws Exception {
		// Rebuilds when there is no track or its stream type differs from streamType.
		if (null == audioTrack
				|| audioTrack.getStreamType() != this.streamType) {
			Logs.d("AIPSDK", "[" + Thread.currentThread().getName()
					+ "][PcmPlayer][prepAudioPlayer] [Line "
					+ Thread.currentThread().getStackTrace()[2].getLineNumber()
					+ "] prepAudioPlayer || audiotrack stream type is change.");
			this.createAudioTrack();
		}
	}

	/**
	 * 音频焦点变化监听器
	 */
	AudioManager.OnAudioFocusChangeListener focusListener = new AudioFocusChangeListener(
			this);

	/**
	 * 播放器的Handler
	 */
	Handler handler = new PlayerHandler(this, Looper.getMainLooper());

	public int getState() {
		// Volatile read, so callers on other threads see the latest value.
		return state;
	}

	int frameCount = 0;

	public PcmPlayer(Context ctx, int streamType, boolean requestFocus) {
		context = ctx;
		this.streamType = streamType;
		this.focusRequested = requestFocus;
	}

	/**
	 * 恢复播放
	 * 
	 * @return 如果播放器已经停止或正在播放，则返回false
	 */
	public boolean resume() {
		// Only a not-started or paused player moves to playing here.
		if (state == 4 || state == 3)
			return false;

        state=3;
		return true;
	}

	public boolean play(PcmSource data, PlayListener l) {
		Logs.d("AIPSDK", "[" + Thread.currentThread().getName()
				+ "][PcmPlayer][play] [Line "
				+ Thread.currentThread().getStackTrace()[2].getLineNumber()
				+ "] play mPlaytate= " + state
				+ ",mAudioFocus= " + audioFocus);
		// 只有在已停止、未开始或播放中的状态下，或没有播放线程时，才能开始播放
		if (state != 4 && state != 0
				&& state != 3 && playThread != null)
			return false;

		source = data;
		listener = l;

		// Each accepted call starts a fresh thread.
		playThread = new PlayThread(this);
		playThread.start();

		return true;
	}

	public boolean pause() {
		// Only a playing player can be paused.
		if (state != 3) {
			return false;
		}
		state = 2;
		return true;
	}

	public void stop() {
        // Only sets the flag; the track is not released here.
        state = 4;
	}

}
