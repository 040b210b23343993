/**
 * Parses a packed table of records from two byte buffers fetched through FileArchive.getFile and
 * keeps the results in public static parallel arrays, where each index is one record of a group.
 * Each group starts with an unsigned-short count read from the data buffer, followed by its
 * properties stored column by column: every record's value for one property, then every record's
 * value for the next. Text values come from a separate zero-terminated string buffer, so the class
 * keeps two independent cursors that the read helpers advance. load must run before any of the
 * arrays are used, and its reads must follow the file layout exactly. indexOfString keeps a
 * shared, growing interned-name table that load fills while reading the method-name column.
 */
public class SymbolTable
{
    public static int[] sourceIds;
    public static int[] lineNumbers;
    public static int[] columnStarts;
    public static int[] fileIndexes;
    public static int[] nestingDepths;
    public static int[] entryFlags;
    public static int[] entryOffsets;
    public static int[] entryKinds;
    public static int[] entryModifiers;
    public static int[] entrySizes;
    public static int[] entryLimits;
    public static int[] entryRefs;
    public static int[] entryMarks;
    public static int stringTableSize;
    public static String[] pathNames;
    public static String[] pathAliases;
    public static String[] pathPrefixes;
    public static String[] pathSuffixes;
    /**
     * Twelve bytes per class record, each stored as 0..255, with 255 turned into -1 by load.
     */
    public static int[][] classMatrix;
    public static int labelCount;
    public static int[] labelKinds;
    public static int[] labelSlots;
    public static int[] labelWidths;
    public static int[] labelStarts;
    public static int[] labelEnds;
    public static int[] memberOwners;
    public static int[] memberSlots;
    public static int[] memberWidths;
    public static String[] shortNames;
    public static String[] longNames;
    public static int[] codeStarts;
    public static int[] codeEnds;
    public static int[] codeLimits;
    public static int[] codeMarks;
    public static int handlerCount;
    public static String[] nameCache;
    public static int blockCount;
    public static int classCount;
    public static int fieldCount;
    public static String[] descriptorCache;
    public static int entryCount;
    /**
     * Largest entryFlags value plus one, seen across every load; it is only raised, never reset.
     */
    public static int maxDepth;
    /**
     * Number of filled slots in internedStrings and the next free slot that indexOfString writes
     * to.
     */
    public static int cacheSize;
    public static int nameCount;
    public static String[] classNames;
    public static String[] classSupers;
    public static String[] classSources;
    public static int[] methodNames;
    public static int[] methodDescs;
    public static int[] methodFlags;
    public static int[] methodSlots;
    public static int[] methodWidths;
    public static int[] typeOffsets;
    public static int[] typeFlags;
    public static int[] typeSizes;
    public static int[][] typeMembers;
    public static int[][] typeInterfaces;
    public static String[] importNames;
    public static String[] importPaths;
    public static int annotationCount;
    public static int attributeCount;
    public static int[] exportFlags;
    public static int[] exportSlots;
    public static String[] annotationNames;
    public static String[] entryNames;
    public static String[] entryDescriptors;
    public static String[] entrySignatures;
    public static int[] tableIndexes;
    public static int[] tableValues;
    public static String[] attrNames;
    public static String[] attrDescriptors;
    public static String[] attrValues;
    public static String[] attrSources;
    public static String[] enumNames;
    public static String[] enumValues;
    /**
     * Names appended by indexOfString, 5000 slots allocated in the static block; the index of a
     * name is its position here.
     */
    public static String[] internedStrings;
    public static int flagCount;
    public static int[] annotationFlags;
    public static int[] annotationSlots;
    public static int[] annotationWidths;
    public static int[] annotationStarts;
    public static int[] annotationEnds;
    public static int[] constantTags;
    public static int[] constantOffsets;
    public static int[] constantSizes;
    public static int[] constantFlags;
    public static int[] constantSlots;
    /**
     * Zero-terminated strings read by readString, and set to null again at the end of load.
     */
    static byte[] stringBytes;
    /**
     * Numbers read by the readUnsigned and readInt helpers, and set to null again at the end of
     * load.
     */
    static byte[] dataBytes;
    /**
     * Cursor into stringBytes; readString leaves it just past the terminator it consumed.
     */
    static int stringPos;
    /**
     * Cursor into dataBytes; each helper moves it by the width it read (1, 2 or 4 bytes).
     */
    static int dataPos;
    public static int unusedCounter;
    /**
     * Five strings built in the static block; index 0 is the reserved name, 2 and 3 name the
     * archive files, and 1 and 4 are the placeholder texts used by load.
     */
    private static String[] lookupStrings;
    
