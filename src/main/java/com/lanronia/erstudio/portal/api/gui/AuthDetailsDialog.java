/*
 * A Swing dialog for editing the client ID, client secret, username and password kept in an
 * AuthInfoModel. A caller sets the model with setAuthModel and calls fillFields to load its values
 * into the four text fields. OK copies the fields back into the model, hides the dialog and calls
 * connect on the APIClient given to the constructor, while Cancel only hides it. The model is
 * optional: without it OK still hides the dialog and connects, and nothing is stored.
 */
package com.lanronia.erstudio.portal.api.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class AuthDetailsDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	
	private final JPanel contentPanel = new JPanel();
	private JTextField clientIdField;
	private JTextField clientSecretField;
	private JTextField usernameField;
	private JTextField passwordField;
	/**
	 * Null until setAuthModel is called; fillFields and saveModel then skip the model entirely.
	 */
	private AuthInfoModel model;
	private APIClient application;

	public void setAuthModel(AuthInfoModel model) {
		this.model = model;
	}

	/**
	 * Only hides the dialog: typed text stays in the fields and the model keeps its old values, so
	 * reopening without fillFields shows the abandoned edits.
	 */
	private void cancel() {
		this.setVisible(false);
	}

	/**
	 * Stores the entered details and connects; does nothing while any field is empty.
	 */
	private void saveModel() {
		// If any one of the four fields is blank, OK leaves the dialog open with no message and no
		// call to connect.
		if (clientIdField.getText().isEmpty() || clientSecretField.getText().isEmpty() ||
			usernameField.getText().isEmpty() || passwordField.getText().isEmpty()) {
			return;
		}
		
		if (model != null) {
			model.setClientId(clientIdField.getText());
			model.setClientSecret(clientSecretField.getText());
			model.setUsername(usernameField.getText());
			model.setPassword(passwordField.getText());
		}
		// The dialog is hidden before connect is called.
		this.setVisible(false);
		this.application.connect();
	}

	public void fillFields() {
		if (model != null ) {
			// A null model value leaves that field's current text in place rather than clearing
			// it.
			if (model.getClientId() != null) clientIdField.setText(model.getClientId());
			if (model.getClientSecret() != null) clientSecretField.setText(model.getClientSecret());
			if (model.getUsername() != null) usernameField.setText(model.getUsername());
			if (model.getPassword() != null) passwordField.setText(model.getPassword());
		}
	}

	/**
	 * Create the dialog.
	 */
	public AuthDetailsDialog(APIClient application) {
		this.application = application;
		setTitle("Authorization Details");
		setBounds(100, 100, 453, 190);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Two columns, labels then fields, where only the field column grows with the dialog
		// width; four rows match the "cell column row" constraints below.
		contentPanel.setLayout(new MigLayout("", "[][grow]", "[][][][]"));
		{
			JLabel lblClientId = new JLabel("Client ID");
			contentPanel.add(lblClientId, "cell 0 0,alignx trailing");
		}
		{
			clientIdField = new JTextField();
			contentPanel.add(clientIdField, "cell 1 0,growx");
			clientIdField.setColumns(10);
		}
		{
			JLabel lblClientSecret = new JLabel("Client Secret");
			contentPanel.add(lblClientSecret, "cell 0 1,alignx trailing");
		}
		{
			clientSecretField = new JTextField();
			contentPanel.add(clientSecretField, "cell 1 1,growx");
			clientSecretField.setColumns(10);
		}
		{
			JLabel lblUsername = new JLabel("Username");
			contentPanel.add(lblUsername, "cell 0 2,alignx trailing");
		}
		{
			usernameField = new JTextField();
			contentPanel.add(usernameField, "cell 1 2,growx");
			usernameField.setColumns(10);
		}
		{
			JLabel lblPassword = new JLabel("Password");
			contentPanel.add(lblPassword, "cell 0 3,alignx trailing");
		}
		{
			passwordField = new JTextField();
			contentPanel.add(passwordField, "cell 1 3,growx");
			passwordField.setColumns(10);
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						saveModel();
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Makes Enter in any field act as OK, so it goes through the same empty-field
				// check in saveModel.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Cancel");
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						cancel();
					}
				});
				buttonPane.add(cancelButton);
			}
		}
	}

}
