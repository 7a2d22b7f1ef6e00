package veldevik.com.wireboard.packet;

import android.util.Log;

import veldevik.com.wireboard.PacketCodec;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The editor's whole text and cursor, out, for a client that is out of step.
 */
public class SendText extends Packet {
    private String text;
    private int cursor;

    public SendText(byte version, String text, int cursor) {
        super((byte)0x0E, version);
        this.text = text;
        this.cursor = cursor;
    }

    @Override
    public ByteBuffer[] encode() {
        ByteBuffer buffer = ByteBuffer.allocate(16 + PacketCodec.stringSize(text)).order(ByteOrder.LITTLE_ENDIAN);

        try {
            buffer.position(5); // skip 5 bytes for incomplete header - will be written later.

            PacketCodec.writeString(text, buffer);
            buffer.putInt(cursor);

            return splitIntoFrames(buffer, opcode);

        } catch (BufferOverflowException ex) {
            Log.e(LOG_TAG, "Buffer Overflow while writing packet");
        }

        return null;
    }
}
