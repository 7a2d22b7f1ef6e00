package veldevik.com.wireboard.packet;

import java.nio.ByteBuffer;

/**
 * A flag word from the client. No job reads it; it is logged and dropped.
 */
public class ReceiveFlags extends Packet {
    private int flags;

    public ReceiveFlags(Packet base) {
        super(base);
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        flags = buffer.getInt();
        valid = true;
    }
}
