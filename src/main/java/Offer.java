/*
 * Holds one offer parsed from a JsonObject, with its Store records, and registers every
 * constructed Offer through MapBrowser.instance.addOffer. parseOffer reads the text fields and
 * builds stores either from a "stores" array or, when the offer has its own address, from the
 * offer object itself. It then strips markup from the offer text.
 */
import javax.microedition.lcdui.Image;

public final class Offer {
    public int offerId;
    public String title;
    public String date;
    public String offerText;
    public String logo;
    public String period;
    public String website;
    public boolean selected;
    public Image logoImage;
    public Store[] stores;
    public int storeCount;

    public Offer() {
        // -1 marks an offer that was not built from JSON.
        this.offerId = -1;
        MapBrowser.instance.addOffer(this);
    }

    public Offer(JsonObject json) {
        // Parsing runs before registration, so addOffer receives a filled offer.
        this.parseOffer(json);
        MapBrowser.instance.addOffer(this);
    }

    public final void parseOffer(JsonObject json) {
        try {
            // id and title fall back to their current values, so a re-parse keeps them when the
            // keys are absent, while the other strings reset to null. In the JSON constructor,
            // offerId's fallback is 0.
            this.offerId = json.getInt("id", this.offerId);
            this.title = json.getString("title", this.title);
            this.offerText = json.getString("offer_text", null);
            this.logo = json.getString("logo", null);
            this.date = json.getString("date", null);
            this.period = json.getString("period", null);
            this.website = json.getString("website", null);
            JsonArray storeArray;
            // Without a "stores" array, stores and storeCount keep their previous values.
            if ((storeArray = json.getArray("stores")) != null) {
                this.storeCount = storeArray.size();
                this.stores = new Store[this.storeCount];

                for(int i = 0; i < this.storeCount; ++i) {
                    JsonObject storeJson = storeArray.getObject(i);
                    this.stores[i] = new Store(storeJson);
                }
            }

            // an offer with its own address is treated as a single store
            if (json.getString("address", null) != null) {
                this.storeCount = 1;
                this.stores = new Store[1];
                this.stores[0] = new Store(json);
            }

            if (this.offerText != null) {
               cleanOfferText();
            }
        } catch (Exception e) {
            // A failure partway through leaves fields read earlier set and later ones untouched.
            MapBrowser.instance.showError("Error parsing offer", "" + e);
        }

    }

    private void cleanOfferText() {
        int closeIndex = 0;

        int openIndex;
        // Removes one <...> span per pass, always starting at the first '<', and stops when that
        // '<' has no later '>'. For example, "a<b>c<d" becomes "ac<d".
        while((openIndex = this.offerText.indexOf('<')) >= 0 && (closeIndex = this.offerText.indexOf('>', openIndex)) > openIndex) {
            this.offerText = this.offerText.substring(0, openIndex) + this.offerText.substring(closeIndex + 1);
        }

        if ((closeIndex = this.offerText.indexOf("goLink?")) > -1) {
            this.offerText = this.offerText.substring(0, closeIndex) + '\u00a7' + this.offerText.substring(closeIndex);
        }

        this.offerText = MainCanvas.replace(this.offerText, "\\\"", "\"");
        this.offerText = MainCanvas.replace(this.offerText, "\n\n\n", "");
        this.offerText = MainCanvas.replace(this.offerText, "\n \n", "");
    }
}
