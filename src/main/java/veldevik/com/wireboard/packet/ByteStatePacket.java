/*
 * Decoded for opcode 64: the first body byte becomes the state and later bytes are ignored. An
 * empty body underflows, and decode reports that.
 */
package veldevik.com.wireboard.packet;

import java.nio.ByteBuffer;

public class ByteStatePacket extends Packet {
    private byte state;

    public ByteStatePacket(Packet base) {
        super(base);
    }

    @Override
    protected void parseBody(ByteBuffer buffer){
        state = buffer.get();
        valid = true;
    }

    public byte getState() {
        return state;
    }
}
