/*
 * Decoded for opcode 19; parseBody marks it valid without reading the body.
 */
package veldevik.com.wireboard.packet;

import java.nio.ByteBuffer;

public class PingPacket extends Packet {
    public PingPacket(Packet base) {
        super(base);
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        valid = true;
    }
}
