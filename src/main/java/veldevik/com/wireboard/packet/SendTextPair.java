/*
 * Serializes shared text under opcode 0x0F as two PacketCodec strings, the text and then its MIME
 * type. They are written after five reserved header bytes and the result is split into frames. An
 * overflow is logged and yields null.
 */
package veldevik.com.wireboard.packet;

import android.util.Log;

import veldevik.com.wireboard.PacketCodec;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Text shared to the app, out: the text, then its MIME type.
 */
public class SendTextPair extends Packet {
    private String text;
    private String mimeType;

    public SendTextPair(byte version, String text, String mimeType) {
        super((byte)0x0F, version);
        this.text = text;
        this.mimeType = mimeType;
    }

    @Override
    public ByteBuffer[] encode() {
        // Sixteen fixed bytes hold the five reserved header bytes with room to spare. Each string
        // adds its PacketCodec.stringSize.
        ByteBuffer buffer = ByteBuffer.allocate(16 + PacketCodec.stringSize(text) + PacketCodec.stringSize(mimeType)).order(ByteOrder.LITTLE_ENDIAN);

        try {
            buffer.position(5); // skip 5 bytes for incomplete header - will be written later.

            PacketCodec.writeString(text, buffer);
            PacketCodec.writeString(mimeType, buffer);

            return splitIntoFrames(buffer, opcode);

        } catch (BufferOverflowException ex) {
            Log.e(LOG_TAG, "Buffer Overflow while writing packet");
        }

        return null;
    }
}
