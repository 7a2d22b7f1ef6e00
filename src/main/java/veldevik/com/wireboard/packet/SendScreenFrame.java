package veldevik.com.wireboard.packet;

import android.util.Log;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Encoded screen output, out: the client's frame sequence (4), the codec's buffer flags (4), the
 * presentation time in microseconds (8), then the AVC bytes.
 */
public class SendScreenFrame extends Packet {
    private int sequence;
    private int flags;
    private long presentationTimeUs;
    private byte[] data;

    public SendScreenFrame(byte version, int sequence, int flags, long presentationTimeUs, byte[] data) {
        super((byte)0x10, version);
        this.sequence = sequence;
        this.flags = flags;
        this.presentationTimeUs = presentationTimeUs;
        this.data = data;
    }

    @Override
    public ByteBuffer[] encode() {
        ByteBuffer buffer = ByteBuffer.allocate(21 + data.length).order(ByteOrder.LITTLE_ENDIAN);

        try {
            buffer.position(5); // skip 5 bytes for incomplete header - will be written later.

            buffer.putInt(sequence);
            buffer.putInt(flags);
            buffer.putLong(presentationTimeUs);
            buffer.put(data);

            return splitIntoFrames(buffer, opcode);

        } catch (BufferOverflowException ex) {
            Log.e(LOG_TAG, "Buffer Overflow while writing packet");
        }

        return null;
    }
}
