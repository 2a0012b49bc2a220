/*
 * Runs the MIDlet's game loop on a background thread started by startThread: each cycle sleeps 30
 * ms, updates the frame timing, drains queued key events and calls MapBrowser.update, while the
 * system's paint callback draws either a loading bar or the game plus a temporary message box. Key
 * events arrive through keyPressed and keyReleased, are mapped to small indexes and stored in a
 * 16-entry ring buffer that the loop empties under a lock. Visibility changes set request flags
 * that the loop turns into suspend and resume steps, clearing input each time. Static helpers
 * store one byte array per RMS record store, convert ints to big-endian bytes, URL-encode strings
 * and save the game state under a version number. Nearly all state is static and shared by the
 * loop thread and the paint callback, which coordinate through the painting and updating flags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 *  Main canvas class.
 *  It runs the main loop, queues the user input received through
 *  <code>keyPressed()</code> and <code>keyReleased()</code>, and coordinates
 *  the screen drawing by overriding the <code>paint()</code> method.
 */
public final class MainCanvas extends Canvas implements Runnable {

    //**********************************************************
    // game loop
    //**********************************************************

    /**
     *  Time elapsed since the loop was started.
     *  Expressed in milliseconds.
     */
    public static long elapsedTotal = 0;

    /**
     *  Difference in milliseconds between the last two frames.
     *  It has a top limit of 1/5 seconds, to cope with system overloads.
     */
    public static int frameDelta = 0;

    /**
     *  The last time a game loop was executed, in milliseconds.
     */
    public static long lastFrameTime = 0;

    /**
     *  The current time in milliseconds.
     */
    public static long currentTime = 0;

    //**********************************************************
    // generic constants
    //**********************************************************

    public static int spacing = 3;

    /**
     *  "No value" constant
     */
    public static int noValue = -99999;

    //***************************************************************************************
    // messages
    //***************************************************************************************

    /**
     *  Message to be shown to the user.
     */
    public static String message = "";

    /**
     *  Time when the current message was shown.
     */
    public static long messageStartTime = 0;

    /**
     * True while the message box is on screen, so that paintMessage can request one extra repaint
     * to erase the box after it expires.
     */
    public static boolean messageVisible = false;

    //***************************************************************************************
    // slots management
    //***************************************************************************************

    /**
     *  Slot values, looked up through slotIndexes.
     */
    public static int[] slotIndexes = new int[16];
    /**
     * There are 16 slots, each with a name; slot i's value is read as slotValues[slotIndexes[i]],
     * so each index must stay below 512.
     */
    public static String[] slotNames = new String[16];
    public static int slotValues[] = new int[4 * 128];

    //**********************************************************
    // recordstore functions
    //**********************************************************

    public static int nextRecordId = 4;

    //**********************************************************
    // static instance variables
    //**********************************************************

    public static MMMIDlet midlet;
    /**
     * Set to the 176x220 defaults by the constructor and overwritten by sizeChanged; both
     * drawLoading and paintMessage size their drawing from these.
     */
    public static int width;
    public static int height;
    public static MainCanvas instance;
    /**
     * Stays null until the first updateGame call creates it; while it is null, drawScreen shows
     * the loading bar and key events reach no handler.
     */
    public static MapBrowser game;
    public static boolean updateChecked;
    /**
     * Compared by isUpdateAvailable; null means that no newer version is reported.
     */
    public static String latestVersion;


    //**********************************************************
    // input data
    //**********************************************************

    /**
     * Holds the current state of each key
     */
    public static boolean[] keyStates;

    /**
     * Timer to handle key press event repetition
     */
    public static boolean repeatArmed;
    /**
     * Set by handleKey when a non-soft key goes down; handleKeyHeld measures the initial 300 ms
     * delay from keyPressTime and the 120 ms repeat gap from lastRepeatTime.
     */
    public static long keyPressTime;
    public static long lastRepeatTime;


    /**
     * Incremented once per completed loop cycle.
     */
    public static int frameCounter = 0;
    /**
     * Cycles through 0 to 14; each time it wraps to 0, paint recomputes fps from the time taken by
     * the last 15 paints.
     */
    private int paintCounter = 0;
    private long lastFpsTime = 0;

