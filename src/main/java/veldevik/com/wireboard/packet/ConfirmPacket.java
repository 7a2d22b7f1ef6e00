/*
 * Decoded for opcode 67; the body is never read, so a body of any length is accepted.
 */
package veldevik.com.wireboard.packet;

import java.nio.ByteBuffer;

public class ConfirmPacket extends Packet {
    public ConfirmPacket(Packet base) {
        super(base);
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        valid = true;
    }
}
