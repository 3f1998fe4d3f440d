/*
 * Builds an undecorated window around the image and centres it on the screen from its packed size.
 * It arms a one-shot timer that setVisible(true) starts. When the timer fires, actionPerformed
 * hides and disposes the window.
 */
package jm.kidney;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * Shows an image centred on the screen in a window without decorations, and closes it after the
 * given time.
 */
public class JSplashScreen extends JWindow implements ActionListener
{

  private Timer timer = null;

  public JSplashScreen(Frame owner, URL image, int millis)
  {
    super(owner);
    getContentPane().add(new JLabel(new ImageIcon(image)), BorderLayout.CENTER);
    pack();
    Rectangle rec = getBounds();
    Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
    setLocation( (screensize.width - rec.width) / 2,
                (screensize.height - rec.height) / 2);
    // Fires once, millis ms after the window is shown.
    timer = new Timer(millis, this);
    timer.setRepeats(false);
  }

  public void setVisible(boolean visible)
  {
    super.setVisible(visible);
    if (visible == true)
    {
      timer.start();
    }
  }

  public void actionPerformed(ActionEvent evt)
  {
    setVisible(false);
    dispose();
  }
}
