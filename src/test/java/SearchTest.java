/*
 * Opens the search form from an offer's options and types "JEANS" through the MIDlet's text box.
 * Searching must return to the list with only the matching offer. Letter case does not matter,
 * since the capitals still find "Jeans".
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SearchTest {
    @Test
    public void aSearchListsTheMatchingOffers() throws Exception {
        Phone.start();
        Phone.category(0);
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.OPTIONS, Phone.DOWN, Phone.FIRE);
        MenuState form = Phone.page();
        assertEquals(13, form.stateId);
        assertFalse(form.items[2].selectable);
        Phone.press(Phone.DOWN);
        assertEquals(1, form.selectedIndex);

        // the text box hides the canvas, so the main loop pauses
        MainCanvas.instance.keyPressed(Phone.FIRE);
        MMMIDlet midlet = MMMIDlet.instance;
        Phone.until(() -> midlet.textBox != null && midlet.textBox.isShown(), 5000);
        midlet.textBox.setString("JEANS");
        // The OK command is given directly, as if chosen on the text box.
        midlet.commandAction(MMMIDlet.okCommand, midlet.textBox);
        Phone.frames();
        assertEquals("JEANS", Phone.page().items[1].text);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(0, Phone.page().stateId);
        Phone.listed();
        assertEquals("Jeans two for one|", Phone.titles());
    }
}
