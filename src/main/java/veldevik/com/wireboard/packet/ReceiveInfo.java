package veldevik.com.wireboard.packet;

import veldevik.com.wireboard.PacketCodec;

import java.nio.ByteBuffer;

/**
 * The client's hello: its protocol version, then its name. Decoded at any version, since it sets
 * the version the connection speaks.
 */
public class ReceiveInfo extends Packet {
    private byte version;
    private String name;

    public ReceiveInfo(Packet base) {
        super(base);
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        version = buffer.get();
        name = PacketCodec.readString(buffer);
        valid = true;
    }

    public byte getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }
}
