/*
 * Static helpers that write and read length-prefixed values in a ByteBuffer. Strings are a 4-byte
 * length followed by UTF-8 bytes, byte arrays a 2-byte length followed by the data, and addresses
 * a one-byte kind tag followed by 4 or 16 raw bytes. Reads must follow the same order as the
 * writes, because nothing else marks where one field ends.
 */
package veldevik.com.wireboard;

import android.content.ContentValues;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public abstract class PacketCodec {

    public static final byte[] MAGIC = {0x39, (byte) 0xF2, 0x1A, (byte) 0x82,};


    /**
     * Upper bound for sizing a buffer: the 4-byte prefix plus 4 bytes per UTF-16 char, so "abc"
     * gives 16 and null needs only the prefix.
     */
    public static int stringSize(String input) {
        if (input == null) return 4;

        // Maximum conservative estimate.
        return input.length() * 4 + 4;
    }

    public static void writeString(@Nullable String input, @NonNull ByteBuffer out) {
        if (input == null) {
            out.putInt(0);
            return;
        }

        byte[] chars;
        try {
            chars = input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(ContentValues.TAG, "EncodingException while writing packet");
            out.putInt(0);
            return;
        }

        // An encoded string above 256 KiB is written as length 0 with no bytes, which readString
        // turns into an empty string.
        if (chars.length > 256 * 1024) {
            out.putInt(0);
        } else {
            out.putInt(chars.length);
            out.put(chars);
        }
    }

    public static void writeAddress(@Nullable InetAddress input, @NonNull ByteBuffer out) {
        if (input == null) {
            // Tag 0 stands for null, 1 for an IPv4 address and 2 for an IPv6 address.
            out.put((byte) 0);
        } else if (input instanceof Inet4Address) {
            out.put((byte) 1);
            out.put(input.getAddress(), 0, 4);
        } else if (input instanceof Inet6Address) {
            out.put((byte) 2);
            out.put(input.getAddress(), 0, 16);
        }
    }

    public static void writeBytes(byte[] data, @NonNull ByteBuffer out) {
        out.putShort((short) data.length);
        out.put(data);
    }

    @NonNull
    public static byte[] readBytes(@NonNull ByteBuffer data) {
        int length = data.getShort();
        // Only lengths 1 to 0x7ff9 are read. Zero gives an empty array, as do negative lengths,
        // which getShort returns for prefixes of 0x8000 and up; either way only the prefix is
        // consumed.
        if(length > 0 && length < 0x7ffa) {
            byte[] buffer = new byte[length];
            data.get(buffer, 0, length);
            return buffer;
        } else {
            return new byte[0];
        }
    }

    @NonNull
    public static String readString(@NonNull ByteBuffer data) {
        int length = data.getInt();
        // A zero or negative length yields "" after consuming only the prefix, and a length above
        // 256 KiB throws instead of allocating.
        if (length > 0) {
            if (length > 256 * 1024) {
                throw new IllegalArgumentException("String exceeds allowed size");
            } else {

                byte[] buffer = new byte[length];
                data.get(buffer, 0, buffer.length);
                try {
                    return new String(buffer, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(ContentValues.TAG, "EncodingException while reading packet");
                    return "";
                }
            }
        } else {

            return "";
        }
    }

}
