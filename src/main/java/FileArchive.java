/*
 * Loads resource bytes from a local file or a URL and decodes them with big-endian number readers,
 * a most-significant-first bit reader, base-37 name packing and unpacking, and lookup in an
 * archive whose header lists entries by name hash. findIndex, findLength and getFile hash the name
 * the same way and walk the same table, adding up stored lengths to locate each entry's data;
 * getFile then copies the bytes or passes them to Decompressor. The static appletMode flag changes
 * how several methods behave, and bitMasks, filled in the static block, serves readBits.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FileArchive {

    private static int[] bitMasks;
    public static URL baseUrl;
    public static boolean ready;
    public static boolean appletMode;
    public static boolean debugFlag;
    public static boolean toggleDebugFlag;
    public static int busyState;
    private static String nullName;

    /**
     * Outside applet mode, with no baseUrl the name is a local file path; with one it is resolved
     * relative to baseUrl.
     */
    public static InputStream openStream(String s) throws IOException {
        URL url = baseUrl;
        if (!appletMode) {
            if (url == null)
                return new BufferedInputStream(new FileInputStream(s));
            url = new URL(baseUrl, s);
        }
        return url.openStream();
    }

    /**
     * A file shorter than fileSize ends in EOFException, which is ignored, leaving the rest of
     * data unchanged; the stream is closed either way.
     */
    public static void readFully(String s, byte data[], int fileSize) throws IOException {
        DataInputStream in = new DataInputStream(openStream(s));
        try {
            in.readFully(data, 0, fileSize);
        } catch (EOFException ex) {
        } finally {
            in.close();
        }
    }

    public static int toUnsigned(byte b) {
        return b & 0xff;
    }

    /**
     * Big-endian: bytes 0x01 0x02 give 258.
     */
    public static int readUnsignedShort(byte data[], int i) {
        return ((data[i] & 0xff) << 8) + (data[i + 1] & 0xff);
    }

    /**
     * Big-endian; a top byte of 0x80 or more wraps the sum to a negative int.
     */
    public static int readInt(byte data[], int i) {
        return ((data[i] & 0xff) << 24) + ((data[i + 1] & 0xff) << 16) + ((data[i + 2] & 0xff) << 8) + (data[i + 3] & 0xff);
    }

    public static long readLong(byte data[], int i) {
        // Masking each half to 32 unsigned bits stops a negative low word from borrowing from the
        // high word.
        long l = readInt(data, i) & 0xffffffffL;
        long l1 = readInt(data, i + 4) & 0xffffffffL;
        return (l << 32) + l1;
    }

    public static int readShort(byte data[], int i) {
        int j = toUnsigned(data[i]) * 256 + toUnsigned(data[i + 1]);
        // Outside applet mode values above 32767 are made negative, so 0xFF 0xFE gives 65534 -
        // 65536 = -2.
        if (!appletMode) {
            if (j > 32767)
                j -= 65536;
        }
        return j;
    }

    public static int readSmart(byte data[], int i) {
        // A first byte below 128 is a one-byte value 0 to 127; otherwise four bytes form the value
        // with the top bit cleared, so 0x80 0x00 0x01 0x00 gives 256.
        if ((data[i] & 0xff) < 128)
            return data[i];
        else
            return ((data[i] & 0xff) - 128 << 24) + ((data[i + 1] & 0xff) << 16) + ((data[i + 2] & 0xff) << 8) + (data[i + 3] & 0xff);
    }

    /**
     * Reads bitCount bits most significant first, starting at bit bitPos, where bit 0 is the top
     * bit of byte 0. For bitPos 5 and bitCount 6, remainingBits is 3: the loop takes the low 3
     * bits of byte 0 shifted left by 3, then the top 3 bits of byte 1 are added.
     */
    public static int readBits(byte data[], int bitPos, int bitCount) {
        int byteOffset = bitPos >> 3;
        int remainingBits = 8 - (bitPos & 7);
        int value = 0;
        for (; bitCount > remainingBits; remainingBits = 8) {
            value += (data[byteOffset++] & bitMasks[remainingBits]) << bitCount - remainingBits;
            bitCount -= remainingBits;
        }
        // When the bits left exactly fill the rest of the byte no shift is needed; otherwise the
        // wanted bits are shifted down and masked, which also drops sign-extended bits.
        if (bitCount == remainingBits)
            value += data[byteOffset] & bitMasks[remainingBits];
        else
            value += data[byteOffset] >> remainingBits - bitCount & bitMasks[bitCount];
        return value;
    }

    /**
     * Keeps ASCII letters and digits, turns anything else into '_', cuts to length, and outside
     * applet mode pads short names with spaces, so "a-b" with length 5 gives "a_b  ".
     */
    public static String formatName(String s, int length) {
        String s1 = "";
        for (int j = 0; j < length; j++) {
            char c;
            if (!appletMode && j >= s.length())
                s1 += " ";
            else if ((c = s.charAt(j)) >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9')
                s1 = s1 + c;
            else
                s1 += '_';
        }

        return s1;
    }

    /**
     * Each byte is masked to 0..255 and appended in decimal, high byte first.
     */
    public static String formatInt(int value) {
        return new StringBuffer().append(value >> 24 & 0xff).append("").append(value >> 16 & 0xff).append("").append(value >> 8 & 0xff).append("").append(value & 0xff).toString();
    }

    // Lower-cases the name, keeps letters and digits, and packs up to 12 characters in base 37.
    public static long hashName(String s) {
        long hash = 0L;
        String s2 = "";
        for (int l = 0; l < s.length(); l++) {
            char c;
            if ((c = s.charAt(l)) >= 'a' && c <= 'z')
                s2 += c;
            else if (c >= 'A' && c <= 'Z')
                s2 += (char)(c + 97 - 65);
            else if (c >= '0' && c <= '9')
                s2 += c;
            else
                s2 += ' ';
        }
        // Trimming drops spaces from replaced characters at either end; inner spaces remain and
        // add a zero digit below.
        s2 = s2.trim();
        if (!appletMode) {
            // Twelve base-37 digits stay below 37^12, about 6.6e18, which fits in a positive long.
            if (s2.length() > 12)
                s2 = s2.substring(0, 12);
        }
        for (int i = 0; i < s2.length(); i++) {
            char c1;
            // Each character is one digit: a to z are 1 to 26, 0 to 9 are 27 to 36 and a space is
            // 0, so "ab" gives 1 * 37 + 2 = 39.
            hash *= 37L;
            if ((c1 = s2.charAt(i)) >= 'a' && c1 <= 'z')
                hash += 1 + c1 - 97;
            else if (c1 >= '0' && c1 <= '9')
                hash += 27 + c1 - 48;
        }

        return hash;
    }

    // Letters that start a word (nothing or a space before them) come back upper-cased.
    public static String unhashName(long l) {
        // Negative input returns nullName.
        if (l < 0L)
            return nullName;
        String s = "";
        while (l != 0L) {
            // Digits come off the low end, so characters are prepended; 39 gives 'b' and then,
            // with nothing above it, 'A', for "Ab".
            int c = (int) (l % 37L);
            l /= 37L;
            if (c == 0)
                s = " " + s;
            else if (c >= 27)
                s = (char)(c + 48 - 27) + s;
            else if (l % 37L == 0L)
                s = (char)(c + 65 - 1) + s;
            else
                s = (char)(c + 97 - 1) + s;
        }

        return s;
    }

    public static int findIndex(String s, byte[] data) {
        int count = readUnsignedShort(data, 0);
        int nameHash = 0;
        // The lookup hash upper-cases the name and folds in each character as hash * 61 + c - 32
        // with int wraparound; "A" gives 33.
        s = s.toUpperCase();
        for (int i = 0; i < s.length(); i++)
            nameHash = (nameHash * 61 + s.charAt(i)) - 32;
        // The header is a 2-byte count, then 10 bytes per entry: a 4-byte name hash, a 3-byte
        // unpacked length and a 3-byte stored length. Entry data follows the table in the same
        // order, so each offset is the sum of earlier stored lengths.
        int offset = 2 + count * 10;
        for (int i = 0; i < count; i++) {
            int hash = ((data[i * 10 + 2] & 0xff) * 0x1000000) + ((data[i * 10 + 3] & 0xff) * 65536) + ((data[i * 10 + 4] & 0xff) * 256) + (data[i * 10 + 5] & 0xff);
            if (hash == nameHash)
                return offset;
            offset += (data[i * 10 + 9] & 0xff) * 65536 + (data[i * 10 + 10] & 0xff) * 256 + (data[i * 10 + 11] & 0xff);
        }

        // 0 means not found, since a real offset is at least 2 + count * 10.
        return 0;
    }

    public static int findLength(String s, byte[] data) {
        int count = readUnsignedShort(data, 0);
        int nameHash = 0;
        s = s.toUpperCase();
        for (int i = 0; i < s.length(); i++)
            nameHash = (nameHash * 61 + s.charAt(i)) - 32;
        int offset = 2 + count * 10;
        for (int i = 0; i < count; i++) {
            int hash = ((data[i * 10 + 2] & 0xff) * 0x1000000) + ((data[i * 10 + 3] & 0xff) * 65536) + ((data[i * 10 + 4] & 0xff) * 256) + (data[i * 10 + 5] & 0xff);
            int fileLength = (data[i * 10 + 6] & 0xff) * 65536 + (data[i * 10 + 7] & 0xff) * 256 + (data[i * 10 + 8] & 0xff);
            if (hash == nameHash)
                return fileLength;
            offset += (data[i * 10 + 9] & 0xff) * 65536 + (data[i * 10 + 10] & 0xff) * 256 + (data[i * 10 + 11] & 0xff);
        }

        // Returns the unpacked length of the first matching entry, or 0 when none matches.
        return 0;
    }

    public static byte[] getFile(String s, int extra, byte[] data) {
        return getFile(s, extra, data, null);
    }

    public static byte[] getFile(String s, int extra, byte[] data, byte result[]) {
        int count = (data[0] & 0xff) * 256 + (data[1] & 0xff);
        int nameHash = 0;
        s = s.toUpperCase();
        for (int i = 0; i < s.length(); i++)
            nameHash = (nameHash * 61 + s.charAt(i)) - 32;
        int offset = 2 + count * 10;
        for (int i = 0; i < count; i++) {
            int hash = ((data[i * 10 + 2] & 0xff) * 0x1000000) + ((data[i * 10 + 3] & 0xff) * 65536) + ((data[i * 10 + 4] & 0xff) * 256) + (data[i * 10 + 5] & 0xff);
            int fileLength = (data[i * 10 + 6] & 0xff) * 65536 + (data[i * 10 + 7] & 0xff) * 256 + (data[i * 10 + 8] & 0xff);
            int sizeLength = (data[i * 10 + 9] & 0xff) * 65536 + (data[i * 10 + 10] & 0xff) * 256 + (data[i * 10 + 11] & 0xff);
            if (hash == nameHash) {
                // A new buffer gets extra spare bytes after the file; a supplied buffer must hold
                // at least fileLength bytes.
                if (result == null)
                    result = new byte[fileLength + extra];
                if (!appletMode) {
                    // Stored size differs from the real size when the entry is compressed
                    if (fileLength != sizeLength)
                        Decompressor.decompress(result, fileLength, data, sizeLength, offset);
                    else
                        for (int k = 0; k < fileLength; k++)
                            result[k] = data[offset + k];
                }
                return result;
            }
            offset += sizeLength;
        }

        // No entry hash matched the name.
        return null;
    }

    static {
        char[] chars = "".toCharArray();
        for (int k = 0; k < chars.length; k++) {
            char c0 = chars[k];
            chars[k] = (char)(c0 ^ (k % 5 == 0 ? 4 : k % 5 == 1 ? 10 : k % 5 == 2 ? 87 : k % 5 == 3 ? 53 : 84));
        }

        nullName = (new String(chars)).intern();
        baseUrl = null;
        // bitMasks[n] has the low n bits set, so bitMasks[3] is 7; shifting a long makes
        // bitMasks[32] all ones, where an int shift of 32 would give 0.
        bitMasks = new int[33];
        for (int n = 0; n < 33; n++)
            bitMasks[n] = (int) ((1L << n) - 1);
    }
}
