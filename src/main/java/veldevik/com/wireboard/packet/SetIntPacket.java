/*
 * Outgoing packet with opcode 0x41 (65): a channel byte followed by a 32-bit value. Packet.decode
 * has no case for 65, so an incoming packet with this opcode is reported as unsupported.
 */
package veldevik.com.wireboard.packet;

import android.util.Log;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SetIntPacket extends Packet {
    private byte channel;
    private int value;

    public SetIntPacket(byte version,byte channel, int value) {
        super((byte)0x41, version);
        this.channel = channel;
        this.value = value;
    }

    @Override
    public ByteBuffer[] encode() {
        // The 21 bytes leave room for the five header bytes, the channel byte and the four value
        // bytes, 10 in all, so the frame's body length is 5.
        ByteBuffer buffer = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        try {
            buffer.position(5); // skip 5 bytes for incomplete header - will be written later.

            buffer.put(channel);
            buffer.putInt(value);

            return splitIntoFrames(buffer, opcode);

        } catch (BufferOverflowException ex) {
            Log.e(LOG_TAG, "Buffer Overflow while writing packet");
        }

        return null;
    }
}
