/*
 * Builds a Swing window for calling a REST server by hand and runs each call through one shared
 * RestClient, which keeps the base URL and token between calls. The constructor's order matters:
 * log4j is configured first, defaults are read from auth.properties, the list model is built, and
 * only then does initialize() lay out the frame around that model. Connect! opens a dialog seeded
 * with those defaults, and connect() asks RestClient to authorize before GO! is enabled.
 * Double-clicking a path copies it into the URL field, and GO! sends the chosen method, showing
 * the JSON reply indented or an error text.
 */
package com.lanronia.erstudio.portal.api.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.json.simple.JSONObject;

public class APIClient {

	private static Logger logger = Logger.getLogger(APIClient.class);

	private JFrame mainFrame;
	private JTextField baseURL;

	/**
	 * Created when the field is declared so that attachListHandler, which runs before
	 * initialize(), can style the list and add its listener before the frame exists.
	 */
	private JList list = new JList();
	private DefaultListModel actionsModel;

	private JTextField restUrlTextField;

	private JEditorPane requestEditorPane;
	private JEditorPane responseEditorPane;
	private JScrollPane requestScrollPane;
	private JScrollPane responseScrollPane;
	private JPanel easterPanel;
	/**
	 * True while the surprise panel is in the response scroll pane instead of the response editor;
	 * the next GO! puts the editor back.
	 */
	private boolean displayingEasterEgg;

	private JButton goButton;

	/**
	 * One model is kept across dialog openings, so values entered earlier survive and defaults
	 * only fill fields that are still null.
	 */
	private AuthInfoModel authDetails = new AuthInfoModel();

	/**
	 * Holds the four method buttons; the selected button's action command is the HTTP method
	 * string read by invokeRestMethod.
	 */
	private ButtonGroup methodGroup = new ButtonGroup();

	/**
	 * These defaults come from auth.properties. They stay null when that file cannot be read or
	 * has no entries, and each one is null when the file lacks its key.
	 */
	private static String defaultClientId;
	private static String defaultClientSecret;
	private static String defaultUsername;
	private static String defaultPassword;

	private RestClient client = new RestClient();

	public APIClient() {
		// Reads log4j.xml from the working directory, before any logging below, so
		// loadDefaultAuth's messages use that configuration.
		DOMConfigurator.configure("log4j.xml");
		loadDefaultAuth();
		fillActionList();
		initialize();
	}

	private void loadDefaultAuth() {
		Properties props = new Properties();
		// The path is relative to the working directory; a missing file throws an IOException,
		// which is logged, and props stays empty.
		try (FileInputStream fis = new FileInputStream("auth.properties")) {
			props.load(fis);

		} catch (IOException ex) {
			logger.error("Error loading default authorization details", ex);
		}

		// After a failed load props is empty, so this is skipped and every default stays null.
		if (!props.isEmpty()) {
			defaultClientId = props.getProperty("CLIENT_ID");
			defaultClientSecret = props.getProperty("CLIENT_SECRET");
			defaultUsername = props.getProperty("USERNAME");
			defaultPassword = props.getProperty("PASSWORD");
		}

	}

