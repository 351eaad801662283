/*
 * Sends HTTP requests through Restlet ClientResource and parses the replies as JSON objects with
 * json-simple. authorize must come first: it records the base URL and gets an access token through
 * a password-grant form POST. Each later get, post, put or delete then builds its URL from both
 * fields and returns the parsed reply.
 */
package com.lanronia.erstudio.portal.api.gui;

import java.io.IOException;
import java.net.URLEncoder;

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

	public void authorize(String connectUrl, AuthInfoModel authInfo) throws IOException {
		// Stored before the POST, so a failed authorize still switches the base URL while the old
		// token stays.
		baseUrl = connectUrl;

		String resourceStr = String.format("%s/api/oauth/token", connectUrl);
		String formBody = String.format(
				"client_id=%s&client_secret=%s&grant_type=password&username=%s&password=%s",
				encode(authInfo.getClientId()), encode(authInfo.getClientSecret()), encode(authInfo.getUsername()),
				encode(authInfo.getPassword()));
		ClientResource resource = new ClientResource(resourceStr);
		Representation form = new StringRepresentation(formBody);
		form.setMediaType(MediaType.APPLICATION_WWW_FORM);
		Representation response = resource.post(form);
		Object jsonObj = JSONValue.parse(response.getText());
		// The response carries the access token, so it is not written to the log
		logger.debug("Authorization response received");
		// If the reply is not a JSON object or has no access_token, this throws and authToken
		// keeps its previous value.
		authToken = ((JSONObject) jsonObj).get("access_token").toString();
	}

	// Encodes a form parameter value; a missing value is sent as "null"
	private static String encode(String value) throws IOException {
		// The UTF-8 form encoding keeps a value from splitting the form body; for example "a b&c"
		// becomes "a+b%26c".
		return value == null ? "null" : URLEncoder.encode(value, "UTF-8");
	}

	public JSONObject getResource(String url) throws ResourceException, IOException {
		logger.debug("Requesting URL:" + url);
		ClientResource resource = new ClientResource(getFullResourceString(url));
		String response = resource.get().getText();
		logger.debug("get response=" + response);
		// json-simple returns null for text it cannot parse, and the cast throws when the reply is
		// a JSON array.
		return (JSONObject) JSONValue.parse(response);
	}

	public JSONObject postResource(String url, String body) throws ResourceException, IOException {
		logger.debug("Requesting URL:" + url);
		logger.debug("POST body:" + body);
		ClientResource resource = new ClientResource(getFullResourceString(url));
		Representation rep = new StringRepresentation(body);
		rep.setMediaType(MediaType.APPLICATION_JSON);
		String response = resource.post(rep).getText();
		logger.debug("post response=" + response);
		return (JSONObject) JSONValue.parse(response);
	}

	public JSONObject putResource(String url, String body) throws ResourceException, IOException {
		logger.debug("Requesting URL:" + url);
		logger.debug("PUT body:" + body);
		ClientResource resource = new ClientResource(getFullResourceString(url));
		Representation rep = new StringRepresentation(body);
		rep.setMediaType(MediaType.APPLICATION_JSON);
		String response = resource.put(rep).getText();
		logger.debug("put response=" + response);
		return (JSONObject) JSONValue.parse(response);
	}

	public JSONObject deleteResource(String url) throws ResourceException, IOException {
		logger.debug("Requesting URL:" + url);
		ClientResource resource = new ClientResource(getFullResourceString(url));
		String response = resource.delete().getText();
		logger.debug("delete response=" + response);
		return (JSONObject) JSONValue.parse(response);
	}

	private String getFullResourceString(String request) {
		return String.format("%s/api/v1%s?access_token=%s", baseUrl, request, authToken);
	}

	/**
	 * True once any authorize call has stored a token; later failed calls do not clear it.
	 */
	public boolean isAuthorized() {
		if (authToken != null) {
			return true;
		}
		return false;
	}
}