    /**
     * True while the canvas is hidden; the main loop then
     * sleeps longer on each cycle.
     */
    public static boolean idle = false;

    /**
     * Set to true when the main thread should be
     * suspended because the game is not in the
     * foreground.
     */
    private static boolean suspended;

    /**
     * Sets to true when a request to hide or show
     * the game has been received.
     */
    private static boolean hideRequested;
    /**
     * Both request flags are set from outside the loop thread and consumed by run, which clears
     * them through suspendGame and resumeGame.
     */
    private static boolean showRequested;

    /**
     * Sets to true to shut down the main thread
     * for good.
     */
    private static boolean stopped;

    /**
     * An interrupt is swallowed, so the thread may resume before the full time has passed.
     */
    public static void sleep(long time) {
        try {
            Thread.sleep(time);
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * Updates the frameTime variable.
     */
    private static void updateFrameTime() {
        // Example: if 450 ms passed since the last frame, frameDelta is capped to 200 and
        // elapsedTotal grows by only 200, so elapsedTotal can fall behind wall-clock time after a
        // stall.
        currentTime = System.currentTimeMillis();

        frameDelta = (int) (currentTime - lastFrameTime);
        lastFrameTime = currentTime;

        // limit the Delta to avoid animations from trying to jump
        // too long on the other side.
        if (frameDelta > 200) {
            frameDelta = 200;
        }

        elapsedTotal += frameDelta;
    }

    private static void paintMessage(Graphics g) {
        // The message is drawn for 1700 ms after showMessage; a start time of 0 means no message
        // has been shown yet.
        if (currentTime - messageStartTime < 1700 && messageStartTime != 0) {
            MapBrowser.setFontAndColor(0, 0);

            int lines = MapBrowser.countLines(message);
            // Box height covers every line plus 8 pixels of padding; e.g. 2 lines with a font
            // height of 12 and spacing of 2 give 14 + 12 + 8 - 1 = 33 pixels.
            int height = (lines - 1) * (MapBrowser.fontHeights[0] + MapBrowser.fontSpacings[0])
                + MapBrowser.fontHeights[0] + 8 - 1;
            int width = MapBrowser.stringWidth(message) + 8;

            // The clip confines the white fill and border to the box at (10,10); the text at
            // (14,14) leaves a 4-pixel margin.
            g.setClip(10,10,width,height);
            g.setColor(0xFFFFFF);
            g.fillRect(10, 10, width, height);
            g.setColor(0);
            g.drawRect(10, 10, width - 1, height - 1);

            MapBrowser.drawMultiline(g, message, 14, 14);
            // Restores a full-screen clip so that later drawing is not cut to the box.
            g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
            messageVisible = true;
        }
        else {
            // On the first paint after expiry, a game repaint is requested so that the area under
            // the box is redrawn.
            if (messageVisible) {
                game.requestRepaint();
            }
            messageVisible = false;
        }
    }

    public static void showMessage(String text) {
        MapBrowser.setFontIndex(0);
        // The text is wrapped with font 0, the same font paintMessage draws with, to 18 pixels
        // less than the game's screen width, leaving room for the box offset and padding.
        message = MapBrowser.wrapString(text, game.screenWidth - 18);
        // Uses the time of the last frame rather than reading the clock, so the 1700 ms display
        // time counts from the loop's most recent tick.
        messageStartTime = currentTime;

        game.requestRepaint();
    }

    //***************************************************************************************
    // slots helper functions
    //***************************************************************************************

    public static void dumpSlots() {
        // Walks all 16 slots, building a line per slot from its name and the value looked up
        // through slotIndexes.
        for (int i = 0; i < 16; i++) {
            new StringBuffer().append("     ").append(i).append(": ").append(slotNames[i]).append(" (").append(slotValues[slotIndexes[i]]).append(")").toString();
        }
    }

    //***************************************************************************************
    // start: record store functions
    //***************************************************************************************

    public static synchronized byte[] loadRecord(String rsName, int iRecord) {
        // Each record is kept as record 1 of its own store named rsName followed by the number;
        // returns null if the store is absent or cannot be read.
        byte[] record = null;
        RecordStore rs = null;
        String name = rsName + iRecord;
        try {
            // Opening with create set to false makes a missing store throw, which leaves record as
            // null.
            rs = RecordStore.openRecordStore(name, false);
            record = rs.getRecord(1);
        }
        catch (RecordStoreException rse) {
        }
        finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (RecordStoreException rse) {
            }
        }
        return record;
    }

    public static synchronized int saveRecord(String rsName, int iRecord, byte[] record, int size) {
        RecordStore rs = null;

        // Passing -1 allocates a new store number from nextRecordId, starting at 4, and the
        // allocated number is returned to the caller.
        if (iRecord == -1) {
            iRecord = nextRecordId++;
        }

        String name = rsName + iRecord;
        try {
            // Deleting the store first discards any earlier contents; a missing store throws and
            // is ignored.
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e) {
        }
        try {
            // Update first record
            rs = RecordStore.openRecordStore(name, true);

            // note: first record might already exist
            try {
                // If record 1 is absent, setRecord throws and the fallback adds it, which becomes
                // record 1 of the fresh store.
                rs.setRecord(1, record, 0, size);
            }
            catch (InvalidRecordIDException e) {
                // the record does not exist yet, so add it
                rs.addRecord(record, 0, size);
            }
        }
        catch (RecordStoreException rse) {
            // Any failure is reported to the caller as -1 instead of the store number.
            iRecord = -1;
        }
        catch (Exception e) {
            iRecord = -1;
        }
        finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (RecordStoreException rse) {
            }
        }

        // Returns the store number used, which equals the requested one on success, or -1 on
        // failure.
        return iRecord;
    }

