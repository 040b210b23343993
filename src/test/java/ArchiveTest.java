/*
 * Builds archive and resource files byte by byte in the layout the loaders read. It then checks
 * FileArchive's lookups, bit reads and name hashing, GameApplet's resource loading and
 * SymbolTable's loading against them. pack, archive, write and withHeader produce the formats, and
 * load writes a file to a temporary directory and reads it back through a fresh GameApplet.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveTest {

    @TempDir
    Path temp;

    // bzip2 without its 4-byte header, as the archives store it.
    static byte[] pack(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Block size 1 makes the header stripped below match the BZh1 that Decompressor puts back
        // in front.
        try (BZip2CompressorOutputStream bzip2 = new BZip2CompressorOutputStream(out, 1)) {
            bzip2.write(data);
        }
        byte[] packed = out.toByteArray();
        return Arrays.copyOfRange(packed, 4, packed.length);
    }

    // A count, then for each entry its name hash, real size and stored size, then the stored entries.
    static byte[] archive(String[] names, byte[][] entries, byte[][] stored) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is 2 bytes of count plus 10 bytes per entry, so with two entries the data
        // starts at 22.
        out.write(names.length >> 8);
        out.write(names.length);
        for (int i = 0; i < names.length; i++) {
            int hash = 0;
            // Upper-casing first makes the hash ignore case, which is why PACKED.TXT finds
            // packed.txt. For each character, the running total is multiplied by 61 and the
            // character's code minus 32 is added.
            for (char c : names[i].toUpperCase().toCharArray())
                hash = hash * 61 + c - 32;
            write(out, hash, 4);
            write(out, entries[i].length, 3);
            write(out, stored[i].length, 3);
        }
        for (byte[] entry : stored)
            out.writeBytes(entry);
        return out.toByteArray();
    }

    static void write(ByteArrayOutputStream out, int value, int bytes) {
        // Writes the most significant byte first: write(out, 0x010203, 3) gives 01 02 03, and any
        // higher bytes of value are dropped.
        for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8)
            out.write(value >> shift);
    }

    byte[] load(byte[] file) throws IOException {
        Path path = temp.resolve("resource");
        Files.write(path, file);
        return new GameApplet().loadResource(path.toString(), "resource", 0);
    }

    static byte[] withHeader(int size, byte[] stored) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, size, 3);
        write(out, stored.length, 3);
        out.writeBytes(stored);
        return out.toByteArray();
    }

    @Test
    void resourceFileComesBackWholeWithPlainAndPackedEntries() throws IOException {
        byte[] plain = "a plain entry".getBytes();
        byte[] text = "a packed entry, a packed entry, a packed entry".getBytes();
        byte[] archive = archive(new String[] {"plain.txt", "packed.txt"}, new byte[][] {plain, text},
                new byte[][] {plain, pack(text)});

        byte[] loaded = load(withHeader(archive.length, archive));
        assertArrayEquals(plain, FileArchive.getFile("plain.txt", 0, loaded));
        assertArrayEquals(text, FileArchive.getFile("PACKED.TXT", 0, loaded));
        assertNull(FileArchive.getFile("missing.txt", 0, loaded));
        // The second argument asks for extra room, so the entry comes back 5 bytes longer than it
        // is.
        assertEquals(plain.length + 5, FileArchive.getFile("plain.txt", 5, loaded).length);

        // A whole file packed: its header's sizes differ.
        assertArrayEquals(archive, load(withHeader(archive.length, pack(archive))));
        // A file cut short is no resource.
        assertNull(load(Arrays.copyOf(withHeader(archive.length, archive), 10)));
    }

    @Test
    void findIndexAndFindLengthLocateEachEntry() {
        byte[] first = {1, 2, 3};
        byte[] second = {4, 5, 6, 7, 8};
        byte[] stored = {9, 9};
        byte[] archive = archive(new String[] {"first", "second"}, new byte[][] {first, second},
                new byte[][] {first, stored});
        // The second entry's data follows the first entry's 3 stored bytes, at 25. findLength
        // gives its real size, 5, not the 2 bytes stored, and a missing name gives 0 for both.
        assertEquals(22, FileArchive.findIndex("first", archive));
        assertEquals(25, FileArchive.findIndex("second", archive));
        assertEquals(5, FileArchive.findLength("second", archive));
        assertEquals(0, FileArchive.findIndex("third", archive));
        assertEquals(0, FileArchive.findLength("third", archive));
    }

    @Test
    void symbolTableLoadsTheEntryThatItsFileNamesPointTo() {
        // Both hidden file names are empty: one entry serves as strings and data.
        byte[] definitions = new byte[40];
        definitions[1] = 1; // one entry; as strings: "" then "\1"
        System.arraycopy(new byte[] {0x05, (byte) 0xf5, (byte) 0xe1, 0x05}, 0, definitions, 4, 4); // 100000005
        definitions[8] = 7;
        definitions[15] = 42;
        byte[] files = archive(new String[] {""}, new byte[][] {definitions}, new byte[][] {definitions});

        SymbolTable.load(files, true);
        assertEquals(1, SymbolTable.entryCount);
        assertEquals("", SymbolTable.entryNames[0]);
        assertEquals("\1", SymbolTable.entryDescriptors[0]);
        assertEquals(-6, SymbolTable.entryOffsets[0]); // values above 99999999 read back negative
        assertEquals(7, SymbolTable.entryKinds[0]);
        assertEquals(42, SymbolTable.entryLimits[0]);
        assertEquals(0, SymbolTable.classCount);

        definitions[17] = 1; // marked: replaced unless the flag is set
        // Loaded again with the flag false, the same bytes with the mark set come back with offset
        // 0 and entryRefs 1.
        SymbolTable.load(archive(new String[] {""}, new byte[][] {definitions}, new byte[][] {definitions}), false);
        assertEquals(0, SymbolTable.entryOffsets[0]);
        assertEquals(1, SymbolTable.entryRefs[0]);
    }

    @Test
    void readBitsReadsAcrossBytes() {
        byte[] data = {(byte) 0b10110011, 0b01011100, 0x12, 0x34, 0x56, 0x78, (byte) 0x9a};
        // Bits are taken from the most significant end of each byte: bits 3 to 10 are 10011 from
        // the first byte and 010 from the second, giving 10011010.
        assertEquals(0b101, FileArchive.readBits(data, 0, 3));
        assertEquals(0b10011010, FileArchive.readBits(data, 3, 8));
        assertEquals(0, FileArchive.readBits(data, 15, 1));
        // A read of 32 bits that starts on a byte boundary takes whole bytes, so from bit 24 it
        // takes bytes 3 to 6.
        assertEquals(0x3456789a, FileArchive.readBits(data, 24, 32));
        assertEquals(0x5c123456, FileArchive.readBits(data, 8, 32));
    }

    @Test
    void namesHashToBase37AndBack() {
        // Unhashing gives each word a capital and the rest lower case, so the input's case is
        // lost.
        assertEquals("Alice Smith", FileArchive.unhashName(FileArchive.hashName("alice SMITH")));
        assertEquals(FileArchive.hashName("a b"), FileArchive.hashName(" A_b! "));
        // Only the first 12 characters count, so longer names hash the same as their first 12.
        assertEquals(FileArchive.hashName("abcdefghijkl"), FileArchive.hashName("abcdefghijklmnop"));
        assertEquals("Bob2", FileArchive.unhashName(FileArchive.hashName("bob2")));
        assertEquals(0, FileArchive.hashName(""));
    }
}
