package veldevik.com.wireboard.packet;

import java.nio.ByteBuffer;

/**
 * Key press: key code, modifiers and caret position (4 bytes each). Modifier bit 1 is Shift.
 */
public class ReceiveRegion extends Packet {
    private int keyCode;
    private int modifiers;
    private int cursor;

    public ReceiveRegion(Packet base) {
        super(base);
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        keyCode = buffer.getInt();
        modifiers = buffer.getInt();
        cursor = buffer.getInt();
        valid = true;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public int getModifiers() {
        return modifiers;
    }

    public int getCursor() {
        return cursor;
    }
}
