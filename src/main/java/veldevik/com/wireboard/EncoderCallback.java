/*
 * Takes each encoded buffer from the screen-capture codec, copies it out, and queues it as a
 * screen frame for every recording client request held by the owner. Codec errors end the capture
 * through the owner.
 */
package veldevik.com.wireboard;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

import veldevik.com.wireboard.packet.SendScreenFrame;

/**
 * Sends each encoded buffer, with the codec's flags, as a screen frame to every client that is
 * recording; an encoder error fails the capture.
 */
class EncoderCallback extends MediaCodec.Callback {
    final ScreenCaptureEncoder owner;

    EncoderCallback(ScreenCaptureEncoder owner) {
        this.owner = owner;
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        // Input comes from the surface, never from buffers.
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        // A null buffer or an empty one (size 0) is skipped but still released below.
        ByteBuffer output = codec.getOutputBuffer(index);
        if (output != null && info.size > 0) {
            // The bytes are copied because the buffer returns to the codec at the release call.
            // The one copy is shared by the packets of all recording clients.
            byte[] frame = new byte[info.size];
            output.position(info.offset);
            output.get(frame, 0, info.size);
            for (ScreenCaptureEncoder.ClientRequest request : owner.clients) {
                if (request.recording) {
                    // Each request counts its own sequence. The number advances even when
                    // sendPacket refuses the frame because the client is not attached or its queue
                    // is full, so the client sees a gap.
                    request.flags = (short) info.flags;
                    request.client.sendPacket(new SendScreenFrame(request.client.getProtocolVersion(), ++request.sequence, info.flags, info.presentationTimeUs, frame), false);
                }
            }
        }
        // Every index must be handed back, skipped or not, or the codec runs out of output
        // buffers.
        codec.releaseOutputBuffer(index, false);
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        // Reports failure code 302 with the codec's message.
        owner.failCapture(302, "Encoder error: " + e.getMessage());
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        Log.d(ScreenCaptureEncoder.TAG, "Encoder output format " + format);
    }
}
