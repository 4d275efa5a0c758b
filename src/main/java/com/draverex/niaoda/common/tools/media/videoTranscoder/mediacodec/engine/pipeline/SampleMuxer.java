/*
 * Collects samples from the track stages into one MediaMuxer. Copies are held until every expected
 * track has added its format and the muxer can start.
 */
package com.draverex.niaoda.common.tools.media.videoTranscoder.mediacodec.engine.pipeline;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 把各轨道的采样写入MediaMuxer。MediaMuxer要等所有轨道的格式都加入后才能开始，在此之前写入的采样先复制保存，开始时再写入
 */
public class SampleMuxer {

    public enum SampleType {
        VIDEO,
        AUDIO
    }

    private final MediaMuxer muxer;
    private final int trackCount;
    /**
     * Maps each sample type to the index MediaMuxer returned for it; the map's size tells how many
     * tracks are ready.
     */
    private final Map<SampleType, Integer> trackIndices = new EnumMap<>(SampleType.class);
    private final List<Sample> pendingSamples = new ArrayList<>();
    /**
     * Set once muxer.start() has run; from then on samples are written straight through.
     */
    private boolean started;

    public SampleMuxer(MediaMuxer muxer, int trackCount) {
        this.muxer = muxer;
        this.trackCount = trackCount;
    }

    public void setOutputFormat(SampleType type, MediaFormat format) {
        trackIndices.put(type, muxer.addTrack(format));
        // Only the last expected format starts the muxer, so trackCount must equal the number of
        // types that will call this. Held samples are then written in the order they arrived.
        if (trackIndices.size() == trackCount) {
            muxer.start();
            started = true;
            for (Sample sample : pendingSamples) {
                muxer.writeSampleData(trackIndices.get(sample.type), sample.data, sample.info);
            }
            pendingSamples.clear();
        }
    }

    public void writeSampleData(SampleType type, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // 结束标志不带数据，轨道随muxer停止而结束
        if (info.size == 0) {
            return;
        }
        if (started) {
            muxer.writeSampleData(trackIndices.get(type), buffer, info);
            return;
        }
        // The caller's buffer goes back to its codec once this returns, so the sample is copied.
        // This moves the caller's buffer position and limit to the sample's range.
        buffer.limit(info.offset + info.size);
        buffer.position(info.offset);
        ByteBuffer data = ByteBuffer.allocateDirect(info.size);
        data.put(buffer);
        data.flip();
        MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
        // The copy starts at offset 0 because it holds only the sample's bytes.
        copy.set(0, info.size, info.presentationTimeUs, info.flags);
        pendingSamples.add(new Sample(type, data, copy));
    }

    private static class Sample {
        final SampleType type;
        final ByteBuffer data;
        final MediaCodec.BufferInfo info;

        Sample(SampleType type, ByteBuffer data, MediaCodec.BufferInfo info) {
            this.type = type;
            this.data = data;
            this.info = info;
        }
    }
}
