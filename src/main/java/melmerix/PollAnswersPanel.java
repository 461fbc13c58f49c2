package melmerix;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class	PollAnswersPanel			extends JPanel
{
	public AbstractButton[]		answerButtons = null;

	public NameList				poll;

	public ButtonGroup			buttonGroup;
	public JLabel				titleLabel;
	private JLabel				subtitleLabel;
	private JLabel				footerLabel;
	public JPanel				buttonPanel;
	JButton				okButton;

	public int			count = 0;

	public PollAnswersPanel()
		{
		super();
		buttonGroup = new ButtonGroup();
		titleLabel = new JLabel();
		subtitleLabel = new JLabel();
		footerLabel = new JLabel();
		buttonPanel = new JPanel();
		okButton = new JButton();

		this.setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));

		this.setBackground(new java.awt.Color(204, 204, 204));
		this.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.setMinimumSize(new java.awt.Dimension(200, 200));
		titleLabel.setText("<html><h2>Poll Answers Panel");
		this.add(titleLabel);

		subtitleLabel.setText("<html><br>");
		this.add(subtitleLabel);

		footerLabel.setText("<html><br>");
		this.add(footerLabel);

		buttonPanel.setLayout(new java.awt.FlowLayout(javax.swing.BoxLayout.X_AXIS));

		buttonPanel.setAlignmentX(0.0F);
		buttonPanel.setOpaque(false);
		okButton.setText("OK");
		okButton.addActionListener(new ChoiceSubmitListener(this));

		buttonPanel.add(okButton);

		this.add(buttonPanel);

		okButton.setEnabled(false);
		}

	public static String	wrapHtml(String htmlBlob, String tag)
								{
								return "<html><" + tag + ">"
								+ htmlBlob.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
								+ "</" + tag + "></html>";
								}
}
