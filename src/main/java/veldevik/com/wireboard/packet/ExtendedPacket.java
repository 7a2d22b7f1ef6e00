/*
 * One message kind used in both directions. Its opcode 0x21 is decimal 33, the case in
 * Packet.decode that builds this class. The body is a 32-bit file id, a kind byte, a flag byte and
 * a note string. encode writes the fields in the same order that parseBody reads them, so a change
 * to one needs the same change to the other.
 */
package veldevik.com.wireboard.packet;

import android.util.Log;

import veldevik.com.wireboard.PacketCodec;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ExtendedPacket extends Packet {
    private int fileId;
    private byte kind;
    private boolean flagged;
    private String note;

    public ExtendedPacket(byte protocolVersion, int fileId, byte kind, boolean flagged, String note) {
        super((byte)0x21, protocolVersion);
        this.fileId = fileId;
        this.kind = kind;
        this.flagged = flagged;
        this.note = note;

    }

    /**
     * Used by decode; the fields stay at their defaults until parseBody runs.
     */
    public ExtendedPacket(Packet base) {
        super(base);
    }


    /**
     * Layout: file id (4), kind (1), flagged (1), note. Unlike the other flags here, any nonzero
     * byte, negative included, reads as true; encode writes 1 or 0.
     */
    @Override
    protected void parseBody(ByteBuffer buffer){
        fileId = buffer.getInt();
        kind = buffer.get();
        flagged = buffer.get() != 0;
        note = PacketCodec.readString(buffer);
        valid = true;
    }

    @Override
    public ByteBuffer[] encode(){
        // The 32 bytes added to the note's encoded size cover the five header bytes and the six
        // fixed body bytes, with room to spare.
        ByteBuffer buffer = ByteBuffer.allocate(32 + PacketCodec.stringSize(note)).order(ByteOrder.LITTLE_ENDIAN);

        try {
            buffer.position(5); // skip 5 bytes for incomplete header - will be written later.

            buffer.putInt(fileId);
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
     * Kind 1 means accept and kind 2 means cancel; any other kind makes both isAccept and isCancel
     * false.
     */
    public boolean isAccept() {
        return kind ==1;
    }

    public boolean isCancel() {
        return kind ==2;
    }

    public int getFileId() {
        return fileId;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
