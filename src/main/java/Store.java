/**
 * Holds one store's name, phone, address and position. Parsed from a JsonObject with defaults:
 * empty name, null phone and address, and -1 for each missing coordinate. The no-argument
 * constructor sets only the two -1 positions. A parse error is reported through
 * MapBrowser.instance.showError and keeps the fields read before it. toString puts each field on
 * its own indented line.
 */
public final class Store {
    public String storeName;
    public String phone;
    public String address;
    public int positionX;
    public int positionY;

    public Store() {
        this.positionX = -1;
        this.positionY = -1;
    }

    public Store(JsonObject json) {
        this.parseStore(json);
    }

    private void parseStore(JsonObject json) {
        try {
            this.storeName = json.getString("name", "");
            this.phone = json.getString("phone", null);
            this.address = json.getString("address", null);
            this.positionX = json.getInt("position_x", -1);
            this.positionY = json.getInt("position_y", -1);
        } catch (Exception e) {
            MapBrowser.instance.showError("Error parsing store", "" + e);
        }
    }

    public final String toString() {
        String text = "\n";
        text = text + "    name = " + this.storeName + "\n";
        text = text + "    phone = " + this.phone + "\n";
        text = text + "    address = " + this.address + "\n";
        text = text + "    position_x = " + this.positionX + "\n";
        text = text + "    position_y = " + this.positionY;
        return text;
    }
}
