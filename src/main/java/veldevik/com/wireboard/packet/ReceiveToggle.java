package veldevik.com.wireboard.packet;

import java.nio.ByteBuffer;

/**
 * Screen recording on (nonzero) or off, for a client whose capture request stands.
 */
public class ReceiveToggle extends Packet {
    private boolean enabled;

    public ReceiveToggle(Packet base) {
        super(base);
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        enabled = buffer.get() != 0;
        valid = true;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
