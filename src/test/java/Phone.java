/*
 * A stub server is started once on a free port and polled until it answers. offers.jad is then
 * copied with that port, and the emulator runs the program from the copy. The tests reach the
 * program through the static fields that this shares with it. press sends each key and then waits
 * for frames, and category and listed build on press to reach a chosen list. page and titles read
 * game.currentPage, so start must run before them.
 */
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.URL;

/**
 *  Starts the offers stub and the program in MicroEmulator's headless host,
 *  once for all tests, and presses the phone's keys.
 */
public final class Phone {
    /**
     * Codes passed straight to MainCanvas.keyPressed; '#' and '*' are pressed as their char
     * values.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, OPTIONS = -6, BACK = -7;
    /**
     * Null until the first start; after that every start returns it, so all test classes share one
     * program, one stub and whatever state earlier tests left.
     */
    static MapBrowser game;

    static synchronized MapBrowser start() throws Exception {
        if (game != null) {
            return game;
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The stub runs in its own JVM, and its path, like offers.jad below, is relative, so the
        // tests must run from the project root.
        Process stub = new ProcessBuilder("java", "stubs/OffersServer.java", "" + port).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        // A refused connection before the stub listens throws, which counts as not ready; the wait
        // gives up after 60 s.
        until(() -> {
            try {
                new URL("http://localhost:" + port + "/offers").openStream().close();
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 60000);
        File jad = File.createTempFile("offers", ".jad");
        try (FileWriter out = new FileWriter(jad)) {
            for (String line : java.nio.file.Files.readAllLines(new File("offers.jad").toPath())) {
                // Every occurrence of localhost:8080 is rewritten, so the program's requests reach
                // this stub's port.
                out.write(line.replace("localhost:8080", "localhost:" + port) + "\n");
            }
        }
        // With the system class loader, the MIDlet's classes are the same classes the tests use,
        // so fields such as MainCanvas.game are the program's own.
        org.microemu.app.Headless.main(new String[] {"--propertiesjad", jad.getPath(), "--usesystemclassloader", "MMMIDlet"});
        until(() -> MainCanvas.game != null && MainCanvas.game.offers.size() > 0, 20000);
        return game = MainCanvas.game;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 20 ms and throws an AssertionError once the deadline passes; the condition is
     * tested at least once even with 0 ms, and an exception from it ends the wait.
     */
    static void until(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     *  Waits until the main loop has run two more frames.
     */
    static void frames() throws Exception {
        // Waiting for two increments rather than one means that at least one whole frame begins
        // after this call, even if a frame was already running.
        int frame = MainCanvas.frameCounter + 2;
        until(() -> MainCanvas.frameCounter >= frame, 5000);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            // Each key is pressed and released and given frames before the next, so a sequence
            // behaves like separate presses.
            MainCanvas.instance.keyPressed(key);
            MainCanvas.instance.keyReleased(key);
            frames();
        }
    }

    static MenuState page() {
        return game.currentPage;
    }

    /**
     *  Goes back to the offers list and chooses a category in its drop-down.
     */
    static void category(int index) throws Exception {
        while (page().stateId != 0) {
            press(BACK);
        }
        // Item 0 of the offers list is the drop-down; FIRE opens it, the arrows move to the index,
        // and FIRE chooses.
        while (page().selectedIndex > 0) {
            press(UP);
        }
        press(FIRE);
        while (page().selectedIndex != index) {
            press(page().selectedIndex < index ? DOWN : UP);
        }
        press(FIRE);
        listed();
    }

    /**
     *  Waits until the offers list shows the offers of an answer.
     */
    static void listed() throws Exception {
        // The list holds one item per offer plus the drop-down, so the counts match only once the
        // answer has been laid out.
        until(() -> game.offers.size() > 0 && page().itemCount == game.offers.size() + 1, 5000);
    }

    static String titles() {
        StringBuilder titles = new StringBuilder();
        // Starts at 1 to skip the drop-down; each label is followed by '|', so an empty list gives
        // "" and two offers give "A|B|".
        for (int i = 1; i < page().itemCount; i++) {
            titles.append(page().items[i].getLabel()).append('|');
        }
        return titles.toString();
    }
}
