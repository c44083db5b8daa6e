/*
 * MIDlet entry point: startApp builds a FractalCanvas bound to this MIDlet and its Display and
 * makes it current, and destroyApp asks that canvas to shut down.
 */
package com.jalritec.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.FractalCanvas;

/**
 * The main Fractlet MIDlet class.
 */
final public class Fraclet extends MIDlet {
    
    /**
     * Assigned on every startApp; destroyApp reads it without a null check, so it relies on
     * startApp having run first.
     */
    public static FractalCanvas canvas;
    
    /**
     * Start displaying things.
     */
    public void startApp() {
        Display display = Display.getDisplay(this);
        canvas = new FractalCanvas(this, display);
        display.setCurrent(canvas);
    }
    
    public void pauseApp() {
    }
    
    /**
     * Shuts the canvas down.
     */
    public void destroyApp(boolean unconditional) {
        canvas.shutdown();
    }
    
}
