/*
 * FIRE on the first offer opens the page with state id 9, whose first item holds title, dates,
 * text and store lines, and DOWN scrolls it. The options page shows the item with text id 244 for
 * that offer but hides it for the next one.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DetailsAndOptionsTest {
    @Test
    public void fireShowsTheOffersDetailsAndOptionsShowItsWebsite() throws Exception {
        Phone.start();
        Phone.category(0);
        Phone.press(Phone.DOWN, Phone.FIRE);
        MenuState details = Phone.page();
        assertEquals(9, details.stateId);
        String text = details.items[0].text.replace('\n', ' ');
        assertTrue(text, text.startsWith("Winter jackets -30% 1.12.2026 - 31.12.2026"));
        assertTrue(text, text.contains("All winter jackets thirty percent off."));
        // No '<' left means the offer's markup tags were stripped.
        assertFalse(text, text.contains("<"));
        assertTrue(text, text.contains("Fashion House East Itäkatu 5 +358 9 100 300"));
        Phone.press(Phone.DOWN);
        assertTrue(details.scrollTarget > 0);

        Phone.press(Phone.OPTIONS);
        assertTrue(Phone.page().findItemByTextId(244).visible);
        Phone.press(Phone.BACK, Phone.BACK);
        // Two BACKs return to the list with the opened offer still selected.
        assertEquals(1, Phone.page().selectedIndex);
        Phone.press(Phone.DOWN, Phone.OPTIONS);
        assertFalse(Phone.page().findItemByTextId(244).visible);
        Phone.press(Phone.BACK);
    }
}
