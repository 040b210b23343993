/**
 * Masks words in chat text with '*' using tables read from four packet buffers, then copies
 * selected words back and tidies letter case. loadAll has to run before normalize, because
 * normalize and its helpers read the static arrays that the loaders fill. normalize lower-cases
 * the input into one char array, and each masking pass edits that array in place in a fixed order:
 * leetspeak patterns, first rule set, second rule set, then number groups. Later passes therefore
 * see the stars left by earlier ones. The two matchers use the substitution tables in leetMatch
 * and leetMatchOther, and the plain matcher uses charToCode pairs and hashWord codes to decide
 * when a match is exempt.
 */
public class LeetNormalizer {

    // ── State ─────────────────────────────────────────────────────────────────

    // Whether normalize() restores the original letter case after filtering
    static boolean enabled = true;

    static int leetspeakCount = 3;

    // ── Lookup tables ─────────────────────────────────────────────────────────

    // Word hashes (see hashWord) sorted numerically for binary search
    static int[] sortedCodes;

    // First rule set: words and their sorted (before, after) character-code pairs
    // that exempt a match from masking
    static char[][] firstWords;
    /**
     * An entry stays null when its rule was read with zero pairs, and maskMatchesPlain then masks
     * a separator-free match of that rule without any exemption check.
     */
    static byte[][][] firstMaps;

    // Second rule set, same layout as the first
    static char[][] dictionaryWords;
    static byte[][][] dictionaryMaps;

    // Patterns matched with leetspeak substitutions, each with a strictness type
    static char[][] leetspeakPatterns;
    /**
     * Only the values 1, 2 and 3 can cause masking in maskMatches, so a pattern with any other
     * type never masks anything.
     */
    static int[] leetspeakFlags;

    // Words copied back over the filtered text wherever they occur in the original
    static String[] skipWords;

