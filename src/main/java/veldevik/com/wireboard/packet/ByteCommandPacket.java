/*
 * Outgoing packet with opcode 0x08 whose body is one command byte. encode writes that byte after
 * the five reserved header bytes and lets splitIntoFrames backfill the header, which gives one
 * 6-byte frame with length 1.
 */
package veldevik.com.wireboard.packet;

import android.util.Log;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteCommandPacket extends Packet {
    private byte command;

    public ByteCommandPacket(byte version, byte command) {
        super((byte) 0x08, version);
        this.command = command;
    }

    @Override
    public ByteBuffer[] encode() {
        ByteBuffer buffer = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);

        try {
            buffer.position(5); // skip 5 bytes for incomplete header - will be written later.

            buffer.put(command);

            return splitIntoFrames(buffer, opcode);


        } catch (BufferOverflowException ex) {
            Log.e(LOG_TAG, "Buffer Overflow while writing packet");
        }

        return null;
    }
}
