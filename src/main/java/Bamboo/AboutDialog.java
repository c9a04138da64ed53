package Bamboo;

import Common.CKeys;
import Common.CPrefs;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The version, serial number and licence, and the button that deactivates this machine's key.
 */
public class AboutDialog extends JDialog {
	private static JLabel codeLabel = new JLabel();
	private static JLabel expiresLabel = new JLabel();
	private static JLabel statusLabel = new JLabel(" ");

	public AboutDialog() {
		setTitle("About " + Config.APP_NAME);

		JButton deactivate = new JButton("Deactivate");
		// The status text is set before the worker is started.
		deactivate.addActionListener(e -> {
			updateStatus("Deactivating...");
			new DeactivateWorker().execute();
		});

		JPanel panel = new JPanel(new GridLayout(0, 1, 0, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel(Config.APP_NAME + " " + Config.VERSION));
		panel.add(new JLabel("Copyright " + Config.COPYRIGHT_YEAR));
		panel.add(new JLabel("Serial Number: " + CKeys.getSerialNumber()));
		panel.add(codeLabel);
		panel.add(expiresLabel);
		panel.add(statusLabel);
		panel.add(deactivate);
		add(panel);
		// Fills the code and expiry labels from the preferences; an unset key shows
		// Config.PREF_NOTSET.
		setStatus();
		// statusLabel is static and keeps its text between dialogs, so any message left by an
		// earlier dialog is cleared here.
		updateStatus(" ");

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public static void setStatus() {
		codeLabel.setText("License Code: " + CPrefs.getStringPref(Config.PREF_LICENSECODE));
		expiresLabel.setText("Expires: " + CPrefs.getStringPref(Config.PREF_LICENSEEXPIRES));
	}

	public static void updateStatus(String status) {
		statusLabel.setText(status);
	}
}