    // returns the index of the name in the interned table, appending it when absent;
    // the reserved name maps to 0
    public static int indexOfString(String name)
    {
        boolean flag = FileArchive.debugFlag;
        // The comparison ignores case and dereferences name, so a null name throws
        // NullPointerException before any search.
        int i = name.equalsIgnoreCase(lookupStrings[0]) ? 1 : 0;
        if(!flag)
        {
            if(i != 0)
                return 0;
        }
        // This is a linear, case-insensitive scan of the filled slots, so "Foo" and "foo" share
        // one index, and the spelling kept is whichever was added first.
        for(; i < cacheSize; i++)
        {
            boolean found = internedStrings[i].equalsIgnoreCase(name);
            if(flag)
                return found ? 1 : 0;
            if(found)
                return i;
        }
        // A new name takes the next free slot; once 5000 names are stored, the next new one throws
        // ArrayIndexOutOfBoundsException.
        internedStrings[cacheSize++] = name;
        return cacheSize - 1;
    }

    /**
     * Returns the byte at the data cursor as 0..255 and moves the cursor by one.
     */
    public static int readUnsignedByte()
    {
        // The mask removes sign extension, so a stored byte of -1 reads as 255.
        int i = dataBytes[dataPos] & 0xff;
        dataPos++;
        return i;
    }

    /**
     * Reads two bytes at the data cursor through FileArchive and moves past them.
     */
    public static int readUnsignedShort()
    {
        int i = FileArchive.readUnsignedShort(dataBytes, dataPos);
        dataPos += 2;
        return i;
    }

    public static int readInt()
    {
        // Worked example: a stored value of 100000000 returns 99999999 - 100000000 = -1, while
        // 99999999 itself returns unchanged.
        int i = FileArchive.readInt(dataBytes, dataPos);
        dataPos += 4;
        // values above 99999999 are stored offset so that they read back as negatives
        if(i > 0x5f5e0ff && !FileArchive.debugFlag)
            return 0x5f5e0ff - i;
        else
            return i;
    }

    // reads a zero-terminated string and skips past the terminator
    public static String readString()
    {
        boolean flag = FileArchive.debugFlag;
        String s = "";
        // Without a zero byte before the end of the buffer, the loop runs off the array and throws
        // ArrayIndexOutOfBoundsException.
        while(stringBytes[stringPos] != 0)
        {
            s = s + (char)stringBytes[stringPos++];
            if(flag)
                return s;
        }
        stringPos++;
        return s;
    }

