/*
 * Copies one track's compressed samples from a MediaExtractor into a SampleMuxer without decoding.
 * The constructor registers the track's format with the muxer and sizes a direct buffer; each
 * writeNextSample call then moves at most one sample, growing the buffer on demand, and at the end
 * writes an empty end-of-stream sample. prepare and release do nothing.
 */
package com.draverex.niaoda.common.tools.media.videoTranscoder.mediacodec.engine.pipeline;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 将轨道的采样数据直接写入复用器，不做重新编码
 */
@SuppressLint("NewApi")
public class TrackTranscoder implements Stage {

    private final MediaExtractor extractor;
    private final int trackIndex;
    private final SampleMuxer muxer;
    private final SampleMuxer.SampleType muxerTrack;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaFormat format;
    private ByteBuffer buffer;
    private int bufferSize;
    private boolean isEndOfStream;
    private long writtenPresentationTimeUs;

    public TrackTranscoder(MediaExtractor extractor, int trackIndex, SampleMuxer muxer, SampleMuxer.SampleType muxerTrack) {
        this.extractor = extractor;
        this.trackIndex = trackIndex;
        this.muxer = muxer;
        this.muxerTrack = muxerTrack;
        this.format = this.extractor.getTrackFormat(this.trackIndex);
        // The output format is registered at construction, before any sample is written.
        this.muxer.setOutputFormat(this.muxerTrack, this.format);
        // Uses the track's declared maximum sample size, or 512 bytes when the format has no
        // readable value; too small a size is corrected by regrowth in writeNextSample.
        try {
            this.bufferSize = this.format.getInteger("max-input-size");
        } catch (Exception e) {
            this.bufferSize = 512;
        }

        this.buffer = ByteBuffer.allocateDirect(this.bufferSize).order(ByteOrder.nativeOrder());
    }

    @Override
    public void prepare() {
    }

    @SuppressLint("Assert")
    @Override
    public boolean writeNextSample() {
        boolean busy = false;
        // Returns true only when a sample or the end marker was written; a sample of another track
        // is left unread and false returned, so that track must be advanced elsewhere before this
        // one can progress.
        if (!this.isEndOfStream) {
            int sampleTrackIndex = this.extractor.getSampleTrackIndex();
            if (sampleTrackIndex < 0) {
                // 没有更多采样：写入结束标志
                this.buffer.clear();
                // The marker is empty and timed 0, and writtenPresentationTimeUs stays at the last
                // real sample's time.
                this.bufferInfo.set(0, 0, 0L, 4);
                this.muxer.writeSampleData(this.muxerTrack, this.buffer, this.bufferInfo);
                this.isEndOfStream = true;
                busy = true;
            } else if (sampleTrackIndex == this.trackIndex) {
                this.buffer.clear();
                int sampleSize;
                while (true) {
                    try {
                        sampleSize = this.extractor.readSampleData(this.buffer, 0);
                        break;
                    } catch (IllegalArgumentException e) {
                        // The sample did not fit: grow the buffer and read the same sample again.
                        // The extractor throws the same error for unreadable data, so growth
                        // stops at 16 MB, far above any one compressed sample.
                        if (this.bufferSize >= 16 * 1024 * 1024) {
                            throw e;
                        }
                        // Starting from 512 bytes, fifteen doublings reach 16 MB, so at most
                        // fifteen regrowths happen before a further failure is rethrown.
                        this.bufferSize *= 2;
                        this.buffer = ByteBuffer.allocateDirect(this.bufferSize).order(ByteOrder.nativeOrder());
                    }
                }
                assert sampleSize <= this.bufferSize;

                // Only the lowest extractor flag bit is carried over, as flag 1 in bufferInfo;
                // other flags are dropped.
                boolean isKeyFrame = (this.extractor.getSampleFlags() & 1) != 0;
                this.bufferInfo.set(0, sampleSize, this.extractor.getSampleTime(), isKeyFrame ? 1 : 0);
                this.muxer.writeSampleData(this.muxerTrack, this.buffer, this.bufferInfo);
                // Recorded after the write and before advancing, so getLastPresentationTimeUs
                // reflects what the muxer has received.
                this.writtenPresentationTimeUs = this.bufferInfo.presentationTimeUs;
                this.extractor.advance();
                busy = true;
            }
        }

        return busy;
    }

    @Override
    public long getLastPresentationTimeUs() {
        return this.writtenPresentationTimeUs;
    }

    @Override
    public boolean isEndOfStream() {
        return this.isEndOfStream;
    }

    @Override
    public void release() {
    }
}
