/*
 * Carries plain text and HTML as PacketCodec strings under opcode 0x24, decimal 36. decode also
 * maps that opcode to this class, so the packet travels in both directions.
 */
package veldevik.com.wireboard.packet;

import android.util.Log;

import veldevik.com.wireboard.PacketCodec;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TextPacket extends Packet {
    private String plainText;
    private String html;

    public TextPacket(byte protocolVersion, String plainText, String html) {
        super((byte)0x24, protocolVersion);
        this.plainText = plainText;
        this.html = html;
    }


    /**
     * Used by decode; both strings stay null until parseBody runs.
     */
    public TextPacket(Packet base) {
        super(base);
    }

    /**
     * Plain text comes before HTML; encode writes the same order.
     */
    @Override
    protected void parseBody(ByteBuffer buffer) {
        this.plainText = PacketCodec.readString(buffer);
        this.html = PacketCodec.readString(buffer);
        this.valid = true;
    }

    @Override
    public ByteBuffer[] encode() {
        // The 37 bytes added to the two string sizes cover the five header bytes with room to
        // spare. If the strings still exceed the allocation, the overflow is logged and encode
        // returns null.
        ByteBuffer buffer = ByteBuffer.allocate(37 + PacketCodec.stringSize(plainText) + PacketCodec.stringSize(html)).order(ByteOrder.LITTLE_ENDIAN);

        try {
            buffer.position(5); // skip 5 bytes for incomplete header - will be written later.

            PacketCodec.writeString(plainText, buffer);
            PacketCodec.writeString(html, buffer);

            return splitIntoFrames(buffer, opcode);

        } catch (BufferOverflowException ex) {
            Log.e(LOG_TAG, "Buffer Overflow while writing packet");
        }

        return null;
    }

    public String getHtml() {
        return html;
    }

    public String getPlainText() {
        return plainText;
    }
}
