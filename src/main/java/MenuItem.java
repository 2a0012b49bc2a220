import javax.microedition.lcdui.Image;

/**
 *  One line of a menu page: a label, an optional icon, and the layout
 *  values that MenuState and MapBrowser compute for it.
 */
public final class MenuItem implements Labeled {
    public MenuState page;

    public int id = -1;  // offer index on the offers page, category index on the drop-down
    public int index;
    public int textId = -1;  // text id, wrt MapBrowser.strings
    public String text;
    public String value;  // typed text of an edit field; null on other items
    public String link;
    public Image icon;

    public boolean selectable = true;
    public boolean visible = true;
    public boolean highlighted;
    public boolean focused;
    public boolean changed;
    public boolean laidOut;

    public int left, top, width, height;
    public int marginTop, marginBottom;
    public int lineCount = 1;

    public MenuItem(MenuState page) {
        this.page = page;
    }

    public final String getLabel() {
        if (this.text != null) {
            return this.text;
        }
        return this.textId >= 0 ? MapBrowser.strings[this.textId] : "";
    }

    public final String toString() {
        return "    text = " + getLabel() + "\n    id = " + this.id + "\n    value = " + this.value + "\n    link = " + this.link + "\n";
    }
}
