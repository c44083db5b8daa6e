/*
 * Shows a fractal picture fetched from a server and turns keys, pointer and commands into jobs.
 * Every input path calls queue, which appends an {action, argument} pair to jobs and wakes the
 * worker thread in run. The worker runs each job through perform and removes it only after it
 * ends, so paint shows a loading bar the whole time. perform builds a URL through DispatchClient,
 * loads the image, and only then commits mod and skin, so a failed request leaves the previous
 * view as it was. List, form and text screens opened by jobs or commands report back through
 * commandAction, which turns their titles and labels into more jobs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the server's picture of the current fractal and turns keys, pointer and commands into
 * requests. A worker thread runs the requests one after another.
 */
public class FractalCanvas extends Canvas implements CommandListener, Runnable {
    
    /**
     * Action codes that perform switches on; SEND has no case of its own and is handled by the
     * default branch, as any unlisted code would be.
     */
    private static final int START = 0, MOD = 1, SKIN = 2, RESET = 3, MOVE = 4, ZOOM_IN = 5, ZOOM_OUT = 6,
            OPEN_SPOT = 7, MODS = 8, SKINS = 9, SPOTS = 10, DELETE_SPOT = 11, SAVE_SPOT = 12, SEND = 13;
    /**
     * commandAction matches these labels as strings, so renaming one means changing its branch
     * there too.
     */
    private static final String[] COMMANDS = {"Zoom out", "Reset", "Fractals", "Colours", "Save spot", "Spots", "Send", "Exit"};
    
    private final MIDlet midlet;
    private final Display display;
    /**
     * Waiting jobs, each {Integer action, argument}. The running job stays first until it ends.
     */
    final Vector jobs = new Vector();
    /**
     * Read and written only under the jobs lock; once false, run returns and this object's worker
     * does not start again.
     */
    private boolean running = true;
    /**
     * Always describe the picture in image, because perform sets both only after that picture has
     * loaded.
     */
    String mod, skin;
    /**
     * Null until the first picture loads; paint then shows only the white background.
     */
    Image image;
    /**
     * The spots behind the last "Spots" list, in the same order, so commandAction can index them
     * with the list's selected index.
     */
    private Spot[] spots;
    /**
     * The press point and the latest drag point, which together bound the rubber-band box and the
     * zoom-in box.
     */
    private int pressX, pressY, dragX, dragY;
    /**
     * Set by any drag event and cleared on press and release; on release it decides between
     * zooming in and zooming out.
     */
    private boolean dragging;
    
    /**
     * Sets up the screen and starts loading the last view.
     */
    public FractalCanvas(MIDlet midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        // The screen kind and canvas size are handed over before the START job is queued and the
        // worker is started.
        DispatchClient.setScreen(display.isColor() ? "color" : "gray", getWidth(), getHeight());
        show(this, COMMANDS);
        // Queued before the thread starts, so the worker finds a job at once, and the repaint in
        // queue brings up the loading bar.
        queue(START, null);
        new Thread(this).start();
    }
    
    private void show(Displayable screen, String[] labels) {
        for (int i = 0; i < labels.length; i++) {
            // "Exit" becomes an EXIT command and "Back" or "Cancel" a BACK command; every other
            // label is a SCREEN command, with priority i+1 keeping the labels in order.
            int type = labels[i].equals("Exit") ? Command.EXIT : labels[i].equals("Back") || labels[i].equals("Cancel") ? Command.BACK : Command.SCREEN;
            screen.addCommand(new Command(labels[i], type, i + 1));
        }
        // Every screen reports to this listener, so commandAction sees commands from lists, forms
        // and text boxes as well as from the canvas.
        screen.setCommandListener(this);
        display.setCurrent(screen);
    }
    
    private void queue(int action, Object argument) {
        synchronized (jobs) {
            jobs.addElement(new Object[] {new Integer(action), argument});
            // Only the worker waits on jobs, so a single notify is enough; repaint runs after the
            // lock is released.
            jobs.notify();
        }
        repaint();
    }
    
    /**
     * Stops the worker, dropping the requests not yet started, and stores the current view. When
     * no view was shown, the stored one stays.
     */
    public void shutdown() {
        synchronized (jobs) {
            // Done under the lock so the waiting worker wakes, sees running false and returns; a
            // job already inside perform is not stopped, but its entry is dropped, which hides the
            // loading bar.
            running = false;
            jobs.removeAllElements();
            jobs.notify();
        }
        try {
            // mod is null only while no picture has ever loaded; the stored view is then left
            // alone, and a failure to save does not block exit.
            if (mod != null) {
                DispatchClient.saveLast(mod, skin);
            }
        } catch (Exception e) {}
    }
    
