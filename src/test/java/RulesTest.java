/*
 * JsonObject is checked on nesting, escapes, number forms and literals, and on wrong-type lookups,
 * which return the default. Malformed texts must throw IllegalArgumentException. Offer is checked
 * on reading stores or its own address, stripping tags and dropping newlines. The wrap and
 * truncate helpers must keep each line within a measured width.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {
    @Test
    public void theParserReadsNestingEscapesNumbersAndWords() {
        JsonObject json = new JsonObject(" {\"a\": [ {\"b\": [{\"c\": -12}]}, 5, {} ], \"s\": \"q\\\"\\\\\\/\\n\\u00e4\\u20ac\","
                + " \"f\": 2.75, \"l\": 1765432100000, \"e\": 1E3, \"t\": true, \"n\": null, \"x\": []} ");
        JsonArray array = json.getArray("a");
        assertEquals(3, array.size());
        assertEquals(-12, array.getObject(0).getArray("b").getObject(0).getInt("c", 0));
        // The second array element is a number, so getObject gives null.
        assertNull(array.getObject(1));
        assertEquals("q\"\\/\n\u00e4\u20ac", json.getString("s", null));
        // 2.75 read as an int gives 2, the fraction dropped.
        assertEquals(2, json.getInt("f", 0));
        // A number beyond the int range can still be read as its text.
        assertEquals("1765432100000", json.getString("l", null));
        assertEquals(1000, json.getInt("e", 0));
        assertEquals("true", json.getString("t", null));
        assertEquals("none", json.getString("n", "none"));
        // A lookup of the wrong type returns the default or null instead of throwing.
        assertEquals(7, json.getInt("s", 7));
        assertNull(json.getArray("s"));
        assertEquals(0, json.getArray("x").size());
    }

    @Test
    public void malformedTextsAreRefused() {
        // Empty text, a top-level array, a missing colon, a trailing comma, an unclosed string,
        // text after the object, a misspelt literal and a missing comma.
        String[] texts = {"", "[1]", "{\"a\" 1}", "{\"a\": 1,}", "{\"a\": \"open}", "{\"a\": 1} x", "{\"a\": tru}", "{\"a\": [1 2]}"};
        for (String text : texts) {
            try {
                new JsonObject(text);
                fail(text);
            } catch (IllegalArgumentException e) {
                // refused
            }
        }
    }

    @Test
    public void offersReadTheirStoresOrTheirOwnAddressAndLoseTheirTags() throws Exception {
        Phone.start();
        Offer offer = new Offer(new JsonObject("{\"id\": 4, \"title\": \"T\", \"offer_text\": \"<p>Big <b>sale</b></p> at"
                + " \\\"us\\\" goLink?id=4\\n\\n\\nend\", \"stores\": [{\"name\": \"A\", \"position_x\": 10, \"position_y\": 20},"
                + " {\"phone\": \"123\"}]}"));
        assertEquals(4, offer.offerId);
        assertEquals("Big sale at \"us\" \u00a7goLink?id=4end", offer.offerText);
        assertNull(offer.website);
        assertEquals(2, offer.stores.length);
        assertEquals(20, offer.stores[0].positionY);
        assertEquals("", offer.stores[1].storeName);
        // A store without a name or position gets "" and -1.
        assertEquals(-1, offer.stores[1].positionX);

        // Taken out of game.offers again, since every test class shares one running program.
        Phone.game.offers.removeElement(offer);

        // Without a stores array, the offer's own address and position form its single store; a
        // missing id gives 0 and missing text gives null.
        offer = new Offer(new JsonObject("{\"title\": \"U\", \"address\": \"Main 1\", \"position_x\": 5}"));
        assertEquals(0, offer.offerId);
        assertNull(offer.offerText);
        assertEquals(1, offer.stores.length);
        assertEquals("Main 1", offer.stores[0].address);
        assertEquals(5, offer.stores[0].positionX);
        Phone.game.offers.removeElement(offer);
    }

    @Test
    public void textIsWrappedAtSpacesOrCutAndTruncatedWithDots() throws Exception {
        Phone.start();
        // A fixed font makes the measured widths repeatable.
        MapBrowser.setFontIndex(0);
        // The width fits exactly two words, so the third wraps, and a 20-letter word without
        // spaces must be cut into three lines.
        int width = MapBrowser.stringWidth("wwww wwww");
        assertEquals("wwww wwww\nwwww", MapBrowser.wrapString("wwww wwww wwww", width));
        assertEquals("ab\ncd", MapBrowser.wrapString("ab\ncd", width));
        String word = MapBrowser.wrapString("wwwwwwwwwwwwwwwwwwww", width);
        assertEquals(3, MapBrowser.countLines(word));
        assertTrue(MapBrowser.stringWidth(word) <= width);
        assertEquals("wwww wwww", MapBrowser.truncateString("wwww wwww", width));
        String cut = MapBrowser.truncateString("wwww wwww wwww", width);
        assertTrue(cut, cut.endsWith("...") && MapBrowser.stringWidth(cut) <= width);
    }
}
