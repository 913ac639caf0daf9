/*
 * A MIDlet that asks the device to open a fixed web address, then shows a form with Open and Exit
 * commands. The first startApp call launches the address; any later call ends the MIDlet.
 * launchBrowser ends the MIDlet at once when the request needs it, on matching platforms, or on
 * any exception.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class Fessbuk_Mobile extends MIDlet implements CommandListener {

    private Command open = new Command("Open", Command.OK, 0);
    private Command exit = new Command("Exit", Command.EXIT, 0);
    private String url = "http://mobile-site.example";
    /**
     * Set on the first startApp, so a resume after a pause exits instead of launching again.
     */
    private boolean started = false;

    public void startApp() {
        if (!started) {
            started = true;
            launchBrowser();

            Form form = new Form("Fessbuk Mobile");
            form.addCommand(open);
            form.addCommand(exit);
            form.setCommandListener(this);

            Display.getDisplay(this).setCurrent(form);
        } else {
            closeApp();
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean unc) {}

    public void closeApp() {
        notifyDestroyed();
    }

    public void launchBrowser() {
        try {
            // True means the MIDlet must exit before the device serves the request.
            if (platformRequest(url)) {
                closeApp();
                return;
            }
            try {
                Thread.sleep(100);
            } catch (Exception ie) {}

            // Close right away on Nokia, Sony Ericsson and RIM devices
            String name = System.getProperty("microedition.platform").toLowerCase();
            // A missing platform property throws here, and the outer catch then ends the MIDlet.
            if (name.indexOf("nokia")       != -1 ||
                name.indexOf("sonyericsson")!= -1 ||
                name.indexOf("rim")         != -1) {
                closeApp();
            }

        } catch (Exception ex) {
            notifyDestroyed();
        }
    }

    public void commandAction(Command c, Displayable s) {
        if (c == this.open) {
            launchBrowser();
            // Always exits after Open, even when launchBrowser returned without closing.
            closeApp();
        } else
        if (c == this.exit) {
            closeApp();
        }
    }

}
