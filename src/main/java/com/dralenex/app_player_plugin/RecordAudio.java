/*
 * StartRecord opens an 8 kHz mono 16-bit recorder and starts a thread that reads into one buffer
 * and passes each filled part to the result. releaseRecord stops that thread and then the
 * recorder.
 */
package com.dralenex.app_player_plugin;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records the microphone on its own thread and hands each buffer to the result for clientPtr.
 * With live sound playing at the same time it records from the voice-communication source,
 * otherwise from the plain microphone.
 */
public class RecordAudio {
  /**
   * Called on the recording thread with the same buffer every time; only the first len bytes are
   * new, and the next read overwrites them.
   */
  public interface AudioRecordResult {
    void AudioRecordData(long clientPtr, byte[] arry, int len);
  }

  private static final int SAMPLE_RATE = 8000;

  private final AudioRecordResult result;
  private final boolean withVoice;
  private final long clientPtr;
  private AudioRecord record;
  private Thread thread;
  private volatile boolean running;

  public RecordAudio(AudioRecordResult result, boolean withVoice, long clientPtr) {
    this.result = result;
    this.withVoice = withVoice;
    this.clientPtr = clientPtr;
  }

  public void StartRecord() {
    // The platform's minimum buffer size for this format is also used as the read size.
    int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    int source = withVoice ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC;
    record = new AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
    record.startRecording();
    running = true;
    final byte[] buffer = new byte[size];
    thread = new Thread(new Runnable() {
      @Override
      public void run() {
        while (running) {
          int len = record.read(buffer, 0, buffer.length);
          // A negative count is an error code and ends the thread; a zero count is skipped.
          if (len < 0) {
            break;
          }
          if (len > 0) {
            result.AudioRecordData(clientPtr, buffer, len);
          }
        }
      }
    });
    thread.start();
  }

  public void releaseRecord() {
    // The join waits for the read in progress to return, so stop and release never run under it;
    // StartRecord must have run first.
    running = false;
    try {
      thread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    record.stop();
    record.release();
  }
}
