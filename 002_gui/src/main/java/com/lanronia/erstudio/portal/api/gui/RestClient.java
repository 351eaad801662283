package com.lanronia.erstudio.portal.api.gui;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

public class RestClient {

	private static Logger logger = Logger.getLogger(RestClient.class);
	
	private String authToken;
	private String baseUrl;
	
	public RestClient() {
	}
	
	public void authorize(String connectUrl, AuthInfoModel authInfo) throws IOException {
		this.baseUrl = connectUrl;
		String resourceStr = String.format("%s/api/oauth/token?client_id=%s&client_secret=%s&grant_type=password&username=%s&password=%s", 
				connectUrl,
				authInfo.getClientId(),
				authInfo.getClientSecret(),
				authInfo.getUsername(),
				authInfo.getPassword());
		
		// same request with the secrets masked, for logging
		String resourceStrDebug = String.format("%s/api/oauth/token?client_id=%s&client_secret=%s&grant_type=password&username=%s&password=%s", 
				connectUrl,
				authInfo.getClientId(),
				"<SECRET>",
				authInfo.getUsername(),
				"<PASSWORD>");
		
		logger.debug("Auth request:" + resourceStrDebug);

		ClientResource resource = new ClientResource(resourceStr);
		Representation response = resource.get();
		
		Object jsonObj = JSONValue.parse(response.getText());
		
		logger.debug("Auth response received");
		
		authToken = ((JSONObject)jsonObj).get("access_token").toString();
	}

	public JSONObject getResource(String url) throws ResourceException, IOException {
		String request = getFullResourceString(url);
		
		logger.debug("Requesting URL:" + url);

		ClientResource resource = new ClientResource(request);
		String response = resource.get().getText();
		
		logger.debug("GET response:" + response);
		
		return (JSONObject) JSONValue.parse(response);
	}
	
	public JSONObject postResource(String url, String body) throws ResourceException, IOException {
		String request = getFullResourceString(url);
		
		logger.debug("Requesting URL:" + url);
		logger.debug("POST body:" + body);

		ClientResource resource = new ClientResource(request);
		
		Representation rep = new StringRepresentation(body);
		
		rep.setMediaType(MediaType.APPLICATION_JSON);
		
		String response = resource.post(rep).getText();
		
		logger.debug("POST response:" + response);
		
		return (JSONObject) JSONValue.parse(response);
	}

	public JSONObject putResource(String url, String body) throws ResourceException, IOException {
		String request = getFullResourceString(url);
		
		logger.debug("Requesting URL:" + url);
		logger.debug("PUT body:" + body);

		ClientResource resource = new ClientResource(request);
		
		Representation rep = new StringRepresentation(body);
		
		rep.setMediaType(MediaType.APPLICATION_JSON);
		
		String response = resource.put(rep).getText();
		
		logger.debug("PUT response:" + response);
		
		return (JSONObject) JSONValue.parse(response);
	}

	public JSONObject deleteResource(String url) throws ResourceException, IOException {
		String request = getFullResourceString(url);
		
		logger.debug("Requesting URL:" + url);
		
		ClientResource resource = new ClientResource(request);
		
		String response = resource.delete().getText();
		
		logger.debug("DELETE response:" + response);
		
		return (JSONObject) JSONValue.parse(response);
	}

	private String getFullResourceString(String request) {
		return String.format("%s/api/v1%s?access_token=%s", this.baseUrl, request, this.authToken);
	}

	public boolean isAuthorized() {
		if (this.authToken != null) {
			return true;
		} else {
			return false;
		}
	}
}
