/**
 * Thread body that calls MapBrowser.instance.updateTiles, then sleeps 60 ms, while the shared
 * volatile running flag is set. An OutOfMemoryError or exception reports an error by id and clears
 * the flag, ending the loop. Clearing running from another thread also stops it after the current
 * pass.
 */
public final class PollingLoop implements Runnable {
    public static volatile boolean running = false;

    public PollingLoop() {
        running = false;
    }

    private static void stop() {
        running = false;
    }

    public final void run() {
        running = true;

        while(running) {
            try {
                    MapBrowser.instance.updateTiles();

            } catch (OutOfMemoryError e) {
                System.gc();
                MapBrowser.instance.showErrorById(122, "", 0);
                stop();
            } catch (Exception e) {
                MapBrowser.instance.showErrorById(135, "" + e, 0);
                stop();
            }

            MainCanvas.sleep(60L);
        }

    }

}
