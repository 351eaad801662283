/*
 * Integration tests for RestClient against a RestServer started once per class with port 0, whose
 * actual port is read back through getPort. Each test builds an AuthInfoModel and calls authorize
 * on a new client against that server. They cover a successful login, reads of /datasources and
 * /businessterms, a create, rename and delete of a business term, rejection with status 401 for a
 * wrong password, and login with a secret and password that contain & and =.
 */
package com.lanronia.erstudio.portal.api.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.xml.DOMConfigurator;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.resource.ResourceException;

import server.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class RestClientTest {
	
	private static RestServer server;
	private String connectUrl = "http://localhost:" + server.getPort();
	private RestClient client;
	
	@BeforeClass
	public static void startServer() throws IOException {
		server = RestServer.start(0, "stubs/auth.properties");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setup() {
		// Loads log4j settings from log4j.xml, resolved against the working directory, before
		// every test.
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
		// The listing is only printed; this test checks nothing beyond the absence of exceptions.
		JSONObject jObj = this.client.getResource("/businessterms");
		prettyPrint(jObj.toJSONString());
		String newTermJson = "{\"name\":\"MyTestTerm\",\"description\":\"desc\"}";
		JSONObject jsonResponse = this.client.postResource("/businessterms", newTermJson);
		// The created term sits under "businessterm"; its string form is parsed again to read the
		// id used in the rename and delete paths.
		String newTerm = jsonResponse.get("businessterm").toString();
		String newTermId = ((JSONObject) JSONValue.parse(newTerm)).get("id").toString();
		newTermJson = "{\"name\":\"MyTestTermRenamed\"}";
		this.client.putResource("/businessterms/" + newTermId, newTermJson);
		// Removes the term this test created.
		this.client.deleteResource("/businessterms/" + newTermId);
	}
	
	@Test
	public void refusedWithoutValidCredentialsOrToken() throws IOException {
		RestClient restClient = new RestClient();
		AuthInfoModel authInfo = authInfo("CLIENT_ID_PLACEHOLDER", "CLIENT_SECRET_PLACEHOLDER", "Admin", "wrong");
		// The failed login must raise a ResourceException with status 401 and must leave the
		// client marked as not authorized.
		ResourceException refused = assertThrows(ResourceException.class, () -> restClient.authorize(connectUrl, authInfo));
		assertEquals(401, refused.getStatus().getCode());
		assertFalse(restClient.isAuthorized());

		// A request made after the failed login must also be refused with 401.
		refused = assertThrows(ResourceException.class, () -> restClient.getResource("/businessterms"));
		assertEquals(401, refused.getStatus().getCode());
	}

	@Test
	public void secretWithFormCharactersAuthorizes() throws IOException {
		Path account = Files.createTempFile("account", ".properties");
		// & and = separate fields and values in form encoding, so these values check that the
		// credentials reach the server intact.
		Files.writeString(account, "CLIENT_ID=id\nCLIENT_SECRET=a&b=c\nUSERNAME=Admin\nPASSWORD=p=w&d\n");
		// A separate server with its own account file keeps the shared server's credentials
		// unchanged.
		RestServer secretServer = RestServer.start(0, account.toString());
		try {
			RestClient restClient = new RestClient();
			restClient.authorize("http://localhost:" + secretServer.getPort(), authInfo("id", "a&b=c", "Admin", "p=w&d"));
			assertTrue(restClient.isAuthorized());
		} finally {
			secretServer.stop();
			Files.delete(account);
		}
	}

	private static AuthInfoModel authInfo(String clientId, String clientSecret, String username, String password) {
		AuthInfoModel authInfo = new AuthInfoModel();
		authInfo.setClientId(clientId);
		authInfo.setClientSecret(clientSecret);
		authInfo.setUsername(username);
		authInfo.setPassword(password);
		return authInfo;
	}

	private RestClient getClient() throws IOException {
		// JUnit creates a new instance for each test, so this cache lasts one test at most and
		// each test that calls it logs in once.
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
