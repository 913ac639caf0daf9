/*
 * Drives a MIDlet inside MicroEmulator's headless runtime and checks when it issues its address
 * request and when it ends. A logger appender counts the request log lines, and each test starts
 * the MIDlet, then polls with waitFor until requests or shutdown show up. The launch test swaps
 * the platform property and the emulator instance around launchBrowser and restores both
 * afterwards.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.microemu.log.Logger;

/** Runs the MIDlet in MicroEmulator's headless device, in this JVM, as its host does. */
public class Fessbuk_MobileTest {
    /**
     * Static count of log lines naming the site URL; the appender writes it and the polling
     * lambdas read it.
     */
    private static volatile int requests;
    static {
        // Set in the static initializer so AWT sees headless mode before any toolkit loads.
        System.setProperty("java.awt.headless", "true");
        Logger.addAppender(event -> requests += event.getMessage().contains("URL: http://mobile-site.example") ? 1 : 0);
    }
    private Fessbuk_Mobile midlet;
    private DisplayAccess display;

    private void start() throws Exception {
        // Reset on each start because the static count spans all tests.
        requests = 0;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Fessbuk_Mobile"});
        midlet = (Fessbuk_Mobile) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        assertTrue(waitFor(() -> display.getCurrent() != null));
    }

    /**
     * Checks up to 100 times with 50 ms sleeps, about five seconds, then returns one final check.
     */
    private static boolean waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * The MIDlet counts as ended once the bridge no longer reports it as current.
     */
    private boolean ended() throws Exception {
        return waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /**
     * Index 0 holds Open and index 1 holds Exit, as the first test asserts.
     */
    private Command command(int index) {
        return ((CommandUI) display.getCurrentUI().getCommandsUI().get(index)).getCommand();
    }

    @Test
    public void startRequestsTheAddressAndShowsTheForm() throws Exception {
        start();
        assertTrue(waitFor(() -> requests == 1));
        assertEquals("Fessbuk Mobile", display.getCurrent().getTitle());
        assertEquals("Exit", command(1).getLabel());
        assertEquals("Open", command(0).getLabel());
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void exitEnds() throws Exception {
        start();
        display.commandAction(command(1), display.getCurrent());
        assertTrue(ended());
    }

    @Test
    public void openRequestsAgainThenEnds() throws Exception {
        start();
        display.commandAction(command(0), display.getCurrent());
        assertTrue(waitFor(() -> requests == 2));
        assertTrue(ended());
    }

    @Test
    public void resumeEnds() throws Exception {
        start();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertTrue(ended());
    }

    private void launchOn(String platform) throws Exception {
        start();
        // Cleared first so that a null platform leaves the property absent.
        System.clearProperty("microedition.platform");
        if (platform != null) {
            System.setProperty("microedition.platform", platform);
        }
        midlet.launchBrowser();
        // Restores the emulator's platform value for the next launch.
        System.setProperty("microedition.platform", "MicroEmulator-2.0");
    }

    @Test
    public void launchBrowserEndsOnMatchingOrMissingPlatformOrWhenTheRequestNeedsIt() throws Exception {
        for (String platform : new String[] {"Nokia6300", "SonyEricssonK800i", "RIM BlackBerry", null}) {
            launchOn(platform);
            assertTrue(platform, ended());
        }
        // The emulator's own platform is the one case where the MIDlet stays current.
        launchOn("MicroEmulator-2.0");
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());

        MicroEmulator real = MIDletBridge.getMicroEmulator();
        // The proxy answers true to platformRequest and passes every other call to the real
        // emulator, which is then restored before the assertion.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) ->
                        method.getName().equals("platformRequest") ? true : method.invoke(real, args)));
        midlet.launchBrowser();
        MIDletBridge.setMicroEmulator(real);
        assertTrue(ended());
    }
}
