/*
 * Lets the user pick a ZIP file and uploads it in parts through an UploaderSendThread worker. init
 * reads host, script path and split size from applet parameters and builds a fixed-position Swing
 * form. The Start handler checks the split size and a 500 MB limit, builds the remote filename,
 * then starts the worker. While it runs, the worker calls back into log, setMaxProgress,
 * incrementProgressBar, setSpeed and statusChange. The uploaderThread field holds the current
 * worker, which the Stop and debug handlers also use.
 */
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

/**
 * The main UI applet class.
 *
 */
public class UploaderApplet extends JApplet {

	private JTextField splitSizeTextField;
	/**
	 * The worker of the most recent upload, or null before the first upload and after Stop; the
	 * stop and debug handlers act only while it is non-null.
	 */
	private UploaderSendThread uploaderThread = null;

	private JTextArea reportArea;
	private JButton buttonSelect;
	private JButton buttonStop;
	private JPanel contentPane;
	private JProgressBar progressBar;
	private JLabel speedLabel;
	private JCheckBox debugCheckBox;
	private String host;
	private String serverSideScript;

	/**
	 * Sets the initial size and name of the applet.
	 */
	public UploaderApplet() {
		this.setSize(326, 344);
		this.setName("UploaderPanel");
	}

	@Override
	public void init() {
		// Missing applet parameters fall back to defaults, so the applet still starts without any
		// page configuration.
		this.host = this.getParameter("host") == null ? "localhost" : this.getParameter("host");
		this.serverSideScript = this.getParameter("serverSideScript") == null ? "indoor/uploader.php" : this.getParameter("serverSideScript");

		this.contentPane = new JPanel();
		// With a null layout, each component added below needs its own setBounds call or it has no
		// size and is not shown.
		this.contentPane.setLayout(null);


		this.buttonSelect = new JButton();
		this.buttonSelect.setBounds(10, 10, 150, 25);
		this.buttonSelect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				UploaderApplet.this.selectButtonClicked();
			}
		});
		this.buttonSelect.setText("Start upload");
		this.contentPane.add(this.buttonSelect);

		this.buttonStop = new JButton();
		this.buttonStop.setBounds(166, 10, 150, 25);
		this.buttonStop.setText("Stop upload");
		this.buttonStop.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				UploaderApplet.this.stopButtonClicked();
			}
		});
		this.contentPane.add(this.buttonStop);

		this.progressBar = new JProgressBar();
		this.progressBar.setBounds(10, 41, 306, 25);
		this.contentPane.add(this.progressBar);

		this.splitSizeTextField = new JTextField();
		this.splitSizeTextField.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		// A missing splitSize parameter leaves the field empty, which the Start handler turns into
		// the 1024 KB default.
		this.splitSizeTextField.setText(this.getParameter("splitSize"));
		this.splitSizeTextField.setBounds(213, 293, 80, 19);
		this.contentPane.add(this.splitSizeTextField);

		final JLabel splitThresholdLabel = new JLabel();
		splitThresholdLabel.setText("Split Threshold:");
		splitThresholdLabel.setBounds(96, 295, 104, 15);
		this.contentPane.add(splitThresholdLabel);

		final JLabel kbLabel = new JLabel();
		kbLabel.setText("KB");
		kbLabel.setBounds(299, 295, 17, 15);
		this.contentPane.add(kbLabel);

		this.setContentPane(this.contentPane);

		// This runs before reportArea exists, which works only because passing false skips the
		// reportArea call in statusChange.
		this.statusChange(false);

		final JScrollPane scrollPane = new JScrollPane();
		scrollPane.setAutoscrolls(true);
		scrollPane.setBounds(10, 72, 306, 215);
		this.contentPane.add(scrollPane);

		this.reportArea = new JTextArea();
		scrollPane.setViewportView(this.reportArea);
		this.reportArea.setLineWrap(true);
		this.reportArea.setBorder(new TitledBorder(null, "Log:", TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.reportArea.setEditable(false);

		final JButton clearButton = new JButton();
		clearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				UploaderApplet.this.clearButtonClicked();
			}
		});
		clearButton.setText("clear");
		clearButton.setBounds(10, 290, 80, 19);
		this.contentPane.add(clearButton);

		final JLabel averageSpeedLabel = new JLabel();
		averageSpeedLabel.setText("Average Speed:");
		averageSpeedLabel.setBounds(96, 318, 104, 15);
		this.contentPane.add(averageSpeedLabel);

		final JLabel kbsLabel = new JLabel();
		kbsLabel.setText("KB/s");
		kbsLabel.setBounds(285, 318, 31, 15);
		this.contentPane.add(kbsLabel);

		this.speedLabel = new JLabel();
		this.speedLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		this.speedLabel.setText("0");
		this.speedLabel.setBounds(199, 318, 85, 15);
		this.contentPane.add(this.speedLabel);

		this.debugCheckBox = new JCheckBox();
		this.debugCheckBox.setText("debug");
		this.debugCheckBox.setBounds(10, 314, 64, 23);
		this.debugCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Changes only the current worker's flag; a later worker copies the checkbox state
				// when it is created.
				if (UploaderApplet.this.uploaderThread != null) {
					UploaderApplet.this.uploaderThread.setDebug(UploaderApplet.this.debugCheckBox.isSelected());
				}
			}
		});
		this.contentPane.add(this.debugCheckBox);

	}

	private void selectButtonClicked() {
		final JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle("Upload file selection");
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(final File file) {
				// Directories must be accepted so the user can browse into folders; other files
				// are shown only if their name ends in .zip, in any letter case.
				if (file.getName().toLowerCase().endsWith(".zip") || file.isDirectory()) {
					return true;
				}
				return false;
			}

			@Override
			public String getDescription() {
				return "ZIP compressed files";
			}
		});

		if (JFileChooser.CANCEL_OPTION == fileChooser.showOpenDialog(null)) {
			return;
		}

		int splitSizeKb;
		try {
			// An empty, non-numeric, zero or negative field falls back to 1024 KB, giving 1 MB parts.
			splitSizeKb = Integer.parseInt(this.splitSizeTextField.getText());
			if (splitSizeKb <= 0) {
				splitSizeKb = 1024;
			}
		} catch (final NumberFormatException e) {
			splitSizeKb = 1024;
		}

		// The limit is 524,288,000 bytes, computed in long arithmetic; a larger file stops here
		// before any worker is created.
		if (fileChooser.getSelectedFile().length() > 1024L * 1024L * 500L) {
			JOptionPane.showMessageDialog(null, "File-size mustn't exceed 500MB!");
			return;
		}

		// The remote name is the username parameter (or "unknown"), an underscore and the local
		// name; umlauts and sharp s become two-letter forms, so "bär.zip" becomes
		// "unknown_baer.zip".
		String filename = this.getParameter("username") == null ? "unknown" : this.getParameter("username");
		filename += "_" + fileChooser.getSelectedFile().getName();
		filename = filename.replace("ü", "ue");
		filename = filename.replace("ö", "oe");
		filename = filename.replace("ä", "ae");
		filename = filename.replace("Ü", "Ue");
		filename = filename.replace("Ö", "Oe");
		filename = filename.replace("Ä", "Ae");
		filename = filename.replace("ß", "ss");

		// The size is converted from KB to bytes here, so 2048 in the field gives 2,097,152-byte
		// parts.
		this.uploaderThread = new UploaderSendThread(this, fileChooser.getSelectedFile(), filename, this.host, this.serverSideScript, splitSizeKb * 1024);
		this.uploaderThread.setDebug(this.debugCheckBox.isSelected());
		this.uploaderThread.execute();
		// Switching to upload mode clears the log and progress; the worker switches back by
		// calling statusChange(false) when it finishes.
		this.statusChange(true);
	}

	/**
	 * Sets the speed display label.
	 *
	 * @param avSpeed
	 *            measured in bytes per second
	 */
	public void setSpeed(final double avSpeed) {
		// Integer division after the cast truncates, so 153,900 bytes per second is shown as 150
		// KB/s.
		this.speedLabel.setText(Integer.toString((int) (avSpeed / 1024)));
	}

	private void stopButtonClicked() {
		if (this.uploaderThread == null) {
			return;
		}
		// The worker checks this flag before reading each part, so the part being sent still
		// finishes. Clearing the field afterwards makes a second Stop do nothing.
		this.uploaderThread.cancelUpload();
		this.uploaderThread = null;
	}

	private void clearButtonClicked() {
		this.reportArea.setText("");
	}

	/**
	 * Logs the given string to the user UI.
	 *
	 * @param string
	 */
	public void log(final String string) {
		this.reportArea.append(string + "\n");
	}

	/**
	 * Sets the maximum progress of the progress bar to the given number of parts.
	 *
	 * @param parts
	 */
	public void setMaxProgress(final int parts) {
		this.progressBar.setMaximum(parts);
	}

	/**
	 * increments the progress bar value by one.
	 */
	public void incrementProgressBar() {
		// Called once per sent part; because the maximum equals the part count, the bar is full
		// after the last part.
		this.progressBar.setValue(this.progressBar.getValue() + 1);
	}

	/**
	 * changes the UI from "file-waiting" to "upload-in-progress" mode.
	 *
	 * @param status
	 *            if {@code true} the upload-in-progress mode will be shown
	 */
	public void statusChange(final boolean status) {
		// A pink background marks upload mode and white marks idle mode; only one of Start and
		// Stop is enabled at a time.
		this.contentPane.setBackground(status ? new Color(255, 200, 200) : Color.WHITE);
		this.buttonSelect.setEnabled(!status);
		this.buttonStop.setEnabled(status);
		if (status) {
			this.reportArea.setText("");
		}
		// The progress bar is reset in both modes, so a finished or stopped upload shows zero
		// progress.
		this.progressBar.setValue(0);
	}
}
