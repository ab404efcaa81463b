/*
 * Feeds decoded PCM chunks to a QCloudTTSPcmPlayer from one worker thread, so only that thread
 * touches the player, which is not thread-safe. enqueue and the worker share a
 * LinkedBlockingQueue, and forceStop interrupts the worker and empties the queue. The sample rate
 * and exception handler should be set before enqueue starts a worker, because the worker reads
 * mPcmSampleRate whenever it creates a player and the handler is attached only at thread start.
 * When the worker exits it releases its player, clears mPlayThread if it still points at itself,
 * and reports through the listener.
 */
package com.tencent.tts.opus;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.util.Log;

import com.tencent.tts.pcm.QCloudTTSPcmPlayer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays queued PcmData chunks in order on one background thread, started by the first enqueue
 * while no such thread runs. The thread ends after a chunk marked last or on interrupt. It then
 * releases the player and calls onPlayerStop.
 */
public class QCloudTTSOpusPlayer {
    private static final String TAG = "QCloudTTSOpusPlayer";

    private int mPcmSampleRate;
    private BlockingQueue<PcmData> mPcmQueue = new LinkedBlockingQueue<>();
    /**
     * Volatile because enqueue, forceStop and the worker each read or write it from different
     * threads; null means no worker is recorded.
     */
    private volatile Thread mPlayThread;
    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;
    private QCloudTTSOpusPlayerListener listener;

    public QCloudTTSOpusPlayer(QCloudTTSOpusPlayerListener listener) {
        this.listener = listener;
    }

    public void setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        mUncaughtExceptionHandler = uncaughtExceptionHandler;
    }

    public void setPcmSampleRate(int sampleRate) {
        mPcmSampleRate = sampleRate;
    }

    public void enqueue(PcmData pcm) {
        // PcmPlayer是非线程安全的，所以这里始终只用到mPlayThread这一个线程来播放
        mPcmQueue.add(pcm);

        // A worker is started only when none is recorded; otherwise the running worker picks the
        // new chunk up from the queue.
        if (mPlayThread == null) {
            mPlayThread = new Thread(new Runnable() {
                // Owned by the worker thread alone; it is null before preparing and after each
                // release, which makes the next loop pass build a fresh player.
                QCloudTTSPcmPlayer mPlayer;

                @Override
                public void run() {
                    Log.d(TAG, getThreadLogPrefix() + "start");
                    long startTime = System.currentTimeMillis();
                    int prepareFailCount = 0;
                    int playId = 0;
                    while (!Thread.currentThread().isInterrupted()) {
                        /** 创建Player */
                        if (!preparePlayerIfNeeded()) {
                            releasePlayer();
                            // Failures are counted over the thread's whole life and never reset,
                            // so the sixth one ends the thread with an exception, which goes to
                            // mUncaughtExceptionHandler when one was set.
                            prepareFailCount++;
                            if (prepareFailCount > 5) {
                                releasePlayer();
                                throw new RuntimeException("prepare player fail too many times, abort.");
                            }
                            Log.w(TAG, getThreadLogPrefix() + "prepare player fail, retry.");
                            // Retries at once, with no delay between attempts.
                            continue;
                        }
                        PcmData pcmData;
                        try {
                            // 阻塞等待，直到队列中有数据或线程被中断
                            pcmData = mPcmQueue.take();
                        } catch (InterruptedException e) {
                            // take clears the interrupt flag when it throws, so the while
                            // condition would not see forceStop; breaking here is what ends the
                            // thread.
                            e.printStackTrace();
                            Log.d(TAG, getThreadLogPrefix() + "force stop");
                            break;
                        }
                        if (pcmData == null) {
                            Log.w(TAG, getThreadLogPrefix() + "mPcmQueue.take() == null, nothing to play");
                            continue;
                        }
                        try {
                            short[] pcm = pcmData.getPcm();
                            //播放接口
                            if (pcm != null) {
                                mPlayer.play(pcm);
                                Log.d(TAG, getThreadLogPrefix() + "play #" + playId);
                            } else {
                                Log.d(TAG, getThreadLogPrefix() + "play #" + playId + " fail, pcm == null !!");
                            }
                            // A chunk marked last is played first, or skipped if it has no
                            // samples, and either way it stops the thread.
                            if (pcmData.isLastOne()) {
                                Log.d(TAG, getThreadLogPrefix() + "finish all task, will stop");
                                break;
                            }
                            playId++;
                        } catch (QCloudTTSPcmPlayer.AudioTrackException e) {
                            e.printStackTrace();
                            releasePlayer();
                        }
                    }
                    releasePlayer();
                    // Once this thread is done, the next enqueue starts a new one.
                    if (mPlayThread == Thread.currentThread()) {
                        mPlayThread = null;
                    }
                    // Runs on the worker thread after the field is cleared, so an enqueue made
                    // from onPlayerStop starts a new worker.
                    notifyPlayerStop();

                    long usedTime = System.currentTimeMillis() - startTime;
                    Log.d(TAG, getThreadLogPrefix() + "stop, ran " + usedTime + " ms");
                }

                // Creates and prepares a mono 16-bit player at mPcmSampleRate only when none
                // exists; returns false when prepare threw, since the catch has already released
                // it.
                boolean preparePlayerIfNeeded() {
                    if (mPlayer == null) {
                        mPlayer = new QCloudTTSPcmPlayer();
                        try {
                            mPlayer.prepare(AudioManager.STREAM_MUSIC, mPcmSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT);
                        } catch (QCloudTTSPcmPlayer.AudioTrackException e) {
                            e.printStackTrace();
                            releasePlayer();
                        }
                    }
                    return mPlayer != null;
                }

                void notifyPlayerStop() {
                    if (listener != null) {
                        listener.onPlayerStop();
                    }
                }

                void releasePlayer() {
                    if (mPlayer != null) {
                        mPlayer.release();
                        mPlayer = null;
                    }
                }
            });

            // Priority 4 is one step below Thread.NORM_PRIORITY.
            mPlayThread.setPriority(4);
            mPlayThread.setName("QCloudTTSOpusPlayer.mPlayThread");
            if (mUncaughtExceptionHandler != null) {
                mPlayThread.setUncaughtExceptionHandler(mUncaughtExceptionHandler);
            }
            mPlayThread.start();
        }
    }

    private static String getThreadLogPrefix() {
        Thread currentThread = Thread.currentThread();
        return currentThread.getName() + "#" + currentThread.getId() + ": ";
    }

    /**
     * The worker stops at its next take or loop check, and queued chunks are discarded; a chunk
     * already inside play does not check the interrupt and may finish first. Clearing the field at
     * once lets the next enqueue start a new worker while the old one is still ending.
     */
    public void forceStop() {
        if (mPlayThread != null && !mPlayThread.isInterrupted()) {
            mPlayThread.interrupt();
            mPlayThread = null;
        }
        mPcmQueue.clear();
    }

    /**
     * Pairs samples with an end marker; the array is kept as given, and a null array is logged and
     * skipped by the worker.
     */
    public static class PcmData {
        private final short[] mPcm;
        private final boolean mIsLastOne;

        public PcmData(short[] pcm, boolean isLastOne) {
            this.mPcm = pcm;
            this.mIsLastOne = isLastOne;
        }

        short[] getPcm() {
            return mPcm;
        }

        boolean isLastOne() {
            return mIsLastOne;
        }
    }

}
