/*
 * Checks the category drop-down, saving and loading of the program state, and the category that
 * needs a location. Choosing index 3 must put that category's name at item 0 and list only its
 * offers. A saved category must come back after loading, while a rewritten record must clear state
 * instead. The last test moves the map before answering so the list order can be checked against
 * distance.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CategoryTest {
    @Test
    public void theDropDownFetchesTheChosenCategory() throws Exception {
        Phone.start();
        Phone.category(3);
        assertEquals("Clothes", Phone.page().items[0].getLabel());
        assertEquals("Winter jackets -30%|Jeans two for one|", Phone.titles());
    }

    @Test
    public void theStateSurvivesSavingAndAnotherVersionIsRefused() throws Exception {
        MapBrowser game = Phone.start();
        Phone.category(4);
        // Cleared so that the next assertion can only pass if loadGame restored the value from the
        // saved record.
        game.category = 0;
        assertTrue(MainCanvas.loadGame());
        assertEquals(4, game.category);

        MainCanvas.saveRecord("sales.rms", 1, new byte[] {0, 0, 0, 1});
        // Set beforehand so that the assertion below shows that loading this record cleared it.
        game.locationSet = true;
        MainCanvas.loadGame();
        assertFalse(game.locationSet);
    }

    @Test
    public void nearestAsksForTheLocationFirstAndOrdersByDistance() throws Exception {
        MapBrowser game = Phone.start();
        Phone.category(0);
        // With the flag reset, the drop-down choice below leads to the page with state id 6
        // instead of straight to a list.
        MapBrowser.resetLocationFlag();
        Phone.press(Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(6, Phone.page().stateId);
        assertTrue(Phone.page().items[0].visible);
        // move the map onto the furniture store, far from the other stores
        game.mapX = (9556000 >> (16 - game.zoom)) - game.screenWidth / 2;
        game.mapY = (4846000 >> (16 - game.zoom)) - game.screenHeight / 2;
        Phone.press(Phone.BACK);
        assertTrue(game.locationSet);
        Phone.listed();
        // The first and last titles check the order of the answer, not only its contents.
        assertTrue(Phone.titles(), Phone.titles().startsWith("Sofas from 299 €|"));
        assertTrue(Phone.titles(), Phone.titles().endsWith("|Haircut and styling 35 €|"));
    }
}
