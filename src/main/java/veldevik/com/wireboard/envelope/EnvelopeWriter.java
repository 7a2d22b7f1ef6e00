/*
 * Builds a discovery reply in the envelope format with opcode 2: a version byte, an address, a
 * 16-bit port, the device name, three single bytes and a 32-bit guid, then backfills the header.
 * It returns null when the clamped version is below 1 or the 512-byte buffer overflows.
 */
package veldevik.com.wireboard.envelope;

import android.util.Log;

import veldevik.com.wireboard.PacketCodec;

import java.net.InetAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EnvelopeWriter extends Envelope {
    public static ByteBuffer buildDiscoveryReply(byte version, InetAddress address, int port, String deviceName, byte hasSecret, byte channel1, byte channel2, int guid) {
        ByteBuffer buffer = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        try {
            buffer.position(5); // skip 5 bytes for incomplete header - will be written later.

            // Versions above 1 are clamped to 1; 0 or a negative value skips the body and gives
            // null.
            byte usedVersion = (byte)Math.min(version, 1);
            if( usedVersion > 0 ){
                buffer.put(usedVersion); //indicate its a v1 request.
                PacketCodec.writeAddress(address, buffer);
                buffer.putShort((short) port);
                PacketCodec.writeString(deviceName, buffer);
                buffer.put(hasSecret);
                buffer.put(channel1);
                buffer.put(channel2);
                buffer.putInt(guid);

                writeHeader(buffer, (byte) 2);
                return buffer;

            }




        } catch (BufferOverflowException ex) {
            Log.e(LOG_TAG, "Buffer Overflow while writing packet");
        }

        return null;
    }
}
