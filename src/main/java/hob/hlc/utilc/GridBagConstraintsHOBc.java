/*
 * Builds a grid-bag layout constraint in one expression by passing all eleven values to the full
 * GridBagConstraints constructor.
 */
package hob.hlc.utilc;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints with all values given at construction.
 */
public class GridBagConstraintsHOBc extends GridBagConstraints {

  /**
   * gridx and gridy give the cell, the weights share out extra space, and ipadx and ipady add to
   * the minimum size.
   */
  public GridBagConstraintsHOBc(int gridx, int gridy, int gridwidth, int gridheight,
                                double weightx, double weighty, int anchor, int fill,
                                Insets insets, int ipadx, int ipady) {
    super(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, insets, ipadx, ipady);
  }
}
