import java.util.Vector;

/**
 *  A JSON array, built by the JsonObject parser.
 */
public final class JsonArray {
    final Vector items = new Vector();

    public final int size() {
        return this.items.size();
    }

    public final JsonObject getObject(int index) {
        Object item = this.items.elementAt(index);
        return item instanceof JsonObject ? (JsonObject)item : null;
    }
}
