/*
 * Decodes little-endian integers and floats from Bluetooth GATT characteristic bytes, expands
 * 16-bit assigned numbers into full UUIDs on the Bluetooth base UUID, and converts hex text to
 * bytes. Each format constant keeps its byte length in the low nibble, which readInteger and
 * readFloat use to bounds-check before reading. Null input, an out-of-range read or an unknown
 * format returns null instead of throwing.
 */
package veltafen.SDK.util;

import java.util.UUID;

public class GattUtils {
    public static final long BASE_UUID_LSB = 0x800000805f9b34fbL;
    public static final int BIT_0 = 0x1;
    public static final int BIT_1 = 0x2;
    public static final int BIT_2 = 0x4;
    public static final int BIT_3 = 0x8;
    public static final int BIT_4 = 0x10;
    public static final int BIT_5 = 0x20;
    public static final int BIT_6 = 0x40;
    public static final int BIT_7 = 0x80;

    /**
     * The low nibble is the byte count: UINT16 0x12 reads 2 bytes, SFLOAT 0x32 reads 2, and FLOAT
     * 0x34 reads 4.
     */
    public static final int UINT8 = 0x11;
    public static final int UINT16 = 0x12;
    public static final int UINT32 = 0x14;
    public static final int SINT8 = 0x21;
    public static final int SINT16 = 0x22;
    public static final int SINT32 = 0x24;
    public static final int SFLOAT = 0x32;
    public static final int FLOAT = 0x34;

    public static UUID uuidFromString(final String uuidString) {
        return UUID.fromString(uuidString);
    }

    public static UUID uuidFromAssignedNumber(long assignedNumber) {
        // Example: 0x180D becomes most-significant bits 0x0000180D00001000, giving
        // 0000180d-0000-1000-8000-00805f9b34fb.
        return new UUID((assignedNumber << 32) | 0x1000, BASE_UUID_LSB);
    }

    public static String assignedNumberToUuidString(long assignedNumber) {
        return uuidFromAssignedNumber(assignedNumber).toString();
    }

    public static String toHex(int assignedNumber) {
        return Integer.toHexString(assignedNumber);
    }

    public static Integer readInteger(final byte[] value, int format, int position) {
        if (value == null) {
            return null;
        }

        final int length = format & 0xF;

        // Example: a 4-byte array with UINT32 at position 1 needs bytes 1 to 4, so 5 > 4 returns
        // null.
        if ((position + length) > value.length) {
            return null;
        }

        switch (format) {
            case UINT8:
                return value[position] & 0xFF;
            case UINT16:
                return combineBytes16(value[position], value[position + 1]);
            case UINT32:
                // The result is an int, so unsigned values of 2^31 or more come back negative; FF
                // FF FF FF gives -1.
                return combineBytes32(value[position], value[position + 1], value[position + 2], value[position + 3]);
            case SINT8:
                return toSigned(value[position] & 0xFF, 8);
            case SINT16:
                // Example: bytes FE FF combine to 65534, which toSigned turns into -2.
                return toSigned(combineBytes16(value[position], value[position + 1]), 16);
            case SINT32:
                return toSigned(combineBytes32(value[position], value[position + 1], value[position + 2], value[position + 3]), 32);
            default:
                return null;
        }
    }

    public static Float readFloat(final byte[] value, int format, int position) {
        if (value == null) {
            return null;
        }

        final int length = format & 0xF;

        if ((position + length) > value.length) {
            return null;
        }

        switch (format) {

            case SFLOAT:
                // 12-bit signed mantissa, 4-bit signed exponent
                final int sfloatMantissa = toSigned(((value[position + 1] & 0xFF & 0xF) << 8) + (value[position] & 0xFF), 12);
                final int sfloatExponent = toSigned((value[position + 1] & 0xFF) >> 4, 4);
                // Example: bytes 72 F0 give mantissa 114 and exponent -1, so the result is 11.4.
                return (float) (sfloatMantissa * Math.pow(10, sfloatExponent));
            case FLOAT:
                // 24-bit signed mantissa, 8-bit signed exponent
                final int floatMantissa = toSigned((value[position] & 0xFF) + ((value[position + 1] & 0xFF) << 8) + ((value[position + 2] & 0xFF) << 16), 24);
                // Assigning the byte to an int already sign-extends it, so the exponent needs no
                // toSigned call.
                final int floatExponent = value[position + 3];
                return (float) (floatMantissa * Math.pow(10, floatExponent));
            default:
                return null;
        }
    }

    public static String readString(final byte[] value, int position) {
        if (value == null) {
            return null;
        }
        // A position equal to the length passes and yields an empty string. The bytes are decoded
        // with the platform default charset.
        if (position > value.length) {
            return null;
        }
        final byte[] bytes = new byte[value.length - position];
        for (int i = 0; i != value.length - position; i++) {
            bytes[i] = value[position + i];
        }
        return new String(bytes);
    }

    private static int combineBytes16(byte b1, byte b2) {
        return (b1 & 0xFF) + ((b2 & 0xFF) << 8);
    }

    private static int combineBytes32(byte b1, byte b2, byte b3, byte b4) {
        return (b1 & 0xFF) + ((b2 & 0xFF) << 8) + ((b3 & 0xFF) << 16) + ((b4 & 0xFF) << 24);
    }

    private static int toSigned(int unsigned, int size) {
        // If MSB at size (max size+1) is set then use 2s compliment to get signed value.
        if ((unsigned & (1 << (size - 1))) != 0) {
            // Subtracts the low bits from 2^(size-1): for size 12, 0x800 gives -2048 and 0xFFF
            // gives -1.
            unsigned = -1 * ((1 << (size - 1)) - (unsigned & ((1 << (size - 1)) - 1)));
        }
        return unsigned;
    }

    public static byte[] hexBytesToBytes(byte[] hexByteArray) {
        return GattUtils.hexStringToBytes(new String(hexByteArray));
    }

    /**
     * Expects an even number of hex digits; with an odd length the last pair reads past the end
     * and throws. Example: 0AFF gives {0x0A, (byte) 0xFF}.
     */
    public static byte[] hexStringToBytes(String hexString) {
        byte[] data = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }
}