    /**
     * The worker loop: runs each queued job and shows its error in an alert.
     */
    public void run() {
        while (true) {
            Object[] job;
            synchronized (jobs) {
                // The loop guards against spurious wake-ups and interrupts, so the worker goes on
                // only when there is a job or a stop.
                while (running && jobs.isEmpty()) {
                    try {
                        jobs.wait();
                    } catch (InterruptedException e) {}
                }
                if (!running) {
                    return;
                }
                // The job is read but left in place while it runs, which keeps paint's loading bar
                // and the tests' wait going until it ends.
                job = (Object[])jobs.firstElement();
            }
            try {
                perform(((Integer)job[0]).intValue(), job[1]);
            } catch (Exception e) {
                // Any failure becomes an error alert with the exception's message, and the loop
                // goes on with the next job.
                alert(e.getMessage(), AlertType.ERROR);
            }
            // Object[] equality is identity, so this removes exactly the finished job even when
            // others are queued behind it.
            jobs.removeElement(job);
            repaint();
        }
    }
    
    private void perform(int action, Object argument) throws Exception {
        // New mod and skin start as the current ones, so cases that change neither commit the same
        // values. box is set only for the int[] arguments of ZOOM_IN and ZOOM_OUT.
        String newMod = mod, newSkin = skin, url;
        int[] box = (int[])(argument instanceof int[] ? argument : null);
        switch (action) {
        case START:
            String[] last = DispatchClient.loadLast();
            // With no stored view, the first name of each server list is used, which in the tests
            // gives Mandelbrot and Fire.
            newMod = last != null ? last[0] : DispatchClient.listMods()[0];
            newSkin = last != null ? last[1] : DispatchClient.listSkins()[0];
            // Without a last view, a position that a broken record left is dropped.
            url = DispatchClient.renderUrl(newMod, newSkin, last == null);
            break;
        case MOD:
            // In the tests, true (MOD, RESET) gives the whole picture of the fractal, and false
            // (SKIN) keeps the current position.
            url = DispatchClient.renderUrl(newMod = (String)argument, skin, true);
            break;
        case SKIN:
            url = DispatchClient.renderUrl(mod, newSkin = (String)argument, false);
            break;
        case RESET:
            url = DispatchClient.renderUrl(mod, skin, true);
            break;
        case MOVE:
            url = DispatchClient.renderMoveUrl(mod, skin, (String)argument);
            break;
        case ZOOM_IN:
            // The ZOOM_IN box is left, top, right, bottom in canvas pixels; for ZOOM_OUT the box
            // holds only a point x, y.
            url = DispatchClient.renderInBoxUrl(mod, skin, box[0], box[1], box[2], box[3]);
            break;
        case ZOOM_OUT:
            url = DispatchClient.renderOutBoxUrl(mod, skin, box[0], box[1]);
            break;
        case OPEN_SPOT:
            Spot spot = (Spot)argument;
            url = DispatchClient.renderSpotUrl(spot);
            newMod = spot.mod;
            newSkin = spot.skin;
            break;
        case MODS:
        case SKINS:
            // Only a list is shown and nothing is loaded; a selection from it later queues MOD or
            // SKIN.
            showList(action == MODS ? "Fractals" : "Colours", names(action == MODS));
            return;
        case DELETE_SPOT:
            // There is no break, so control falls into SPOTS and reloads the list without the
            // deleted spot.
            DispatchClient.deleteSpot(((Spot)argument).id);
            // The list is shown again without the deleted spot.
        case SPOTS:
            spots = DispatchClient.loadSpots();
            // Null means no spots are stored and gives an info alert; an empty array would instead
            // show an empty list.
            if (spots == null) {
                alert("No spots saved", AlertType.INFO);
                return;
            }
            String[] names = new String[spots.length];
            for (int i = 0; i < spots.length; i++) {
                names[i] = spots[i].name;
            }
            showList("Spots", names);
            return;
        case SAVE_SPOT:
            DispatchClient.saveSpot((String)argument, mod, skin);
            return;
        // Reached by SEND with {from, to}; a refusal from the server throws here, and run shows it
        // as an alert, such as "no recipient" in the tests.
        default:
            String[] people = (String[])argument;
            DispatchClient.sendMessage(mod, skin, people[0], people[1]);
            alert("Sent", AlertType.CONFIRMATION);
            return;
        }
        // If loading throws, the assignments below are skipped, so mod and skin keep matching the
        // picture still shown.
        image = DispatchClient.loadImage(url);
        mod = newMod;
        skin = newSkin;
    }
    
    /**
     * The cached list, unless there is none or its stamp differs from the last picture's; then
     * the server's list, which also refreshes the cache.
     */
    private String[] names(boolean isMod) throws Exception {
        // The counter is read before and after loadCachedList, and the server list is fetched if
        // the cache is empty or the counter changed between the two reads. In the tests, a list
        // cached with modCount+1 is passed over for the server's three names.
        int stamp = isMod ? DispatchClient.modCount : DispatchClient.skinCount;
        String[] list = DispatchClient.loadCachedList(isMod);
        if (list == null || stamp != (isMod ? DispatchClient.modCount : DispatchClient.skinCount)) {
            list = isMod ? DispatchClient.listMods() : DispatchClient.listSkins();
        }
        return list;
    }
    
