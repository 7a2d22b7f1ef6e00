package veldevik.com.wireboard.packet;

import android.util.Log;

import veldevik.com.wireboard.PacketCodec;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TextPacket extends Packet {
    private String title;
    private String body;

    public TextPacket(byte protocolVersion, String title, String body) {
        super((byte)0x24, protocolVersion);
        this.title = title;
        this.body = body;
    }


    public TextPacket(Packet base) {
        super(base);
    }

    /**
     * Title comes before body; encode writes the same order.
     */
    @Override
    protected void parseBody(ByteBuffer buffer) {
        this.title = PacketCodec.readString(buffer);
        this.body = PacketCodec.readString(buffer);
        this.valid = true;
    }

    /**
     * 37 spare bytes beyond the two stringSize values hold the 5-byte header. Overflow is logged
     * and null returned.
     */
    @Override
    public ByteBuffer[] encode() {
        ByteBuffer buffer = ByteBuffer.allocate(37 + PacketCodec.stringSize(title) + PacketCodec.stringSize(body)).order(ByteOrder.LITTLE_ENDIAN);

        try {
            buffer.position(5); // skip 5 bytes for incomplete header - will be written later.

            PacketCodec.writeString(title, buffer);
            PacketCodec.writeString(body, buffer);

            return splitIntoFrames(buffer, opcode);

        } catch (BufferOverflowException ex) {
            Log.e(LOG_TAG, "Buffer Overflow while writing packet");
        }

        return null;
    }

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }
}
