/*
 * Base of the packet family and owner of its framing: a five-byte little-endian header of magic,
 * signed 16-bit body length and opcode. Incoming bytes go through the header constructor and then
 * decode, which checks the body, picks a subclass by opcode, copies this state into it and calls
 * its parseBody. In outgoing subclasses, encode fills a body after five reserved bytes and calls
 * splitIntoFrames. That method backfills one header, or cuts the body into opcode-5 fragments
 * under a message id from a counter that all packets share.
 */
package veldevik.com.wireboard.packet;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * this the common packet format, all massages are wrapped in:
 *
 * +------------------------+
 * | Magic (16bit)          |
 * +------------------------+
 * | Length (16bit)         |
 * +------------------------+
 * | Op Code (8bit)         |
 * +------------------------+
 * | "Variable Payload      |
 * | "Variable Payload      |
 * |  ...                   |
 * +------------------------+
 *
 * for message that are part of a set, the following application protocol is used
 *
 * +------------------------+
 * | Magic (16bit)          |
 * +------------------------+
 * | Length (16bit)         |
 * +------------------------+
 * | Op Code /Fragment (8b) |
 * +------------------------+
 * | Message id    (32b)    |
 * +------------------------+
 * | Fragment no   (32b)    |
 * +------------------------+
 * | Fragment count(32b)    |
 * +------------------------+
 * | Op Code (8bit)         |
 * +------------------------+
 * | "Variable Payload      |
 * | "Variable Payload      |
 * |  ...                   |
 * +------------------------+
 *
 */
public class Packet {
    protected static final String LOG_TAG = Packet.class.getName();
    protected String error;
    protected boolean valid = true;
    protected byte protocolVersion = 0;
    protected byte opcode = 0;
    /**
     * Body length without the five header bytes. While the packet is incomplete, decode requires
     * the body to be exactly this long.
     */
    protected int size = 0;
    /**
     * True when no body is awaited: for outgoing packets, for headers that announce a zero-length
     * body, and after decode has run.
     */
    protected boolean complete;
    /**
     * Shared by every packet class. incrementAndGet gives each fragmented message its own id,
     * starting at 1, even across threads.
     */
    private static final AtomicInteger messageCounter = new AtomicInteger(0);

    /**
     * Overload resolution picks this constructor when the second argument is an int, and the byte
     * constructor below when it is a byte. An int version passed here would therefore be stored as
     * size.
     */
    protected Packet(byte type, int size) {
        error = "";
        valid = true;
        complete = false;
        opcode = type;
        this.size = size;
    }

    protected Packet(byte type, byte protocolVersion) {
        error = "";
        valid = true;
        complete = true;
        opcode = type;
        this.protocolVersion = protocolVersion;
    }

    /**
     * decode uses this to hand header state to the chosen subclass. Because decode clears valid
     * first, the copy starts invalid until its parseBody sets valid.
     */
    protected Packet(Packet base) {
        this.valid = base.valid;
        this.opcode = base.opcode;
        this.error = base.error;
        complete = base.complete;
        protocolVersion = base.protocolVersion;
        size = base.size;
    }

