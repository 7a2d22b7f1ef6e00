/*
 * Reads and writes the envelope header: a little-endian 16-bit magic, a 16-bit body length and an
 * opcode byte. parse checks those five bytes, then lets a VersionedEnvelope, copied from the
 * partly filled result, read the version byte. writeHeader backfills the same header once a body
 * has been written from offset 5.
 */
package veldevik.com.wireboard.envelope;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * simple envelope version1 format
 *
 * +------------------------+
 * | Magic (16bit)          |
 * +------------------------+
 * | Length (16bit)         |
 * +------------------------+
 * | Opcode                 |
 * +------------------------+
 * | Payload (Max 32k)      |
 * +------------------------+
 */
public class Envelope {
    protected static final String LOG_TAG = Envelope.class.getName();
    protected String error = "";
    protected boolean valid = true;
    private byte opcode = 0;

    protected Envelope(){
    };

    protected Envelope(Envelope base){
        this.valid = base.valid;
        this.opcode = base.opcode;
        this.error = base.error;
    }

    /**
     * Any rejection returns the plain Envelope with valid false and error set. Example: bytes 4A
     * 2D 01 00 01 01 give magic 11594, length 1, opcode 1 and version 1, which is valid. Fewer
     * than five bytes, or no byte after the header, cause an underflow that is caught below,
     * because parseBody runs inside the try.
     */
    public static Envelope parse(byte[] payload) {
        Envelope result = new Envelope();
        result.valid = false;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
            short magic = buffer.getShort();
            if (magic != 11594) {
                result.error = "Protocol header mismatch, not a packet we are looking for";
                return result;
            }
            // Masked so the length reads as unsigned, 0 to 65535.
            int bodysize= buffer.getShort() & 0xffff;
            byte op = buffer.get();
            // Only a body shorter than the length is rejected; trailing bytes are allowed.
            if (bodysize > buffer.remaining()){
                result.error = "Packet size smaller than expected, discard";
                return result;
            }
            if( bodysize > 32762 ){
                result.error = "Packet size above max, discard";
                return result;
            }

            if( op != 1 ){
                result.error = "Opcode unsupported";
                return result;
            }
            // The copy carries opcode, error and the false valid flag, so the result stays invalid
            // unless parseBody accepts the version.
            result.opcode = op;
            VersionedEnvelope r = new VersionedEnvelope(result);
            r.parseBody(buffer);

            return r;

        } catch (BufferUnderflowException e) {
            result.error = "Packet size unexpected short, discard";
            return result;
        }
    }

    protected static void writeHeader(ByteBuffer buffer, byte opcode){
        buffer.limit(buffer.position());
        buffer.position(0);
        buffer.putShort((short)11594);
        buffer.putShort((short)(buffer.limit() - 5));
        buffer.put(opcode);
        buffer.position(0);
    }


    public String getError() {
        return error;
    }
    public boolean isVersioned() { return false;}
    public boolean isValid() { return valid; }

}
