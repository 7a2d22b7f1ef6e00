package veldevik.com.wireboard.packet;

import java.nio.ByteBuffer;

/**
 * Delete: position, then the number of chars to remove after it (4 bytes each).
 */
public class ReceiveRange extends Packet {
    private int position;
    private int length;

    public ReceiveRange(Packet base) {
        super(base);
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        position = buffer.getInt();
        length = buffer.getInt();
        valid = true;
    }

    public int getPosition() {
        return position;
    }

    public int getLength() {
        return length;
    }
}
