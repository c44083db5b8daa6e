/*
 * Starts the Dispatcher server on a free port as a child Java process, sends the emulator's HTTP
 * through it as a proxy, and boots the MIDlet headless in MicroEmulator with in-memory record
 * stores. Before each test, the running canvas is shut down, every record store is deleted and
 * startApp builds a fresh canvas. Tests call the canvas's input methods directly and then await,
 * which waits until the job queue is empty and the event queue has passed. They then check mod,
 * skin, the current screen, and DispatchClient.position as parsed by view.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.jalritec.midp.Fraclet;

/**
 * Runs the MIDlet in MicroEmulator against the stand-in render server and drives its canvas as a
 * user would.
 */
public class FractalCanvasTest {

    static Process server;
    /**
     * Captures the server's standard output, where sent messages are printed.
     */
    static File serverOut;
    static int port;
    static Fraclet midlet;
    FractalCanvas canvas;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        // Binding port 0 picks a free port; the socket is closed right away so the server can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        serverOut = File.createTempFile("dispatcher", ".out");
        // Uses the single-file source launcher; the path is relative to the working directory.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Dispatcher.java", "" + port)
                .redirectOutput(serverOut).start();
        // Polls every 100 ms and gives up after 300 tries, about 30 seconds.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                assertTrue("stand-in server did not start", i < 300);
                Thread.sleep(100);
            }
        }
        // The server answers any request whatever its host and path, so proxying every HTTP
        // request to it serves the app's URLs unchanged.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        System.setProperty("java.awt.headless", "true");
        // Loading the MIDlet with the system class loader makes the test and the app share classes
        // and statics, such as Fraclet.canvas and DispatchClient.position.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "com.jalritec.midp.Fraclet"});
        midlet = (Fraclet)MIDletBridge.getCurrentMIDlet();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Each test starts the app anew with empty record stores.
     */
    @Before
    public void startFresh() throws Exception {
        canvas = Fraclet.canvas;
        // Waiting first lets a running job end before shutdown drops the queue.
        await();
        canvas.shutdown();
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when no store exists, which the loop condition allows for.
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        start();
    }

    void start() throws Exception {
        midlet.startApp();
        canvas = Fraclet.canvas;
        await();
    }

    void await() throws Exception {
        // Polls every 50 ms for at most 300 tries, about 15 seconds.
        for (int i = 0; !canvas.jobs.isEmpty(); i++) {
            assertTrue("request did not end", i < 300);
            Thread.sleep(50);
        }
        // Screens are shown through the emulator's event queue, so a call queued after them
        // runs once they are current.
        CountDownLatch shown = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(shown::countDown);
        assertTrue(shown.await(10, TimeUnit.SECONDS));
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    void command(String label) throws Exception {
        // A user dismisses an alert first, which shows the canvas again.
        Displayable screen = current() instanceof Alert ? canvas : current();
        // commandAction matches labels as strings, so a freshly built Command behaves like the one
        // on the screen.
        canvas.commandAction(new Command(label, Command.SCREEN, 1), screen);
        await();
    }

    void select(String name) throws Exception {
        List list = (List)current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(name)) {
                // If no entry matches, the selection stays as it was.
                list.setSelectedIndex(i, true);
            }
        }
        canvas.commandAction(List.SELECT_COMMAND, list);
        await();
    }

    void key(int gameAction) throws Exception {
        // getKeyCode gives a key that getGameAction in keyPressed maps back to the same action.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
        await();
    }

    /**
     * The stand-in's position: centre x, centre y and width of the view.
     */
    static double[] view() {
        String[] parts = DispatchClient.position.split(",");
        return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2])};
    }

    @Test
    public void startShowsFirstFractalAndSkin() throws Exception {
        assertEquals("Mandelbrot", canvas.mod);
        assertEquals("Fire", canvas.skin);
        assertEquals(canvas.getWidth(), canvas.image.getWidth());
        assertArrayEquals(new double[] {-0.5, 0, 3.5}, view(), 1e-9);
        assertSame(canvas, current());
    }

    @Test
    public void arrowsMoveByAQuarter() throws Exception {
        // Right moves the centre by a quarter of the width: -0.5 + 0.875 = 0.375. Up lowers y,
        // since screen y grows downward.
        key(Canvas.RIGHT);
        assertEquals(-0.5 + 3.5 / 4, view()[0], 1e-9);
        key(Canvas.UP);
        assertTrue(view()[1] < 0);
    }

    @Test
    public void fireAndDragZoomIn() throws Exception {
        // FIRE's middle-half box halves the width to 1.75. The drag then gives a box from 0 to
        // w/2, halving it again to 0.875, and its centre w/4 left of the middle moves x by -w/4 ×
        // 1.75/w = -0.4375.
        key(Canvas.FIRE);
        assertEquals(3.5 / 2, view()[2], 1e-9);
        int w = canvas.getWidth();
        canvas.pointerPressed(w / 2, 10);
        canvas.pointerDragged(w / 4, 20);
        canvas.pointerReleased(0, 30);
        await();
        assertEquals(3.5 / 4, view()[2], 1e-9);
        assertEquals(-0.5 - 3.5 / 2 / 4, view()[0], 1e-9);
    }

    @Test
    public void commandAndTapZoomOut() throws Exception {
        command("Zoom out");
        assertArrayEquals(new double[] {-0.5, 0, 7}, view(), 1e-9);
        // A tap at (0, h/2) moves the centre half of the width 7 to the left, to -4, and doubles
        // the width to 14.
        canvas.pointerPressed(0, canvas.getHeight() / 2);
        canvas.pointerReleased(0, canvas.getHeight() / 2);
        await();
        assertArrayEquals(new double[] {-4, 0, 14}, view(), 1e-9);
    }

    @Test
    public void resetShowsWholePicture() throws Exception {
        key(Canvas.FIRE);
        command("Reset");
        assertArrayEquals(new double[] {-0.5, 0, 3.5}, view(), 1e-9);
    }

    @Test
    public void exitAndStartAgainShowTheSameView() throws Exception {
        command("Colours");
        select("Deep Sea");
        key(Canvas.LEFT);
        String position = DispatchClient.position;
        // Exit saves the last view through shutdown. Clearing position proves that the restarted
        // app requests the saved one again.
        canvas.commandAction(new Command("Exit", Command.EXIT, 1), canvas);
        DispatchClient.position = null;
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = (Fraclet)MIDletBridge.getCurrentMIDlet();
        canvas = Fraclet.canvas;
        await();
        assertEquals(position, DispatchClient.position);
        assertEquals("Mandelbrot", canvas.mod);
        assertEquals("Deep Sea", canvas.skin);
    }

    @Test
    public void refusedOrFailedRequestShowsAlertAndCanvasStaysUsable() throws Exception {
        // Caching a name the server does not know, with a matching stamp, makes the list offer it;
        // selecting it shows the server's "no such mod".
        DispatchClient.cacheList("mods", new String[] {"Koch Curve"}, DispatchClient.modCount);
        command("Fractals");
        select("Koch Curve");
        assertEquals("no such mod", ((Alert)current()).getString());
        // Pointing the proxy at port 1 or 2, never the server's port, makes the request fail to
        // connect.
        System.setProperty("http.proxyPort", "" + (port == 1 ? 2 : 1));
        key(Canvas.DOWN);
        assertEquals("Unable to connect to server", ((Alert)current()).getString());
        System.setProperty("http.proxyPort", "" + port);
        key(Canvas.DOWN);
        assertEquals("Mandelbrot", canvas.mod);
        // The centre is only one DOWN step from the start, 3.5 × h / w / 4, so neither failed
        // request changed the view or the fractal.
        assertEquals(3.5 * canvas.getHeight() / canvas.getWidth() / 4, view()[1], 1e-9);
    }

    @Test
    public void chooseFractalWithSpaceShowsItsWholePicture() throws Exception {
        key(Canvas.FIRE);
        command("Fractals");
        // Choosing a fractal discards the FIRE zoom and shows Burning Ship's whole view; the
        // following FIRE keeps the fractal.
        select("Burning Ship");
        assertEquals("Burning Ship", canvas.mod);
        assertArrayEquals(new double[] {-0.4, -0.5, 3.5}, view(), 1e-9);
        key(Canvas.FIRE);
        assertEquals("Burning Ship", canvas.mod);
    }

    @Test
    public void chooseColourKeepsTheView() throws Exception {
        key(Canvas.FIRE);
        String position = DispatchClient.position;
        command("Colours");
        select("Deep Sea");
        assertEquals("Deep Sea", canvas.skin);
        assertEquals(position, DispatchClient.position);
    }

    @Test
    public void listsComeFromCacheOnlyWhenItsStampMatches() throws Exception {
        // A stamp one above modCount makes the cache stale, so the server's three names are shown;
        // the skins cached with the current stamp are used as they are.
        DispatchClient.cacheList("mods", new String[] {"Stale"}, DispatchClient.modCount + 1);
        command("Fractals");
        assertEquals(3, ((List)current()).size());
        command("Back");
        DispatchClient.cacheList("skins", new String[] {"Cached"}, DispatchClient.skinCount);
        command("Colours");
        assertEquals("Cached", ((List)current()).getString(0));
    }

    @Test
    public void savedSpotsOpenAndDelete() throws Exception {
        command("Save spot");
        ((TextBox)current()).setString("whole");
        command("OK");
        command("Fractals");
        select("Tricorn");
        command("Save spot");
        ((TextBox)current()).setString("tricorn");
        command("OK");
        command("Spots");
        assertEquals(2, ((List)current()).size());
        select("whole");
        assertEquals("Mandelbrot", canvas.mod);
        assertArrayEquals(new double[] {-0.5, 0, 3.5}, view(), 1e-9);
        command("Spots");
        String kept = ((List)current()).getString(1);
        // A new list selects its first entry, so Delete removes entry 0 and the former second
        // entry must remain.
        command("Delete");
        assertEquals(1, ((List)current()).size());
        assertEquals(kept, ((List)current()).getString(0));
    }

    @Test
    public void sendReachesServerOrShowsItsRefusal() throws Exception {
        command("Send");
        Form form = (Form)current();
        ((TextField)form.get(0)).setString("ann");
        ((TextField)form.get(1)).setString("bob");
        command("Send");
        assertEquals("Sent", ((Alert)current()).getString());
        assertTrue(new String(Files.readAllBytes(serverOut.toPath())).contains("from=ann to=bob mod=Mandelbrot skin=Fire pos=-0.5,0.0,3.5"));
        // The "Sent" alert is current, so command acts on the canvas and opens a new form; leaving
        // To empty gets the refusal "no recipient".
        command("Send");
        ((TextField)((Form)current()).get(0)).setString("ann");
        command("Send");
        assertEquals("no recipient", ((Alert)current()).getString());
    }

    @Test
    public void brokenLastViewStartsOnWholePictureAndIsReplacedAtExit() throws Exception {
        RecordStore store = RecordStore.openRecordStore("last", true);
        // 13 is the byte length of this string; the app does not use it as a last view, so the
        // start falls back to the first fractal's whole view.
        store.addRecord("1,2,3\nTricorn".getBytes(), 0, 13);
        store.closeRecordStore();
        start();
        assertEquals("Mandelbrot", canvas.mod);
        assertArrayEquals(new double[] {-0.5, 0, 3.5}, view(), 1e-9);
        key(Canvas.FIRE);
        canvas.shutdown();
        assertArrayEquals(new String[] {"Mandelbrot", "Fire"}, DispatchClient.loadLast());
    }

    @Test
    public void readLineSplitsLinesAndEndsWithNull() throws Exception {
        // Splits on newline: an empty line gives "", a final line without a newline is still
        // returned, and then null marks the end.
        ByteArrayInputStream in = new ByteArrayInputStream("ok\n\nend".getBytes());
        assertEquals("ok", DispatchClient.readLine(in));
        assertEquals("", DispatchClient.readLine(in));
        assertEquals("end", DispatchClient.readLine(in));
        assertNull(DispatchClient.readLine(in));
    }
}