    static {
        // Built once when the class initialises, from five decoded literals; normalize copies each
        // of them back over the masked text.
        skipWords = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
        };
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String s) {
        // Each character is XORed with a key picked by its position. XOR with the same key
        // reverses itself, so running the same keys again gives back the input.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The keys repeat every five characters, so indices 0, 5 and 10 all use the first key.
            switch (i % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded results share one String instance.
        return new String(chars).intern();
    }

    static boolean flagA;
    static boolean flagB;

    // ── Load ──────────────────────────────────────────────────────────────────

    public static void loadAll(PacketBuffer codes, PacketBuffer first, PacketBuffer second, PacketBuffer patterns) {
        // Each loader reads only from its own buffer, so the order of these calls does not change
        // what is read. All four must finish before normalize or any masking method runs.
        loadFirstRules(first);
        loadSecondRules(second);
        loadSortedCodes(codes);
        loadWildcards(patterns);
    }

    public static void loadWildcards(PacketBuffer stream) {
        boolean debug = FileArchive.debugFlag;
        // Buffer layout: an int count, then for each pattern a type byte, a length byte and that
        // many character bytes. For example, the bytes 2, 3, 'a', 'b', 'c' give type 2 and pattern
        // "abc".
        int amount = stream.readInt();
        leetspeakPatterns = new char[amount][];
        leetspeakFlags = new int[amount];
        int i = 0;
        do {
            if (i >= amount)
                break;
            leetspeakFlags[i] = stream.readUnsignedByte();
            int length = stream.readUnsignedByte();
            char[] temp = new char[length];
            int j = 0;
            do {
                if (j >= temp.length)
                    break;
                temp[j] = (char) stream.readUnsignedByte();
                j++;
            } while (!debug);
            leetspeakPatterns[i] = temp;
            i++;
        } while (!debug);
    }

    public static void loadFirstRules(PacketBuffer stream) {
        // Buffer layout is an int rule count followed by the per-rule records that readRules
        // parses.
        int amount = stream.readInt();
        firstWords = new char[amount][];
        firstMaps = new byte[amount][][];
        readRules(stream, firstWords, firstMaps);
    }

    public static void loadSecondRules(PacketBuffer stream) {
        int amount = stream.readInt();
        dictionaryWords = new char[amount][];
        dictionaryMaps = new byte[amount][][];
        readRules(stream, dictionaryWords, dictionaryMaps);
    }

    public static void loadSortedCodes(PacketBuffer stream) {
        // Each code is an unsigned short, so the values range from 0 to 65535. isKnownCode
        // binary-searches them, so they must arrive in ascending order. A three-character chunk
        // hashes to at most 37*1444 + 37*38 + 37 = 54871, which fits in this range.
        sortedCodes = new int[stream.readInt()];
        int j = 0;
        do {
            if (j >= sortedCodes.length)
                break;
            sortedCodes[j] = stream.readUnsignedShort();
            j++;
        } while (!FileArchive.debugFlag);
    }

    public static void readRules(PacketBuffer stream, char[][] words, byte[][][] maps) {
        boolean debug = FileArchive.debugFlag;
        int total = 0;
        do {
            if (total >= words.length)
                break;
            // Per rule: a length byte, the word's character bytes, an int pair count, then two
            // bytes per pair.
            char word[] = new char[stream.readUnsignedByte()];
            int i = 0;
            do {
                if (i >= word.length)
                    break;
                word[i] = (char) stream.readUnsignedByte();
                i++;
            } while (!debug);
            words[total] = word;
            int mapSize = stream.readInt();
            byte map[][] = new byte[mapSize][2];
            int j = 0;
            do {
                if (j >= map.length)
                    break;
                // Pair values are stored as signed bytes. charToCode only produces 1 to 38, so
                // they compare correctly, but containsPair needs them sorted by the first value
                // and then the second.
                map[j][0] = (byte) stream.readUnsignedByte();
                map[j][1] = (byte) stream.readUnsignedByte();
                j++;
            } while (!debug);
            // A rule with no pairs leaves its slot null rather than holding an empty array, which
            // keeps containsPair from ever seeing an empty table.
            if (map.length > 0)
                maps[total] = map;
            total++;
        } while (!debug);
    }

    // ── Normalize ─────────────────────────────────────────────────────────────
    // Pipeline:
    //   1.  To lowercase
    //   2.  Leetspeak pattern masking
    //   3.  First rule set (applied twice)
    //   4.  Second rule set
    //   5.  Masking of number groups such as addresses
    //   6.  Skip words copied back from the original text
    //   7.  If enabled: restore original case and lower-case capitals inside words

    public static String normalize(String original) {
        boolean debug = FileArchive.debugFlag;
        // Every pattern is compared against this lower-cased copy. The original string is kept for
        // the skip-word search and for restoring case.
        char[] chars = original.toLowerCase().toCharArray();

        // Leetspeak masking runs first, so its context scores see only stars that were already in
        // the input.
        maskLeetspeak(chars);

        maskFirst(chars);
        maskSecond(chars);

        // Number groups are masked last, after the word rules have already starred letters around
        // them.
        maskDigitRuns(chars);

        // Copy each skip word back at every exact indexOf hit in the original text
        for (int i = 0; i < skipWords.length; i++) {
            // Starting at -1 makes the first search begin at index 0. Each later search starts one
            // past the previous hit, so overlapping occurrences are also found. The search is
            // case-sensitive on the original, but the copy is written into the masked array.
            int idx = -1;
            do {
                idx = original.indexOf(skipWords[i], idx + 1);
                if (idx != -1) {
                    char[] replacement = skipWords[i].toCharArray();
                    for (int j = 0; j < replacement.length; j++)
                        chars[idx + j] = replacement[j];
                }
            } while (idx != -1 && !debug && skipWords[i].length() > 0);
        }

        // When disabled, the result stays fully lower-case apart from the skip words copied back
        // above.
        if (enabled) {
            restoreOriginalCase(original.toCharArray(), chars);
            normalizeCase(chars);
        }

        return new String(chars);
    }

    // Copies upper-case letters of the original back into every unmasked position
    public static void restoreOriginalCase(char[] original, char[] out) {
        // Reading stops at the original's length, which must equal out's length. Masked positions
        // keep their '*' even if the original letter was upper-case.
        boolean debug = FileArchive.debugFlag;
        int ptr = 0;
        do {
            if (ptr >= original.length)
                break;
            if (out[ptr] != '*' && isUpperCase(original[ptr]))
                out[ptr] = original[ptr];
            ptr++;
        } while (!debug);
    }

    // Keeps capitals at the start of a word and lower-cases those after a lower-case letter
    public static void normalizeCase(char[] chars) {
        // Tracing "HeLLo": H is kept at the word start, the lower-case e clears wordStart, and
        // both Ls become l, giving "Hello". "HELLO" is kept whole, because no lower-case letter
        // ever clears wordStart. '*' counts as a separator, so it starts a new word.
        boolean debug = FileArchive.debugFlag;
        int i = 0;
        boolean wordStart = true;
        do {
            if (i >= chars.length)
                break;
            char c = chars[i];
            if (isLetter(c)) {
                if (wordStart) {
                    if (isLowerCase(c))
                        wordStart = false;
                } else if (isUpperCase(c)) {
                    chars[i] = (char) (c + 'a' - 'A');
                }
            } else {
                wordStart = true;
            }
            i++;
        } while (!debug);
    }

    // Applies the first rule set twice, last rule first
    public static void maskFirst(char[] chars) {
        boolean debug = FileArchive.debugFlag;
        // Stars written by one rule can complete a match for a rule that already ran earlier in
        // the pass. The second pass picks those matches up.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = firstWords.length - 1; i >= 0; i--) {
                maskMatchesPlain(chars, firstWords[i], firstMaps[i]);
                if (debug) return;
            }
            if (debug) return;
        }
    }

    // Applies the second rule set once, last rule first
    public static void maskSecond(char[] chars) {
        for (int i = dictionaryWords.length - 1; i >= 0; i--) {
            maskMatchesPlain(chars, dictionaryWords[i], dictionaryMaps[i]);
            if (FileArchive.debugFlag) return;
        }
    }

    // ── Leetspeak pattern masking ────────────────────────────────────────────
    public static void maskLeetspeak(char[] chars) {
        // These snapshots are taken before any leetspeak pattern runs. Every pattern's context
        // scores read them, while the stars themselves go only into chars.
        char[] first = chars.clone();
        maskMatchesPlain(first, new char[]{}, null);
        char[] second = chars.clone();
        maskMatchesPlain(second, new char[]{}, null);
        for (int i = 0; i < leetspeakPatterns.length; i++) {
            maskMatches(chars, first, second, leetspeakPatterns[i], leetspeakFlags[i]);
            if (FileArchive.debugFlag) return;
        }
    }

    // ── maskMatches ───────────────────────────────────────────────────────────
    // Slides the pattern over the text, matching characters with leetMatch();
    // a matched character may repeat and separators may sit between pattern
    // characters. A full match is masked only when the context scores of both
    // sides satisfy the pattern's type; high scores widen the masked range to
    // the neighbouring words.

    public static void maskMatches(char[] chars, char[] maskedLeft, char[] maskedRight, char[] leet, int type) {
        boolean debug = FileArchive.debugFlag;
        int windowStart = 0;
        // A pattern longer than the text cannot match anywhere.
        if (!debug && leet.length > chars.length)
            return;

        for (; windowStart <= chars.length - leet.length; windowStart++) {
            int position = windowStart;
            int pli = 0;

            // From the window start, a text character can do one of three things: match the next
            // pattern character, repeat the previous one, or be a separator sitting between
            // pattern characters. For pattern "abc", the text "a-bbc" matches as a, skip '-', b,
            // repeated b, c. Once the pattern is complete, further repeats of its last character
            // are consumed, but separators are not.
            while (position < chars.length) {
                int count = 0;
                char test = chars[position];
                char next = 0;
                if (position + 1 < chars.length)
                    next = chars[position + 1];

                if (pli < leet.length) {
                    count = leetMatch(leet[pli], test, next);
                    if (count > 0) {
                        position += count;
                        pli++;
                        continue;
                    }
                }

                // The first text character of the window has to match the first pattern character,
                // otherwise this window is abandoned.
                if (pli == 0)
                    break;

                count = leetMatch(leet[pli - 1], test, next);

                if (count > 0) {
                    position += count;
                    continue;
                }

                if (pli < leet.length && isSeparator(test)) {
                    position++;
                    continue;
                }

                break;
            }

            // Windows that ran out of text or hit a mismatch before finishing the pattern mask
            // nothing.
            if (pli < leet.length)
                continue;

            boolean match = false;

            // Both scores use the unmasked snapshots for star counts and the live text for
            // punctuation. position - 1 is the last character consumed by the match.
            int valueLeft = scoreLeft(chars, maskedLeft, windowStart);
            int valueRight = scoreRight(chars, maskedRight, position - 1);

            // Decide by strictness type
            if (type == 1 && valueLeft > 0 && valueRight > 0)
                match = true;
            // Type 2 needs punctuation or stars on one side and at least a separator or text edge
            // on the other. For example, a comma before the match (left 3) and a space after it
            // (right 1) passes.
            if (type == 2 && (valueLeft > 2 && valueRight > 0 || valueLeft > 0 && valueRight > 2))
                match = true;
            if (type == 3 && valueLeft > 0 && valueRight > 2)
                match = true;

            if (match) {
                int left = windowStart;
                int right = position - 1;

                // A left score of 3 or 4 widens the mask backwards. With 4, it first jumps to the
                // nearest run of stars in the snapshot and covers that run. Then it covers the
                // whole preceding word, skipping separators until a letter or digit and stopping
                // at the next separator. For "foo, X" with X matched, the mask spreads from X back
                // over ", " and "foo".
                if (valueLeft > 2) {
                    boolean check = false;
                    if (valueLeft == 4) {
                        for (int i = windowStart - 1; i >= 0; i--) {
                            if (check) {
                                if (maskedLeft[i] != '*')
                                    break;
                                left = i;
                            } else if (maskedLeft[i] == '*') {
                                left = i;
                                check = true;
                            }
                        }
                    }

                    check = false;
                    for (int i = left - 1; i >= 0; i--) {
                        if (check) {
                            if (isSeparator(chars[i]))
                                break;
                            left = i;
                        } else if (!isSeparator(chars[i])) {
                            left = i;
                            check = true;
                        }
                    }
                }

                // This mirrors the left widening, forward from the match's last character.
                if (valueRight > 2) {
                    boolean check = false;
                    if (valueRight == 4) {
                        for (int i = right + 1; i < chars.length; i++) {
                            if (check) {
                                if (maskedRight[i] != '*')
                                    break;
                                right = i;
                            } else if (maskedRight[i] == '*') {
                                right = i;
                                check = true;
                            }
                        }
                    }

                    check = false;
                    for (int i = right + 1; i < chars.length; i++) {
                        if (check) {
                            if (isSeparator(chars[i]))
                                break;
                            right = i;
                        } else if (!isSeparator(chars[i])) {
                            right = i;
                            check = true;
                        }
                    }
                }

                for (int i = left; i <= right; i++)
                    chars[i] = '*';
            }

            if (debug) break;
        }
    }

    // scoreLeft/scoreRight: context score of the text beside a match:
    // 2 at the text edge, 3 if the separators before it hold the given punctuation,
    // 4 if enough masked characters sit among those separators,
    // else 1 if a separator is adjacent and 0 if not.
    public static int scoreLeft(char[] chars, char[] masked, int leetStart) {
        // A match at the very start of the text scores 2, which satisfies any score test requiring
        // more than 0.
        if (leetStart == 0)
            return 2;

        // Only the run of separators directly before the match is scanned. Since '*' counts as a
        // separator, the scan passes over stars.
        for (int i = leetStart - 1; i >= 0; i--) {
            if (!isSeparator(chars[i]))
                break;
            if (chars[i] == ',')
                return 3;
            if (chars[i] == '.')
                return 3;
        }

        int result = 0;
        // The stars are counted in the snapshot, not the live text. Three or more of them among
        // the separators before the match score 4.
        for (int i = leetStart - 1; i >= 0; i--) {
            if (!isSeparator(masked[i]))
                break;
            if (masked[i] == '*')
                result++;
        }

        if (result >= 3)
            return 4;
        // Returns 1 for "ab x" when matching x, and 0 for "abx", where the match is glued to a
        // letter.
        return isSeparator(chars[leetStart - 1]) ? 1 : 0;
    }

    public static int scoreRight(char[] chars, char[] masked, int leetEnd) {
        // The right side uses slashes instead of comma and period, and it needs five stars instead
        // of three to score 4.
        if (leetEnd + 1 == chars.length)
            return 2;

        for (int i = leetEnd + 1; i < chars.length; i++) {
            if (!isSeparator(chars[i]))
                break;
            if (chars[i] == '\\')
                return 3;
            if (chars[i] == '/')
                return 3;
        }

        int result = 0;
        for (int i = leetEnd + 1; i < chars.length; i++) {
            if (!isSeparator(masked[i]))
                break;
            if (masked[i] == '*')
                result++;
        }

        if (result >= 5)
            return 4;
        return isSeparator(chars[leetEnd + 1]) ? 1 : 0;
    }

    // ── maskMatchesPlain ──────────────────────────────────────────────────────
    // Slides the pattern over the text, matching characters with leetMatchOther().
    // Between pattern characters anything but a common lower-case letter may be
    // skipped. Without inner separators a match is exempt when its surrounding
    // character codes are listed in maps; with inner separators a match that is
    // not bounded on both sides needs a nearby chunk that is not a known code.

    public static void maskMatchesPlain(char[] chars, char[] pattern, byte[][] maps) {
        boolean debug = FileArchive.debugFlag;
        if (!debug && pattern.length > chars.length)
            return;

        // Windows are tried left to right, and stars written by one window are visible to the
        // windows after it.
        for (int start = 0; start <= chars.length - pattern.length; start++) {
            int position = start;
            int pli = 0;
            boolean withinWord = false;

            while (position < chars.length) {
                int count = 0;
                char test = chars[position];
                char next = 0;
                if (position + 1 < chars.length)
                    next = chars[position + 1];

                if (pli < pattern.length) {
                    count = leetMatchOther(pattern[pli], test, next);
                    if (count > 0) {
                        position += count;
                        pli++;
                        continue;
                    }
                }

                if (pli == 0)
                    break;

                count = leetMatchOther(pattern[pli - 1], test, next);

                if (count > 0) {
                    position += count;
                    continue;
                }

                // Between pattern characters, only non-letters and v, x, j, q or z may be skipped,
                // so a common letter such as 'e' ends the attempt.
                if (pli < pattern.length) {
                    if (!isRareLetter(test))
                        break;
                    // Separators other than an apostrophe inside the match
                    if (isSeparator(test) && test != '\'')
                        withinWord = true;
                    position++;
                    continue;
                }
                break;
            }

            if (pli < pattern.length)
                continue;

            boolean match = true;

            // Text edges count as a space, which has code 27. For pattern "cat" in "scatter", the
            // pair is ('s'=19, 't'=20); if the rule's map lists (19, 20), this occurrence is left
            // unmasked.
            if (!withinWord) {
                byte prevCode = charToCode(start - 1 < 0 ? ' ' : chars[start - 1]);
                byte nextCode = charToCode(position >= chars.length ? ' ' : chars[position]);

                if (maps != null && containsPair(maps, prevCode, nextCode))
                    match = false;
            } else {
                // An apostrophe counts as part of the word, not as a boundary.
                boolean leftBound = start - 1 < 0
                        || isSeparator(chars[start - 1]) && chars[start - 1] != '\'';
                boolean rightBound = position >= chars.length
                        || isSeparator(chars[position]) && chars[position] != '\'';

                if (!leftBound || !rightBound) {
                    boolean found = false;
                    // When a side is not bounded, the scan starts two characters before the match.
                    // Each chunk of up to three word characters is checked against the known
                    // codes. If every chunk is known, the match is exempt; one unknown chunk is
                    // enough to mask it.
                    for (int i = leftBound ? start : start - 2; !found && i < position; i++) {
                        if (i < 0 || isSeparator(chars[i]) && chars[i] != '\'')
                            continue;

                        // Unused slots in the chunk stay NUL, and both isKnownCode and hashWord
                        // ignore them.
                        char[] chunk = new char[3];
                        int length = 0;
                        while (length < 3 && i + length < chars.length
                                && (!isSeparator(chars[i + length]) || chars[i + length] == '\'')) {
                            chunk[length] = chars[i + length];
                            length++;
                        }

                        boolean valid = length != 0;
                        // A short chunk must start a word
                        if (length < 3 && i - 1 >= 0
                                && (!isSeparator(chars[i - 1]) || chars[i - 1] == '\''))
                            valid = false;

                        if (valid && !isKnownCode(chunk))
                            found = true;
                    }

                    if (!found)
                        match = false;
                }
            }

            if (match) {
                for (int i = start; i < position; i++)
                    chars[i] = '*';
            }

            if (debug) break;
        }
    }

    // Binary search of the sorted (before, after) code pairs
    public static boolean containsPair(byte[][] maps, byte first, byte second) {
        // Both ends are checked first because the loop below stops once lower and upper are
        // adjacent, so it never tests the last index itself. maps must be non-empty and sorted by
        // the first code and then the second.
        if (maps[0][0] == first && maps[0][1] == second)
            return true;
        int lower = 0;
        int upper = maps.length - 1;
        if (maps[upper][0] == first && maps[upper][1] == second)
            return true;
        while (true) {
            int middle = (lower + upper) / 2;
            if (maps[middle][0] == first && maps[middle][1] == second)
                return true;
            if (first < maps[middle][0] || first == maps[middle][0] && second < maps[middle][1])
                upper = middle;
            else
                lower = middle;
            // With two or fewer entries left to search, both of them have already been compared,
            // so the pair is absent.
            if (lower == upper || lower + 1 == upper)
                return false;
        }
    }

    // ── charToCode ────────────────────────────────────────────────────────────
    //   codes 1-26   -> a-z
    //   code  27     -> any other character
    //   code  28     -> '
    //   codes 29-38  -> 0-9
    public static byte charToCode(char c) {
        // Examples: 'c' gives 3, '7' gives 36, and ' ' or any upper-case letter gives 27.
        if (c >= 'a' && c <= 'z')
            return (byte) (c - 'a' + 1);
        if (c == '\'')
            return 28;
        if (c >= '0' && c <= '9')
            return (byte) (c - '0' + 29);
        return 27;
    }

    // True for anything but a lower-case letter, and for v, x, j, q and z
    public static boolean isRareLetter(char c) {
        // Any non-letter, including '*' and upper-case letters, counts as rare here.
        if (c < 'a' || c > 'z')
            return true;
        return c == 'v' || c == 'x' || c == 'j' || c == 'q' || c == 'z';
    }

    // ── leetMatch ─────────────────────────────────────────────────────────────
    // Returns how many text characters (test, next) stand for pattern char pc:
    // 1 for the same char or a single-char substitute, 2 for "ph" as 'f', else 0.
    public static int leetMatch(char pc, char test, char next) {
        // In a match of 'f' against "ph" the function returns 2, so the caller's position moves
        // past both characters.
        if (pc == test)
            return 1;
        if (pc == 'e' && test == '3')
            return 1;
        if (pc == 't' && (test == '7' || test == '+'))
            return 1;
        if (pc == 'a' && (test == '4' || test == '@'))
            return 1;
        if (pc == 'o' && test == '0')
            return 1;
        if (pc == 'i' && test == '1')
            return 1;
        if (pc == 's' && test == '5')
            return 1;
        if (pc == 'f' && test == 'p' && next == 'h')
            return 2;
        if (pc == 'g' && test == '9')
            return 1;
        return 0;
    }

    // Substitution matcher for the rule sets; '*' in a pattern never matches
    public static int leetMatchOther(char pc, char test, char next) {
        // '*' must not match itself here, otherwise a pattern containing stars would match text
        // that is already masked.
        if (pc == '*')
            return 0;
        if (pc == test)
            return 1;
        if (pc >= 'a' && pc <= 'z') {
            if (pc == 'e')
                return test == '3' ? 1 : 0;
            if (pc == 't')
                return test == '7' ? 1 : 0;
            if (pc == 'a')
                return test == '4' || test == '@' ? 1 : 0;
            if (pc == 'o') {
                // Letting 'o' match '*' allows a word whose 'o' was starred by an earlier rule to
                // match again, which is part of what the second maskFirst pass relies on.
                if (test == '0' || test == '*')
                    return 1;
                // "()" is read as the letter o, consuming both characters.
                if (test == '(' && next == ')')
                    return 2;
                return 0;
            }
            if (pc == 'i')
                return test == 'y' || test == 'l' || test == 'j' || test == '1'
                        || test == '!' || test == ':' || test == ';' ? 1 : 0;
            // Pattern letters that return 0 here match only themselves, through the equality check
            // above.
            if (pc == 'n')
                return 0;
            if (pc == 's')
                return test == '5' || test == 'z' || test == '$' ? 1 : 0;
            if (pc == 'r')
                return 0;
            if (pc == 'h')
                return 0;
            if (pc == 'l')
                return test == '1' ? 1 : 0;
            if (pc == 'd')
                return 0;
            if (pc == 'c')
                return test == '(' ? 1 : 0;
            if (pc == 'u')
                return test == 'v' ? 1 : 0;
            if (pc == 'm')
                return 0;
            if (pc == 'f')
                return test == 'p' && next == 'h' ? 2 : 0;
            if (pc == 'p')
                return 0;
            if (pc == 'g')
                return test == '9' || test == '6' ? 1 : 0;
            if (pc == 'w')
                return test == 'v' && next == 'v' ? 2 : 0;
            if (pc == 'y')
                return 0;
            if (pc == 'b')
                return test == '1' && next == '3' ? 2 : 0;
            if (pc == 'v')
                return 0;
            if (pc == 'k')
                return 0;
            if (pc == 'x')
                return test == ')' && next == '(' ? 2 : 0;
            if (pc == 'j')
                return 0;
            if (pc == 'q')
                return 0;
            if (pc == 'z')
                return 0;
        }
        // Pattern digits 0 and 1 accept letter look-alikes; every other digit matches only itself.
        if (pc >= '0' && pc <= '9') {
            if (pc == '0') {
                if (test == 'o' || test == 'O')
                    return 1;
                if (test == '(' && next == ')')
                    return 2;
                return 0;
            }
            if (pc == '1')
                return test == 'l' ? 1 : 0;
            return 0;
        }
        if (pc == '-')
            return 0;
        if (pc == ',')
            return test == '.' ? 1 : 0;
        if (pc == '.')
            return test == ',' ? 1 : 0;
        if (pc == '(')
            return 0;
        if (pc == ')')
            return 0;
        if (pc == '!')
            return test == 'i' ? 1 : 0;
        return 0;
    }

    // ── maskDigitRuns ────────────────────────────────────────────────────────
    // Masks four consecutive numbers of at most 255 and 8 characters each, such
    // as an address like 1.2.3.4. A common lower-case letter between two numbers
    // starts a new group.

    public static void maskDigitRuns(char[] chars) {
        // cursor always points just past the last digit run that was examined.
        int cursor = 0;
        int numberCount = 0;    // consecutive qualifying numbers in the current group
        int groupStart = 0;    // start of the first number of the current group

        while (true) {
            int foundPos = findDigitStart(chars, cursor);
            if (foundPos == -1)
                return;

            boolean letterBetween = false;
            // The scan covers the characters between the previous run and this one. A common
            // lower-case letter there breaks the group, while separators and rare letters do not.
            for (int i = cursor; i >= 0 && i < foundPos && !letterBetween; i++) {
                if (!isSeparator(chars[i]) && !isRareLetter(chars[i]))
                    letterBetween = true;
            }
            if (letterBetween)
                numberCount = 0;
            if (numberCount == 0)
                groupStart = foundPos;
            cursor = findDigitEnd(chars, foundPos);

            // Accumulate the numeric value of the run
            int value = 0;
            // Subtracting 48, the character code of '0', gives each digit's value.
            for (int i = foundPos; i < cursor; i++)
                value = value * 10 + chars[i] - 48;

            if (value <= 255 && cursor - foundPos <= 8)
                numberCount++;
            else
                numberCount = 0;

            if (numberCount == 4) {
                for (int j = groupStart; j < cursor; j++)
                    chars[j] = '*';
                numberCount = 0;
            }
        }
    }

    // Returns the index of the first digit at or after i, or -1 if none.
    public static int findDigitStart(char[] chars, int i) {
        boolean debug = FileArchive.debugFlag;
        // Only characters from '0' to '9' count as digits; other numeric Unicode characters are
        // skipped.
        int pos = i;
        while (pos < chars.length) {
            if (debug || pos < 0) break;
            int isDigitChar;
            if (!debug && chars[pos] < '0' || debug)
                isDigitChar = 0;
            else {
                if (debug) return chars[pos];
                isDigitChar = chars[pos] <= '9' ? 1 : 0;
            }
            if (isDigitChar != 0)
                return pos;
            pos++;
            if (debug) break;
        }
        return -1;
    }

    // Returns the index of the first non-digit at or after i (end of the digit run).
    public static int findDigitEnd(char[] chars, int i) {
        boolean debug = FileArchive.debugFlag;
        int pos = i;
        while (pos < chars.length) {
            if (debug || pos < 0) break;
            int isDigitChar;
            if (!debug && chars[pos] >= '0' || debug) {
                if (debug) return chars[pos];
                isDigitChar = chars[pos] <= '9' ? 1 : 0;
            } else isDigitChar = 0;
            if (isDigitChar != 0) {
                pos++;
                if (debug) break;
            } else
                return pos;
        }
        // A run that reaches the end of the text ends at chars.length.
        return chars.length;
    }

    // ── isKnownCode ───────────────────────────────────────────────────────────
    // True for chunks made only of digits and NULs, or whose hash is in sortedCodes

    public static boolean isKnownCode(char[] input) {
        boolean debug = FileArchive.debugFlag;
        boolean digits = true;
        for (int i = 0; i < input.length; i++) {
            // A chunk made only of digits and NUL always counts as known, so it can never be the
            // unknown chunk that triggers masking.
            if (!isDigit(input[i]) && input[i] != 0)
                digits = false;
            if (debug) break;
        }

        if (digits)
            return true;

        int value = hashWord(input);
        int lower = 0;
        int upper = sortedCodes.length - 1;

        // As in containsPair, the ends are checked first because the search loop stops before
        // testing them. sortedCodes must be non-empty and ascending.
        if (value == sortedCodes[0] || value == sortedCodes[upper])
            return true;

        while (true) {
            int middle = (lower + upper) / 2;
            if (value == sortedCodes[middle])
                return true;
            if (value < sortedCodes[middle])
                upper = middle;
            else
                lower = middle;
            if (lower == upper || lower + 1 == upper)
                return false;
        }
    }

    // Base-38 hash of up to six characters, read from the last; 0 if not hashable
    public static int hashWord(char[] input) {
        boolean debug = FileArchive.debugFlag;
        // More than six characters cannot be hashed and give 0.
        if (!debug && input.length > 6)
            return 0;
        int value = 0;
        // Characters are read last to first. For "ab", 'b' gives 2, then 'a' gives 2*38 + 1 = 77.
        // This numbering differs from charToCode: here the apostrophe is 27 and digits are 28 to
        // 37.
        for (int i = 0; i < input.length; i++) {
            if (debug)
                return input[input.length - i - 1];
            char ch = input[input.length - i - 1];
            if ((!debug && ch >= 'a' && ch <= 'z' || debug)) {
                value = value * 38 + (ch - 'a' + 1);
                if (debug)
                    break;
            } else if ((ch == '\'' || debug)) {
                value = value * 38 + 27;
                if (debug)
                    break;
            } else if ((ch >= '0' || debug) && (ch <= '9' || debug)) {
                value = value * 38 + (ch - '0' + 28);
                if (debug)
                    break;
            } else if (ch != 0 || debug)
                return 0;
        }
        return value;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    // Neither a letter nor a digit
    public static boolean isSeparator(char c) {
        // Apostrophes, '*', spaces and punctuation are all separators, and so is any non-ASCII
        // letter.
        if (!isLetter(c) && !isDigit(c)) return true;
        return false;
    }

    public static boolean isLetter(char c) {
        // With FileArchive.debugFlag false, this returns true exactly for the ASCII ranges a-z and
        // A-Z.
        if ((!FileArchive.debugFlag && (c < 'a' || FileArchive.debugFlag) || c > 'z' || FileArchive.debugFlag)
                &&
                (FileArchive.debugFlag || (c < 'A' || FileArchive.debugFlag) || c > 'Z' || FileArchive.debugFlag))
            return false;
        return true;
    }

    public static boolean isDigit(char c) {
        // With FileArchive.debugFlag false, only '0' to '9' count as digits.
        if ((!FileArchive.debugFlag && (c < '0' || FileArchive.debugFlag) || c > '9' || FileArchive.debugFlag))
            return false;
        return true;
    }

    public static boolean isLowerCase(char c) {
        if ((!FileArchive.debugFlag && (c < 'a' || FileArchive.debugFlag) || c > 'z' || FileArchive.debugFlag))
            return false;
        return true;
    }

    public static boolean isUpperCase(char c) {
        if ((!FileArchive.debugFlag && (c < 'A' || FileArchive.debugFlag) || c > 'Z' || FileArchive.debugFlag))
            return false;
        return true;
    }

}
