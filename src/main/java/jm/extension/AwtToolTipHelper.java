package jm.extension;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Tells whether the pointer is over the component it listens to, so a tool tip is only drawn
 * while the pointer is inside.
 */
public class AwtToolTipHelper implements MouseListener {

   /**
    * False until the first mouseEntered, so no tool tip is drawn before the pointer has entered.
    */
   private boolean mouseOver = false;

   public boolean isMouseOver() {
      return mouseOver;
   }

   public void mouseEntered(MouseEvent e) {
      mouseOver = true;
   }

   public void mouseExited(MouseEvent e) {
      mouseOver = false;
   }

   public void mouseClicked(MouseEvent e) {
   }

   public void mousePressed(MouseEvent e) {
   }

   public void mouseReleased(MouseEvent e) {
   }
}
