/*
 * Shows the terms of use in a wrapped, read-only text area with Accept and Decline. Accept stores
 * the current version under PREF_TERMSOFUSE, closes the dialog and calls Bamboo_2.start, so the
 * program goes on only after acceptance. Decline exits at once.
 */
package Bamboo;

import Common.CPrefs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The terms of use, shown at start until this version's terms are accepted.
 */
public class TOUDialog extends JDialog {

	public TOUDialog() {
		// A null owner lets the dialog appear without a parent window.
		super((Frame) null, Config.APP_NAME + " - Terms of Use");

		JTextArea terms = new JTextArea("By using " + Config.APP_NAME + " you agree to use it only to let your customers find, "
				+ "view and register for their own photos, to keep the details they leave private and to use them only "
				+ "as they agreed to, and that the software is provided as it is, without warranty of any kind.", 6, 40);
		terms.setLineWrap(true);
		terms.setWrapStyleWord(true);
		terms.setEditable(false);

		JButton accept = new JButton("Accept");
		accept.addActionListener(e -> {
			CPrefs.setStringPref(Config.PREF_TERMSOFUSE, Config.VERSION);
			dispose();
			Bamboo_2.start();
		});
		JButton decline = new JButton("Decline");
		decline.addActionListener(e -> System.exit(0));

		JPanel buttons = new JPanel(new FlowLayout());
		buttons.add(accept);
		buttons.add(decline);
		add(terms, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		// Closing the window only disposes the dialog: nothing is stored and Bamboo_2.start is not
		// called.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
