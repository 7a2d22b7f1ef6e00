/*
 * Outgoing packet with opcode 0x23 (35) that carries a password and a username as PacketCodec
 * strings.
 */
package veldevik.com.wireboard.packet;

import android.util.Log;

import veldevik.com.wireboard.PacketCodec;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CredentialsPacket extends Packet {
    private String username;
    private String password;

    public CredentialsPacket(byte protocolVersion, String username , String password) {
        super((byte)0x23, protocolVersion);
        this.username = username;
        this.password = password;
    }

    @Override
    public ByteBuffer[] encode(){
        // The 16 bytes added to the two string sizes cover the five header bytes with room to
        // spare. If the data still does not fit, the overflow is logged and encode returns null.
        ByteBuffer buffer = ByteBuffer.allocate(16 + PacketCodec.stringSize(password) + PacketCodec.stringSize(username)).order(ByteOrder.LITTLE_ENDIAN);

        try {
            buffer.position(5); // skip 5 bytes for incomplete header - will be written later.

            // The password is written before the username, so a reader must take them in that
            // order.
            PacketCodec.writeString(password, buffer);
            PacketCodec.writeString(username, buffer);

            return splitIntoFrames(buffer, opcode);

        } catch (BufferOverflowException ex) {
            Log.e(LOG_TAG, "Buffer Overflow while writing packet");
        }

        return null;
    }
}
