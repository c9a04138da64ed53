/*
 * Builds the main window. It shows the web server's address and whether the server started, the
 * stored licence code and expiry, and the last error. Its buttons open About, log or delete the
 * registrations, and quit. Once the window is visible, the constructor updates the database and
 * starts a KeyWorker and a RegistrationWorker. keyLabel and errorLabel are static, so other code
 * can update them through updateKey and statusError. Both Quit and closing the window stop the
 * database before the program exits.
 */
package Bamboo;

import Common.CDatabase;
import Common.CNetwork;
import Common.CPrefs;

import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The operator's window: the server, the licence and the last error, with the buttons for the
 * registrations. It starts the key check and the registration uploads.
 */
public class StatusWindow extends JFrame {
	private static JLabel keyLabel = new JLabel();
	private static JLabel errorLabel = new JLabel(" ");

	public StatusWindow() {
		super(Config.APP_NAME + " " + Config.VERSION);

		String address = "http://" + CNetwork.getIPAddress() + ":" + Bamboo_2.ws.port + "/";
		// Both the text and the colour follow serverRunning, which WebServer sets only after
		// connect succeeds.
		JLabel serverLabel = new JLabel("Server: " + address + (Bamboo_2.serverRunning ? " (running)" : " (not running)"));
		serverLabel.setForeground(Bamboo_2.serverRunning ? Config.GREEN : Config.RED);
		errorLabel.setForeground(Config.RED);
		updateKey();

		JButton about = new JButton("About");
		about.addActionListener(e -> new AboutDialog());
		JButton log = new JButton("Log registrations");
		log.addActionListener(e -> CDatabase.logRegistrationTable());
		JButton delete = new JButton("Delete registrations");
		delete.addActionListener(e -> {
			// Deletion needs an explicit Yes; No or closing the confirm box leaves the
			// registrations in place.
			if (JOptionPane.showConfirmDialog(this, "Delete all registrations?", Config.APP_NAME, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				CDatabase.deleteDB();
			}
		});
		JButton quit = new JButton("Quit");
		quit.addActionListener(e -> quit());

		JPanel buttons = new JPanel();
		buttons.add(about);
		buttons.add(log);
		buttons.add(delete);
		buttons.add(quit);
		JPanel panel = new JPanel(new GridLayout(0, 1, 0, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(serverLabel);
		panel.add(keyLabel);
		panel.add(errorLabel);
		panel.add(buttons);
		add(panel);

		// The close box does not end the program by itself; it goes through quit() so the database
		// is stopped first.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				quit();
			}
		});
		pack();
		setLocationRelativeTo(null);
		setVisible(true);

		// These run after setVisible, so the window is already on screen while the database update
		// and the workers start.
		CDatabase.updateDB();
		new KeyWorker().execute();
		new RegistrationWorker().execute();
	}

	public static void updateKey() {
		keyLabel.setText("License: " + CPrefs.getStringPref(Config.PREF_LICENSECODE) + " / Expires: " + CPrefs.getStringPref(Config.PREF_LICENSEEXPIRES));
	}

	// Called from worker threads too.
	public static void statusError(String message) {
		// Swing labels are to be changed on the event thread, so the new text is queued there
		// rather than set from the calling thread.
		SwingUtilities.invokeLater(() -> errorLabel.setText(message));
	}

	/**
	 * The database is stopped first because System.exit ends the JVM and never returns.
	 */
	private static void quit() {
		CDatabase.stopDB();
		System.exit(0);
	}
}
