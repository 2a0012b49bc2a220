/*
 * Runs the offers browser: the constructor loads icons, numbered strings and fonts, builds the
 * menu pages and asks the server for the offers list. Keys arrive through handleKeyPress and
 * handleNavigationKey, move the selection or fire the selected item, and change pages through
 * openPage and closePage, which keep a page stack with its top at index 0. Network work is a queue
 * of URLs served on background threads by processPendingRequest, which files tiles and logos
 * directly and hands offers answers to update, on the main loop, through offersAnswer. The map
 * keeps positions in zoom-16 pixels and shifts them to the current zoom to draw 256-pixel tiles,
 * store markers and the store under the centre marker. Static font state set by setFontIndex or
 * setFontAndColor governs every later text measurement and draw.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 *  The offers browser: loads the resources, keeps the pages and the page
 *  stack, handles the keys, talks to the offers server and draws the map.
 */
public final class MapBrowser {

    //**********************************************************
    // resources
    //**********************************************************

    public static MapBrowser instance;
    /**
     * Icons indexed like MenuState.iconPaths; an icon that fails to load stays null.
     */
    public static Image[] images = new Image[20];
    /**
     * Text by numeric id, filled from strings.txt lines of the form id=text; category indexes
     * double as ids, so strings[category] names a category.
     */
    public static String[] strings = new String[245];

    private static Font[] fonts = new Font[2];
    public static int[] fontHeights = new int[2];
    /**
     * Extra pixels between lines: a text line advances fontHeights[i] + fontSpacings[i].
     */
    public static int[] fontSpacings = {1, 1};
    /**
     * Font used by every static text helper; callers set it before measuring or drawing.
     */
    private static int fontIndex;
    private static int fontColor;

    //**********************************************************
    // pages
    //**********************************************************

    public MainCanvas canvas;
    public int screenWidth, screenHeight;
    public int topBarHeight, bottomBarHeight;
    /**
     * Indexed by page state id; only ids 0, 1, 6, 9, 12 and 13 are built, the rest stay null.
     */
    public MenuState[] pages = new MenuState[14];
    public int[] pageStack = new int[8];  // [0] is the page on top
    /**
     * Count of valid entries in pageStack.
     */
    private int stackSize;
    public MenuState currentPage;
    public MenuItem menuItem;  // the selected item of the current page

    //**********************************************************
    // offers and network
    //**********************************************************

    private String serverUrl;
    Vector offers = new Vector();
    private Vector requests = new Vector();  // URLs waiting for a Refresher thread
    JsonObject offersAnswer;  // an answer the network finished, shown by the main loop
    private boolean logosChanged;
    public int category;
    private String searchText = "";

    //**********************************************************
    // map
    //**********************************************************

    public int mapX, mapY;  // global pixels of the screen's top-left corner
    /**
     * Kept between 10 and 16 by zoomMap; 16 - zoom is the shift from stored positions to screen
     * pixels.
     */
    public int zoom = 14;
    public int tileServer;
    Hashtable tiles = new Hashtable();  // "z/x/y" -> Image, or FALSE while requested
    private ZoomRenderer zoomRenderer = new ZoomRenderer();
    boolean locationSet;
    int locationX, locationY;  // the user's location, zoom 16 pixels
    /**
     * A negative pointX means no store point, so onMapShown falls back to the user's location.
     */
    private int pointX = -1, pointY;  // the store to centre on, zoom 16 pixels

    public MapBrowser(MainCanvas canvas) {
        instance = this;
        this.canvas = canvas;
        // Each icon counts as one loading step, so the startup screen advances as images load.
        for (int i = 0; i < 20; i++) {
            try {
                images[i] = Image.createImage(MenuState.iconPaths[i]);
            } catch (IOException e) {
            }
            loadingStep();
        }
        try {
            String text = new String(readAll(getClass().getResourceAsStream("/strings.txt")), "UTF-8");
            // Walks the text line by line; the last line may lack a newline, in which case end is
            // the text length.
            for (int start = 0, end; start < text.length(); start = end + 1) {
                if ((end = text.indexOf('\n', start)) < 0) {
                    end = text.length();
                }
                int equals = text.indexOf('=', start);
                // The '=' must lie within the current line after at least one char; "12=abc" sets
                // strings[12] to "abc", and a line without '=' is skipped.
                if (equals > start && equals < end) {
                    strings[Integer.parseInt(text.substring(start, equals))] = text.substring(equals + 1, end);
                }
            }
        } catch (IOException e) {
        }
        fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        for (int i = 0; i < 2; i++) {
            fontHeights[i] = fonts[i].getHeight();
        }
        // Base URL for offers, tiles and logos; requests append paths such as "offers?" and
        // "tiles/" to it directly.
        serverUrl = MainCanvas.midlet.getAppProperty("Server-URL");
        loadingStep();

        // Sets the bar heights before any page exists; the loop in onResize skips the null pages.
        onResize();
        // Page ids and their title string ids pair up by position; pages 1 and 12 get a
        // background.
        int[] pageIds = {0, 1, 6, 9, 12, 13};
        int[] titleIds = {20, 20, 21, 22, 20, 23};
        for (int i = 0; i < pageIds.length; i++) {
            MenuState page = pages[pageIds[i]] = new MenuState(this, pageIds[i]);
            page.titleId = titleIds[i];
            page.hasBackground = pageIds[i] == 1 || pageIds[i] == 12;
            page.applyDefaultLayout();
        }

        // The canvas gets this browser before loadGame runs; requestOffers then builds its URL
        // from the category field and serverUrl.
        MainCanvas.game = this;
        MainCanvas.loadGame();
        openPage(0);
        requestOffers();
    }

