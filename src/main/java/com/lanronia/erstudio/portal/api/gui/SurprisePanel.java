package com.lanronia.erstudio.portal.api.gui;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shown in place of the response pane after GET /hellokitty. It has no art, only a greeting.
 */
public class SurprisePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public SurprisePanel() {
		add(new JLabel("Hello Kitty!"));
	}

}
