/*
 * Panel showing a poll. It has a heading with the question, then for each answer a bold label with
 * its percentage and a yellow bar whose width is proportional to its count. setResults takes a
 * NameList whose names[0] is the question and whose names[i] and values[i], for i of 1 and up, are
 * the answers and their counts. It builds the labels and then calls refreshBars, which recomputes
 * widths and texts and queues the refresher on the event thread. When vote display is on, counts
 * appear in the labels, an empty vote label follows each answer, and Show Results and Close Poll
 * buttons are added.
 */
package melmerix;

import java.awt.Color;
import java.awt.Dimension;
import java.text.Bidi;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public final class PollResultsPanel extends JPanel
{
  private boolean showVotes = false;
  private boolean rightToLeft = false;
  public NameList results;
  /**
   * These arrays are indexed like results.names, and slot 0 stays null because that name is the
   * question.
   */
  private JLabel[] answerLabels;
  private JLabel[] barLabels;
  private Dimension[] barSizes;
  public JLabel[] voteLabels;
  private Dimension voteLabelMaxSize;
  private JPanel buttonRow;
  JButton showResultsButton;
  private JButton closeButton;
  private Runnable refresher;
  private JLabel titleLabel;
  private JLabel spacerLabel;

  public final void refreshBars()
  {
    // The largest count spans min(500, panel width) pixels, with max and sum taken over every
    // value including index 0. For example, values {0,3,1} at width 800 give scalex 500/3, bars of
    // 500 and 166 pixels, and 75% and 25%.
    int widthLimit = Math.min(500, getWidth());
    int maxValue = 0;
    int sumValue = 0;

    for (int i = 0; i < this.results.values.length; i++) {
      maxValue = Math.max(maxValue, this.results.values[i]);
      sumValue += this.results.values[i];
    }

    float scalex = (float)widthLimit / maxValue;

    // The loop stops at the first missing answer name. Widths never drop below 2 pixels, so a zero
    // count still shows a sliver.
    for (int i = 1; (i < this.results.values.length) && (null != this.results.names[i]); i++) {
      int w = Math.max(2, (int)(scalex * this.results.values[i]));

      this.barLabels[i].setMaximumSize(this.barSizes[i]);
      this.barLabels[i].setMinimumSize(this.barSizes[i]);
      this.barLabels[i].setPreferredSize(this.barSizes[i]);

      this.barSizes[i].setSize(w, 20);

      float percent = 100.0F * this.results.values[i] / sumValue;

      String labelText = "<html><p><b>" + escapeHtml(this.results.names[i]) + "</b> (";

      if (this.showVotes)
        labelText = labelText + this.results.values[i] + " vote" + (1 == this.results.values[i] ? ", " : "s, ");
      labelText = labelText + Math.round(percent) + "%)";

      this.answerLabels[i].setText(labelText);
    }

    invalidate();
    // Layout is invalidated here, and the refresher runs later on the event thread after the
    // current event finishes.
    SwingUtilities.invokeLater(this.refresher);
  }

  private static String escapeHtml(String text)
  {
    // & is replaced first so that the &lt; and &gt; inserted afterwards are not escaped a second
    // time.
    return text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
  }

  private void setTitle(String title)
  {
    // Only & and < are escaped in the title.
    this.titleLabel.setText("<html><" + "h2" + ">" + title.replaceAll("&", "&amp;").replaceAll("<", "&lt;"));
  }

  public PollResultsPanel()
  {
    this.voteLabelMaxSize = new Dimension(500, 100);
    this.showResultsButton = null;
    this.closeButton = null;
    this.refresher = new ValidateTask(this);

    this.titleLabel = new JLabel();
    this.spacerLabel = new JLabel();

    setLayout(new javax.swing.BoxLayout(this, 1));
    setBackground(new Color(204, 204, 204));
    setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
    setAlignmentX(0.0F);
    setAlignmentY(0.0F);
    setMinimumSize(new Dimension(0, 0));
    addComponentListener(new ResizeHandler(this));

    this.titleLabel.setText("<html><h2>Poll Results");
    add(this.titleLabel);
    this.spacerLabel.setText("<html><br>");
    add(this.spacerLabel);
  }

  public final void setResults(NameList results, boolean questions) {
    this.showVotes = questions;
    this.results = results;

    // The arrays are sized to names.length so they share the answer indices.
    this.answerLabels = new JLabel[this.results.names.length];
    this.barLabels = new JLabel[this.results.names.length];
    this.barSizes = new Dimension[this.results.names.length];
    this.voteLabels = new JLabel[this.results.names.length];

    Color voteColor = new Color(255, 255, 51);
    Border voteBorder = javax.swing.BorderFactory.createLineBorder(new Color(255, 153, 51));

    // the first name is the poll question, the rest are the answers
    this.rightToLeft = Bidi.requiresBidi(this.results.names[0].toCharArray(), 0, 1);
    setTitle(this.results.names[0]);

    for (int i = 1; i < this.results.names.length; i++) {
      this.answerLabels[i] = new JLabel("<html><p><b>" + escapeHtml(this.results.names[i]) + "</b>&nbsp;");
      JLabel barLabel = new JLabel();
      this.barSizes[i] = new Dimension(0, 20);
      barLabel.setBackground(voteColor);
      barLabel.setBorder(voteBorder);
      barLabel.setOpaque(true);
      this.barLabels[i] = barLabel;

      add(this.answerLabels[i]);
      add(barLabel);

      if ((i > 0) && (this.showVotes)) {
        this.voteLabels[i] = new JLabel("<html><p>");
        this.voteLabels[i].setMaximumSize(this.voteLabelMaxSize);
        add(this.voteLabels[i]);
      }

      add(new JLabel("<html><br>"));
    }

    // Right-to-left order is chosen when the question's first character needs bidirectional
    // handling. It flips every child added so far, so the button row added below keeps its own
    // orientation.
    if (this.rightToLeft) applyComponentOrientation(java.awt.ComponentOrientation.RIGHT_TO_LEFT);

    if (questions) {
      this.buttonRow = new JPanel();
      this.showResultsButton = new JButton("Show Results");
      this.closeButton = new JButton("Close Poll");
      this.buttonRow.add(this.showResultsButton);
      this.buttonRow.add(this.closeButton);
      this.buttonRow.setAlignmentX(0.0F);
      this.buttonRow.setOpaque(false);
      // FlowLayout alignment 0 lines the buttons up on the left.
      this.buttonRow.setLayout(new java.awt.FlowLayout(0));
      add(this.buttonRow);
      this.showResultsButton.addActionListener(new ShowResultsListener(this));
      this.closeButton.addActionListener(new ClosePollListener(this));
    }
    refreshBars();
  }
}
