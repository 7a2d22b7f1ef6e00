package veldevik.com.wireboard.packet;

import veldevik.com.wireboard.PacketCodec;

import java.nio.ByteBuffer;

/**
 * Insert: the text, the position to insert at, and the length of the inserted text plus the text
 * after it.
 */
public class ReceiveText extends Packet {
    private String text;
    private int position;
    private int length;

    public ReceiveText(Packet base) {
        super(base);
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        text = PacketCodec.readString(buffer);
        position = buffer.getInt();
        length = buffer.getInt();
        valid = true;
    }

    public String getText() {
        return text;
    }

    public int getPosition() {
        return position;
    }

    public int getLength() {
        return length;
    }
}
