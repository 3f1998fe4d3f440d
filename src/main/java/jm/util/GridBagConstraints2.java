package jm.util;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * A GridBagConstraints that is filled in one call with all eleven values, as the dialogs lay out
 * their parts.
 */
public class GridBagConstraints2 extends GridBagConstraints
{

  /**
   * The arguments go to the GridBagConstraints constructor in the same order: cell, span, weights,
   * anchor, fill, insets and padding.
   */
  public GridBagConstraints2(int gridx, int gridy, int gridwidth, int gridheight,
                             double weightx, double weighty, int anchor, int fill,
                             Insets insets, int ipadx, int ipady)
  {
    super(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, insets, ipadx,
          ipady);
  }
}
