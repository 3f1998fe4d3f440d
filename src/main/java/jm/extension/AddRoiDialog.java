/*
 * Builds a modal dialog with one label per line of the message, three buttons and a check box, all
 * black with light gray text. The button handler and the window-closing handler both write result
 * and dontAskAgain before the dialog goes away. So the caller finds both fields set, whichever way
 * the modal setVisible(true) call returns.
 */
package jm.extension;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal question of the canvas roi buttons: add the selection to all slices or to the current
 * one. After setVisible(true) returns, result holds ALL, CURRENT or CANCEL (also when the window
 * was closed) and dontAskAgain the state of the check box.
 */
public class AddRoiDialog extends JDialog implements ActionListener {

   /**
    * The three values of result. CANCEL is 0, so the field's starting value already means cancel.
    */
   public static final int   CANCEL         = 0;
   public static final int   ALL            = 1;
   public static final int   CURRENT        = 2;

   /**
    * Stays CANCEL unless All Slices or Current Slice was pressed.
    */
   public int                result         = CANCEL;
   public boolean            dontAskAgain   = false;

   private String            message;
   private JPanel            jPanelMain     = new JPanel();
   private JPanel            jPanelMessage  = new JPanel();
   private JPanel            jPanelButtons  = new JPanel();
   private ExJButton         jButtonAll     = new ExJButton();
   private ExJButton         jButtonCurrent = new ExJButton();
   private ExJButton         jButtonCancel  = new ExJButton();
   private JCheckBox         jCheckBoxAsk   = new JCheckBox();
   private Font              font           = new Font("Dialog", Font.BOLD, 11);

   public AddRoiDialog(Frame owner, String title, String message) {
      // The true argument makes the dialog modal, so showing it blocks the caller until
      // actionPerformed or the close handler ends it.
      super(owner, title, true);
      this.message = message;
      try {
         jbInit();
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      // pack() comes first so the dialog has its final size when it is centred below.
      pack();
      // centred on the owner, or on the screen without one
      setLocationRelativeTo(owner);
   }

   private void jbInit() throws Exception {
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      // The close box counts as Cancel, but the check box is still recorded, just as for the
      // Cancel button.
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            result = CANCEL;
            dontAskAgain = jCheckBoxAsk.isSelected();
         }
      });
      jPanelMain.setLayout(new BorderLayout(0, 10));
      jPanelMain.setBackground(Color.black);
      jPanelMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

      // Each newline-separated line gets its own label in a one-column grid, so a message without
      // newlines gives one row.
      String[] lines = message.split("\n");
      jPanelMessage.setLayout(new GridLayout(lines.length, 1));
      jPanelMessage.setBackground(Color.black);
      for (int i = 0; i < lines.length; i++) {
         JLabel label = new JLabel(lines[i]);
         label.setForeground(Color.lightGray);
         label.setFont(font);
         jPanelMessage.add(label);
      }

      jButtonAll.setText("All Slices");
      jButtonCurrent.setText("Current Slice");
      jButtonCancel.setText("Cancel");
      ExJButton[] buttons = {jButtonAll, jButtonCurrent, jButtonCancel};
      jPanelButtons.setLayout(new GridLayout(1, 3, 5, 0));
      jPanelButtons.setBackground(Color.black);
      for (int i = 0; i < buttons.length; i++) {
         buttons[i].setBackground(Color.black);
         buttons[i].setForeground(Color.lightGray);
         buttons[i].setFont(font);
         buttons[i].setFocusPainted(false);
         // All three buttons share this dialog as listener, and actionPerformed tells them apart
         // by their source.
         buttons[i].addActionListener(this);
         jPanelButtons.add(buttons[i]);
      }
      // Set after the loop so that only Cancel keeps orange text.
      jButtonCancel.setForeground(Color.orange);

      jCheckBoxAsk.setText("don't ask again");
      jCheckBoxAsk.setBackground(Color.black);
      jCheckBoxAsk.setForeground(Color.lightGray);
      jCheckBoxAsk.setFont(new Font("Dialog", Font.PLAIN, 11));

      JPanel jPanelSouth = new JPanel(new BorderLayout(0, 5));
      jPanelSouth.setBackground(Color.black);
      jPanelSouth.add(jCheckBoxAsk, BorderLayout.NORTH);
      jPanelSouth.add(jPanelButtons, BorderLayout.SOUTH);
      jPanelMain.add(jPanelMessage, BorderLayout.CENTER);
      jPanelMain.add(jPanelSouth, BorderLayout.SOUTH);
      getContentPane().add(jPanelMain, BorderLayout.CENTER);
      setResizable(false);
   }

   public void actionPerformed(ActionEvent evt) {
      Object src = evt.getSource();
      if (src == jButtonAll) {
         result = ALL;
      } else if (src == jButtonCurrent) {
         result = CURRENT;
      } else {
         result = CANCEL;
      }
      // The check box is recorded for every button, Cancel included.
      dontAskAgain = jCheckBoxAsk.isSelected();
      // Hiding ends the modal wait in the caller, and dispose() then releases the window.
      setVisible(false);
      dispose();
   }
}
