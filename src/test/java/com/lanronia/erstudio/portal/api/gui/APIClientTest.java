/*
 * Tests the client end to end over HTTP against a local RestServer, which is started once per
 * class with the credentials from auth.properties, while each test gets a fresh APIClient and
 * window. Private fields of the client and dialog are reached by reflection, buttons by their text
 * in the component tree, and windows by scanning those that are showing. Swing state is mostly
 * read and changed inside invokeAndWait, often through onEdt, so each assertion sees what the
 * clicked handlers left.
 */
package com.lanronia.erstudio.portal.api.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import server.RestServer;

/**
 * Drives the main window as its user does, against the stand-in server; needs a display (xvfb-run).
 */
public class APIClientTest {

	/**
	 * Resolved against the working directory, the same file APIClient.loadDefaultAuth opens, so
	 * the tests must run where stubs/auth.properties also resolves.
	 */
	private static final Path AUTH_FILE = Paths.get("auth.properties");
	/**
	 * Set only when start created the file, so stop deletes only a file it made and leaves an
	 * existing one in place.
	 */
	private static boolean authFileWritten;
	private static Properties account = new Properties();
	private static RestServer server;
	private static APIClient client;

	@BeforeClass
	public static void start() throws Exception {
		// The dialog's defaults come from auth.properties in the working directory; the server
		// accepts the same account.
		if (!Files.exists(AUTH_FILE)) {
			Files.copy(Paths.get("stubs/auth.properties"), AUTH_FILE);
			authFileWritten = true;
		}
		try (FileInputStream in = new FileInputStream(AUTH_FILE.toFile())) {
			account.load(in);
		}
		// Port 0 picks a free port, and openWindow points baseURL at getPort() instead of the 8080
		// default.
		server = RestServer.start(0, AUTH_FILE.toString());
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		if (authFileWritten) {
			Files.delete(AUTH_FILE);
		}
	}

