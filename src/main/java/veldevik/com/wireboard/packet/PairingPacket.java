/*
 * Outgoing packet with opcode 0x0C (12) that carries a device name, a 32-bit pin and a timeout in
 * seconds, written in that order.
 */
package veldevik.com.wireboard.packet;

import android.util.Log;

import veldevik.com.wireboard.PacketCodec;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PairingPacket  extends Packet {

    private String deviceName;
    private int pin;
    private  int timeoutSeconds;

    public PairingPacket(byte version, String deviceName, int pin, int timeoutSeconds) {
        super((byte)0x0C, version);
        this.deviceName = deviceName;
        this.pin = pin;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public ByteBuffer[] encode() {
        // The 32 bytes added to the name's encoded size hold the five header bytes and the two
        // 4-byte ints, with room to spare. If the name does not fit, the overflow is logged and
        // encode returns null.
        ByteBuffer buffer = ByteBuffer.allocate(32 + PacketCodec.stringSize(deviceName)).order(ByteOrder.LITTLE_ENDIAN);

        try {
            buffer.position(5); // skip 5 bytes for incomplete header - will be written later.

            PacketCodec.writeString(deviceName, buffer);
            buffer.putInt(pin);
            buffer.putInt(timeoutSeconds);

            return splitIntoFrames(buffer, opcode);

        } catch (BufferOverflowException ex) {
            Log.e(LOG_TAG, "Buffer Overflow while writing packet");
        }

        return null;
    }
}