    public Packet(byte[] header) {
        error = "";
        valid = false;
        complete = false;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            short magic = buffer.getShort();
            if (magic != 11594) {
                error = "Protocol header mismatch, not a packet we are looking for";
                return;
            }
            // Read as a signed short, so raw values above 32767 become negative and fail the range
            // check below.
            size = buffer.getShort();
            opcode = buffer.get();
            if (size < 0 || size > 32762) {
                error = "Invalid Packet size";
                return;
            }
            if (size == 0) complete = true;

            valid = true;
        } catch (BufferUnderflowException e) {
            error = "Packet size unexpected short, discard";
            return;
        }

    }

    /**
     * Expects a body written from offset 5 up to the current position. Example for a 40000-byte
     * body: each fragment holds 32749 payload bytes, so two fragments are made. The first has
     * length 32762 in a 32767-byte buffer; the second carries 7251 bytes, with length 7264 and
     * capacity 7269.
     */
    protected static ByteBuffer[] splitIntoFrames(ByteBuffer src, byte opcode) {
        if (src.position() - 5 <= 32762) {
            writeHeader(src, opcode);
            return new ByteBuffer[]{src};
        } else {

            src.limit(src.position()); //fixate position
            src.position(5); //skip 5 bytes for header

            int messageId = messageCounter.incrementAndGet();
            // 32762 minus the 13-byte fragment prefix: the message id, the fragment number and the
            // count (4 bytes each), plus the inner opcode.
            int framesize = 32762 - 13;

            int frames = src.remaining() / framesize;
            if( src.remaining() % framesize > 0) ++frames;
            ByteBuffer[] result = new ByteBuffer[frames];
            for (int fragmentNo = 0; fragmentNo < frames; fragmentNo++) {
                // Every fragment but the last is full; the last one gets the remaining bytes plus
                // the 13-byte prefix.
                int slice = Math.min(32762, src.remaining() + 13);

                ByteBuffer fragment = ByteBuffer.allocate(slice + 5).order(ByteOrder.LITTLE_ENDIAN);
                fragment.putShort((short) 11594);
                fragment.putShort((short) slice);
                // Opcode 5 marks a fragment, which decode maps to PacketFragment; the real opcode
                // follows the prefix.
                fragment.put((byte) 5);
                fragment.putInt(messageId);
                fragment.putInt(fragmentNo);
                fragment.putInt(frames);
                fragment.put(opcode);
                // Copies straight into the backing array at the current offset and fills the
                // fragment. src advances by the copied amount, but the fragment's position does
                // not, so it is reset next.
                src.get(fragment.array(), fragment.position(), fragment.remaining());
                fragment.position(0);
                result[fragmentNo] = fragment;
            }

            return result;

        }
    }

    protected static void writeHeader(ByteBuffer buffer, byte opcode) {
        buffer.limit(buffer.position()); // fixate position
        buffer.position(0);
        buffer.putShort((short) 11594); //magic number 0x2D4A
        buffer.putShort((short) (buffer.limit() - 5)); //body size excludes header which is 5 bytes
        buffer.put(opcode);
        buffer.position(0); //ready for sending
    }

    public String getError() {
        return error;
    }

    public int getSize() {
        return size;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Returns a parsed subclass instance, or this object with valid false and error set when the
     * length, version, opcode or parsing check fails. Callers test isValid on the returned object.
     */
    public Packet decode(byte[] body, byte version) {
        valid = false;

        // Skipped once complete, so a header that announced a zero-length body gets no length
        // match.
        if (!complete && (body == null || body.length != size)) {
            error = "Packet size doesn't match buffer size";
            return this;
        }
        complete = true;
        protocolVersion = version;

        // Opcode 3 accepts any version; every other opcode needs version 1 or 2.
        if (opcode != 3 && (version < 1 || version > 2)) {
            error = "Protocolversion unsupported (" + version + ")";
            return this;
        }

        try {
            ByteBuffer buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);

            Packet result = null;
            switch (opcode) {
                case 3:
                    result = new ReceiveInfo(this);
                    break;
                case 5:
                    result = new PacketFragment(this);
                    break;
                case 7:
                    result = new FlagsPacket(this);
                    break;
                case 9:
                    result = new ReceiveNotification(this);
                    break;
                case 10:
                    result = new ReceiveRange(this);
                    break;
                case 11:
                    result = new ReceiveRegion(this);
                    break;
                case 19:
                    result = new PingPacket(this);
                    break;
                case 20:
                    result = new ToggleStatusPacket(this);
                    break;
                case 21:
                    result = new ReceiveText(this);
                    break;
                case 22:
                    result = new NamedValuePacket(this);
                    break;
                case 24:
                    result = new ReceiveAck(this);
                    break;
                case 32:
                    result = new SessionPacket(this);
                    break;
                case 33:
                    result = new ExtendedPacket(this);
                    break;
                case 34:
                    result = new SendFileData(this);
                    break;
                case 36:
                    result = new TextPacket(this);
                    break;
                case 37:
                    result = new ReceiveFlags(this);
                    break;
                case 48:
                    result = new EncryptionKeyPacket(this);
                    break;
                case 50:
                    result = new ReceiveData(this);
                    break;
                case 64:
                    result = new ByteStatePacket(this);
                    break;
                case 67:
                    result = new ConfirmPacket(this);
                    break;
                case 68:
                    result = new ReceiveToggle(this);
                    break;
                default:
                    error = "Opcode unsupported";
                    return this;
            }


            // An IllegalArgumentException from a body parser becomes an error here. A
            // BufferUnderflowException from a short body reaches the outer catch instead.
            try {
                result.parseBody(buffer);
            } catch (IllegalArgumentException e) {
                error = "Fatal exception while parsing packet, discard. " + e.getMessage();
                return this;
            }

            return result;

        } catch (BufferUnderflowException e) {
            error = "Packet size unexpected short, discard";
            return this;
        }

    }

    /**
     * A subclass without its own override stays invalid and gets this error.
     */
    protected void parseBody(ByteBuffer buffer) {
        error = "Virtual Stub called";
    }

    /**
     * The same 32762 limit as the header range check and splitIntoFrames.
     */
    protected int maxPayloadSize(){
        return 32762;
    }

    public ByteBuffer[] encode() {
        return null;
    }
}
