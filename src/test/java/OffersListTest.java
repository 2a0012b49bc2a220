/*
 * Checks that the first answer fills the offers list, that logos arrive later, that DOWN moves
 * game.menuItem, and that OPTIONS opens the page with state id 1, which BACK leaves.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OffersListTest {
    @Test
    public void startShowsTheServersOffersWithLogos() throws Exception {
        MapBrowser game = Phone.start();
        Phone.category(0);
        assertEquals(0, Phone.page().stateId);
        assertTrue(Phone.titles(), Phone.titles().startsWith("Winter jackets -30%|Jeans two for one|"));
        // 13 items are the drop-down at item 0 plus twelve offers.
        assertEquals(13, Phone.page().itemCount);
        // Logos load after the list is shown, so the test waits for the first offer's icon.
        Phone.until(() -> Phone.page().items[1].icon != null, 5000);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertSame(Phone.page().items[2], game.menuItem);
        Phone.press(Phone.OPTIONS);
        assertEquals(1, Phone.page().stateId);
        Phone.press(Phone.BACK);
        assertEquals(0, Phone.page().stateId);
    }
}