    /**
     * Fills every static table from the two archive files in one pass; the second argument, when
     * true, stops entries marked 1 from being replaced with placeholder values.
     */
    public static void load(byte[] files, boolean flag)
    {
        boolean debug = FileArchive.debugFlag;
        // The string buffer and the data buffer are separate files, and each has its own cursor
        // reset to the start.
        stringBytes = FileArchive.getFile(lookupStrings[3], 0, files);
        stringPos = 0;
        dataBytes = FileArchive.getFile(lookupStrings[2], 0, files);
        dataPos = 0;
        // Entry group: the count sizes eleven int columns and three string columns, and the reads
        // below must follow exactly this order of columns.
        entryCount = readUnsignedShort();
        entryNames = new String[entryCount];
        entryDescriptors = new String[entryCount];
        entrySignatures = new String[entryCount];
        entryFlags = new int[entryCount];
        entryOffsets = new int[entryCount];
        entryKinds = new int[entryCount];
        entryModifiers = new int[entryCount];
        entrySizes = new int[entryCount];
        entryLimits = new int[entryCount];
        entryRefs = new int[entryCount];
        entryMarks = new int[entryCount];
        // The three text columns come from the string buffer, while every numeric column after
        // them comes from the data buffer, so the two cursors move independently.
        for(int i = 0; i < entryCount; i++)
            entryNames[i] = readString();

        for(int i = 0; i < entryCount; i++)
            entryDescriptors[i] = readString();

        for(int i = 0; i < entryCount; i++)
            entrySignatures[i] = readString();

        for(int i = 0; i < entryCount; i++)
        {
            entryFlags[i] = readUnsignedShort();
            // Example: flags of 3, 7 and 2 raise maxDepth to 8 unless it already held a larger
            // value from an earlier load.
            if(entryFlags[i] + 1 > maxDepth)
                maxDepth = entryFlags[i] + 1;
        }

        for(int i = 0; i < entryCount; i++)
            entryOffsets[i] = readInt();

        for(int i = 0; i < entryCount; i++)
            entryKinds[i] = readUnsignedByte();

        for(int i = 0; i < entryCount; i++)
            entryModifiers[i] = readUnsignedByte();

        for(int i = 0; i < entryCount; i++)
            entrySizes[i] = readUnsignedShort();

        for(int i = 0; i < entryCount; i++)
            entryLimits[i] = readInt();

        for(int i = 0; i < entryCount; i++)
            entryRefs[i] = readUnsignedByte();

        for(int i = 0; i < entryCount; i++)
            entryMarks[i] = readUnsignedByte();

        // unless the flag is set, entries marked 1 are replaced with placeholder text
        for(int i = 0; i < entryCount; i++)
        {
            // This runs only after every entry column has been read, because it overwrites names,
            // descriptors, offsets, signatures, modifiers, sizes and refs; flags, kinds, limits
            // and marks stay as read.
            if(!flag && entryMarks[i] == 1)
            {
                entryNames[i] = lookupStrings[1];
                entryDescriptors[i] = lookupStrings[4];
                entryOffsets[i] = 0;
                entrySignatures[i] = "";
                entryModifiers[i] = 0;
                entrySizes[i] = 0;
                entryRefs[i] = 1;
            }
        }

        // Class group: fourteen int columns, the 12-wide matrix and three string columns all share
        // this count.
        classCount = readUnsignedShort();
        classNames = new String[classCount];
        classSupers = new String[classCount];
        classSources = new String[classCount];
        sourceIds = new int[classCount];
        lineNumbers = new int[classCount];
        columnStarts = new int[classCount];
        fileIndexes = new int[classCount];
        nestingDepths = new int[classCount];
        // Each class row gets exactly twelve cells, read row by row below.
        classMatrix = new int[classCount][12];
        codeStarts = new int[classCount];
        codeEnds = new int[classCount];
        codeLimits = new int[classCount];
        codeMarks = new int[classCount];
        labelStarts = new int[classCount];
        labelEnds = new int[classCount];
        labelKinds = new int[classCount];
        labelSlots = new int[classCount];
        labelWidths = new int[classCount];
        for(int i = 0; i < classCount; i++)
            classNames[i] = readString();

        for(int i = 0; i < classCount; i++)
            classSupers[i] = readString();

        for(int i = 0; i < classCount; i++)
            sourceIds[i] = readUnsignedByte();

        for(int i = 0; i < classCount; i++)
            lineNumbers[i] = readUnsignedByte();

        for(int i = 0; i < classCount; i++)
            columnStarts[i] = readUnsignedByte();

        for(int i = 0; i < classCount; i++)
            fileIndexes[i] = readUnsignedByte();

        for(int i = 0; i < classCount; i++)
            nestingDepths[i] = readUnsignedByte();

        for(int i = 0; i < classCount; i++)
        {
            for(int j = 0; j < 12; j++)
            {
                classMatrix[i][j] = readUnsignedByte();
                // A byte of 255 cannot otherwise signal absence in 0..255, so it is mapped to -1;
                // for example, the bytes 4, 255 give the cells 4, -1.
                if(classMatrix[i][j] == 255)
                    classMatrix[i][j] = -1;
            }
        }

        for(int i = 0; i < classCount; i++)
            codeStarts[i] = readInt();

        for(int i = 0; i < classCount; i++)
            codeEnds[i] = readInt();

        for(int i = 0; i < classCount; i++)
            codeLimits[i] = readInt();

        for(int i = 0; i < classCount; i++)
            codeMarks[i] = readInt();

        for(int i = 0; i < classCount; i++)
            labelStarts[i] = readUnsignedShort();

        for(int i = 0; i < classCount; i++)
            labelEnds[i] = readUnsignedShort();

        for(int i = 0; i < classCount; i++)
            labelKinds[i] = readUnsignedByte();

        for(int i = 0; i < classCount; i++)
            labelSlots[i] = readUnsignedByte();

        for(int i = 0; i < classCount; i++)
            labelWidths[i] = readUnsignedByte();

        // The class source strings come last in this group, after all the numeric class columns,
        // so they must stay after the label reads.
        for(int i = 0; i < classCount; i++)
            classSources[i] = readString();

        // Name group: two parallel string columns of equal length.
        nameCount = readUnsignedShort();
        shortNames = new String[nameCount];
        longNames = new String[nameCount];
        for(int i = 0; i < nameCount; i++)
            shortNames[i] = readString();

        for(int i = 0; i < nameCount; i++)
            longNames[i] = readString();

        // Annotation group: one string column, then one int column and four byte columns.
        annotationCount = readUnsignedShort();
        annotationNames = new String[annotationCount];
        annotationFlags = new int[annotationCount];
        annotationSlots = new int[annotationCount];
        annotationWidths = new int[annotationCount];
        annotationStarts = new int[annotationCount];
        annotationEnds = new int[annotationCount];
        for(int i = 0; i < annotationCount; i++)
            annotationNames[i] = readString();

        for(int i = 0; i < annotationCount; i++)
            annotationFlags[i] = readInt();

        for(int i = 0; i < annotationCount; i++)
            annotationSlots[i] = readUnsignedByte();

        for(int i = 0; i < annotationCount; i++)
            annotationWidths[i] = readUnsignedByte();

        for(int i = 0; i < annotationCount; i++)
            annotationStarts[i] = readUnsignedByte();

        for(int i = 0; i < annotationCount; i++)
            annotationEnds[i] = readUnsignedByte();

        // Attribute group: four string columns, then five byte-sized columns, the first of which
        // stores indexes into internedStrings instead of text.
        attributeCount = readUnsignedShort();
        attrNames = new String[attributeCount];
        attrDescriptors = new String[attributeCount];
        attrValues = new String[attributeCount];
        attrSources = new String[attributeCount];
        methodNames = new int[attributeCount];
        methodDescs = new int[attributeCount];
        methodFlags = new int[attributeCount];
        methodSlots = new int[attributeCount];
        methodWidths = new int[attributeCount];
        for(int i = 0; i < attributeCount; i++)
            attrNames[i] = readString();

        for(int i = 0; i < attributeCount; i++)
            attrDescriptors[i] = readString();

        for(int i = 0; i < attributeCount; i++)
            attrValues[i] = readString();

        for(int i = 0; i < attributeCount; i++)
            attrSources[i] = readString();

        // Each name read here goes through indexOfString, so equal names, compared without case,
        // share one index, and new names grow the shared table.
        for(int i = 0; i < attributeCount; i++)
            methodNames[i] = indexOfString(readString());

        for(int i = 0; i < attributeCount; i++)
            methodDescs[i] = readUnsignedByte();

        for(int i = 0; i < attributeCount; i++)
            methodFlags[i] = readUnsignedByte();

        for(int i = 0; i < attributeCount; i++)
            methodSlots[i] = readUnsignedByte();

        for(int i = 0; i < attributeCount; i++)
            methodWidths[i] = readUnsignedByte();

        // Field group: four string columns followed by a short column, two int columns and two
        // byte columns.
        fieldCount = readUnsignedShort();
        pathNames = new String[fieldCount];
        pathAliases = new String[fieldCount];
        pathPrefixes = new String[fieldCount];
        pathSuffixes = new String[fieldCount];
        constantTags = new int[fieldCount];
        constantOffsets = new int[fieldCount];
        constantSizes = new int[fieldCount];
        constantFlags = new int[fieldCount];
        constantSlots = new int[fieldCount];
        for(int i = 0; i < fieldCount; i++)
            pathNames[i] = readString();

        for(int i = 0; i < fieldCount; i++)
            pathAliases[i] = readString();

        for(int i = 0; i < fieldCount; i++)
            pathPrefixes[i] = readString();

        for(int i = 0; i < fieldCount; i++)
            pathSuffixes[i] = readString();

        for(int i = 0; i < fieldCount; i++)
            constantTags[i] = readUnsignedShort();

        for(int i = 0; i < fieldCount; i++)
            constantOffsets[i] = readInt();

        for(int i = 0; i < fieldCount; i++)
            constantSizes[i] = readInt();

        for(int i = 0; i < fieldCount; i++)
            constantFlags[i] = readUnsignedByte();

        for(int i = 0; i < fieldCount; i++)
            constantSlots[i] = readUnsignedByte();

        // Block group: two byte columns.
        blockCount = readUnsignedShort();
        tableIndexes = new int[blockCount];
        tableValues = new int[blockCount];
        for(int i = 0; i < blockCount; i++)
            tableIndexes[i] = readUnsignedByte();

        for(int i = 0; i < blockCount; i++)
            tableValues[i] = readUnsignedByte();

        // Handler group: one int column and two byte columns.
        handlerCount = readUnsignedShort();
        memberOwners = new int[handlerCount];
        memberSlots = new int[handlerCount];
        memberWidths = new int[handlerCount];
        for(int i = 0; i < handlerCount; i++)
            memberOwners[i] = readInt();

        for(int i = 0; i < handlerCount; i++)
            memberSlots[i] = readUnsignedByte();

        for(int i = 0; i < handlerCount; i++)
            memberWidths[i] = readUnsignedByte();

        // flagCount is read and stored here, and this method does nothing else with it.
        flagCount = readUnsignedShort();
        // This count sizes the enum and type columns, including the two jagged arrays filled
        // below.
        stringTableSize = readUnsignedShort();
        enumNames = new String[stringTableSize];
        enumValues = new String[stringTableSize];
        typeOffsets = new int[stringTableSize];
        typeFlags = new int[stringTableSize];
        typeSizes = new int[stringTableSize];
        // Only the outer arrays are created here; each inner array is sized by a one-byte count
        // read further down.
        typeMembers = new int[stringTableSize][];
        typeInterfaces = new int[stringTableSize][];
        for(int i = 0; i < stringTableSize; i++)
            enumNames[i] = readString();

        for(int i = 0; i < stringTableSize; i++)
            enumValues[i] = readString();

        for(int i = 0; i < stringTableSize; i++)
            typeOffsets[i] = readUnsignedByte();

        for(int i = 0; i < stringTableSize; i++)
            typeFlags[i] = readUnsignedByte();

        for(int i = 0; i < stringTableSize; i++)
            typeSizes[i] = readUnsignedByte();

        for(int i = 0; i < stringTableSize; i++)
        {
            // Each record has a one-byte length followed by that many unsigned shorts, so it holds
            // at most 255 members; a length of 0 leaves an empty array, not null.
            int count = readUnsignedByte();
            typeMembers[i] = new int[count];
            for(int j = 0; j < count; j++)
                typeMembers[i][j] = readUnsignedShort();
        }

        for(int i = 0; i < stringTableSize; i++)
        {
            // The same length-prefixed layout as the member lists, but each value is a single
            // unsigned byte.
            int count = readUnsignedByte();
            typeInterfaces[i] = new int[count];
            for(int j = 0; j < count; j++)
                typeInterfaces[i][j] = readUnsignedByte();
        }

        // Import group: two string columns and two byte columns, the last data read by load.
        labelCount = readUnsignedShort();
        importNames = new String[labelCount];
        importPaths = new String[labelCount];
        exportFlags = new int[labelCount];
        exportSlots = new int[labelCount];
        for(int i = 0; i < labelCount; i++)
            importNames[i] = readString();

        for(int i = 0; i < labelCount; i++)
            importPaths[i] = readString();

        for(int i = 0; i < labelCount; i++)
            exportFlags[i] = readUnsignedByte();

        for(int i = 0; i < labelCount; i++)
            exportSlots[i] = readUnsignedByte();

        // The buffers are released once parsing ends, so calling a read helper after load throws
        // NullPointerException until the buffers are set again.
        stringBytes = null;
        dataBytes = null;
        if(FileArchive.toggleDebugFlag)
            FileArchive.debugFlag = !debug;
    }

