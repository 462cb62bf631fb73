/*
 * Computes the CRC-32 of a byte range through a 256-entry table built on the first call; the
 * running value starts at all ones and is inverted at the end.
 */
package unnamed;

/**
 * The CRC-32 that PNG chunks carry over their type and data.
 */
public final class Checksum {

    private static int[] table;

    public static int compute(byte[] data, int offset, int length) {
        if (table == null) {
            table = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                table[n] = c;
            }
        }
        int crc = 0xffffffff;
        // A length of 0 returns 0.
        for (int i = offset; i < offset + length; i++) {
            crc = table[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        }
        return crc ^ 0xffffffff;
    }
}
