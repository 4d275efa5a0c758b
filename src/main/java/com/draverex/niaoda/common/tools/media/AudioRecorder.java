/*
 * Records mono 16-bit PCM from the microphone at 8000 Hz on its own thread, writes the samples to
 * a raw file, then encodes that file to MP3 and deletes the raw one. startRecording sets the
 * recording flag and starts the thread. run builds the AudioRecord, makes sure both file paths
 * exist and reads in a loop until stopRecording clears the flag. The listener receives each
 * buffer, a stop notice, and then either the MP3 path or an error. A Thread can be started only
 * once, so each instance serves a single recording.
 */
package com.draverex.niaoda.common.tools.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.draverex.niaoda.common.util.FileUtils;
import com.pocketdigi.utils.FLameUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder extends Thread {

    /**
     * Sample rate in Hz used both for capture and for the MP3 encoder, so the two always match.
     */
    private static final int DEFAULT_RECORD_FREQUENCY = 8000;
    private Context context;

    private AudioRecord audioRecord;

    private String rawPath = null;
    private String mp3Path = null;

    private boolean recording = false;

    private short[] buffer;

    private RecordListener listener;

    public AudioRecorder(Context context, String rawPath, String mp3Path, RecordListener listener) {
        this.context = context;
        this.rawPath = rawPath;
        this.mp3Path = mp3Path;
        this.listener = listener;
    }


    public boolean isRecording() {
        return recording;
    }

    /**
     * Start recording (asynchronously). If already recording, true is returned.
     *
     * @return always true.
     */
    public boolean startRecording() {
        // A second call while recording returns true without starting the thread again.
        if (recording) {
            return recording;
        }

        recording = true;
        this.start();

        return true;
    }

    @Override
    public void run() {
        if (audioRecord == null) {
            this.initRecorder();
        }

        prepareFiles();

        audioRecord.startRecording();

        // Blocks this thread until stopRecording clears the flag, then encodes and reports.
        this.writeAudio(new File(rawPath));
    }

    /**
     * Stops recording, if recording.
     */
    public boolean stopRecording() {
        if (!recording) {
            return recording;
        }

        // Once we set this to false, courtesy of the write logic in writeAudio()
        // all recording, reading, and encoding operations should cease very
        // shortly.
        recording = false;
        return true;
    }

    /**
     * 删除文件
     *
     * @param fileType 1:删除raw文件
     *                 2:删除mp3文件
     *                 3:都删除
     */
    public void deleteFiles(int fileType) {
        try {
            // Unknown codes do nothing, missing files are skipped, and a failed delete is not
            // reported.
            switch (fileType) {
                case 1:
                    File raw = new File(rawPath);
                    if (raw.exists()) {
                        raw.delete();
                    }
                    break;
                case 2:
                    File mp3 = new File(mp3Path);
                    if (mp3.exists()) {
                        mp3.delete();
                    }
                    break;
                case 3:
                    File raw1 = new File(rawPath);
                    if (raw1.exists()) {
                        raw1.delete();
                    }
                    File mp31 = new File(mp3Path);
                    if (mp31.exists()) {
                        mp31.delete();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

    }

    /**
     * Cleans up the recorder. Can permanently free up its resources. An AudioRecord instance
     * cannot be reused after this method is called.
     */
    private void release() {
        if (audioRecord != null) {
            audioRecord.release();
        }
        context = null;
    }

    /**
     * Initializes the recorder.
     */
    private void initRecorder() {
        int minBufferSize = AudioRecord.getMinBufferSize(DEFAULT_RECORD_FREQUENCY, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The array holds as many shorts as the byte count returned, so each read asks for twice
        // as many bytes as the recorder's internal buffer.
        buffer = new short[minBufferSize];

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, DEFAULT_RECORD_FREQUENCY,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
    }

    private void prepareFiles() {
        try {
            // One timestamp names both generated files, so a raw and mp3 pair created here share a
            // base name.
            String now = String.valueOf(System.currentTimeMillis());

            // Files must exist before writing starts; a null path gets a new file in the app's
            // private audio_recorder_2_mp3 directory.
            if (rawPath == null) {
                File file = new File(context.getDir("audio_recorder_2_mp3", Context.MODE_PRIVATE), now + ".raw");
                file.createNewFile();
                rawPath = file.getAbsolutePath();
            }
            if (mp3Path == null) {
                File file = new File(context.getDir("audio_recorder_2_mp3", Context.MODE_PRIVATE), now + ".mp3");
                file.createNewFile();
                mp3Path = file.getAbsolutePath();
            }

            // Runs chmod on each path through a shell command; the result of execCommand is
            // ignored.
            execCommand("chmod 777 " + rawPath);
            execCommand("chmod 777 " + mp3Path);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }


    /**
     * Returns true once the command has run and exited, whatever its exit status; any exception
     * gives false.
     */
    private boolean execCommand(String command) {
        boolean result = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            process.waitFor();
            result = true;
        } catch (Exception ignore) {
            ignore.printStackTrace();
        } finally {
            try {
                process.destroy();
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Writes the recorded PCM data to the raw file while recording, then
     * converts it to mp3 and notifies the listener.
     */
    private void writeAudio(File file) {
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            while (recording) {

                // Blocks until samples arrive; readSize is the number of shorts filled.
                int readSize = audioRecord.read(buffer, 0, buffer.length);

                // A negative value is an AudioRecord error code; it is reported as missing
                // permission and ends the loop through the RecordException handler.
                if (readSize < 0) {
                    throw new RecordException("No permission to record audio");
                }

                if (listener != null) {
                    // The listener gets the shared buffer, which the next read overwrites,
                    // together with the count of valid samples.
                    listener.onData(buffer, readSize);
                }

                for (int i = 0; i < readSize; ++i) {
                    Short short1 = buffer[i];
                    // writeShort writes the high byte first, so the raw file holds big-endian
                    // samples.
                    dos.writeShort(short1);
                }
            }

            audioRecord.stop();

            if (listener != null) {
                listener.onStop();
            }

            //转码为mp3
            dos.flush();
            // Flushing first puts the whole raw file on disk before the encoder, set up for one
            // channel at the capture rate, reads it.
            FLameUtils lameUtils = new FLameUtils(1, DEFAULT_RECORD_FREQUENCY, 96);
            boolean compress = lameUtils.encode(rawPath, mp3Path);

            if (listener != null) {
                if (compress) {
                    listener.onComplete(mp3Path);
                } else {
                    // A failed encode is reported with a null exception, so listeners must accept
                    // null.
                    listener.onError(null);
                }
            }

            //删除raw文件
            deleteFiles(1);


        } catch (IOException e) {
            e.printStackTrace();

            if (listener != null) {
                listener.onError(e);
            }

        } catch (RecordException e) {
            // Read errors skip encoding and deletion, so the raw file stays on disk.
            if (listener != null) {
                listener.onError(e);
            }

        } finally {
            // Also on a read or write error, so the microphone is given back.
            release();
            // Closing is attempted even after an error; flush and close failures are only printed.
            if (dos != null) {
                try {
                    dos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        dos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Each call gives a new millisecond-stamped name in the record directory from FileUtils.
     */
    public static String generateMp3Path(Context c) {
        String recordDir = FileUtils.getRecordDir(c).getAbsolutePath();
        return recordDir + "/" + System.currentTimeMillis() + ".mp3";
    }

    public static String generateRawPath(Context c) {
        String recordDir = FileUtils.getRecordDir(c).getAbsolutePath();
        // The raw name is fixed, so every generated raw path points at the same file and a later
        // recording overwrites it.
        return recordDir + "/" + "record_raw" + ".raw";
    }

    /**
     * Thrown inside writeAudio and caught there; it reaches callers only through onError.
     */
    public static class RecordException extends Exception {
        public RecordException() {
            super();
        }

        public RecordException(String detailMessage) {
            super(detailMessage);
        }
    }

}
