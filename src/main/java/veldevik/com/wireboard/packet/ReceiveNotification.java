package veldevik.com.wireboard.packet;

import veldevik.com.wireboard.PacketCodec;

import java.nio.ByteBuffer;

/**
 * A notice from the client: an id, then a message. No job reads it; it is logged and dropped.
 */
public class ReceiveNotification extends Packet {
    private int id;
    private String message;

    public ReceiveNotification(Packet base) {
        super(base);
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        id = buffer.getInt();
        message = PacketCodec.readString(buffer);
        valid = true;
    }
}
