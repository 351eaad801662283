/*
 * Plain mutable holder of four credential strings with no checks; each starts null, and
 * APIClient.showAuthDialog fills only the null ones from auth.properties.
 */
package com.lanronia.erstudio.portal.api.gui;

/**
 * Holds the authorization details entered in the AuthDetailsDialog.
 */
public class AuthInfoModel {

	/**
	 * RestClient.authorize sends a null value as the text null.
	 */
	private String clientId;
	private String clientSecret;
	private String username;
	private String password;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
