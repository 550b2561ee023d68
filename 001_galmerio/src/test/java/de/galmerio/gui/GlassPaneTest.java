/*
 * Checks that GlassPane consumes key presses, releases and typed keys, by calling the key
 * listeners it registered on itself directly instead of posting events.
 */
package de.galmerio.gui;

import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.junit.Test;

public class GlassPaneTest {

    @Test
    public void keyEventsAreConsumed() {
        GlassPane pane = new GlassPane();
        int[] ids = {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED, KeyEvent.KEY_TYPED};
        for (int id : ids) {
            // A KEY_TYPED event must carry VK_UNDEFINED as its key code, or the KeyEvent
            // constructor throws IllegalArgumentException.
            int code = id == KeyEvent.KEY_TYPED ? KeyEvent.VK_UNDEFINED : KeyEvent.VK_A;
            KeyEvent ev = new KeyEvent(pane, id, 0L, 0, code, 'a');
            // the listeners the pane registered for itself
            for (KeyListener l : pane.getKeyListeners()) {
                if (id == KeyEvent.KEY_PRESSED) {
                    l.keyPressed(ev);
                } else if (id == KeyEvent.KEY_RELEASED) {
                    l.keyReleased(ev);
                } else {
                    l.keyTyped(ev);
                }
            }
            // It is enough that one of the pane's listeners marked the event consumed.
            assertTrue("event " + id, ev.isConsumed());
        }
    }
}
