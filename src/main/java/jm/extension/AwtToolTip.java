package jm.extension;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.Timer;

/**
 * Tool tip timing for an AWT component, which has no Swing ToolTipManager. Registered as mouse
 * motion listener of the source, it reports through showToolTip() whether the tool tip is due: once
 * the pointer has rested initialDelay ms, until dismissDelay ms later or the next move. Each
 * change repaints the source, whose paint() draws the tool tip. The waiting is done by timers on
 * the event thread, not by a thread of its own.
 */
public class AwtToolTip implements MouseMotionListener, ActionListener {

   private Component       source         = null;
   private boolean         show           = false;
   /**
    * Both timers call back into this object, and actionPerformed tells them apart by source. 750
    * and 4000 ms are only defaults.
    */
   private Timer           initialTimer   = new Timer(750, this);
   private Timer           dismissTimer   = new Timer(4000, this);

   public AwtToolTip() {
      // Single-shot timers: each restart fires once.
      initialTimer.setRepeats(false);
      dismissTimer.setRepeats(false);
   }

   /**
    * The component that gets repainted. Null stops the timers and hides the tool tip.
    */
   public void setSourceClass(Component c) {
      source = c;
      if (c == null) {
         initialTimer.stop();
         dismissTimer.stop();
         show = false;
      }
   }

   public void setInitialDelay(int ms) {
      initialTimer.setInitialDelay(ms);
   }

   public void setDismissDelay(int ms) {
      // The dismiss timer does not repeat, so its initial delay is the whole time the tool tip
      // stays shown.
      dismissTimer.setInitialDelay(ms);
   }

   public boolean showToolTip() {
      return show;
   }

   /**
    * A move hides the tool tip and starts the wait for the next one.
    */
   public void mouseMoved(MouseEvent e) {
      dismissTimer.stop();
      if (source != null) {
         initialTimer.restart();
      }
      setShow(false);
   }

   public void mouseDragged(MouseEvent e) {
      mouseMoved(e);
   }

   /**
    * The initial delay ends: show, and wait for the dismiss delay. The dismiss delay ends: hide.
    */
   public void actionPerformed(ActionEvent e) {
      if (e.getSource() == initialTimer) {
         if (source != null) {
            setShow(true);
            dismissTimer.restart();
         }
      } else {
         setShow(false);
      }
   }

   private void setShow(boolean s) {
      // Repaints only on a change, so a stream of moves with the tip already hidden causes no
      // repaints.
      if (show != s) {
         show = s;
         if (source != null) {
            source.repaint();
         }
      }
   }
}
