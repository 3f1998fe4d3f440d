package jm.extension;

import javax.swing.JButton;

/**
 * The button of the plugin's dialogs. It is a plain JButton; the dialogs give it the black and
 * light gray look themselves.
 */
public class ExJButton extends JButton
{
}
