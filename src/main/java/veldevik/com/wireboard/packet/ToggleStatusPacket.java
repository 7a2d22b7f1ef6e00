/*
 * Decoded for opcode 20: the first body byte sets enabled and the second sets locked. Each is true
 * only for values 1 to 127, since bytes 0x80 to 0xFF read as negative.
 */
package veldevik.com.wireboard.packet;

import java.nio.ByteBuffer;

public class ToggleStatusPacket extends Packet {
    private boolean locked;
    private boolean enabled;

    public ToggleStatusPacket(Packet base) {
        super(base);
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        this.enabled = buffer.get() > 0;
        this.locked = buffer.get() > 0;
        valid = true;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
