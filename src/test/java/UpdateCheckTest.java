/*
 * Feeds answers with two versions and checks after two frames that the version is recorded and
 * that a message starting "A newer version" appears only for 1.1.0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UpdateCheckTest {
    @Test
    public void aNewerVersionFromTheServerGivesAMessage() throws Exception {
        MapBrowser game = Phone.start();
        for (String version : new String[] {"1.0.0", "1.1.0"}) {
            // Reset on each round so that the check runs again and a message left from the earlier
            // round cannot pass the assertion.
            MainCanvas.updateChecked = false;
            MainCanvas.message = "";
            game.offersAnswer = new JsonObject("{\"version\":\"" + version + "\",\"offers\":[]}");
            Phone.frames();
            assertEquals(version, MainCanvas.latestVersion);
            assertEquals(version.equals("1.1.0"), MainCanvas.message.startsWith("A newer version"));
        }
    }
}
