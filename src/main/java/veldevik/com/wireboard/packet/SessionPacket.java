/*
 * Session message used in both directions under opcode 0x20, decimal 32, the case that decode maps
 * to this class. The body order is a 32-bit sequence, a 64-bit timestamp, the host name and then
 * the session token. parseBody and encode follow the same order, so changing one requires changing
 * the other.
 */
package veldevik.com.wireboard.packet;

import android.util.Log;

import veldevik.com.wireboard.PacketCodec;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SessionPacket extends Packet {
    private int sequence;
    private String hostName;
    private long timestamp;
    private String sessionToken;

    public SessionPacket(byte version, String hostname, String sessiontoken, long timestamp, int sequence) {
        super((byte)0x20, version);
        this.hostName = hostname;
        this.sessionToken =sessiontoken;
        this.timestamp= timestamp;
        this.sequence = sequence;
    }

    /**
     * Protected, yet Packet.decode can still reach it because both classes share a package.
     */
    protected SessionPacket(Packet base) {
        super(base);
    }

    @Override
    protected void parseBody(ByteBuffer buffer){
        sequence = buffer.getInt();
        timestamp = buffer.getLong();
        hostName = PacketCodec.readString(buffer);
        sessionToken = PacketCodec.readString(buffer);
        valid = true;
    }

    @Override
    public ByteBuffer[] encode(){
        // The 256 bytes added to the two string sizes cover the five header bytes and the 12 fixed
        // body bytes, with room to spare.
        ByteBuffer buffer = ByteBuffer.allocate(256 + PacketCodec.stringSize(hostName) + PacketCodec.stringSize(sessionToken)).order(ByteOrder.LITTLE_ENDIAN);

        try {
            buffer.position(5); // skip 5 bytes for incomplete header - will be written later.

            buffer.putInt(sequence);
            buffer.putLong(timestamp);
            PacketCodec.writeString(hostName, buffer);
            PacketCodec.writeString(sessionToken, buffer);

            return splitIntoFrames(buffer, opcode);

        } catch (BufferOverflowException ex) {
            Log.e(LOG_TAG, "Buffer Overflow while writing packet");
        }

        return null;
    }

    public int getSequence() {
        return sequence;
    }

    public String getHostName() {
        return hostName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSessionToken() {
        return sessionToken;
    }
}