	private void fillActionList() {

		// Entries appear in this order; the upper-case segments are placeholders the user replaces
		// with real ids in the URL field before pressing GO!.
		actionsModel = new DefaultListModel();
		actionsModel.addElement("/attributes/ATTRIBUTE_ID");
		actionsModel.addElement("/businessglossaries");
		actionsModel.addElement("/businessglossaries/GLOSSARY_ID/businessterms");
		actionsModel.addElement("/businessglossaries/BUSINESS_GLOSSARY_ID");
		actionsModel.addElement("/businessterms");
		actionsModel.addElement("/businessterms/BUSINESS_TERM_ID");
		actionsModel.addElement("/clients/CLIENT_ID");
		actionsModel.addElement("/datasources");
		actionsModel.addElement("/datasources/DATASOURCE_ID");
		actionsModel.addElement("/datasources/DATASOURCE_ID/datasourcemappings");
		actionsModel.addElement("/datasources/savedsearches");
		actionsModel.addElement("/datasources/savedsearches/SAVEDSEARCH_ID");
		actionsModel.addElement("/datasourcemappings");
		actionsModel.addElement("/datasourcemappings/DATASOURCEMAPPING_ID");
		actionsModel.addElement("/diagrams");
		actionsModel.addElement("/entities");
		actionsModel.addElement("/entities/ENTITY_ID");
		actionsModel.addElement("/entities/ENTITY_ID/attributes");
		actionsModel.addElement("/tables");
		actionsModel.addElement("/tables/TABLE_ID");
		actionsModel.addElement("/models");
		actionsModel.addElement("/models/MODEL_ID/datasourcemappings");
		actionsModel.addElement("/models/MODEL_ID/entities");
		actionsModel.addElement("/models/MODEL_ID/tables");
		actionsModel.addElement("/models/MODEL_ID/views");
		actionsModel.addElement("/views");

		attachListHandler();

	}

