package jm;

import ij.ImagePlus;
import ij.gui.ImageWindow;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;

import jm.kidney.AnalysisDialog;
import jm.kidney.Renal_Analysis;

/**
 * Starts the analysis as ImageJ does and answers the dialogs that it shows, for the window tests.
 */
public class TestSupport
{

  /**
   * Shows the image, runs the plug-in on it (answering "Continue anyway ?" with OK when a stack
   * has no series header) and returns the analysis frame.
   */
  public static AnalysisDialog startAnalysis(ImagePlus imp)
  {
    imp.show();
    // The watcher starts before run, because run does not return while the dialog waits for an
    // answer.
    Thread answer = pressWhenShown("missing Series Information", "OK");
    new Renal_Analysis().run("");
    // The interrupt ends the watcher when no dialog appeared, instead of letting it poll for the
    // full 30 s.
    answer.interrupt();
    // The first showing AnalysisDialog is returned.
    for (Frame f : Frame.getFrames())
    {
      if (f instanceof AnalysisDialog && f.isShowing())
      {
        return (AnalysisDialog) f;
      }
    }
    throw new AssertionError("no analysis frame");
  }

  /**
   * Presses the button labelled text in the first window whose title holds title, once it shows
   * (within 30 s). The returned thread ends when it has pressed or is interrupted.
   */
  public static Thread pressWhenShown(final String title, final String text)
  {
    Thread t = new Thread()
    {
      public void run()
      {
        try
        {
          // 600 tries of 50 ms give the 30 s limit.
          for (int i = 0; i < 600; i++)
          {
            Window w = findWindow(title);
            Component b = w == null ? null : find(w, text);
            if (b != null)
            {
              // a dialog shown off the event thread must be waiting before it is answered
              Thread.sleep(300);
              press(b);
              return;
            }
            Thread.sleep(50);
          }
        }
        catch (InterruptedException e)
        {
        }
      }
    };
    t.setDaemon(true);
    t.start();
    return t;
  }

  /** The showing window whose title holds title, or null. */
  public static Window findWindow(String title)
  {
    for (Window w : Window.getWindows())
    {
      // Only dialogs and frames have a title. Other windows never match.
      String s = w instanceof Dialog ? ((Dialog) w).getTitle()
          : w instanceof Frame ? ((Frame) w).getTitle() : null;
      if (w.isShowing() && s != null && s.contains(title))
      {
        return w;
      }
    }
    return null;
  }

  /** The button (AWT or Swing) labelled text inside c, or null. */
  public static Component find(Container c, String text)
  {
    for (Component k : c.getComponents())
    {
      // Labels are trimmed, so padded texts like " OK " still match.
      if (k instanceof Button && text.equals(((Button) k).getLabel().trim())
          || k instanceof AbstractButton && text.equals(((AbstractButton) k).getText().trim()))
      {
        return k;
      }
      // The search goes depth first, so the first match in component order wins.
      if (k instanceof Container)
      {
        Component b = find((Container) k, text);
        if (b != null)
        {
          return b;
        }
      }
    }
    return null;
  }

  /** Presses a button as a click would, on the event thread. */
  public static void press(final Component b)
  {
    if (b instanceof AbstractButton)
    {
      // A Swing button is clicked on the event thread. An AWT button gets an ActionEvent posted to
      // the system queue, which reaches its listeners there.
      EventQueue.invokeLater(new Runnable()
      {
        public void run()
        {
          ((AbstractButton) b).doClick();
        }
      });
    }
    else
    {
      Button button = (Button) b;
      EventQueue eq = b.getToolkit().getSystemEventQueue();
      eq.postEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
    }
  }

  /** Closes every window, images without asking to save. */
  public static void closeAll()
  {
    for (Window w : Window.getWindows())
    {
      // Clearing changes keeps ImageJ from asking to save when the window is closed.
      if (w instanceof ImageWindow && ((ImageWindow) w).getImagePlus() != null)
      {
        ((ImageWindow) w).getImagePlus().changes = false;
      }
      w.dispose();
    }
  }
}
