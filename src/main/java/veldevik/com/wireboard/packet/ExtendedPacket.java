package veldevik.com.wireboard.packet;

import android.util.Log;

import veldevik.com.wireboard.PacketCodec;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ExtendedPacket extends Packet {
    private int count;
    private byte kind;
    private boolean flagged;
    private String note;

    public ExtendedPacket(byte protocolVersion, int count, byte kind, boolean flagged, String note) {
        super((byte)0x21, protocolVersion);
        this.count = count;
        this.kind = kind;
        this.flagged = flagged;
        this.note = note;

    }

    public ExtendedPacket(Packet base) {
        super(base);
    }


    /**
     * Layout: count (4), kind (1), flagged (1), note. Unlike the other flags here, any nonzero
     * byte, negative included, reads as true; encode writes 1 or 0.
     */
    @Override
    protected void parseBody(ByteBuffer buffer){
        count = buffer.getInt();
        kind = buffer.get();
        flagged = buffer.get() != 0;
        note = PacketCodec.readString(buffer);
        valid = true;
    }

    @Override
    public ByteBuffer[] encode(){
        ByteBuffer buffer = ByteBuffer.allocate(32 + PacketCodec.stringSize(note)).order(ByteOrder.LITTLE_ENDIAN);

        try {
            buffer.position(5); // skip 5 bytes for incomplete header - will be written later.

            buffer.putInt(count);
            buffer.put(kind);
            buffer.put(flagged ? (byte)1 : (byte)0);

            PacketCodec.writeString(note, buffer);

            return splitIntoFrames(buffer, opcode);

        } catch (BufferOverflowException ex) {
            Log.e(LOG_TAG, "Buffer Overflow while writing packet");
        }

        return null;
    }

    /**
     * Kinds other than 1 and 2 make both checks false.
     */
    public boolean isKindOne() {
        return kind ==1;
    }

    public boolean isKindTwo() {
        return kind ==2;
    }

    public int getCount() {
        return count;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
