/*
 * Decoded for opcode 7: a 32-bit index followed by video, audio and data flag bytes, so the body
 * needs at least 7 bytes.
 */
package veldevik.com.wireboard.packet;

import java.nio.ByteBuffer;

public class FlagsPacket extends Packet {
    private int index;
    private boolean video;
    private boolean audio;
    private boolean data;

    public FlagsPacket(Packet base) {
        super(base);
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        index = buffer.getInt();
        // Only the values 1 to 127 read as true. Bytes 0x80 to 0xFF are negative as signed bytes
        // and read as false.
        video = buffer.get() > 0;
        audio = buffer.get() > 0;
        data = buffer.get() > 0;
        valid = true;
    }

    public int getIndex() {
        return index;
    }

    public boolean isAudio() {
        return audio;
    }

    public boolean isVideo() {
        return video;
    }

    public boolean isData() {
        return data;
    }
}