	private void attachListHandler() {
		list.setBackground(new Color(255, 228, 196));
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				JList list = (JList) evt.getSource();
				if (evt.getClickCount() == 2) {

					// Double-click detected
					int index = list.locationToIndex(evt.getPoint());
					restUrlTextField.setText(list.getModel().getElementAt(index).toString());

				} else if (evt.getClickCount() == 3) {

					// Triple-click detected
				}
			}
		});
	}

	private void showAuthDialog() {
		AuthDetailsDialog dialog = new AuthDetailsDialog(this);

		// Only null fields take defaults, so a username typed in an earlier opening is kept rather
		// than overwritten by the default.
		if (authDetails.getClientId() == null) {
			authDetails.setClientId(defaultClientId);
		}
		if (authDetails.getClientSecret() == null) {
			authDetails.setClientSecret(defaultClientSecret);
		}
		if (authDetails.getUsername() == null) {
			authDetails.setUsername(defaultUsername);
		}
		if (authDetails.getPassword() == null) {
			authDetails.setPassword(defaultPassword);
		}

		dialog.setAuthModel(authDetails);

		// Swing ignores the title-bar close button for this dialog.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// Called after setAuthModel so the fields are filled from the model just merged with
		// defaults.
		dialog.fillFields();
		dialog.setLocationRelativeTo(mainFrame);
		dialog.setVisible(true);
	}

	/**
	 * Package-visible and not called inside this class. On success GO! becomes usable; on any
	 * exception the user sees an error dialog, the cause is logged, and GO! keeps its previous
	 * state.
	 */
	void connect() {

		try {
			client.authorize(baseURL.getText(), authDetails);
			logger.info("Connection and authorization succesful");
			goButton.setEnabled(true);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(mainFrame, "Error getting authorization from Connect server. Please check logs.",
					"Connection Error", JOptionPane.ERROR_MESSAGE);
			logger.error("Error getting authorization from Connect server", ex);
		}

	}

	/**
	 * Re-parses the reply text with Gson and writes it back with indentation; malformed text
	 * throws, which invokeRestMethod's catch turns into the error message.
	 */
	private String prettyPrint(String jsonText) {
		JsonParser parser = new JsonParser();
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		JsonElement el = parser.parse(jsonText);
		return gson.toJson(el);
	}

	/**
	 * Runs on the event thread, so the window is blocked until the call returns. GO! is disabled
	 * for the call, and the finally re-enables it on every path, including the early return.
	 * An error is logged and replaces the previous reply in the response pane.
	 */
	private void invokeRestMethod() {
		JSONObject response;
		String requestBody;
		String restURL = restUrlTextField.getText();
		String restMethod = methodGroup.getSelection().getActionCommand();

		/**
		 * EASTER EGG!
		 */
		if (!displayingEasterEgg && "GET".equals(restMethod)
				&& "/hellokitty".equals(restURL)) {

			// The panel is created on first use and reused afterwards.
			if (easterPanel == null) {
				easterPanel = new SurprisePanel();
			}
			responseScrollPane.setViewportView(easterPanel);
			displayingEasterEgg = true;
			return;
		} else if (displayingEasterEgg) {
			responseScrollPane.setViewportView(responseEditorPane);
			displayingEasterEgg = false;
		}

		// END EASTER EGG

		goButton.setEnabled(false);
		try {
			if ("GET".equals(restMethod)) {
				// GET and DELETE send no body, so the request pane is cleared to match what was
				// sent.
				requestEditorPane.setText(null);
				response = client.getResource(restURL);

			} else if ("POST".equals(restMethod)) {
				requestBody = requestEditorPane.getText();
				response = client.postResource(restURL, requestBody);

			} else if ("PUT".equals(restMethod)) {
				requestBody = requestEditorPane.getText();
				response = client.putResource(restURL, requestBody);

			} else if ("DELETE".equals(restMethod)) {
				requestEditorPane.setText(null);
				response = client.deleteResource(restURL);

			} else {
				// Any other command sends nothing; the finally still re-enables GO!.
				return;
			}

			// A reply that is not a JSON object fails either in RestClient's cast or here on a
			// null response, and the catch shows the error text.
			responseEditorPane.setText(prettyPrint(response.toString()));

		} catch (Exception ex) {
			responseEditorPane.setText("Error invoking REST method. Please check logs.");
			logger.error(String.format("Error invoking REST method <%s> with url <%s>", restMethod,
					restURL), ex);
		} finally {
			goButton.setEnabled(true);
		}

	}

	private void initialize() {
		mainFrame = new JFrame();
		mainFrame.setTitle("Lanronia Team Server API Client");

		// pack() at the end recomputes the size from preferred sizes, so in effect only the
		// 100,100 position remains.
		mainFrame.setBounds(100, 100, 708, 433);
		mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JPanel connectPanel = new JPanel();
		connectPanel.setBorder(new BevelBorder(BevelBorder.RAISED, Color.LIGHT_GRAY, Color.DARK_GRAY, null, null));
		mainFrame.getContentPane().add(connectPanel, BorderLayout.NORTH);

		JLabel lblConnectBaseUrl = new JLabel("Connect base URL:");
		JLabel label = new JLabel("");

		baseURL = new JTextField();
		// RestClient appends "/api/oauth/token" and "/api/v1" to this value, so it is entered
		// without a trailing slash.
		baseURL.setText("http://localhost:8080");
		baseURL.setColumns(40);
		connectPanel.setLayout(new MigLayout("", "[92px][1px][86px,grow][]", "[20px]"));
		connectPanel.add(lblConnectBaseUrl, "cell 0 0,alignx left,aligny center");
		connectPanel.add(label, "cell 1 0,alignx left,aligny center");

		connectPanel.add(baseURL, "flowx,cell 2 0,alignx left,aligny top");

		JButton connectBtn = new JButton("Connect!");
		connectBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				showAuthDialog();
			}

		});
		connectPanel.add(connectBtn, "cell 3 0");

		JSplitPane splitPane = new JSplitPane();
		mainFrame.getContentPane().add(splitPane, BorderLayout.CENTER);

		JScrollPane scrollPane = new JScrollPane();
		splitPane.setLeftComponent(scrollPane);

		// actionsModel was already built by fillActionList in the constructor.
		list.setModel(actionsModel);
		scrollPane.setViewportView(list);

		JPanel rightPanel = new JPanel();
		splitPane.setRightComponent(rightPanel);
		rightPanel.setLayout(new MigLayout("", "[grow]", "[grow]"));

		JPanel callPanel = new JPanel();
		callPanel.setBackground(UIManager.getColor("Panel.background"));
		rightPanel.add(callPanel, "cell 0 0,grow");
		callPanel.setLayout(new MigLayout("", "[grow][]", "[][][grow]"));

		JRadioButton rdbtnGet = new JRadioButton("GET");
		// Starting with GET selected means methodGroup always has a selection when
		// invokeRestMethod reads it.
		rdbtnGet.setSelected(true);
		// The command is set on the button model because ButtonGroup.getSelection returns the
		// model, not the button.
		rdbtnGet.getModel().setActionCommand("GET");
		callPanel.add(rdbtnGet, "flowx,cell 0 0");

		restUrlTextField = new JTextField();
		callPanel.add(restUrlTextField, "cell 0 1,growx");
		restUrlTextField.setColumns(10);

		JRadioButton rdbtnPost = new JRadioButton("POST");
		rdbtnPost.getModel().setActionCommand("POST");
		callPanel.add(rdbtnPost, "cell 0 0");

		JRadioButton rdbtnPut = new JRadioButton("PUT");
		rdbtnPut.getModel().setActionCommand("PUT");
		callPanel.add(rdbtnPut, "cell 0 0");

		JRadioButton rdbtnDelete = new JRadioButton("DELETE");
		rdbtnDelete.getModel().setActionCommand("DELETE");
		callPanel.add(rdbtnDelete, "cell 0 0");

		goButton = new JButton("GO!");
		// Stays disabled until connect() succeeds.
		goButton.setEnabled(false);
		goButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				invokeRestMethod();
			}

		});
		callPanel.add(goButton, "cell 1 1");

		JSplitPane requestResponseSplitPane = new JSplitPane();
		requestResponseSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		callPanel.add(requestResponseSplitPane, "cell 0 2 2 1,grow");

		JPanel requestPanel = new JPanel();
		requestResponseSplitPane.setLeftComponent(requestPanel);
		requestPanel.setLayout(new MigLayout("", "[grow]", "[][grow]"));

		JLabel lblRequest = new JLabel("REQUEST");
		requestPanel.add(lblRequest, "cell 0 0");

		requestScrollPane = new JScrollPane();
		requestPanel.add(requestScrollPane, "cell 0 1,grow");

		requestEditorPane = new JEditorPane();
		// These preferred sizes drive the frame size computed by pack().
		requestEditorPane.setPreferredSize(new Dimension(500, 200));
		requestEditorPane.setFont(new Font("Tahoma", Font.BOLD, 12));
		requestEditorPane.setForeground(Color.WHITE);
		requestEditorPane.setBackground(new Color(0, 139, 139));
		requestScrollPane.setViewportView(requestEditorPane);

		JPanel responsePanel = new JPanel();
		requestResponseSplitPane.setRightComponent(responsePanel);
		responsePanel.setLayout(new MigLayout("", "[grow]", "[][grow]"));

		JLabel lblResponse = new JLabel("RESPONSE");
		responsePanel.add(lblResponse, "cell 0 0");

		responseScrollPane = new JScrollPane();
		responsePanel.add(responseScrollPane, "cell 0 1,grow");

		responseEditorPane = new JEditorPane();
		responseEditorPane.setPreferredSize(new Dimension(500, 200));
		responseEditorPane.setFont(new Font("Tahoma", Font.BOLD, 12));
		responseEditorPane.setBackground(new Color(173, 216, 230));
		responseScrollPane.setViewportView(responseEditorPane);

		// Grouping makes the four buttons mutually exclusive.
		methodGroup.add(rdbtnGet);
		methodGroup.add(rdbtnPost);
		methodGroup.add(rdbtnPut);
		methodGroup.add(rdbtnDelete);

		mainFrame.pack();
	}

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The window is built and shown on the event dispatch thread; a failure in the constructor
		// is printed and the window is not shown.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					APIClient window = new APIClient();
					window.mainFrame.setVisible(true);
				}

				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
