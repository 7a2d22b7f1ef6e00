/*
 * Decoded for opcode 22: a PacketCodec string label followed by a 32-bit little-endian value. A
 * body too short to hold the value underflows, and decode reports that.
 */
package veldevik.com.wireboard.packet;

import veldevik.com.wireboard.PacketCodec;

import java.nio.ByteBuffer;

public class NamedValuePacket extends Packet {
    private String label;
    private int value;

    public NamedValuePacket(Packet base) {
        super(base);
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        this.label = PacketCodec.readString(buffer);
        this.value = buffer.getInt();
        this.valid = true;
    }

    public int getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
