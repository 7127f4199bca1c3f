/*
 * Tests PhraseTrie lookups. Phrases are added with callbacks, and find(text, start) returns a
 * Match whose action and end are read. record makes a callback that appends its name to the state
 * list. The local find helper runs a match's action on a fresh list and turns the result into
 * "name@end", or null when nothing matches.
 */
package cz.garvidex.lukas.chmupocasi.forecast.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PhraseTrieTest {

    private static PhraseTrie.Callback<List<String>> record(final String name) {
        return new PhraseTrie.Callback<List<String>>() {
            @Override
            public void accept(List<String> state) {
                state.add(name);
            }
        };
    }

    /** The name of the phrase found at start, followed by where the match ends. */
    private static String find(PhraseTrie<List<String>> trie, String text, int start) {
        PhraseTrie.Match<List<String>> match = trie.find(text, start);
        if (match == null) {
            return null;
        }
        List<String> found = new ArrayList<String>();
        match.action.accept(found);
        return found.get(0) + "@" + match.end;
    }

    @Test
    public void splitPrefixesKeepEveryPhraseAndTheDeepestWins() {
        PhraseTrie<List<String>> trie = new PhraseTrie<List<String>>();
        trie.add("abcd", record("abcd"));
        trie.add("abxy", record("abxy"));
        trie.add("abcdef", record("abcdef"));
        trie.add("b", record("b"));

        assertEquals("abcd@4", find(trie, "abcd", 0));
        // The match starts at index 1, past the '-', and its end is an index into the whole text,
        // 5.
        assertEquals("abxy@5", find(trie, "-abxy", 1));
        assertEquals("abcdef@6", find(trie, "abcdefgh", 0));
        // "abcdef" fails at 'X', so the lookup falls back to the shorter phrase "abcd" that ended
        // on the way, at 4.
        assertEquals("abcd@4", find(trie, "abcdeX", 0));
        // "Bcd" matches the phrase "b", so case does not matter when matching.
        assertEquals("b@1", find(trie, "Bcd", 0));
        // "abx" is only a prefix of "abxy", and no phrase ends there.
        assertNull(find(trie, "abx", 0));
        assertNull(find(trie, "xyz", 0));
    }

    @Test
    public void shorterAndRepeatedPhrasesAreStoredAndTheMatchEndsWithItsPhrase() {
        PhraseTrie<List<String>> trie = new PhraseTrie<List<String>>();
        trie.add("snow", record("snow"));
        trie.add("snow cover", record("snow cover"));
        trie.add("snow cones", record("snow cones"));
        trie.add("sn", record("sn"));
        // Adding "snow" again replaces its callback, as the later "snow again" results show.
        trie.add("snow", record("snow again"));

        // "snack" leaves the path after "sn", so the shorter phrase is found.
        assertEquals("sn@2", find(trie, "snack", 0));
        // The shared " co" node is passed, but the match ends with the phrase it reports.
        assertEquals("snow again@4", find(trie, "snow cold", 0));
        assertEquals("snow cones@10", find(trie, "snow cones", 0));
    }

    @Test
    public void questionMarkIsAnOptionalCharacterAndDotAnyCharacter() {
        PhraseTrie<List<String>> trie = new PhraseTrie<List<String>>();
        trie.add("celé? území", record("area"));
        trie.add("s.h", record("dot"));

        // The '?' makes the 'm' optional, so both 10- and 11-character forms match, but a second
        // extra letter does not.
        assertEquals("area@10", find(trie, "celé území", 0));
        assertEquals("area@11", find(trie, "celém území", 0));
        assertNull(find(trie, "celémi území", 0));
        // '.' matches exactly one character, so "suuh" fails.
        assertEquals("dot@3", find(trie, "suh", 0));
        assertNull(find(trie, "suuh", 0));
    }
}
