/*
 * Outgoing packet with opcode 0x17 (23) that carries a mode byte and two flags. encode writes the
 * mode, then primary, then secondary, so the single frame is 8 bytes with a body length of 3.
 */
package veldevik.com.wireboard.packet;

import android.util.Log;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConfigPacket extends Packet {
    private byte mode;
    private boolean primary;
    private boolean secondary;


    public ConfigPacket(byte version, byte mode, boolean primary, boolean secondary) {
        super((byte)0x17, version);
        this.mode = mode;
        this.primary = primary;
        this.secondary = secondary;

    }


    @Override
    public ByteBuffer[] encode() {
        ByteBuffer buffer = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);

        try {
            buffer.position(5); // skip 5 bytes for incomplete header - will be written later.

            buffer.put(mode);
            // Each boolean goes out as one byte, exactly 1 or 0.
            buffer.put((byte)(primary ?1 : 0));
            buffer.put((byte)(secondary ?1 : 0));

            return splitIntoFrames(buffer, opcode);

        } catch (BufferOverflowException ex) {
            Log.e(LOG_TAG, "Buffer Overflow while writing packet");
        }

        return null;
    }


}
