/*
 * Re-encodes one video track through a surface path. The extractor feeds the decoder, the decoder
 * renders into a SurfaceTexture, and an OpenGL ES 2 quad draws each frame onto an EGL window
 * surface backed by the encoder's input surface. prepare() must run first and on the thread that
 * will call writeNextSample(), because the EGL context it makes current is bound to that thread.
 * End of stream moves from the extractor to the decoder and then to the encoder, and only the
 * encoder's end flag sets isEndOfStream.
 */
package com.draverex.niaoda.common.tools.media.videoTranscoder.mediacodec.engine.pipeline;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 重新编码视频轨道：解码到SurfaceTexture，用OpenGL按编码尺寸画到编码器的输入Surface，编码结果写入复用器
 */
public class VideoTrackTranscoder implements Stage, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Longest wait for the SurfaceTexture callback after a decoded buffer was released for
     * rendering; once it passes, drawFrame throws.
     */
    private static final long FRAME_TIMEOUT_MS = 5000;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    /**
     * Passes positions through unchanged and maps texture coordinates with the SurfaceTexture's
     * transform matrix, which drawFrame uploads as uTexMatrix for every frame.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";
    /**
     * Samples the external texture that SurfaceTexture fills, which is why it needs the
     * external-image extension and a samplerExternalOES.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    // x, y, s, t: 铺满画面的三角形带
    private static final float[] VERTICES = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    private final MediaExtractor extractor;
    private final int trackIndex;
    private final MediaFormat outputFormat;
    private final SampleMuxer muxer;
    private final MediaCodec decoder;
    private final MediaCodec encoder;
    /**
     * Shared by drainDecoder and drainEncoder; each reads it right after its own dequeue call,
     * before the other can overwrite it.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Filled from the SurfaceTexture before each draw.
     */
    private final float[] texMatrix = new float[16];
    /**
     * Guards frameAvailable between the callback thread and the transcode thread that waits in
     * drawFrame.
     */
    private final Object frameLock = new Object();
    private boolean frameAvailable;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private Surface encoderSurface;
    private SurfaceTexture surfaceTexture;
    private Surface decoderSurface;
    private int program;
    private FloatBuffer vertices;
    /**
     * These three flags mark how far end of stream has travelled: end-of-stream input queued to
     * the decoder, end of stream seen on the decoder's output, and end of stream seen on the
     * encoder's output.
     */
    private boolean isExtractorDone;
    private boolean isDecoderDone;
    private boolean isEndOfStream;
    /**
     * Presentation time of the last frame handed to the muxer; MediaTranscoder divides it by the
     * duration to get progress.
     */
    private long writtenPresentationTimeUs;

    public VideoTrackTranscoder(MediaExtractor extractor, int trackIndex, MediaFormat outputFormat, SampleMuxer muxer) throws IOException {
        this.extractor = extractor;
        this.trackIndex = trackIndex;
        this.outputFormat = outputFormat;
        this.muxer = muxer;
        // Both codecs are created here but configured only in prepare(), so release() may meet
        // codecs that never started, which MediaCodec.release() allows.
        this.encoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME));
        this.decoder = MediaCodec.createDecoderByType(extractor.getTrackFormat(trackIndex).getString(MediaFormat.KEY_MIME));
    }

    @Override
    public void prepare() {
        // The order matters: the input surface can only be created after configure and before
        // start, and setUpEgl needs it for its window surface.
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoderSurface = encoder.createInputSurface();
        encoder.start();
        setUpEgl();
        setUpTexture();
        MediaFormat inputFormat = extractor.getTrackFormat(trackIndex);
        // 画面按存储方向编码，不让解码器旋转；旋转角度由复用器记录
        inputFormat.setInteger("rotation-degrees", 0);
        // The decoder renders into decoderSurface, which setUpTexture created, so decoded pixels
        // never pass through Java buffers.
        decoder.configure(inputFormat, decoderSurface, null, 0);
        decoder.start();
    }

    @Override
    public boolean writeNextSample() {
        // Each step uses a zero timeout, so one pass never blocks on a codec; MediaTranscoder
        // sleeps when every stage returns false.
        boolean busy = drainEncoder();
        busy |= drainDecoder();
        busy |= feedDecoder();
        return busy;
    }

    @Override
    public long getLastPresentationTimeUs() {
        return writtenPresentationTimeUs;
    }

    @Override
    public boolean isEndOfStream() {
        return isEndOfStream;
    }

    @Override
    public void release() {
        // The codecs are released before the surfaces they render to and read from.
        decoder.release();
        encoder.release();
        // surfaceTexture is created before decoderSurface, so a non-null decoderSurface means both
        // exist.
        if (decoderSurface != null) {
            decoderSurface.release();
            surfaceTexture.release();
        }
        if (eglDisplay != null) {
            // Unbinds the context from this thread before destroying the surface and context, then
            // shuts EGL down for this display.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != null) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            if (eglContext != null) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        if (encoderSurface != null) {
            encoderSurface.release();
        }
    }

    /**
     * SurfaceTexture建在没有Looper的转码线程上，这个回调由主线程发出
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    private boolean feedDecoder() {
        if (isExtractorDone) {
            return false;
        }
        // 其他轨道的采样留给它自己的Stage
        int sampleTrackIndex = extractor.getSampleTrackIndex();
        if (sampleTrackIndex >= 0 && sampleTrackIndex != trackIndex) {
            // Another track's sample comes next, and nothing is read until that track's stage
            // advances the extractor.
            return false;
        }
        int index = decoder.dequeueInputBuffer(0);
        if (index < 0) {
            return false;
        }
        // The end flag is queued only once an input buffer is free, so it is never dropped; after
        // it, no more input is fed.
        if (sampleTrackIndex < 0) {
            isExtractorDone = true;
            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return true;
        }
        int sampleSize = extractor.readSampleData(decoder.getInputBuffer(index), 0);
        boolean isKeyFrame = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
        // Of the sample flags, only the key-frame bit is passed on to the codec.
        decoder.queueInputBuffer(index, 0, sampleSize, extractor.getSampleTime(), isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        extractor.advance();
        return true;
    }

    private boolean drainDecoder() {
        if (isDecoderDone) {
            return false;
        }
        int index = decoder.dequeueOutputBuffer(bufferInfo, 0);
        if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return false;
        }
        // Counted as work, so MediaTranscoder polls again without sleeping.
        if (index < 0) {
            // 输出格式或缓冲区变了，解码画面直接送到Surface，不用处理
            return true;
        }
        boolean render = bufferInfo.size > 0;
        // Releasing with render true is what sends the frame to the SurfaceTexture, and drawFrame
        // then waits for it. Empty buffers, such as a bare end-of-stream buffer, are released
        // without rendering.
        decoder.releaseOutputBuffer(index, render);
        if (render) {
            drawFrame(bufferInfo.presentationTimeUs);
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            isDecoderDone = true;
            // With surface input the encoder has no input buffers to carry an end flag, so end of
            // stream is signalled this way, after the last frame has been drawn.
            encoder.signalEndOfInputStream();
        }
        return true;
    }

    private boolean drainEncoder() {
        if (isEndOfStream) {
            return false;
        }
        int index = encoder.dequeueOutputBuffer(bufferInfo, 0);
        if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return false;
        }
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // Arrives once before the first encoded buffer, and it may start the muxer if this is
            // the last format still missing.
            muxer.setOutputFormat(SampleMuxer.SampleType.VIDEO, encoder.getOutputFormat());
            return true;
        }
        if (index < 0) {
            return true;
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            // The end-of-stream buffer may also carry a last frame, so it still goes through the
            // write below.
            isEndOfStream = true;
        }
        // 编码配置数据已在输出格式里交给复用器
        if (bufferInfo.size > 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            muxer.writeSampleData(SampleMuxer.SampleType.VIDEO, encoder.getOutputBuffer(index), bufferInfo);
            // Only frames that are written move the progress time; config and empty buffers leave
            // it unchanged.
            writtenPresentationTimeUs = bufferInfo.presentationTimeUs;
        }
        encoder.releaseOutputBuffer(index, false);
        return true;
    }

    private void drawFrame(long presentationTimeUs) {
        synchronized (frameLock) {
            // The callback may already have run, so the flag is checked first, and the wait covers
            // only the case where it hasn't.
            if (!frameAvailable) {
                try {
                    frameLock.wait(FRAME_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    // Rethrown as PipelineException, which propagates out of transcode and is
                    // reported through onTranscodeFailed.
                    throw new PipelineException("Interrupted while waiting for a decoded frame");
                }
                if (!frameAvailable) {
                    throw new PipelineException("Timed out waiting for a decoded frame");
                }
            }
            // Cleared under the lock, so the next frame's callback must arrive before the next
            // draw.
            frameAvailable = false;
        }
        // Latches the newest frame into the external texture; this must run on the thread whose
        // EGL context owns the texture.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);

        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        vertices.position(0);
        // A stride of 16 bytes is one row of four floats: x,y start at float 0 of each row and s,t
        // at float 2.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(position);
        vertices.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        // Four vertices drawn as a triangle strip cover the whole viewport, so each frame fills
        // the encoder's full size.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // EGL takes nanoseconds, so 33366 µs becomes 33366000 ns; this is the time the encoder
        // stamps on the frame.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, presentationTimeUs * 1000);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    private void setUpEgl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // version receives the major and minor EGL version at index 0 and 1; neither value is used
        // afterwards.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new PipelineException("Unable to initialize EGL");
        }
        // Asks for 8-bit RGB, ES 2 rendering and the recordable attribute for a window surface
        // that feeds a video encoder.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only the first matching config is requested; a count of 0 means none matched.
        if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new PipelineException("No EGL config for recording");
        }
        // Client version 2 matches the GLES20 calls and shaders used here.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The window surface wraps the encoder's input surface, so every eglSwapBuffers hands a
        // frame to the encoder.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], encoderSurface, new int[]{EGL14.EGL_NONE}, 0);
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new PipelineException("Unable to make the EGL context current");
        }
    }

    private void setUpTexture() {
        // Runs with the context already current, because prepare() calls setUpEgl just before
        // this.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            throw new PipelineException("Unable to link program: " + GLES20.glGetProgramInfoLog(program));
        }
        // A direct buffer in native byte order, 16 floats of 4 bytes each, because GL reads vertex
        // data from native memory.
        vertices = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(VERTICES);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // SurfaceTexture writes only into an external OES texture. The texture stays bound, and
        // drawFrame relies on that binding on texture unit 0.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The texture belongs to the GL context current on this thread, which ties this
        // SurfaceTexture to that context.
        surfaceTexture = new SurfaceTexture(textures[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
        decoderSurface = new Surface(surfaceTexture);
    }

    private static int loadShader(int type, String source) {
        // A shader that fails to compile makes the link in setUpTexture fail, and that is where
        // such errors are detected.
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
