package veldevik.com.wireboard.packet;

import java.nio.ByteBuffer;

/**
 * The client's acknowledgement of a sequence number. No job reads it; it is logged and dropped.
 */
public class ReceiveAck extends Packet {
    private int sequence;

    public ReceiveAck(Packet base) {
        super(base);
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        sequence = buffer.getInt();
        valid = true;
    }
}
