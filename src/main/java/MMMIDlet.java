/*
 * MIDlet entry point that owns the Display and one MainCanvas. The first startApp creates the
 * canvas, shows it and starts its thread. Later startApp calls show the canvas again and call
 * MainCanvas.markShown, and pauseApp calls MainCanvas.markHidden. showTextBox swaps in a
 * text-input screen with OK and Cancel. commandAction handles those commands: OK writes the text
 * to MainCanvas.game.menuItem.value and calls resetCurrentPage, Cancel returns to the canvas
 * unchanged.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class MMMIDlet extends MIDlet implements CommandListener {
    private Display display;
    private MainCanvas mainCanvas;
    /**
     * Assigned in the constructor, so it refers to the most recently constructed MIDlet.
     */
    public static MMMIDlet instance;
    public TextBox textBox;
    public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    public static final Command okCommand = new Command("OK", Command.OK, 1);

    public MMMIDlet() {
        instance = this;
    }

    /**
     * display must already be set by startApp, or setCurrent fails. Any earlier box has its
     * listener detached so it can no longer reach commandAction.
     */
    public final void showTextBox(String title, String text, int maxSize, int constraints) {
        if (this.textBox != null) {
            this.textBox.setCommandListener(null);
            this.textBox = null;
        }

        // Collects the discarded box before the new one is allocated.
        System.gc();
        this.textBox = new TextBox(title, text, maxSize, constraints);
        this.textBox.addCommand(cancelCommand);
        this.textBox.addCommand(okCommand);
        this.textBox.setCommandListener(this);
        this.display.setCurrent(this.textBox);
    }

    public void commandAction(Command command, Displayable displayable) {
        try {
            // Commands from any other displayable, such as a detached earlier box, fall through
            // and are ignored.
            if (displayable == this.textBox) {
                if (command == cancelCommand) {
                    this.display = Display.getDisplay(this);
                    this.display.setCurrent(this.mainCanvas);
                    // Cancel keeps the textBox reference; only the OK path clears it.
                    MainCanvas.markShown();
                } else {
                    if (command != okCommand) {
                        return;
                    }

                    // The value is stored before resetCurrentPage, so the reset sees the new text.
                    MainCanvas.game.menuItem.value = this.textBox.getString();
                    MainCanvas.game.resetCurrentPage();
                    this.textBox.setCommandListener(null);
                    this.textBox = null;
                    this.display = Display.getDisplay(this);
                    this.display.setCurrent(this.mainCanvas);
                    MainCanvas.markShown();
                }
            }
        } catch (Exception e) {
            // Any exception in either branch falls back to the canvas and reports through
            // game.showError.
            this.display = Display.getDisplay(this);
            this.display.setCurrent(this.mainCanvas);
            MainCanvas.game.showError("Error in commandAction", "" + e);
        }

    }

    public void startApp() {
        // display is null only before the first start, so creation and startThread run once;
        // resumes take the else-branch.
        if (this.display == null) {
            this.display = Display.getDisplay(this);
            this.mainCanvas = new MainCanvas(this, this.display);
            this.display.setCurrent(this.mainCanvas);
            this.mainCanvas.startThread();
        } else if (this.mainCanvas != null) {
            this.display = Display.getDisplay(this);
            this.display.setCurrent(this.mainCanvas);
            MainCanvas.markShown();
        }

    }

    public void pauseApp() {
        // Pausing before the canvas exists does nothing.
        if (this.mainCanvas != null) {
            MainCanvas.markHidden();
        }

    }

    public void destroyApp(boolean unconditional) {
    }

    public static void logError(String message) {
        String text = "UKNOWN ERROR: " + message;
    }
}
