/**
 * Runnable that calls processPendingRequest on its MapBrowser owner each time it runs.
 */
public final class Refresher implements Runnable {
    public MapBrowser owner;

    public Refresher(MapBrowser owner) {
        this.owner = owner;
    }

    public final void run() {
       owner.processPendingRequest();
    }
}
