/*
 * Shows a modal "About" dialog with an image loaded from the given URL above an "Ok" button,
 * centred on the screen; the dialog listens to its own button and hides itself when it is pressed.
 */
package jm.kidney;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.UIManager;

import jm.extension.ExJButton;

class AboutDialog extends JDialog implements ActionListener {

 private ExJButton ok = new ExJButton();

 // constructor
 public AboutDialog(URL splashURL) {
  // The cast picks the JFrame-owner constructor, and true makes the dialog modal, so
  // setVisible(true) blocks the caller until the button hides it again.
  super((JFrame)null,"About Renal Function Analysis",true);
  getContentPane().setLayout(new BorderLayout());
  Font font = new Font("Dialog", Font.BOLD, 11);
  ImageIcon image = new ImageIcon(splashURL);
  ok.setText("Ok");
  ok.setBackground(Color.black);
  ok.setForeground(Color.lightGray);
  ok.setFont(font);
  ok.addActionListener(this);
  JLabel picture = new JLabel(image);
  getContentPane().add("North",picture);
  getContentPane().add("Center",ok);
  setBackground(Color.black);
  this.pack();
  // Set look and feel
  try {
   UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
  }catch(Exception e) {
   System.err.println("Can't set GUI to look and feel: " + e);
  }
  // Center dialog on screen
  Rectangle rec = getBounds();
  Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
  // pack() ran first, so the bounds hold the real size; a 400x300 dialog on a 1920x1080 screen
  // lands at (760, 390).
  setLocation((screensize.width - rec.width) / 2,
              (screensize.height - rec.height) / 2);
 }

 public void actionPerformed(ActionEvent evt) {
  Object src = evt.getSource();
  if (src instanceof JButton)
   setVisible(false);
 }

}
