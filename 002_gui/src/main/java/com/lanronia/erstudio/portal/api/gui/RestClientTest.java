package com.lanronia.erstudio.portal.api.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;

import org.apache.log4j.xml.DOMConfigurator;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;

public class RestClientTest {
	
	private String connectUrl = "http://connect-server.example:8080";
	private RestClient client;
	
	@Before
	public void setup() {
		DOMConfigurator.configure("log4j.xml");
	}
	
	@Test
	public void authorize() throws IOException {
		getClient();
	}

	@Test
	public void testDatasources() throws IOException {
		getClient();
		this.client.getResource("/datasources");
	}
	
	@Test
	public void testTerms() throws IOException {
		getClient();
		JSONObject jObj = this.client.getResource("/businessterms");
		prettyPrint(jObj.toJSONString());
		String newTermJson = "{\"name\":\"MyTestTerm\",\"description\":\"desc\"}";
		JSONObject jsonResponse = this.client.postResource("/businessterms", newTermJson);
		String newTerm = jsonResponse.get("businessterm").toString();
		String newTermId = ((JSONObject) JSONValue.parse(newTerm)).get("id").toString();
		newTermJson = "{\"name\":\"MyTestTermRenamed\"}";
		this.client.putResource("/businessterms/" + newTermId, newTermJson);
		this.client.deleteResource("/businessterms/" + newTermId);
	}
	
	private RestClient getClient() throws IOException {
		if (client == null) {
			client = getAuthorizedClient();
		}
		return client;
	}

	private void prettyPrint(String jsonText) {
		JsonParser parser = new JsonParser();
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		JsonElement el = parser.parse(jsonText);
		String jsonString = gson.toJson(el);
		System.out.println(jsonString);
	}

	private RestClient getAuthorizedClient() throws IOException {
		RestClient restClient = new RestClient();
		AuthInfoModel authInfo = new AuthInfoModel();
		authInfo.setClientId("CLIENT_ID_PLACEHOLDER");
		authInfo.setClientSecret("CLIENT_SECRET_PLACEHOLDER");
		authInfo.setUsername("Admin");
		authInfo.setPassword("PASSWORD_PLACEHOLDER");
		
		restClient.authorize(connectUrl, authInfo);
		
		return restClient;
	}

}