    private void showList(String title, String[] names) {
        // Implicit lists fire List.SELECT_COMMAND on selection. commandAction tells lists apart by
        // title, so these titles must stay "Fractals", "Colours" and "Spots".
        show(new List(title, List.IMPLICIT, names, null), title.equals("Spots") ? new String[] {"Back", "Delete"} : new String[] {"Back"});
    }
    
    private void alert(String text, AlertType type) {
        // Giving the canvas as the next screen brings it back when the alert is dismissed.
        display.setCurrent(new Alert(null, text, null, type), this);
    }
    
    /**
     * Handles the commands of the canvas and of the screens it opens.
     */
    public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        // Any list whose title is neither "Spots" nor "Fractals" is taken as the colour list.
        if (c == List.SELECT_COMMAND) {
            List list = (List)d;
            int index = list.getSelectedIndex();
            String title = list.getTitle();
            if (title.equals("Spots")) {
                queue(OPEN_SPOT, spots[index]);
            } else {
                queue(title.equals("Fractals") ? MOD : SKIN, list.getString(index));
            }
            // Returns to the canvas at once, where the loading bar shows until the job ends.
            display.setCurrent(this);
        } else if (label.equals("Delete")) {
            // The list stays current until the worker shows a new "Spots" list through the
            // fall-through in perform.
            queue(DELETE_SPOT, spots[((List)d).getSelectedIndex()]);
        } else if (label.equals("Send") && d == this) {
            Form form = new Form("Send");
            form.append(new TextField("From", "", 40, TextField.ANY));
            form.append(new TextField("To", "", 40, TextField.ANY));
            show(form, new String[] {"Send", "Back"});
        } else if (label.equals("Send")) {
            Form form = (Form)d;
            // Items 0 and 1 are the From and To fields in the order they were appended. The form
            // stays current until the worker's alert, which then returns to the canvas.
            queue(SEND, new String[] {((TextField)form.get(0)).getString(), ((TextField)form.get(1)).getString()});
        } else if (label.equals("Save spot")) {
            show(new TextBox("Spot name", "", 40, TextField.ANY), new String[] {"OK", "Cancel"});
        } else if (label.equals("OK")) {
            queue(SAVE_SPOT, ((TextBox)d).getString());
            display.setCurrent(this);
        } else if (label.equals("Exit")) {
            shutdown();
            midlet.notifyDestroyed();
        } else if (label.equals("Zoom out")) {
            queue(ZOOM_OUT, new int[] {getWidth() / 2, getHeight() / 2});
        } else if (label.equals("Reset")) {
            queue(RESET, null);
        } else if (label.equals("Fractals") || label.equals("Colours")) {
            queue(label.equals("Fractals") ? MODS : SKINS, null);
        } else if (label.equals("Spots")) {
            queue(SPOTS, null);
        } else {
            // Back, Cancel and any unmatched label just return to the canvas.
            display.setCurrent(this);
        }
    }
    
    /**
     * Moves with the arrows; FIRE zooms in on the middle half of the screen.
     */
    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        int w = getWidth(), h = getHeight();
        if (action == FIRE) {
            // On a 176 by 208 canvas the box is {44, 52, 132, 156}; in the tests this halves the
            // view's width.
            queue(ZOOM_IN, new int[] {w / 4, h / 4, w * 3 / 4, h * 3 / 4});
        } else if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
            // The direction goes to the server as a word.
            queue(MOVE, action == UP ? "up" : action == DOWN ? "down" : action == LEFT ? "left" : "right");
        }
    }
    
    protected void pointerPressed(int x, int y) {
        pressX = dragX = x;
        pressY = dragY = y;
        dragging = false;
    }
    
    protected void pointerDragged(int x, int y) {
        dragX = x;
        dragY = y;
        dragging = true;
        repaint();
    }
    
    /**
     * Zooms in to the dragged box, or out around a tapped point.
     */
    protected void pointerReleased(int x, int y) {
        if (dragging) {
            // min and max order the corners, so a drag in any direction gives left ≤ right and top
            // ≤ bottom. A tap zooms out around the tapped point; in the tests, a tap at x 0 on a
            // view 7 wide centred at -0.5 gives centre -4 and width 14.
            queue(ZOOM_IN, new int[] {Math.min(pressX, x), Math.min(pressY, y), Math.max(pressX, x), Math.max(pressY, y)});
        } else {
            queue(ZOOM_OUT, new int[] {x, y});
        }
        dragging = false;
    }
    
    protected void paint(Graphics g) {
        int w = getWidth();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, getHeight());
        if (image != null) {
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xff0000);
        if (dragging) {
            g.drawRect(Math.min(pressX, dragX), Math.min(pressY, dragY), Math.abs(dragX - pressX), Math.abs(dragY - pressY));
        }
        // jobs still holds the running job, so the red "Loading..." bar stays until that job has
        // been removed.
        if (!jobs.isEmpty()) {
            g.fillRect(0, 0, w, g.getFont().getHeight());
            g.setColor(0xffffff);
            g.drawString("Loading...", w / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
}