    /**
     * Advances the startup progress count and repaints synchronously, so progress shows while the
     * constructor is still running.
     */
    private void loadingStep() {
        MainCanvas.startupFrames++;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    //**********************************************************
    // main loop
    //**********************************************************

    public final void update() {
        // An answer left by processPendingRequest on a network thread is taken and cleared here,
        // so showOffers and the page rebuild run on the main loop.
        JsonObject answer = offersAnswer;
        if (answer != null) {
            offersAnswer = null;
            showOffers(answer);
        }
        // Logos arrive one by one from network threads; rows carrying an offer id pick up that
        // offer's current logo and the page is updated once.
        if (logosChanged) {
            logosChanged = false;
            MenuState list = pages[0];
            for (int i = 0; i < list.itemCount; i++) {
                if (list.items[i].id >= 0) {
                    list.items[i].icon = ((Offer)offers.elementAt(list.items[i].id)).logoImage;
                }
            }
            list.onChange();
        }
        currentPage.animateScroll();
    }

    public final void paint(Graphics g) {
        if (currentPage == null) {
            return;
        }
        currentPage.paint(g);

        // The bars are drawn after the page over the full screen, so page content never covers
        // them.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xF05923);
        g.fillRect(0, 0, screenWidth, topBarHeight);
        g.setColor(0x404040);
        g.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        setFontAndColor(1, 0xFFFFFF);
        drawMultiline(g, currentPage.title, 4, 2);
        int id = currentPage.stateId;
        // The left label shows only on pages 0, 6 and 9, where key 7 opens the menu; the right
        // label uses text 26 on the list page, where key 6 exits, and 25 elsewhere, where it
        // closes the page.
        String left = id == 0 || id == 6 || id == 9 ? strings[24] : "";
        String right = strings[id == 0 ? 26 : 25];
        drawMultiline(g, left, 4, screenHeight - bottomBarHeight + 2);
        drawMultiline(g, right, screenWidth - 4 - stringWidth(right), screenHeight - bottomBarHeight + 2);
    }

    public final void requestRepaint() {
        if (currentPage != null) {
            currentPage.requestRedraw();
        }
    }

    public final void onResume() {
        requestRepaint();
    }

    public final void onResize() {
        screenWidth = MainCanvas.width;
        screenHeight = MainCanvas.height;
        // Both bars fit one bold line with 2 pixels above and below.
        topBarHeight = bottomBarHeight = fontHeights[1] + 4;
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] != null) {
                pages[i].resize();
            }
        }
        requestRepaint();
    }

    public final void showError(String title, String text) {
        MainCanvas.showMessage(title + "\n" + text);
    }

    public final void showErrorById(int textId, String detail, int code) {
        // A nonzero code is appended to the title, so text 135 with code 404 shows as strings[135]
        // followed by " 404".
        showError(strings[textId] + (code != 0 ? " " + code : ""), detail);
    }

    //**********************************************************
    // pages
    //**********************************************************

    /**
     *  Builds the items of a page for its state id.
     */
    public final void initPage(MenuState page) {
        MenuItem item;
        switch (page.stateId) {
            case 0:
                // This header row names the current category and its id is not set here; fire
                // opens the category picker (page 12) for a negative id and the details page
                // otherwise.
                item = page.addItem();
                item.text = strings[category];
                // truncateString measures with the current font, so the plain font is chosen
                // first; titles are cut to the page width less 40 pixels.
                setFontIndex(0);
                for (int i = 0; i < offers.size(); i++) {
                    Offer offer = (Offer)offers.elementAt(i);
                    item = page.addItem();
                    // The row id is the offer's index in offers, which selectedOffer and update
                    // use to find it again.
                    item.id = i;
                    item.icon = offer.logoImage;
                    item.text = truncateString(offer.title, page.width - 40);
                    item.link = offer.website;
                }
                // With no offers, as right after requestOffers clears them, a label with text 32
                // is shown instead.
                if (offers.size() == 0) {
                    addLabel(page, 32);
                }
                break;
            case 1:
                // Menu options by text id; fire tells them apart by these ids: 28 map, 23 search
                // page, 244 open the selected link, 26 exit.
                int[] options = {28, 23, 244, 26};
                for (int i = 0; i < options.length; i++) {
                    page.addItem().textId = options[i];
                }
                break;
            case 6:
                item = addLabel(page, 34);
                // The hint shows only until a location has been set.
                item.visible = !locationSet;
                setFontIndex(0);
                item.text = wrapString(strings[34], page.width - 8);
                break;
            case 9:
                Offer offer = selectedOffer();
                // Joins title, period, offer text and each store's name, address and phone;
                // appendLine adds a separator only before a non-empty part.
                StringBuffer text = new StringBuffer(offer.title);
                appendLine(text, "\n", offer.period);
                appendLine(text, "\n\n", offer.offerText);
                for (int i = 0; offer.stores != null && i < offer.stores.length; i++) {
                    Store store = offer.stores[i];
                    appendLine(text, "\n\n", store.storeName);
                    appendLine(text, "\n", store.address);
                    appendLine(text, "\n", store.phone);
                }
                item = addLabel(page, -1);
                item.text = text.toString();
                item.link = offer.website;
                break;
            case 12:
                for (int i = 0; i < MenuState.categoryKeys.length; i++) {
                    item = page.addItem();
                    // Each row uses its index both as id and as string id, so category i is named
                    // by strings[i].
                    item.textId = item.id = i;
                }
                break;
            case 13:
                addLabel(page, 30);
                item = page.addItem();
                // An item with a value is the editable search field; fire opens a text box for it,
                // while the row with text 31 runs the search.
                item.text = item.value = searchText;
                page.addItem().textId = 31;
                break;
            default:
                break;
        }
    }

    private static MenuItem addLabel(MenuState page, int textId) {
        MenuItem item = page.addItem();
        item.textId = textId;
        // Labels are not selectable, so moveSelection steps over them.
        item.selectable = false;
        return item;
    }

    private static void appendLine(StringBuffer text, String separator, String line) {
        if (line != null && line.length() > 0) {
            text.append(separator).append(line);
        }
    }

    private Offer selectedOffer() {
        MenuState list = pages[0];
        // Uses the id of the list page's selected row; the category row or any id outside offers
        // gives null.
        int id = list.items[list.selectedIndex].id;
        return id >= 0 && id < offers.size() ? (Offer)offers.elementAt(id) : null;
    }

    /**
     * Pushes page id: the new page is reset and built with the previous page's id as source before
     * the old page gets onHide, then it becomes current and gets onShow.
     */
    private void openPage(int id) {
        MenuState page = pages[id];
        int source = currentPage == null ? -1 : currentPage.stateId;
        page.reset();
        page.onInit(source);
        if (currentPage != null) {
            currentPage.onHide(id);
        }
        // Shifts every entry down one slot so the new top sits at index 0.
        for (int i = stackSize; i > 0; i--) {
            pageStack[i] = pageStack[i - 1];
        }
        pageStack[0] = id;
        stackSize++;
        currentPage = page;
        page.onShow(source);
    }

    /**
     * Pops the top page: entries move up, the page below becomes current, the closed page gets
     * onHide with that page's id, and the new current page gets onShow with the closed page's id.
     */
    private void closePage() {
        MenuState page = currentPage;
        stackSize--;
        for (int i = 0; i < stackSize; i++) {
            pageStack[i] = pageStack[i + 1];
        }
        currentPage = pages[pageStack[0]];
        page.onHide(currentPage.stateId);
        currentPage.onShow(page.stateId);
    }

    /**
     *  Builds a page again, keeping the selected item of the current page.
     */
    private void rebuildPage(MenuState page) {
        // menuItem belongs to the current page; it is restored after rebuilding another page so
        // the visible selection is unaffected.
        MenuItem selected = menuItem;
        page.reset();
        page.onInit(-1);
        if (page == currentPage) {
            // Only a page on screen is shown again, with -1 as source.
            page.onShow(-1);
        } else {
            menuItem = selected;
        }
    }

    /**
     *  Rebuilds the current page keeping the text that the user typed.
     */
    public final void resetCurrentPage() {
        // The typed text is saved first because rebuilding page 13 refills its field from
        // searchText.
        if (menuItem != null && menuItem.value != null) {
            searchText = menuItem.value;
        }
        rebuildPage(currentPage);
    }

    public final void updateItemText(MenuItem item) {
        if (item.value != null) {
            // A value takes precedence over the text id.
            item.text = item.value;
        } else if (item.textId >= 0) {
            item.text = strings[item.textId];
        }
    }

    //**********************************************************
    // keys
    //**********************************************************

    public final void handleKeyPress(int key) {
        MenuState page = currentPage;
        if (page == null) {
            return;
        }
        // Keys 1 to 4 are up, down, left and right, 5 fire, 6 back, 7 menu, 20 and 21 zoom out and
        // in; on the map page (6) the arrows scroll 16 pixels instead of moving a selection.
        int id = page.stateId;
        if (id == 6 && key >= 1 && key <= 4) {
            scrollMap(key, 16);
        } else if (key == 1 || key == 2) {
            moveSelection(page, key == 1 ? -1 : 1);
        } else if (key == 5) {
            fire();
        } else if (key == 6) {
            // Back on the list page, the bottom of the stack, leaves the application.
            if (id == 0) {
                MainCanvas.exitApp();
            } else {
                closePage();
            }
        } else if (key == 7 && (id == 0 || id == 6 || id == 9)) {
            openPage(1);
        } else if (id == 6 && (key == 20 || key == 21)) {
            zoomMap(key == 21 ? 1 : -1);
        }
    }

    /**
     *  Called every frame for a held key.
     */
    public final void handleNavigationKey(int key) {
        // A held arrow scrolls the map 6 pixels per frame; a held up or down elsewhere only arms
        // key repeat in the canvas.
        if (currentPage.stateId == 6 && key >= 1 && key <= 4) {
            scrollMap(key, 6);
        } else if (key == 1 || key == 2) {
            MainCanvas.repeatArmed = true;
        }
    }

    private void moveSelection(MenuState page, int direction) {
        // A page with no focusable item scrolls three plain text lines per press instead.
        if (page.findFirstFocusable() < 0) {
            page.scrollBy(direction * 3 * (fontHeights[0] + fontSpacings[0]), 6);
            return;
        }
        int i = page.selectedIndex + direction;
        // Skips hidden and unselectable items; at either end the selection stays put, with no
        // wrap.
        while (i >= 0 && i < page.itemCount && !(page.items[i].selectable && page.items[i].visible)) {
            i += direction;
        }
        if (i >= 0 && i < page.itemCount) {
            page.selectItem(i);
            page.autoScroll();
        }
    }

    private void fire() {
        MenuItem item = menuItem;
        if (item == null) {
            return;
        }
        switch (currentPage.stateId) {
            case 0:
                openPage(item.id < 0 ? 12 : 9);
                break;
            case 1:
                // The menu closes first, so currentPage below is the page the menu was opened
                // from.
                closePage();
                if (item.textId == 28) {
                    Offer offer = selectedOffer();
                    pointX = -1;
                    // Centres on the first store of the selected offer that has a position; pointX
                    // stays -1 when none has.
                    for (int i = 0; offer != null && offer.stores != null && i < offer.stores.length; i++) {
                        if (pointX < 0 && offer.stores[i].positionX >= 0) {
                            pointX = offer.stores[i].positionX;
                            pointY = offer.stores[i].positionY;
                        }
                    }
                    // If the menu came from the map, that page is closed too so opening page 6
                    // starts it again.
                    if (currentPage.stateId == 6) {
                        closePage();
                    }
                    openPage(6);
                } else if (item.textId == 23) {
                    openPage(13);
                } else if (item.textId == 244) {
                    try {
                        // Opens the link of the row selected on the page beneath the menu, such as
                        // an offer's website; a failure shows error 135 with the exception text.
                        MMMIDlet.instance.platformRequest(currentPage.items[currentPage.selectedIndex].link);
                    } catch (Exception e) {
                        showErrorById(135, "" + e, 0);
                    }
                } else if (item.textId == 26) {
                    MainCanvas.exitApp();
                }
                break;
            case 12:
                closePage();
                // The chosen row's index becomes the category, and the search text is cleared
                // before the state is saved.
                category = item.id;
                searchText = "";
                MainCanvas.saveGame();
                if (category == 2 && !locationSet) {
                    // the nearest offers need the user's location: the map asks for it first
                    openPage(6);
                } else {
                    requestOffers();
                }
                break;
            case 13:
                if (item.value != null) {
                    // The text box accepts up to 64 characters of any kind.
                    MMMIDlet.instance.showTextBox(strings[23], item.value, 64, TextField.ANY);
                } else {
                    // Searching returns to the list page, closing every page above it.
                    while (currentPage.stateId != 0) {
                        closePage();
                    }
                    requestOffers();
                }
                break;
            default:
                break;
        }
    }

    //**********************************************************
    // network
    //**********************************************************

    private void request(String url) {
        // Each URL starts its own thread, but a thread serves the oldest waiting URL, not
        // necessarily the one added with it.
        requests.addElement(url);
        new Thread(new Refresher(this)).start();
    }

    private void requestOffers() {
        // With category key k and search text t the URL is serverUrl + "offers?category=k&q=" +
        // encoded t; category 2 also sends locationX and locationY.
        StringBuffer url = new StringBuffer(serverUrl).append("offers?category=").append(MenuState.categoryKeys[category]);
        if (searchText.length() > 0) {
            url.append("&q=").append(MainCanvas.encodeUrl(searchText));
        }
        if (category == 2) {
            url.append("&x=").append(locationX).append("&y=").append(locationY);
        }
        // The list is emptied and rebuilt before the request, so it shows the no-offers label
        // until the answer arrives.
        offers.removeAllElements();
        rebuildPage(pages[0]);
        request(url.toString());
    }

    private void showOffers(JsonObject answer) {
        // The version field is checked only on the first answer.
        if (!MainCanvas.updateChecked) {
            MainCanvas.latestVersion = answer.getString("version", null);
            MainCanvas.updateChecked = true;
            if (MainCanvas.isUpdateAvailable()) {
                MainCanvas.showMessage(strings[33] + " " + MainCanvas.latestVersion);
            }
        }
        offers.removeAllElements();
        JsonArray list = answer.getArray("offers");
        for (int i = 0; list != null && i < list.size(); i++) {
            // The Offer objects are not kept here; offers is filled only through addOffer.
            new Offer(list.getObject(i));
        }
        rebuildPage(pages[0]);
        // Logos are requested after the rebuild; each arrives separately and is applied by update.
        for (int i = 0; i < offers.size(); i++) {
            String logo = ((Offer)offers.elementAt(i)).logo;
            if (logo != null) {
                request(logo);
            }
        }
    }

    public final void addOffer(Offer offer) {
        offers.addElement(offer);
    }

    /**
     *  Runs the oldest waiting request; called by a Refresher in its own thread.
     */
    public final void processPendingRequest() {
        String url;
        // The queue is locked only while taking the oldest URL, so the download runs unlocked.
        synchronized (requests) {
            if (requests.isEmpty()) {
                return;
            }
            url = (String)requests.elementAt(0);
            requests.removeElementAt(0);
        }
        HttpConnection connection = null;
        try {
            connection = (HttpConnection)Connector.open(url);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            byte[] data = readAll(connection.openInputStream());
            // A tile URL ends in tiles/z/x/y.png; skipping "/tiles/" and the ".png" suffix gives
            // its cache key, such as "14/38/39", replacing the FALSE placeholder.
            int tile = url.indexOf("/tiles/");
            if (tile >= 0) {
                tiles.put(url.substring(tile + 7, url.length() - 4), Image.createImage(data, 0, data.length));
            } else if (url.startsWith(serverUrl + "offers?")) {
                // Offers answers are parsed here but shown by update on the main loop.
                offersAnswer = new JsonObject(new String(data, "UTF-8"));
            } else {
                Image logo = Image.createImage(data, 0, data.length);
                synchronized (offers) {
                    // Every offer whose logo URL equals this one gets the image, so offers sharing
                    // a logo all receive it.
                    for (int i = 0; i < offers.size(); i++) {
                        Offer offer = (Offer)offers.elementAt(i);
                        if (url.equals(offer.logo)) {
                            offer.logoImage = logo;
                            logosChanged = true;
                        }
                    }
                }
            }
            requestRepaint();
        } catch (OutOfMemoryError e) {
            // On running out of memory, garbage collection is requested and error 122 shown rather
            // than ending the thread.
            System.gc();
            showErrorById(122, "", 0);
        } catch (Exception e) {
            showErrorById(135, "" + e, 0);
        } finally {
            // The connection is closed on every path; a failure to close is ignored.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads 1 KB chunks until read returns a count below 1; MainCanvas.closeStream runs
            // even when reading fails.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            MainCanvas.closeStream(in);
        }
    }

    //**********************************************************
    // saved state
    //**********************************************************

    public final void saveRmsState(DataOutputStream dos) throws IOException {
        // Fields are written in a fixed order that loadRmsState reads back in the same order;
        // changing one means changing the other.
        dos.writeInt(category);
        dos.writeBoolean(locationSet);
        dos.writeInt(locationX);
        dos.writeInt(locationY);
        dos.writeInt(zoom);
    }

    public final boolean loadRmsState(DataInputStream dis) throws IOException {
        category = dis.readInt();
        locationSet = dis.readBoolean();
        locationX = dis.readInt();
        locationY = dis.readInt();
        zoom = dis.readInt();
        // Always reports success; a short stream throws from the reads instead.
        return true;
    }

    /**
     *  Forgets the user's location: the map starts at the default point.
     */
    public static void resetLocationFlag() {
        instance.locationSet = false;
        instance.locationX = 9550859;
        instance.locationY = 4850230;
    }

    //**********************************************************
    // map
    //**********************************************************

    public final void onMapShown() {
        // A requested store point takes precedence over the user's location and is used only once.
        int x = pointX >= 0 ? pointX : locationX;
        int y = pointX >= 0 ? pointY : locationY;
        pointX = -1;
        // Stored positions are zoom-16 pixels, so shifting right by 16 - zoom converts them: at
        // zoom 14, x = 40000 becomes 10000, and on a 240-pixel screen mapX = 9880 puts it in the
        // centre.
        mapX = (x >> (16 - zoom)) - screenWidth / 2;
        mapY = (y >> (16 - zoom)) - screenHeight / 2;
        // A second PollingLoop thread is not started while one is running; onMapHidden clears the
        // flag.
        if (!PollingLoop.running) {
            new Thread(new PollingLoop()).start();
        }
        requestRepaint();
    }

    public final void onMapHidden() {
        PollingLoop.running = false;
        // The screen centre goes back to zoom-16 pixels and becomes the user's location; with
        // category 2 the offers are requested again for it.
        locationX = (mapX + screenWidth / 2) << (16 - zoom);
        locationY = (mapY + screenHeight / 2) << (16 - zoom);
        locationSet = true;
        MainCanvas.saveGame();
        if (category == 2) {
            requestOffers();
        }
    }

    private void scrollMap(int key, int step) {
        // Key 3 moves left, 4 right, 1 up and 2 down by step pixels.
        mapX += key == 3 ? -step : key == 4 ? step : 0;
        mapY += key == 1 ? -step : key == 2 ? step : 0;
        requestRepaint();
    }

    private void zoomMap(int step) {
        // A step leaving the range 10 to 16 does nothing.
        if (zoom + step < 10 || zoom + step > 16) {
            return;
        }
        int centerX = mapX + screenWidth / 2;
        int centerY = mapY + screenHeight / 2;
        // One zoom level doubles or halves pixel coordinates, so the centre is scaled and the
        // corner recomputed to keep the same point centred: centre 10000 at zoom 14 becomes 20000
        // at zoom 15.
        if (step > 0) {
            zoomRenderer.startZoomIn();
            centerX <<= 1;
            centerY <<= 1;
        } else {
            zoomRenderer.startZoomOut();
            centerX >>= 1;
            centerY >>= 1;
        }
        zoom += step;
        zoomRenderer.offsetX = mapX = centerX - screenWidth / 2;
        zoomRenderer.offsetY = mapY = centerY - screenHeight / 2;
        requestRepaint();
    }

    /**
     *  Keeps the visible tiles requested and the tile cache small.
     */
    public final void updateTiles() {
        Hashtable visible = visitTiles(null);
        // Eviction runs only above 24 entries and then drops every key not visible, including
        // FALSE placeholders.
        if (tiles.size() > 24) {
            for (Enumeration keys = tiles.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                if (!visible.containsKey(key)) {
                    tiles.remove(key);
                }
            }
        }
    }

    /**
     *  Draws the loaded visible tiles on g or, with g null, requests the
     *  missing ones; returns the visible tiles' keys.
     */
    private Hashtable visitTiles(Graphics g) {
        Hashtable visible = new Hashtable();
        // Tiles are 256 pixels (>> 8) and indexes are clamped to 0..2^zoom - 1: at zoom 14 with
        // mapX 9880 and width 240, x runs from 38 to 39.
        int last = (1 << zoom) - 1;
        for (int y = Math.max(mapY >> 8, 0); y <= Math.min((mapY + screenHeight - 1) >> 8, last); y++) {
            for (int x = Math.max(mapX >> 8, 0); x <= Math.min((mapX + screenWidth - 1) >> 8, last); x++) {
                String key = zoom + "/" + x + "/" + y;
                Object tile = tiles.get(key);
                // Every visible key is recorded, loaded or not, so updateTiles never evicts a tile
                // on screen.
                visible.put(key, key);
                if (g != null && tile instanceof Image) {
                    // Only loaded images are drawn; elsewhere the background shows through.
                    g.drawImage((Image)tile, (x << 8) - mapX, (y << 8) - mapY, 0);
                } else if (g == null && tile == null) {
                    // FALSE marks the tile as requested so later passes do not ask again.
                    tiles.put(key, Boolean.FALSE);
                    request(serverUrl + "tiles/" + key + ".png");
                }
            }
        }
        return visible;
    }

    public final void clearTiles() {
        tiles.clear();
    }

    private void clipToMap(Graphics g) {
        MenuState page = pages[6];
        // Limits drawing to the map page's viewport, so the bars stay visible.
        g.setClip(page.posX, page.posY, page.width, page.height);
    }

    public final void drawMapBackground(Graphics g) {
        clipToMap(g);
        g.setColor(0xE8E4DC);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public final void drawMap(Graphics g) {
        zoomRenderer.draw(g);
        clipToMap(g);
        visitTiles(g);
    }

    public final void drawOffers(Graphics g) {
        clipToMap(g);
        for (int i = 0; i < offers.size(); i++) {
            Store[] stores = ((Offer)offers.elementAt(i)).stores;
            for (int j = 0; stores != null && j < stores.length; j++) {
                if (stores[j].positionX >= 0) {
                    // Same conversion as onMapShown; the 9-pixel dot is centred on the store.
                    int x = (stores[j].positionX >> (16 - zoom)) - mapX;
                    int y = (stores[j].positionY >> (16 - zoom)) - mapY;
                    g.setColor(0xF05923);
                    g.fillArc(x - 4, y - 4, 9, 9, 0, 360);
                    g.setColor(0);
                    g.drawArc(x - 4, y - 4, 9, 9, 0, 360);
                }
            }
        }
    }

    public final void drawCenterMarker(Graphics g) {
        int x = screenWidth / 2;
        int y = screenHeight / 2;
        clipToMap(g);
        g.setColor(0);
        g.drawLine(x - 8, y, x + 8, y);
        g.drawLine(x, y - 8, x, y + 8);
    }

    /**
     *  Shows the name and address of the store at the centre marker.
     */
    public final void drawOverlayInfo(Graphics g) {
        Store store = storeAtCenter();
        if (store == null) {
            return;
        }
        setFontIndex(0);
        String text = wrapString(store.storeName + (store.address != null ? "\n" + store.address : ""), screenWidth - 16);
        int height = countLines(text) * (fontHeights[0] + fontSpacings[0]) + 6;
        // The box sits just above the footer strip; its height is the wrapped line count times the
        // line height plus 6.
        int y = screenHeight - bottomBarHeight - fontHeights[0] - height - 4;
        drawFramedBox(g, 4, y, screenWidth - 8, height, 6, 0xFFFFFF);
        setFontAndColor(0, 0);
        drawMultiline(g, text, 8, y + 3);
    }

    public final Store storeAtCenter() {
        int centerX = mapX + screenWidth / 2;
        int centerY = mapY + screenHeight / 2;
        for (int i = 0; i < offers.size(); i++) {
            Store[] stores = ((Offer)offers.elementAt(i)).stores;
            for (int j = 0; stores != null && j < stores.length; j++) {
                // A store matches when its position at this zoom lies within 6 pixels of the
                // centre on both axes; the first match in offer order is returned.
                if (stores[j].positionX >= 0
                        && Math.abs((stores[j].positionX >> (16 - zoom)) - centerX) <= 6
                        && Math.abs((stores[j].positionY >> (16 - zoom)) - centerY) <= 6) {
                    return stores[j];
                }
            }
        }
        return null;
    }

    public final void drawMapFooter(Graphics g) {
        // The footer strip holds one plain line just above the bottom bar.
        int y = screenHeight - bottomBarHeight - fontHeights[0] - 2;
        clipToMap(g);
        g.setColor(0xFFFFFF);
        g.fillRect(0, y, screenWidth, fontHeights[0] + 2);
        setFontAndColor(0, 0x404040);
        drawMultiline(g, strings[36], 2, y + 1);
    }

    //**********************************************************
    // fonts and text
    //**********************************************************

    /**
     *  Sets the font used to measure text: 0 plain, 1 bold.
     */
    public static void setFontIndex(int index) {
        fontIndex = index;
    }

    /**
     *  Sets the font and colour used to draw (and measure) text.
     */
    public static void setFontAndColor(int font, int color) {
        fontIndex = font;
        fontColor = color;
    }

    /**
     *  Returns the width of the widest line of s.
     */
    public static int stringWidth(String s) {
        int width = 0;
        // start <= length also measures a final empty line, so a trailing newline is handled and
        // an empty string gives 0.
        for (int start = 0, end; start <= s.length(); start = end + 1) {
            if ((end = s.indexOf('\n', start)) < 0) {
                end = s.length();
            }
            width = Math.max(width, fonts[fontIndex].substringWidth(s, start, end - start));
        }
        return width;
    }

    public static int countLines(String s) {
        // Lines are the newline count plus one, so "" counts as 1 and "a\nb" as 2.
        int lines = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            lines++;
        }
        return lines;
    }

    /**
     *  Breaks s into lines no wider than width, at spaces where it can.
     */
    public static String wrapString(String s, int width) {
        Font font = fonts[fontIndex];
        StringBuffer out = new StringBuffer();
        int lineStart = 0;
        int lineWidth = 0;
        int lastSpace = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            out.append(c);
            if (c == '\n') {
                lineStart = out.length();
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            lineWidth += font.charWidth(c);
            // A non-space char past width breaks at the line's last space, or before this char
            // when the line has none: with 10-pixel chars and width 50, "aaa bbb" overflows at the
            // second b, the space becomes a newline, giving "aaa\nbbb".
            if (lineWidth > width && c != ' ') {
                int cut = lastSpace > lineStart ? lastSpace : out.length() - 1;
                // No break when the overflowing char starts its line, so a char wider than width
                // stays alone on its line.
                if (cut > lineStart) {
                    if (cut == lastSpace) {
                        out.setCharAt(cut, '\n');
                    } else {
                        out.insert(cut, '\n');
                    }
                    lineStart = cut + 1;
                    // The width restarts as the width of the text carried onto the new line.
                    lineWidth = font.substringWidth(out.toString(), lineStart, out.length() - lineStart);
                }
                lastSpace = -1;
            }
            // Spaces are noted after the check, so a space itself never triggers a break.
            if (c == ' ') {
                lastSpace = out.length() - 1;
            }
        }
        return out.toString();
    }

    /**
     *  Cuts s to fit width, ending it with "...".
     */
    public static String truncateString(String s, int width) {
        Font font = fonts[fontIndex];
        if (font.stringWidth(s) <= width) {
            return s;
        }
        int length = s.length();
        // Drops one char at a time until the text plus "..." fits; when nothing fits, the result
        // is "..." alone.
        while (length > 0 && font.stringWidth(s.substring(0, length) + "...") > width) {
            length--;
        }
        return s.substring(0, length) + "...";
    }

    public static void drawMultiline(Graphics g, String s, int x, int y) {
        g.setFont(fonts[fontIndex]);
        g.setColor(fontColor);
        // Each line is drawn at x, then y moves down by the current font's height plus spacing.
        for (int start = 0, end; start <= s.length(); start = end + 1) {
            if ((end = s.indexOf('\n', start)) < 0) {
                end = s.length();
            }
            g.drawSubstring(s, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
            y += fontHeights[fontIndex] + fontSpacings[fontIndex];
        }
    }

    /**
     *  Draws a framed box with rounded corners.
     */
    public static void drawFramedBox(Graphics g, int x, int y, int width, int height, int corner, int color) {
        // The clip is left set to the box, so callers set their own clip before drawing elsewhere.
        g.setClip(x, y, width, height);
        g.setColor(color);
        // Width and height less one keep the outline inside the given rectangle.
        g.fillRoundRect(x, y, width - 1, height - 1, corner, corner);
        g.setColor(0x808080);
        g.drawRoundRect(x, y, width - 1, height - 1, corner, corner);
    }

    //**********************************************************
    // items
    //**********************************************************

    public static void setItemMargins(MenuItem item) {
        item.marginTop = 1;
        item.marginBottom = 1;
    }

    /**
     *  Computes an item's line count and natural size from its label and icon.
     */
    public static void measureItem(MenuItem item) {
        setFontIndex(0);
        String label = item.getLabel();
        item.lineCount = countLines(label);
        int iconWidth = item.icon == null ? 0 : item.icon.getWidth() + 4;
        int iconHeight = item.icon == null ? 0 : item.icon.getHeight();
        // Width is the widest label line plus the icon and its 4-pixel gap plus 8; height is the
        // taller of text and icon plus 4.
        item.width = stringWidth(label) + iconWidth + 8;
        item.height = Math.max(item.lineCount * (fontHeights[0] + fontSpacings[0]), iconHeight) + 4;
    }

    public static void layoutItem(MenuItem item) {
        MenuState page = item.page;
        // An item is never wider than the content area between the paddings and the scrollbar.
        int available = page.width - page.paddingLeft - page.paddingRight - page.scrollbarWidth;
        if (item.width > available) {
            item.width = available;
        }
    }

    /**
     *  Draws a changed item inside its page's viewport, scrolled.
     */
    public final void paintItem(Graphics g, MenuItem item) {
        // Only items marked changed are drawn, and the flag is cleared here, so an item repaints
        // again only once something marks it changed.
        if (!item.visible || !item.changed) {
            return;
        }
        item.changed = false;
        MenuState page = item.page;
        int x = page.posX + page.paddingLeft + item.left;
        // Item position is relative to the content area and moves up by scrollY.
        int y = page.posY + page.paddingTop + item.top + item.marginTop - page.scrollY;
        int width = page.width - page.paddingLeft - page.paddingRight - page.scrollbarWidth;
        // The clip is the content area intersected with the item box, so rows scrolled partly out
        // are cut at the page edges.
        g.setClip(page.posX, page.posY + page.paddingTop, page.width - page.scrollbarWidth, page.height - page.paddingTop - page.paddingBottom);
        g.clipRect(x, y, width, item.height);
        g.setColor(item.highlighted ? 0xF05923 : 0xFFFFFF);
        g.fillRect(x, y, width, item.height);
        // A grey frame marks items that carry a value, such as the search field.
        if (item.value != null) {
            g.setColor(0x808080);
            g.drawRect(x, y, width - 1, item.height - 1);
        }
        x += 4;
        if (item.icon != null) {
            g.drawImage(item.icon, x, y + (item.height - item.icon.getHeight()) / 2, 0);
            x += item.icon.getWidth() + 4;
        }
        setFontAndColor(0, item.highlighted ? 0xFFFFFF : 0);
        drawMultiline(g, item.getLabel(), x, y + 2);
    }
}