	@Before
	public void openWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			client = new APIClient();
			clientField(JFrame.class, "mainFrame").setVisible(true);
			clientField(JTextField.class, "baseURL").setText("http://localhost:" + server.getPort());
		});
	}

	@After
	public void closeWindow() throws Exception {
		// dispose does not trigger EXIT_ON_CLOSE, which acts only on a close request from the
		// window, so the JVM survives for the next test.
		SwingUtilities.invokeAndWait(() -> clientField(JFrame.class, "mainFrame").dispose());
	}

	@Test
	public void mainOpensTheWindow() throws Exception {
		APIClient.main(new String[0]);
		// main's invokeLater task was queued before this invokeAndWait task, so the second frame
		// already exists; the filter skips the frame openWindow built.
		JFrame frame = onEdt(() -> (JFrame) window(each -> each instanceof JFrame && each != clientField(JFrame.class, "mainFrame")));
		assertEquals("Lanronia Team Server API Client", frame.getTitle());
		assertNotNull(button(frame, "Connect!"));
		assertFalse(button(frame, "GO!").isEnabled());
		assertTrue(button(frame, "GET").isSelected());
		assertEquals("http://localhost:8080", onEdt(() -> ((JTextField) find(frame.getContentPane().getComponents(),
				JTextField.class::isInstance)).getText()));
		assertEquals(26, onEdt(() -> clientField(JList.class, "list").getModel().getSize()).intValue());
		assertTrue(Logger.getLogger(RestClient.class).isDebugEnabled());
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	public void connectAuthorizesWithTheDialogValues() throws Exception {
		AbstractButton goButton = clientField(AbstractButton.class, "goButton");
		AuthDetailsDialog dialog = openAuthDialog();
		assertEquals(account.getProperty("CLIENT_ID"), dialogField(dialog, "clientIdField").getText());
		assertEquals(account.getProperty("PASSWORD"), dialogField(dialog, "passwordField").getText());

		// The error dialog is modal, so OK is pressed later and the test closes the dialog.
		SwingUtilities.invokeLater(() -> {
			dialogField(dialog, "passwordField").setText("wrong");
			button(dialog, "OK").doClick();
		});
		// Polls up to 100 times, 100 ms apart; onEdt still runs meanwhile because a modal dialog
		// keeps pumping events while connect waits on it. If no dialog shows, error stays null and
		// the next line throws.
		JDialog error = null;
		for (int tries = 0; error == null && tries < 100; tries++) {
			Thread.sleep(100);
			error = (JDialog) onEdt(() -> window(each -> each instanceof JDialog
					&& "Connection Error".equals(((JDialog) each).getTitle())));
		}
		SwingUtilities.invokeAndWait(error::dispose);
		assertFalse(onEdt(goButton::isEnabled));

		AuthDetailsDialog again = openAuthDialog();
		// showAuthDialog fills only null fields, so the password typed on the first try comes back
		// instead of the file default.
		assertEquals("wrong", dialogField(again, "passwordField").getText());
		// invokeAndWait would hang here if a modal error dialog opened, so this step also relies
		// on none being shown for an empty username.
		SwingUtilities.invokeAndWait(() -> {
			dialogField(again, "passwordField").setText(account.getProperty("PASSWORD"));
			dialogField(again, "usernameField").setText("");
			button(again, "OK").doClick();
		});
		assertTrue(onEdt(again::isShowing));
		assertFalse(onEdt(goButton::isEnabled));

		SwingUtilities.invokeAndWait(() -> {
			dialogField(again, "usernameField").setText(account.getProperty("USERNAME"));
			button(again, "OK").doClick();
		});
		assertFalse(onEdt(again::isShowing));
		assertTrue(onEdt(goButton::isEnabled));
	}

	@Test
	public void aKeyMissingFromAuthPropertiesLeavesOnlyItsFieldEmpty() throws Exception {
		// The original bytes are written back in finally, right after the new window has read
		// them, so later tests and stop see the file unchanged.
		byte[] saved = Files.readAllBytes(AUTH_FILE);
		try {
			// One key keeps props non-empty, so loadDefaultAuth reassigns all four static defaults
			// and the three absent ones become null, replacing earlier values.
			Files.write(AUTH_FILE, ("CLIENT_ID=" + account.getProperty("CLIENT_ID")).getBytes());
			// Rebuilds the window so its constructor rereads the file; the @After method later
			// disposes this new window.
			closeWindow();
			openWindow();
		} finally {
			Files.write(AUTH_FILE, saved);
		}
		AuthDetailsDialog dialog = openAuthDialog();
		assertEquals(account.getProperty("CLIENT_ID"), dialogField(dialog, "clientIdField").getText());
		assertEquals("", dialogField(dialog, "passwordField").getText());
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	@Test
	public void doubleClickCopiesTheEntry() throws Exception {
		assertEquals("/businessterms", onEdt(() -> {
			JList list = clientField(JList.class, "list");
			Rectangle cell = list.getCellBounds(4, 4);
			// Click count 2 selects the double-click branch, and the point two pixels inside the
			// cell makes locationToIndex return 4.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					cell.x + 2, cell.y + 2, 2, false));
			return clientField(JTextField.class, "restUrlTextField").getText();
		}));
	}

	@Test
	public void goSendsEachMethodAndShowsTheReply() throws Exception {
		connect();
		JsonObject posted = send("POST", "/businessterms", "{\"name\":\"Term\"}");
		assertEquals("Term", posted.get("name").getAsString());
		String item = "/businessterms/" + posted.get("id").getAsString();

		assertEquals(posted, send("GET", item, "{\"ignored\":true}"));
		assertEquals("", onEdt(() -> clientField(JEditorPane.class, "requestEditorPane").getText()));

		JsonObject renamed = send("PUT", item, "{\"name\":\"Renamed\"}");
		assertEquals("Renamed", renamed.get("name").getAsString());
		assertEquals(posted.get("id"), renamed.get("id"));

		// DELETE returns the removed item, so it equals the last PUT reply; the GET that follows
		// then fails because the item is gone.
		assertEquals(renamed, send("DELETE", item, "{\"ignored\":true}"));
		assertEquals("", onEdt(() -> clientField(JEditorPane.class, "requestEditorPane").getText()));

		// A refused call is logged and its error replaces the last reply; GO! comes back.
		assertEquals("Error invoking REST method. Please check logs.", pressGo("GET", item, ""));
		assertTrue(onEdt(() -> clientField(AbstractButton.class, "goButton").isEnabled()));
	}

	@Test
	public void helloKittyShowsTheSurprisePanelUntilTheNextGo() throws Exception {
		connect();
		JScrollPane responseScrollPane = clientField(JScrollPane.class, "responseScrollPane");
		pressGo("GET", "/hellokitty", "");
		assertTrue(onEdt(() -> responseScrollPane.getViewport().getView()) instanceof SurprisePanel);
		// With displayingEasterEgg set, this press first restores the editor pane and then sends
		// the request as usual.
		pressGo("GET", "/businessterms", "");
		assertSame(clientField(JEditorPane.class, "responseEditorPane"), onEdt(() -> responseScrollPane.getViewport().getView()));
	}

	/**
	 * Presses GO! and returns the businessterm that the response pane shows, pretty-printed.
	 */
	private static JsonObject send(String method, String url, String request) throws Exception {
		String response = pressGo(method, url, request);
		// Gson pretty printing puts a newline and two spaces per level, so a reply of the form
		// {"businessterm": {...}} starts with this prefix.
		assertTrue(response, response.startsWith("{\n  \"businessterm\": {\n    \""));
		return JsonParser.parseString(response).getAsJsonObject().getAsJsonObject("businessterm");
	}

	private static String pressGo(String method, String url, String request) throws Exception {
		return onEdt(() -> {
			// Clicking the radio button first makes its action command the group's selection;
			// doClick runs the GO! handler before returning, so the pane already holds the reply.
			button(clientField(JFrame.class, "mainFrame"), method).doClick();
			clientField(JTextField.class, "restUrlTextField").setText(url);
			clientField(JEditorPane.class, "requestEditorPane").setText(request);
			clientField(AbstractButton.class, "goButton").doClick();
			return clientField(JEditorPane.class, "responseEditorPane").getText();
		});
	}

	private static void connect() throws Exception {
		AuthDetailsDialog dialog = openAuthDialog();
		// OK alone suffices because every field was filled from auth.properties when the dialog
		// opened.
		SwingUtilities.invokeAndWait(() -> button(dialog, "OK").doClick());
		assertTrue(onEdt(() -> clientField(AbstractButton.class, "goButton").isEnabled()));
	}

	private static AuthDetailsDialog openAuthDialog() throws Exception {
		return onEdt(() -> {
			button(clientField(JFrame.class, "mainFrame"), "Connect!").doClick();
			return (AuthDetailsDialog) window(AuthDetailsDialog.class::isInstance);
		});
	}

	private static JTextField dialogField(AuthDetailsDialog dialog, String name) {
		return field(dialog, JTextField.class, name);
	}

	private static <T> T clientField(Class<T> type, String name) {
		return field(client, type, name);
	}

	private static <T> T field(Object owner, Class<T> type, String name) {
		try {
			// getDeclaredField sees only fields declared on the owner's own class; a missing name
			// becomes an AssertionError, a field of another type a ClassCastException.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return type.cast(field.get(owner));
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	private static AbstractButton button(Container root, String text) {
		// Searches depth-first through the component tree and returns the first button whose text
		// equals the given text exactly, or null.
		return (AbstractButton) find(root.getComponents(),
				each -> each instanceof AbstractButton && text.equals(((AbstractButton) each).getText()));
	}

	private static Window window(Predicate<Window> match) {
		// Window.getWindows also lists disposed and hidden windows, so only showing ones are
		// matched, and the first match in the array wins.
		return Arrays.stream(Window.getWindows()).filter(each -> each.isShowing() && match.test(each)).findFirst().orElse(null);
	}

	private static Component find(Component[] components, Predicate<Component> match) {
		for (Component each : components) {
			Component found = match.test(each) ? each
					: each instanceof Container ? find(((Container) each).getComponents(), match) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T> T onEdt(Supplier<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		// The AtomicReference carries the result back from the event thread; an error thrown by
		// the task reaches the caller wrapped in an InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> result.set(task.get()));
		return result.get();
	}
}
