/*
 * Opens the first offer on the page with state id 6 and checks that it centres on the offer's
 * store and loads a tile. It then checks that the arrows scroll, that '#' and '*' change the zoom,
 * and that leaving the page stores a location that loadGame restores.
 */
import static org.junit.Assert.*;

import java.util.Enumeration;
import org.junit.Test;

public class MapTest {
    @Test
    public void anOfferShownOnTheMapScrollsZoomsAndSavesTheLocation() throws Exception {
        MapBrowser game = Phone.start();
        Phone.category(0);
        Phone.press(Phone.DOWN, Phone.OPTIONS, Phone.FIRE);
        assertEquals(6, Phone.page().stateId);
        assertEquals("Fashion House Centre", game.storeAtCenter().storeName);
        Phone.press(Phone.OPTIONS, Phone.FIRE);
        assertEquals(6, Phone.page().stateId);
        assertEquals(0, game.pageStack[1]);
        // Waits until some entry of game.tiles is an Image, that is, until at least one tile from
        // the stub has been decoded.
        Phone.until(() -> {
            for (Enumeration tiles = game.tiles.elements(); tiles.hasMoreElements();) {
                if (tiles.nextElement() instanceof javax.microedition.lcdui.Image) {
                    return true;
                }
            }
            return false;
        }, 5000);

        int x = game.mapX;
        Phone.press(Phone.RIGHT);
        assertTrue(game.mapX > x);
        x = game.mapX;
        int y = game.mapY;
        int zoom = game.zoom;
        // '#' and '*' are sent as their char codes; the round trip must leave mapX and mapY
        // unchanged.
        Phone.press('#');
        assertEquals(zoom + 1, game.zoom);
        Phone.press('*');
        assertEquals(zoom, game.zoom);
        assertEquals(x, game.mapX);
        assertEquals(y, game.mapY);

        Phone.press(Phone.BACK);
        // The expected location is the screen centre converted back to zoom 16; with zoom 12, mapX
        // 1000 and width 240 it is (1000 + 120) << 4 = 17920.
        int locationX = (x + game.screenWidth / 2) << (16 - zoom);
        assertEquals(locationX, game.locationX);
        // Cleared so that only loadGame can bring the value back.
        game.locationX = 0;
        MainCanvas.loadGame();
        assertEquals(locationX, game.locationX);
    }
}