    /**
     * Runs once when the class is first used, before load or indexOfString can read lookupStrings,
     * and allocates the three 5000-slot string arrays.
     */
    static 
    {
        // the lookup strings are stored XOR-masked with a repeating five-value key
        String[] decoded = new String[5];
        // The same masking loop is repeated five times, once for each lookupStrings slot.
        char[] chars = "".toCharArray();
        int pos = 0;
        while(pos < chars.length)
        {
            int key;
            // The key depends only on the position modulo 5; for example, position 7 gives 7 % 5 =
            // 2, so that char is XORed with 46.
            switch(pos % 5)
            {
            case 0:
                key = 11;
                break;
            case 1:
                key = 26;
                break;
            case 2:
                key = 46;
                break;
            case 3:
                key = 8;
                break;
            default:
                key = 15;
                break;
            }
            chars[pos] = (char)(chars[pos] ^ key);
            pos++;
        }
        // Interning gives each result one shared String instance for all equal text.
        decoded[0] = (new String(chars)).intern();

        chars = "".toCharArray();
        pos = 0;
        while(pos < chars.length)
        {
            int key;
            switch(pos % 5)
            {
            case 0:
                key = 11;
                break;
            case 1:
                key = 26;
                break;
            case 2:
                key = 46;
                break;
            case 3:
                key = 8;
                break;
            default:
                key = 15;
                break;
            }
            chars[pos] = (char)(chars[pos] ^ key);
            pos++;
        }
        decoded[1] = (new String(chars)).intern();

        chars = "".toCharArray();
        pos = 0;
        while(pos < chars.length)
        {
            int key;
            switch(pos % 5)
            {
            case 0:
                key = 11;
                break;
            case 1:
                key = 26;
                break;
            case 2:
                key = 46;
                break;
            case 3:
                key = 8;
                break;
            default:
                key = 15;
                break;
            }
            chars[pos] = (char)(chars[pos] ^ key);
            pos++;
        }
        decoded[2] = (new String(chars)).intern();

        chars = "".toCharArray();
        pos = 0;
        while(pos < chars.length)
        {
            int key;
            switch(pos % 5)
            {
            case 0:
                key = 11;
                break;
            case 1:
                key = 26;
                break;
            case 2:
                key = 46;
                break;
            case 3:
                key = 8;
                break;
            default:
                key = 15;
                break;
            }
            chars[pos] = (char)(chars[pos] ^ key);
            pos++;
        }
        decoded[3] = (new String(chars)).intern();

        chars = "".toCharArray();
        pos = 0;
        while(pos < chars.length)
        {
            int key;
            switch(pos % 5)
            {
            case 0:
                key = 11;
                break;
            case 1:
                key = 26;
                break;
            case 2:
                key = 46;
                break;
            case 3:
                key = 8;
                break;
            default:
                key = 15;
                break;
            }
            chars[pos] = (char)(chars[pos] ^ key);
            pos++;
        }
        decoded[4] = (new String(chars)).intern();

        lookupStrings = decoded;
        // nameCache and descriptorCache get the same capacity as internedStrings, but only
        // internedStrings is written in this class.
        internedStrings = new String[5000];
        nameCache = new String[5000];
        descriptorCache = new String[5000];
    }
}