    public static int saveRecord(String rsName, int iRecord, byte[] record) {
        // Saves the whole array; record must not be null.
        return saveRecord(rsName, iRecord, record, record.length);
    }

    //***************************************************************************************
    // end: record store functions
    //***************************************************************************************

    //***************************************************************************************
    // stream functions
    //***************************************************************************************

    /**
     *  Close an InputStream.
     *
     *  @param  is      the stream to be closed
     */
    public static final void closeStream(InputStream is) {
        // Null is accepted, and any error during close is ignored; the OutputStream overload below
        // behaves the same way.
        try {
            if (is != null) {
                is.close();
            }
        }
        catch (Exception e) {
        }
    }

    private static void closeStream(OutputStream os) {
        try {
            if (os != null) {
                os.close();
            }
        }
        catch (Exception e) {
        }
    }

    //***************************************************************************************
    // string functions
    //***************************************************************************************

    public static String decodeUrl(String s) {
        // Turns '+' into a space and each %XX into the single char with that hex code, skipping
        // the two hex digits; e.g. "a+b%41" gives "a b A".
        if (s == null) {
            return "";
        }

        StringBuffer out = new StringBuffer();
        char ch;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            if ((ch = s.charAt(i)) == '+') {
                out.append(' ');
            }
            else if (ch == '%') {
                // Parsing fails with an exception unless the two chars after '%' are hex digits.
                out.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16) + "");
                i += 2;
            }
            else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     *  Encode a string to adapt it to the standard URL specs.
     */
    public static String encodeUrl(String s) {
        if (s == null) {
            return "";
        }

        // Null input returns an empty string, and null is returned only if reading the buffered
        // bytes throws.
        StringBuffer b = new StringBuffer();

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // writeUTF produces the modified UTF-8 bytes of the string preceded by a two-byte
            // length, which is skipped below.
            dos.writeUTF(s);
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            bais.read(); // Skip the first two bytes, which are just
            bais.read(); // the length bytes added by writeUTF.

            // Letters, digits and . - * _ pass unchanged, a space becomes '+', and other bytes
            // become lowercase %xx escapes; the lead byte decides how many bytes to consume: below
            // 0x80 one, below 0xe0 two, below 0xf0 three.
            for (int c; ((c = bais.read()) >= 0);) {
                if (((c >= 'a') && (c <= 'z'))
                    || ((c >= 'A') && (c <= 'Z'))
                    || ((c >= '0') && (c <= '9'))
                    || (c == '.') || (c == '-') || (c == '*') || (c == '_')) {
                    b.append((char) c);
                }
                else if (c == ' ') {
                    b.append('+');
                }
                else if (c < 0x80) {
                    // Single-byte escape, zero-padded so that e.g. a newline (0x0a) gives "%0a"
                    // and '/' gives "%2f".
                    b.append('%');
                    if (c < 16) {
                        b.append('0');
                    }
                    b.append(Integer.toHexString(c));
                }
                else if (c < 0xe0) {
                    // Two-byte sequence: e.g. 'é' is written as c3 a9 and encoded as "%c3%a9".
                    b.append('%');
                    if (c < 16) {
                        b.append('0');
                    }
                    b.append(Integer.toHexString(c));

                    int c2 = bais.read();
                    b.append('%');
                    if (c2 < 16) {
                        b.append('0');
                    }
                    b.append(Integer.toHexString(c2));
                }
                else if (c < 0xf0) {
                    // Three-byte sequence, e.g. the euro sign becomes "%e2%82%ac".
                    b.append('%');
                    if (c < 16) {
                        b.append('0');
                    }
                    b.append(Integer.toHexString(c));

                    int c2 = bais.read();
                    b.append('%');
                    if (c2 < 16) {
                        b.append('0');
                    }
                    b.append(Integer.toHexString(c2));

                    int c3 = bais.read();
                    b.append('%');
                    if (c3 < 16) {
                        b.append('0');
                    }
                    b.append(Integer.toHexString(c3));
                }
            }
        }
        catch (IOException ioe) {
            // An IOException from the in-memory streams is reported as null rather than a partial
            // string.
            return null;
        }

        return b.toString();
    }

    public static byte[] intsToBytes(int[] a) {
        if (a == null) {
            return null;
        }

        final int length = a.length;
        // Each int takes four bytes, most significant first; e.g. 0x01020304 becomes 1, 2, 3, 4,
        // so a 3-int array yields 12 bytes.
        final byte[] res = new byte[length << 2];
        for (int i = 0; i < length; i++) {
            final int val = a[i];
            res[0 + (i << 2)] = (byte) (val >>> 24);
            res[1 + (i << 2)] = (byte) (val >>> 16);
            res[2 + (i << 2)] = (byte) (val >>> 8);
            res[3 + (i << 2)] = (byte) val;
        }
        return res;
    }

    public static int[] bytesToInts(byte[] a) {
        if (a == null) {
            return null;
        }

        final int length = a.length;
        // The length is rounded down to whole ints, so a 10-byte array gives 2 ints and its last 2
        // bytes are ignored.
        final int[] res = new int[length >> 2];
        for (int i = 0; i < res.length; i++) {
            // The lower three bytes are masked to stop sign extension; the top byte needs no mask
            // because shifting it by 24 discards the extended bits.
            res[i] = (a[0 + (i << 2)] << 24) + ((a[1 + (i << 2)] & 0xff) << 16) + ((a[2 + (i << 2)] & 0xff) << 8) + (a[3 + (i << 2)] & 0xff);
        }
        return res;
    }

    public static String replace(String s, String stringToReplace, String replaceWith) {
        // Replaces every non-overlapping occurrence from left to right; e.g. replace("aXbX", "X",
        // "-") gives "a-b-".
        StringBuffer out = new StringBuffer();
        int pos = s.indexOf(stringToReplace);
        int start = 0;
        int len = stringToReplace.length();
        while (pos != -1) {
            out.append(s.substring(start, pos)).append(replaceWith);
            start = pos + len;
            pos = s.indexOf(stringToReplace, start);
        }
        out.append(s.substring(start, s.length()));
        return out.toString();
    }


    //**********************************************************
    // constructors
    //**********************************************************

    public MainCanvas(MMMIDlet midlet, Display display) {
        // Both the MIDlet and this canvas are stored in static fields, so only the most recently
        // created canvas is reachable through them.
        this.midlet = midlet;
        this.instance = this;

        setFullScreenMode(true);
        // The size starts at the fixed defaults rather than the canvas's own size; sizeChanged
        // replaces it when the system reports one.
        width = getDefaultWidth();
        height = getDefaultHeight();

        // 24 entries cover every index mapKeyCode can return, the highest being 21.
        keyStates = new boolean[24];
    }


    //**********************************************************
    // methods
    //**********************************************************

    public final void startThread() {
        // Requests a first paint, which shows the loading bar, before the loop thread starts.
        repaint();
        new Thread(this).start();
    }

    public static void markShown() {
        // Only sets flags; the loop thread performs the resume on its next cycle.
        showRequested = true;
        idle = false;
    }

    public static void markHidden() {
        // Only sets flags; the loop thread performs the suspend on its next cycle, and meanwhile
        // idle adds an extra 30 ms sleep per cycle.
        hideRequested = true;
        idle = true;
    }

    public final void hideNotify() {
        markHidden();
    }

    public final void showNotify() {
        // Full-screen mode is reapplied each time the canvas is shown again.
        setFullScreenMode(true);
        markShown();
    }

    private static void suspendGame() throws IOException {
        // Clears queued and held keys so that no input recorded before the suspend is acted on
        // later.
        clearKeys();
        hideRequested = false;

        if (!suspended) {
            suspended = true;
        }
    }

    private static void resumeGame() throws IOException {
        // Input is cleared on every show request, but onResume is called only when the game was
        // actually suspended.
        clearKeys();
        showRequested = false;

        if (suspended) {
            suspended = false;

            // The game is told to resume only if it exists, since the game may still be loading.
            if (MapBrowser.instance != null) {
                MapBrowser.instance.onResume();
            }
        }
    }

    public final void run() {
        // Each cycle first handles visibility: it waits while suspended with no pending request,
        // suspends on a hide request and resumes on a show request before running a frame.
        while (!stopped) {
            // wait while inactive
            if (idle) {
                // Extra delay while hidden, on top of the 30 ms sleep at the end of each cycle.
                sleep(30);
            }

            // While suspended, no frame runs until a show or hide request arrives.
            if (suspended && !showRequested && !hideRequested) {
                sleep(30);
                continue;
            }
            // Catches the canvas losing visibility without a hideNotify call, queuing a suspend
            // for the next steps.
            if (!suspended && !isShown()) {
                markHidden();
            }

            try {
                if (hideRequested) {
                    // A hide request suspends the game and skips the frame, including the
                    // end-of-cycle sleep.
                    suspendGame();
                    continue;
                }
                if (showRequested) {
                    resumeGame();
                }

                //*****************************
                // main game loop
                //*****************************
                updateFrameTime();

                // Timing is updated before input and logic so that handlers see this frame's
                // frameDelta and currentTime.
                processKeys();

                updateGame();

                frameCounter++;
            }
            catch (Exception e) {
                // An exception ends only the current frame: it is logged together with the slot
                // dump, and the loop continues.
                e.printStackTrace();

                MMMIDlet.logError("exception in main loop (1): " + e);
                dumpSlots();
            }

            // Fixed pause per cycle; with update time added, a frame takes at least 30 ms.
            sleep(30);  // wait 30 ms
            Thread.yield();
        }

    }

    public final void paint(Graphics g) {
        // When needsClear is set, the whole screen is filled with a solid colour once and the flag
        // is reset before drawing.
        if (needsClear) {
            g.setClip(0, 0, width, height);
            g.setColor(0xC88096);
            g.fillRect(0, 0, width, height);
            needsClear = false;
        }

        // updating is true while game.update runs on the loop thread, so a paint during an update
        // draws nothing.
        if (updating) {
            // the game is being updated, so skip this paint.
            return;
        }
        if (painting) {
            // repaints can happen in parallel to painting, so
            // if the paint thread is too slow, we bail out
            // on the new callback.
            return;
        }
        // Marks a paint in progress; updateGame does not request a repaint while this is set.
        painting = true;

        // redraw the screen
        try {
            // Drawing errors are swallowed so that the message overlay and the painting flag reset
            // still run.
            drawScreen(g);
        }
        catch (Exception e) {
        }

        // Drawn after the screen so that the box lies on top of the game.
        paintMessage(g);

        paintCounter++;
        paintCounter %= 15;
        // Example: if 15 paints take 750 ms, fps becomes 15000 / 750 = 20; the zero check avoids
        // dividing by zero.
        if (paintCounter == 0) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastFpsTime != 0) {
                fps = 15000 / (int) (currentTime - lastFpsTime);
            }
            lastFpsTime = currentTime;
        }

        painting = false;
    }

    public final void sizeChanged(int w, int h) {
        // Updates the shared size before the game relayouts in onResize, then requests a repaint
        // at the new size.
        width = w;
        height = h;

        if (MapBrowser.instance != null) {
            MapBrowser.instance.onResize();
        }

        repaint();
    }

    //**********************************************************
    // input
    //**********************************************************

    public static int getDefaultWidth() {
        // Fixed default size used until the system reports the real one through sizeChanged.
        return 176;
    }

    public static int getDefaultHeight() {
        return 220;
    }

    public final void keyPressed(int key) {
        // Input is ignored while suspended; resumeGame clears the queue again in any case.
        if (suspended) {
            return;
        }
        key = mapKeyCode(key);
        queueKey(key);
    }

    public final void keyReleased(int key) {
        if (suspended) {
            return;
        }

        key = mapKeyCode(key);
        // The top bit marks a release, letting presses and releases share one queue; processKeys
        // tests and strips it.
        queueKey(key | 0x80000000);
    }

    /**
     * Ring buffer of 16 events: queueHead is the oldest entry and queueCount the number waiting,
     * both guarded by locking keyQueue.
     */
    public static int keyQueue[] = new int[16];
    public static int queueHead;
    public static int queueCount;

    private static void queueKey(int key) {
        synchronized (keyQueue) {
            // When the buffer is full, new events are dropped instead of overwriting older ones.
            if (queueCount < 16) {
                keyQueue[(queueHead + queueCount) % 16] = key;
                queueCount++;
            }
        }
    }

    public static void clearKeys() {
        synchronized (keyQueue) {
            // Resets the queue under its lock; held states are cleared afterwards without the
            // lock.
            queueCount = 0;
            queueHead = 0;
        }
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = false;
        }
    }

    /**
     * Drains every queued event in arrival order, then, once the queue is empty, calls
     * handleKeyHeld for each key still down, once per frame.
     */
    private static void processKeys() throws IOException {
        while (true) {
            int key = 0;
            synchronized (keyQueue) {
                if (queueCount > 0) {
                    key = keyQueue[queueHead];
                    queueCount--;
                    queueHead = (queueHead + 1);
                    if (queueHead == 16) {
                        queueHead = 0;
                    }
                }
            }

            // A value of 0 signals an empty queue; since an unmapped key press is also queued as
            // 0, it ends the drain in the same way.
            if (key == 0) {
                // Also check repeat state
                for (int i = 0; i < keyStates.length; i++) {
                    if (keyStates[i]) {
                        handleKeyHeld(i);
                    }
                }
                return;
            }
            // Events without the top bit are presses; events with it are releases of the key in
            // the lower 31 bits.
            if ((key & 0x80000000) == 0) {
                handleKey(key);
            }
            else {
                handleKeyRelease(key & 0x7fffffff);
            }
        }
    }

    private static void handleKey(int key) throws IOException {
        // Marks the key as held and, except for keys 6 and 7, restarts the repeat timing before
        // passing the press to the game.
        key &= 0x7fffffff;
        keyStates[key] = true;
        // Keys 6 and 7 leave the repeat timing untouched.
        if (key != 6 && key != 7) {
            repeatArmed = false;
            keyPressTime = System.currentTimeMillis();
            lastRepeatTime = keyPressTime;
        }
        if (game != null) {
            game.handleKeyPress(key);
        }
        // Clearing the state after the press keeps keys 6 and 7 from being reported as held on
        // later frames.
        if (key == 6 || key == 7) {
            // soft keys are not kept in the held state
            keyStates[key] = false;
        }
    }

    private static void handleKeyRelease(int key) throws IOException {
        // Only clears the held state; the game itself is not informed of releases.
        keyStates[key & 0x7fffffff] = false;
    }

    private static void handleKeyHeld(int key) throws IOException {
        // Called once per frame for each held key: navigation runs every frame, and when
        // repeatArmed is set, presses repeat once the key has been held for 300 ms, at most every
        // 120 ms.
        if (game != null) {
            game.handleNavigationKey(key);
        }
        if (repeatArmed) {
            long now = System.currentTimeMillis();
            // Example: a key pressed at t=0 repeats first at about t=301, then after each further
            // 120 ms.
            if (now - keyPressTime > 300 && now - lastRepeatTime > 120) {
                if (game != null) {
                    game.handleKeyPress(key);
                }
                lastRepeatTime = now;
            }
        }
    }

    private static int mapKeyCode(int key) {
        // Digit chars '0' to '9' map to 10 to 19, '*' to 20 and '#' to 21.
        switch (key) {
            case '0':
                return 10;
            case '1':
                return 11;
            case '2':
                return 12;
            case '3':
                return 13;
            case '4':
                return 14;
            case '5':
                return 15;
            case '6':
                return 16;
            case '7':
                return 17;
            case '8':
                return 18;
            case '9':
                return 19;
            case '*':
                return 20;
            case '#':
                return 21;
        }

        // Other listed device key codes map to indexes 1 to 9, with several codes sharing one
        // index.
        switch (key) {
            case -999243:
            case -4:
                return 4;
            case -999242:
            case -3:
                return 3;
            case -999241:
            case -1:
                return 1;
            case -999240:
            case -2:
                return 2;
            case -203:
            case -22:
            case -7:
            case 22:
                return 6;
            case -202:
            case -21:
            case -6:
            case 21:
                return 7;
            case -20:
            case -5:
            case 20:
                return 5;
            case -11:
                return 9;
            case -8:
                return 8;
        }

        // Unlisted codes map to 0.
        return 0;
    }

    //**********************************************************
    // exit game
    //**********************************************************

    public static void exitApp() {
        // Clears the static MIDlet reference after destroying it and notifying the system.
        MMMIDlet.instance.destroyApp(true);
        MMMIDlet.instance.notifyDestroyed();
        MMMIDlet.instance = null;
    }

    private void updateGame() throws IOException {
        // Sets updating around the update so that paint skips frames while the game state changes.
        if (game != null) {
            // Game logic
            updating = true;
            game.update();
            updating = false;
        }
        else {

            // startupFrames starts at 0, so the first call that finds no game creates it.
            if (startupFrames == 0) {
                game = new MapBrowser(this);
            }
            else {
                startupFrames += 1;
            }
        }
        // Skips the repeat request if a paint is still in progress, leaving that paint to finish.
        if (!painting) {
            repaint();
        }
    }

    private static void drawLoading(Graphics g, int position, int endPos) {
        // Clears the screen to white, then draws two centered images and a progress bar.
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);

        // let's give a chance to the user to know what's going on:
        try {
            // Image errors, including images not yet loaded, are swallowed so that the bar is
            // still drawn.
            final int LOGO_WIDTH = MapBrowser.images[8].getWidth();
            final int LOGO_TOP = height * 6 /10;
            g.drawImage(MapBrowser.images[8],
                    (width - LOGO_WIDTH) >>1   ,
                    LOGO_TOP,0
            );
            final int NAME_WIDTH = MapBrowser.images[19].getWidth();
            final int NAME_TOP = height * (65 + 7) /320;
            g.drawImage(MapBrowser.images[19],
                    (width - NAME_WIDTH) >>1   ,
                    NAME_TOP,0
            );
        }
        catch (Throwable e) {
        }
        // Example for a width of 176: the bar is 156 wide, starts at x=10, and its top sits at 85%
        // of the height.
        final int BAR_WIDTH = width - 20;
        final int BAR_LEFT = (width - BAR_WIDTH) >>1;
        final int BAR_TOP = height * 85 /100;
        // draw loading bar:
        g.setColor(0xF05923);
        g.drawRect(BAR_LEFT,BAR_TOP,BAR_WIDTH,17);
        g.setColor(0xF05923);
        // Fill width grows from 0 at position 0 to BAR_WIDTH - 3 at endPos, e.g. 153 pixels for a
        // width of 176; endPos must not be 0.
        g.fillRect(BAR_LEFT + 2,BAR_TOP + 2,(BAR_WIDTH - 3) * position / endPos,14);
    }

    private static void drawScreen(Graphics g) {
        // Shows the loading bar, with startupFrames as progress out of 21, until the game object
        // exists.
        if (game != null) {
            game.paint(g);
        }
        else {
            drawLoading(g, startupFrames, 21);
        }
    }

    //***************************************************************************************
    // versions check functions
    //***************************************************************************************

    private static String getAppVersion() {
        // Reads the version attribute from the MIDlet's descriptor.
        return midlet.getAppProperty("MIDlet-Version");
    }

    /**
     *  Returns <code>true</code> if a newer version of the application is available.
     */
    public static boolean isUpdateAvailable() {
            // A null latestVersion means no update; otherwise the current version from the
            // descriptor is compared with it.
            if (latestVersion == null) {
                return false;
            }

            // get current version
            String currentVersion = getAppVersion();

            // Reads a single digit at positions 0, 2 and 4, so "1.2.3" gives 1, 2 and 3; a missing
            // third digit counts as 0.
            int major1 = Integer.parseInt(currentVersion.substring(0, 1));
            int minor1 = Integer.parseInt(currentVersion.substring(2, 3));
            int sub1 = 0;
            try {
                sub1 = Integer.parseInt(currentVersion.substring(4, 5));
            }
            catch (Exception e) {
            }

            int major2 = Integer.parseInt(latestVersion.substring(0, 1));
            int minor2 = Integer.parseInt(latestVersion.substring(2, 3));
            int sub2 = 0;
            try {
                sub2 = Integer.parseInt(latestVersion.substring(4, 5));
            }
            catch (Exception e) {
            }

            // Compares major, then minor, then sub; e.g. current "1.2" and latest "1.2.1" give 0
            // against 1, so an update is reported.
            if (major2 > major1) {
                return true;
            }
            else if (major2 < major1) {
                return false;
            }
            if (minor2 > minor1) {
                return true;
            }
            else if (minor2 < minor1) {
                return false;
            }
            return sub2 > sub1;
        }

    //***************************************************************************************
    // save/load game functions
    //***************************************************************************************

    public static Object saveLock = new Object();
    public static Object loadLock = new Object();
    /**
     * needsClear asks paint for a one-off full-screen fill; painting and updating guard paint
     * against overlapping draws and game updates.
     */
    public static boolean needsClear = false;
    public static boolean painting = false;
    public static boolean updating = false;
    /**
     * Recomputed by paint every 15 paints.
     */
    public static int fps = 20;
    /**
     * Progress value for the loading bar; updateGame increments it only when it is not 0.
     */
    public static int startupFrames = 0;

    /**
     * Writes version 2 and the game state into one byte array, saved as store "sales.rms1";
     * returns true only if that store number comes back.
     */
    public static boolean saveGame() {
        boolean result = false;
        synchronized (saveLock) {
            ByteArrayOutputStream bos = null;
            DataOutputStream dos = null;
            try {
                bos = new ByteArrayOutputStream();
                dos = new DataOutputStream(bos);

                // version
                dos.writeInt(2);
                // Any exception while saving makes the result false.
                game.saveRmsState(dos);

                int ret = saveRecord("sales.rms", 1, bos.toByteArray());
                if (ret == 1) {
                    result = true;
                }
            }
            catch (Exception ex) {
                result = false;
            }
            finally {
                // Closing the DataOutputStream also closes the ByteArrayOutputStream beneath it.
                closeStream(dos);
            }
        }

        return result;
    }

    /**
     * Holds saveLock throughout; the nested saveGame call locks the same monitor again, which Java
     * allows for the same thread.
     */
    public static boolean loadGame() {
        boolean result = false;
        synchronized (saveLock) {
            DataInputStream dis = null;
            ByteArrayInputStream bis = null;
            try {
                // A missing store gives null, which leaves result false and leads to the default
                // save below.
                byte[] a = loadRecord("sales.rms", 1);
                if (a != null) {
                    bis = new ByteArrayInputStream(a);
                    dis = new DataInputStream(bis);

                    int version = dis.readInt();

                    // A version other than 2 makes the loader delete stores "sales.rms0" to
                    // "sales.rms31" and start from defaults.
                    if (version != 2) {
                        // remove all save files and build default ones.

                        for (int i = 0; i < 32; ++i) {
                            try {
                                RecordStore.deleteRecordStore("sales.rms" + i);
                            }
                            catch (Exception ex) {
                            }
                        }
                        result = false;
                    }
                    else {
                        // The game reads its own state after the version int and reports whether
                        // loading succeeded.
                        result = game.loadRmsState(dis);
                    }
                }
            }
            catch (Exception ex) {
            }
            finally {
                closeStream(dis);
            }

            // On any failure, the location flag is reset and a fresh save is written, so the
            // result reflects that save.
            if (!result) {
                MapBrowser.resetLocationFlag();
                result = saveGame();
            }
        }

        return result;
    }
}
