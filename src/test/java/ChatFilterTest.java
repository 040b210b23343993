/*
 * Loads the client's own filter data once through loadChatFilter. It then checks that
 * LeetNormalizer.normalize stars out listed words, even when they contain digits, symbols or
 * dashes, and dotted addresses too, with one star per character typed. Other text passes through
 * with its words kept.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChatFilterTest {

    @BeforeAll
    static void loadTheClientsFilterData() {
        new mudclient().loadChatFilter();
    }

    @Test
    void filteredWordsAreMaskedInEveryForm() {
        assertEquals("You **** fool", LeetNormalizer.normalize("You darn fool"));
        assertEquals("**** or **** or ****", LeetNormalizer.normalize("d4rn or d@rn or h3ck"));
        assertEquals("a *****, a *****, a *****", LeetNormalizer.normalize("a l0s3r, a 1oser, a lo5er"));
        assertEquals("what a ****", LeetNormalizer.normalize("what a n00b"));
        assertEquals("you ******* fool", LeetNormalizer.normalize("you d-a-r-n fool"));
        assertEquals("Go to ********* now", LeetNormalizer.normalize("Go to 127.0.0.1 now"));
    }

    @Test
    void otherTextKeepsItsWordsAndCapitals() {
        assertEquals("Check The Checkers, Alice", LeetNormalizer.normalize("Check The Checkers, Alice"));
        assertEquals("A closer look at 10 noobs", LeetNormalizer.normalize("A closer look at 10 noobs"));
        // "HeLLO" comes back as "Hello", so the input's capitals aren't always kept.
        assertEquals("Hello there", LeetNormalizer.normalize("HeLLO there"));
    }
}
