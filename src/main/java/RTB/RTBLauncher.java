/*
 * Runs a Swing launcher window that swaps between prebuilt panels: a main menu, launcher options
 * with hover help, and dedicated server settings. Starting a dedicated server follows a fixed
 * order. setServerOptions first rewrites rtb/server/prefs.cs from the form fields. A
 * DedicatedConnection thread then opens a local port, the game process starts with the chosen .mis
 * file, and a DedicatedConsole window shows the process output and sends typed lines through the
 * accepted socket. The dedicatedConsole field and the visibility of each window decide whether
 * closing one window only disposes it or exits the whole JVM.
 */
package RTB;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * The frame is its own listener for buttons, radio button hovers, the map combo box and window
 * closing, and each handler tells components apart by comparing the event source with these
 * fields.
 */
public class RTBLauncher extends JFrame implements ActionListener, ItemListener, MouseListener, WindowListener {
	/**
	 * Content pane that holds exactly one of the prebuilt panels at a time; every screen change
	 * empties it and adds the next panel.
	 */
	Container window = this.getContentPane();
	
	//Main Menu components
	private JPanel mainMenuPanel;

	private JButton playButton;
	private JButton dedicatedButton;
	private JButton addOnButton;
	private JButton optionsButton;
	
	//Add-On components
	private JPanel addOnPanel;
	
	//Options components
	private JPanel optionsPanel;
	
	private JRadioButton rtbUpdateOff;
	private JRadioButton rtbUpdateNotify;
	private JRadioButton rtbUpdateAuto;
	private ButtonGroup rtbUpdate;
	private JRadioButton modUpdateOff;
	private JRadioButton modUpdateNotify;
	private JRadioButton modUpdateAuto;
	private ButtonGroup modUpdate;
	private JRadioButton mapUpdateOff;
	private JRadioButton mapUpdateNotify;
	private JRadioButton mapUpdateAuto;
	private ButtonGroup mapUpdate;
	private JRadioButton modContentOff;
	private JRadioButton modContentNotify;
	private JRadioButton modContentAuto;
	private ButtonGroup modContent;
	private JRadioButton mapContentOff;
	private JRadioButton mapContentNotify;
	private JRadioButton mapContentAuto;
	private ButtonGroup mapContent;
	private JCheckBox internetCheck;
	private JCheckBox autoEnable;
	private JCheckBox autoNotify;
	private JCheckBox autoBackground;
	private JCheckBox checkDownloads;
	private JCheckBox ignoreDisabled;
	private JTextArea description;
	private JButton okButton;
	private JButton cancelButton;

	//Dedicated Server components
	private JPanel dedicatedPanel;

	private JComboBox dedicatedMap;
	private ImagePanel dedicatedPreview;
	private JTextArea dedicatedDescription;
	private JTextField dedicatedJoinPass;
	private JTextField dedicatedAdminPass;
	private JTextField dedicatedName;
	private JTextField dedicatedMOTD;
	private JSpinner dedicatedMaxPlayers;
	private JButton dedicatedOkButton;
	private JButton dedicatedCancelButton;
	
	/**
	 * Stays null until the first dedicated server is launched. It is then checked to block a
	 * second server and to decide between dispose and System.exit when the launcher closes.
	 */
	private DedicatedConsole dedicatedConsole;
	
	/**
	 * Every panel is built here before the window is shown, so switching screens later only swaps
	 * panels and never rebuilds them; the mission folder is therefore read once per launcher run.
	 */
	public RTBLauncher() {
		window.setLayout(new BorderLayout());
		
		buildMainMenu();
		buildOptionsMenu();
		buildAddOnMenu();
		buildDedicatedMenu();
		
		window.add(mainMenuPanel, BorderLayout.CENTER);
		
		this.setTitle("Return To Blockland version 1.045");
		this.addWindowListener(this);
		// pack sizes the frame for the main menu, and the centering below uses that size: with a
		// 1920 by 1080 monitor and a 520 by 420 frame, the corner lands at (700, 330).
		this.pack();
		
		//Get size of primary monitor
		Rectangle bounds = this.getGraphicsConfiguration().getBounds();
		//Center in primary monitor
		this.setLocation((int)((bounds.getWidth() - this.getWidth()) / 2.0), (int)((bounds.getHeight() - this.getHeight()) / 2.0));
		
		// Because resizing is off, the size that pack chose for the main menu also frames the
		// options and dedicated panels when they replace it.
		this.setResizable(false);
		this.setVisible(true);
	}
	

	public void buildMainMenu() {
		mainMenuPanel = new JPanel();
		mainMenuPanel.setLayout(new BorderLayout());

		JPanel buttonPanel = new JPanel();
		// With a nonzero row count GridLayout ignores the column count, so the three buttons added
		// below end up as one row of three equal cells.
		buttonPanel.setLayout(new GridLayout(1, 2));

		playButton = new JButton("Play RTB");
		playButton.addActionListener(this);
		dedicatedButton = new JButton("Start Dedicated");
		dedicatedButton.addActionListener(this);

		addOnButton = new JButton("Manage Add-Ons");
		optionsButton = new JButton("Launcher Options");
		optionsButton.addActionListener(this);

		buttonPanel.add(playButton);
		buttonPanel.add(dedicatedButton);
		buttonPanel.add(optionsButton);

		mainMenuPanel.add(buttonPanel, BorderLayout.SOUTH);
		// The jar: prefix makes ImagePanel read the picture from rtbprelauncher.jar rather than
		// from the file system, scaled to 512 by 384.
		mainMenuPanel.add(new ImagePanel("jar:/RTB/background.jpg", 512, 384), BorderLayout.CENTER);
	}
	
	
	/**
	 * Each radio button and check box registers the frame as mouse listener, so hovering over one
	 * fills the Info area through mouseEntered and leaving it clears the area through mouseExited.
	 */
	public void buildOptionsMenu() {
		optionsPanel = new JPanel();
		optionsPanel.setLayout(new BorderLayout());

		//-----------------
		//Update options
		//-----------------
		JPanel updatePanel = new JPanel();
		updatePanel.setLayout(new BorderLayout());
		updatePanel.setBorder(new TitledBorder("Update Options"));

		JPanel updateRadioPanel = new JPanel();
		// Four rows by three columns: the first row holds the Off, Notify and Auto headings, and
		// each later row holds one item's three buttons. The blank first label in the label column
		// keeps the names level with their button rows.
		updateRadioPanel.setLayout(new GridLayout(4, 3));

		//Build text labels
		JPanel updateLabelPanel = new JPanel();
		updateLabelPanel.setLayout(new GridLayout(4, 1));
		updateRadioPanel.add(new JLabel("Off", JLabel.CENTER));
		updateRadioPanel.add(new JLabel("Notify", JLabel.CENTER));
		updateRadioPanel.add(new JLabel("Auto", JLabel.CENTER));
		updateLabelPanel.add(new JLabel(""));
		updateLabelPanel.add(new JLabel("  RTB Base"));
		updateLabelPanel.add(new JLabel("  Mod Snippets"));
		updateLabelPanel.add(new JLabel("  Maps"));

		//Build Radio buttons
		rtbUpdateOff = new JRadioButton();
		rtbUpdateOff.setHorizontalAlignment(JRadioButton.CENTER);
		rtbUpdateOff.addMouseListener(this);
		updateRadioPanel.add(rtbUpdateOff);
		rtbUpdateNotify = new JRadioButton();
		rtbUpdateNotify.setHorizontalAlignment(JRadioButton.CENTER);
		rtbUpdateNotify.addMouseListener(this);
		updateRadioPanel.add(rtbUpdateNotify);
		rtbUpdateAuto = new JRadioButton();
		rtbUpdateAuto.setHorizontalAlignment(JRadioButton.CENTER);
		rtbUpdateAuto.addMouseListener(this);
		updateRadioPanel.add(rtbUpdateAuto);
		// The group makes the three buttons mutually exclusive; none is selected until the user
		// clicks one, since no initial selection is set.
		rtbUpdate = new ButtonGroup();
		rtbUpdate.add(rtbUpdateOff);
		rtbUpdate.add(rtbUpdateNotify);
		rtbUpdate.add(rtbUpdateAuto);

		modUpdateOff = new JRadioButton();
		modUpdateOff.setHorizontalAlignment(JRadioButton.CENTER);
		modUpdateOff.addMouseListener(this);
		updateRadioPanel.add(modUpdateOff);
		modUpdateNotify = new JRadioButton();
		modUpdateNotify.setHorizontalAlignment(JRadioButton.CENTER);
		modUpdateNotify.addMouseListener(this);
		updateRadioPanel.add(modUpdateNotify);
		modUpdateAuto = new JRadioButton();
		modUpdateAuto.setHorizontalAlignment(JRadioButton.CENTER);
		modUpdateAuto.addMouseListener(this);
		updateRadioPanel.add(modUpdateAuto);
		modUpdate = new ButtonGroup();
		modUpdate.add(modUpdateOff);
		modUpdate.add(modUpdateNotify);
		modUpdate.add(modUpdateAuto);

		mapUpdateOff = new JRadioButton();
		mapUpdateOff.setHorizontalAlignment(JRadioButton.CENTER);
		mapUpdateOff.addMouseListener(this);
		updateRadioPanel.add(mapUpdateOff);
		mapUpdateNotify = new JRadioButton();
		mapUpdateNotify.setHorizontalAlignment(JRadioButton.CENTER);
		mapUpdateNotify.addMouseListener(this);
		updateRadioPanel.add(mapUpdateNotify);
		mapUpdateAuto = new JRadioButton();
		mapUpdateAuto.setHorizontalAlignment(JRadioButton.CENTER);
		mapUpdateAuto.addMouseListener(this);
		updateRadioPanel.add(mapUpdateAuto);
		mapUpdate = new ButtonGroup();
		mapUpdate.add(mapUpdateOff);
		mapUpdate.add(mapUpdateNotify);
		mapUpdate.add(mapUpdateAuto);

		updatePanel.add(updateLabelPanel, BorderLayout.WEST);
		updatePanel.add(updateRadioPanel, BorderLayout.CENTER);

		//----------------
		//Content options
		//----------------
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.setBorder(new TitledBorder("New Content Options"));

		JPanel contentRadioPanel = new JPanel();
		// Same layout as the update grid, with one heading row and two item rows.
		contentRadioPanel.setLayout(new GridLayout(3, 3));

		//Build text labels
		JPanel contentLabelPanel = new JPanel();
		contentLabelPanel.setLayout(new GridLayout(3, 1));
		contentRadioPanel.add(new JLabel("Off", JLabel.CENTER));
		contentRadioPanel.add(new JLabel("Notify", JLabel.CENTER));
		contentRadioPanel.add(new JLabel("Auto", JLabel.CENTER));
		contentLabelPanel.add(new JLabel(""));
		contentLabelPanel.add(new JLabel("  Mod Snippets"));
		contentLabelPanel.add(new JLabel("  Maps"));

		//Build radio buttons
		modContentOff = new JRadioButton();
		modContentOff.setHorizontalAlignment(JRadioButton.CENTER);
		modContentOff.addMouseListener(this);
		contentRadioPanel.add(modContentOff);
		modContentNotify = new JRadioButton();
		modContentNotify.setHorizontalAlignment(JRadioButton.CENTER);
		modContentNotify.addMouseListener(this);
		contentRadioPanel.add(modContentNotify);
		modContentAuto = new JRadioButton();
		modContentAuto.setHorizontalAlignment(JRadioButton.CENTER);
		modContentAuto.addMouseListener(this);
		contentRadioPanel.add(modContentAuto);
		modContent = new ButtonGroup();
		modContent.add(modContentOff);
		modContent.add(modContentNotify);
		modContent.add(modContentAuto);

		mapContentOff = new JRadioButton();
		mapContentOff.setHorizontalAlignment(JRadioButton.CENTER);
		mapContentOff.addMouseListener(this);
		contentRadioPanel.add(mapContentOff);
		mapContentNotify = new JRadioButton();
		mapContentNotify.setHorizontalAlignment(JRadioButton.CENTER);
		mapContentNotify.addMouseListener(this);
		contentRadioPanel.add(mapContentNotify);
		mapContentAuto = new JRadioButton();
		mapContentAuto.setHorizontalAlignment(JRadioButton.CENTER);
		mapContentAuto.addMouseListener(this);
		contentRadioPanel.add(mapContentAuto);
		mapContent = new ButtonGroup();
		mapContent.add(mapContentOff);
		mapContent.add(mapContentNotify);
		mapContent.add(mapContentAuto);

		contentPanel.add(contentLabelPanel, BorderLayout.WEST);
		contentPanel.add(contentRadioPanel, BorderLayout.CENTER);
		
		//----------
		//Info Panel
		//----------
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BorderLayout());
		infoPanel.setBorder(new TitledBorder("Info"));
		
		// Disabled so the user cannot focus or edit it, with the disabled text color set to black
		// so the hover help still reads as normal text on the frame's background.
		description = new JTextArea("");
		description.setEditable(false);
		description.setEnabled(false);
		description.setLineWrap(true);
		description.setWrapStyleWord(true);
		description.setBackground(this.getBackground());
		description.setDisabledTextColor(Color.BLACK);
		infoPanel.add(description);

		//--------------------------
		//Stuff Panel Into Top Panel
		//---------------------------
		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BorderLayout());
		leftPanel.add(updatePanel, BorderLayout.NORTH);
		leftPanel.add(contentPanel, BorderLayout.SOUTH);
		
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new GridLayout(1, 2));
		topPanel.add(leftPanel);
		topPanel.add(infoPanel);
		
		optionsPanel.add(topPanel, BorderLayout.NORTH);
		
	
		
		//---------------------------
		//Build Misc options panel
		//---------------------------
		JPanel miscPanel = new JPanel();
		miscPanel.setLayout(new BorderLayout());
		miscPanel.setBorder(new TitledBorder("Misc"));
		
		JPanel miscOptionsPanel = new JPanel();
		// Six rows, one per check box row added below, with no gaps so the rows sit tightly
		// together.
		miscOptionsPanel.setLayout(new GridLayout(6, 1, 0, 0));
			JPanel internetRow = new JPanel();
			internetRow.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
			internetCheck = new JCheckBox();
			internetCheck.addMouseListener(this);
			JLabel internetLabel = new JLabel("Warn if unable to connect to update server.");
			internetRow.add(internetCheck);
			internetRow.add(internetLabel);
			miscOptionsPanel.add(internetRow);
			JPanel enableRow = new JPanel();
			enableRow.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
			autoEnable = new JCheckBox();
			autoEnable.addMouseListener(this);
			JLabel enableLabel = new JLabel("Enable content that is automatically downloaded.");
			enableRow.add(autoEnable);
			enableRow.add(enableLabel);
			miscOptionsPanel.add(enableRow);
			JPanel backgroundRow = new JPanel();
			backgroundRow.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
			autoBackground = new JCheckBox();
			autoBackground.addMouseListener(this);
			JLabel backgroundLabel = new JLabel("Auto update in background.");
			backgroundRow.add(autoBackground);
			backgroundRow.add(backgroundLabel);
			miscOptionsPanel.add(backgroundRow);
			JPanel notifyRow = new JPanel();
			notifyRow.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
			autoNotify = new JCheckBox();
			autoNotify.addMouseListener(this);
			JLabel notifyLabel = new JLabel("Notify when new content is installed.");
			notifyRow.add(autoNotify);
			notifyRow.add(notifyLabel);
			miscOptionsPanel.add(notifyRow);
			JPanel downloadsRow = new JPanel();
			downloadsRow.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
			checkDownloads = new JCheckBox();
			checkDownloads.addMouseListener(this);
			JLabel downloadsLabel = new JLabel("Check downloads folder for manually downloaded content.");
			downloadsRow.add(checkDownloads);
			downloadsRow.add(downloadsLabel);
			miscOptionsPanel.add(downloadsRow);
			JPanel ignoreRow = new JPanel();
			ignoreRow.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
			ignoreDisabled = new JCheckBox();
			ignoreDisabled.addMouseListener(this);
			JLabel ignoreLabel = new JLabel("Ignore updates for disabled mod snippets.");
			ignoreRow.add(ignoreDisabled);
			ignoreRow.add(ignoreLabel);
			miscOptionsPanel.add(ignoreRow);
		miscPanel.add(miscOptionsPanel, BorderLayout.NORTH);
		
		optionsPanel.add(miscPanel, BorderLayout.CENTER);
		
		
		//---------------------
		//Build ok/cancle bar
		//---------------------
		JPanel okCancelPanel = new JPanel();
		// The grid gives Ok and Cancel equal widths, and the right-aligned FlowLayout around it
		// keeps the pair at its preferred size in the bottom right corner.
		okCancelPanel.setLayout(new GridLayout(1, 2, 5, 0));
		
		okButton = new JButton("Ok");
		okButton.addActionListener(this);
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		
		okCancelPanel.add(okButton);
		okCancelPanel.add(cancelButton);
		
		//Put ok/cancel panel in a panel as a box
		JPanel buttonBarPanel = new JPanel();
		buttonBarPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonBarPanel.add(okCancelPanel);
		
		//Add ok/cancle bar
		optionsPanel.add(buttonBarPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * Maps come from the .mis files present in rtb/data/missions when the launcher is constructed;
	 * files added later only appear after a restart.
	 */
	public void buildDedicatedMenu() {
		dedicatedPanel = new JPanel();
		dedicatedPanel.setLayout(new BorderLayout());
		
		//-----------------------
		//Server Map Settings
		//-----------------------
		JPanel mapSettingsPanel = new JPanel();
		mapSettingsPanel.setLayout(new BorderLayout());
		
		JPanel mapInfoPanel = new JPanel();
		mapInfoPanel.setLayout(new BorderLayout());
		
		//Build Maps Combo Box
		String[] missionNames = new File("rtb/data/missions").list(new MissionFilter());
		// A missing missions folder gives no maps, as an empty one does
		if (missionNames == null) {
			missionNames = new String[0];
		}
		// Each Map parses its own mission file in its constructor, so a folder with many missions
		// is read in full here. The list order is whatever File.list returns.
		Map[] maps = new Map[missionNames.length];
		for (int i = 0; i < maps.length; i++) {
			maps[i] = new Map(missionNames[i]);
		}
		JPanel mapSelectPanel = new JPanel();
		mapSelectPanel.setLayout(new BorderLayout());
		// The combo box shows each entry through Map.toString, which is the mission name found in
		// the file, not the file name.
		dedicatedMap = new JComboBox(maps);
		dedicatedMap.addItemListener(this);
		mapSelectPanel.setBorder(new TitledBorder("Map"));
		mapSelectPanel.add(dedicatedMap, BorderLayout.CENTER);
		
		//Build Description
		dedicatedDescription = new JTextArea("");
		dedicatedDescription.setEditable(false);
		dedicatedDescription.setEnabled(false);
		dedicatedDescription.setLineWrap(true);
		dedicatedDescription.setWrapStyleWord(true);
		dedicatedDescription.setBackground(this.getBackground());
		dedicatedDescription.setDisabledTextColor(Color.BLACK);
		dedicatedDescription.setBorder(new TitledBorder("Description"));
		// A non-empty array makes the combo box select its first entry, and the description and
		// preview come from that entry. With no .mis file both stay empty.
		if (maps.length > 0) {
			dedicatedDescription.setText(((Map)dedicatedMap.getSelectedItem()).getDescription());
		}
		
		//Build preview image
		JPanel previewPanel = new JPanel();
		previewPanel.setLayout(new BorderLayout());
		previewPanel.setBorder(new TitledBorder("Preview"));
		// For an entry whose file is castle.mis the preview path is
		// rtb/data/missions/previews/castle.png. With no maps the path is too short for the jar
		// prefix test in setImage, so the panel keeps no image and shows its placeholder text.
		dedicatedPreview = new ImagePanel(maps.length > 0 ? "rtb/data/missions/previews/" + ((Map)dedicatedMap.getSelectedItem()).getPreview() + ".png" : "", 250, 188);
		previewPanel.add(dedicatedPreview, BorderLayout.CENTER);
		
		//Stuff map preferences into main panel
		mapInfoPanel.add(mapSelectPanel, BorderLayout.NORTH);
		mapInfoPanel.add(dedicatedDescription, BorderLayout.CENTER);
		mapSettingsPanel.add(mapInfoPanel, BorderLayout.CENTER);
		mapSettingsPanel.add(previewPanel, BorderLayout.EAST);

		//-----------------------
		//Server Options
		//-----------------------
		dedicatedJoinPass = new JTextField();
		dedicatedAdminPass = new JTextField();
		dedicatedName = new JTextField("1.045 Server");
		dedicatedMOTD = new JTextField("Welcome to RTB Version 1.045");
		// Starts at 4 players and only allows whole numbers from 1 to 64 in steps of 1.
		dedicatedMaxPlayers = new JSpinner(new SpinnerNumberModel(4, 1, 64, 1));
		
		JPanel serverOptionsPanel = new JPanel();
		serverOptionsPanel.setLayout(new BorderLayout());
		serverOptionsPanel.setBorder(new TitledBorder("Server Options"));
			JPanel serverFieldsPanel = new JPanel();
			// Four rows by two columns, so each pair of labels sits directly above its pair of
			// fields.
			serverFieldsPanel.setLayout(new GridLayout(4, 2, 5, 5));
				serverFieldsPanel.add(new JLabel("Server Name"));
				serverFieldsPanel.add(new JLabel("Max Players"));
				serverFieldsPanel.add(dedicatedName);
				serverFieldsPanel.add(dedicatedMaxPlayers);
				serverFieldsPanel.add(new JLabel("Join Password"));
				serverFieldsPanel.add(new JLabel("Admin Password"));
				serverFieldsPanel.add(dedicatedJoinPass);
				serverFieldsPanel.add(dedicatedAdminPass);
			JPanel motdPanel = new JPanel();
			motdPanel.setLayout(new GridLayout(2, 1, 5, 5));
				motdPanel.add(new JLabel("Motd"));
				motdPanel.add(dedicatedMOTD);
			serverOptionsPanel.add(motdPanel, BorderLayout.SOUTH);
			serverOptionsPanel.add(serverFieldsPanel, BorderLayout.CENTER);
		
		//---------------------
		//Build ok/cancle bar
		//---------------------
		JPanel dedicatedButtonsPanel = new JPanel();
		dedicatedButtonsPanel.setLayout(new GridLayout(1, 2, 5, 0));
		
		dedicatedOkButton = new JButton("Ok");
		dedicatedOkButton.addActionListener(this);
		dedicatedCancelButton = new JButton("Cancel");
		dedicatedCancelButton.addActionListener(this);
		
		dedicatedButtonsPanel.add(dedicatedOkButton);
		dedicatedButtonsPanel.add(dedicatedCancelButton);
		
		JPanel dedicatedButtonBar = new JPanel();
		dedicatedButtonBar.setLayout(new FlowLayout(FlowLayout.RIGHT));
		dedicatedButtonBar.add(dedicatedButtonsPanel);
		
		dedicatedPanel.add(mapSettingsPanel, BorderLayout.NORTH);
		dedicatedPanel.add(serverOptionsPanel, BorderLayout.CENTER);
		dedicatedPanel.add(dedicatedButtonBar, BorderLayout.SOUTH);
	}
	
	public void buildAddOnMenu() {
		
	}
	
	public static void main(String[] args) {
		new RTBLauncher();
	}

	/**
	 * Handles every button on all three screens. Each branch either starts a process or swaps the
	 * content pane and then calls validate and repaint, so the new panel is laid out and drawn.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == playButton) {
			try {
				// exec starts the game from the working directory and does not wait for it; the
				// launcher only decides how to close itself.
				Runtime.getRuntime().exec("blockland.exe -game rtb");
				//if the dedicated server console is open, then make sure that
				//it doesn't force the launcher to stay open by making sure the
				//launchers window is closed
				if (dedicatedConsole != null && dedicatedConsole.isVisible()) {
					this.dispose();
				} else {
					// With no visible console nothing else needs the JVM, so it exits. The dispose
					// branch above leaves the JVM running for the console window.
					System.exit(0);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (e.getSource() == optionsButton) {
			// removeAll followed by add is the screen switch used throughout: validate lays out
			// the new panel inside the fixed frame size, and repaint clears what the old panel
			// drew.
			window.removeAll();
			window.add(optionsPanel, BorderLayout.CENTER);
			this.validate();
			this.repaint();
		} else if (e.getSource() == dedicatedButton) {
			window.removeAll();
			window.add(dedicatedPanel, BorderLayout.CENTER);
			this.validate();
			this.repaint();
		} else if (e.getSource() == okButton) {
			window.removeAll();
			window.add(mainMenuPanel, BorderLayout.CENTER);
			this.validate();
			this.repaint();
		} else if (e.getSource() == cancelButton) {
			window.removeAll();
			window.add(mainMenuPanel, BorderLayout.CENTER);
			this.validate();
			this.repaint();
		} else if (e.getSource() == dedicatedOkButton) {
			try {
				// A console that is still visible means a server from this launcher is running, so
				// a second launch is refused before any input is checked.
				if (dedicatedConsole != null && dedicatedConsole.isVisible()) {
					JOptionPane.showMessageDialog(this, "You can't have more than one dedicated server open at a time.", "RTB", JOptionPane.ERROR_MESSAGE);
				} else {
					//Validate input -----------------------------------
					
					boolean valid = true;
					//Check that there is a map to start
					if (dedicatedMap.getSelectedItem() == null) {
						// The selection is null only when the combo box is empty, that is, when no
						// .mis file was found.
						valid = false;
						JOptionPane.showMessageDialog(this, "No map was found in rtb/data/missions.", "Input Error", JOptionPane.ERROR_MESSAGE);
					}
					//Check Max Players input
					int maxPlayers = ((Number)dedicatedMaxPlayers.getValue()).intValue();
					// The spinner model already holds the value between 1 and 64, so this check
					// repeats the same bounds on the value read back from it.
					if (maxPlayers < 1 || maxPlayers > 64) {
						valid = false;
						JOptionPane.showMessageDialog(this, "Max Players needs to be an integer between 1 and 64 inclusive.", "Input Error", JOptionPane.ERROR_MESSAGE);
					}
					//Make sure no fields contain forbidden characters
					if (dedicatedJoinPass.getText().indexOf("`") > -1 || dedicatedJoinPass.getText().indexOf("~") > -1) {
						// Each check runs even after an earlier one fails, so several bad fields
						// produce several dialogs in turn before the launch is skipped.
						valid = false;
						JOptionPane.showMessageDialog(this, "Join Password can't contain the characters ` or ~.", "Input Error", JOptionPane.ERROR_MESSAGE);
					}
					if (dedicatedAdminPass.getText().indexOf("`") > -1 || dedicatedAdminPass.getText().indexOf("~") > -1) {
						valid = false;
						JOptionPane.showMessageDialog(this, "Admin Password can't contain the characters ` or ~.", "Input Error", JOptionPane.ERROR_MESSAGE);
					}
					if (dedicatedName.getText().indexOf("`") > -1 || dedicatedName.getText().indexOf("~") > -1) {
						valid = false;
						JOptionPane.showMessageDialog(this, "Game Name can't contain the characters ` or ~.", "Input Error", JOptionPane.ERROR_MESSAGE);
					}
					if (dedicatedMOTD.getText().indexOf("`") > -1 || dedicatedMOTD.getText().indexOf("~") > -1) {
						valid = false;
						JOptionPane.showMessageDialog(this, "MOTD can't contain the characters ` or ~.", "Input Error", JOptionPane.ERROR_MESSAGE);
					}
					
					
					//Launch Dedicated Server
					if (valid) {
						//Set server prefrences if they are valid
						if (setServerOptions()) {
							//Open a server connection for the dedicated console before starting blockland
							DedicatedConnection connection = new DedicatedConnection();
							// The listener thread starts before the game process so the port can
							// be open by the time the game tries to connect.
							connection.start();
							// A one second pause gives run time to create the server socket before
							// exec starts the game; an interruption here ends up in the catch
							// below.
							Thread.sleep(1000);
							
							System.out.println("start blockland.");
							
							//Start Blockland
							Process process = Runtime.getRuntime().exec("blockland.exe -dedicated -game rtb -mission \"rtb/data/missions/" + ((Map)dedicatedMap.getSelectedItem()).getFileName() + "\"");
							// The console constructor waits in getOutputStream until the game
							// process has connected on port 1271, so this call does not return
							// before that connection exists. It throws if the port could not be
							// opened.
							dedicatedConsole = new DedicatedConsole(this, process.getInputStream(), process.getErrorStream(), connection);
							
							//Take us back to the main menu
							window.removeAll();
							// Once the console window exists the launcher goes back to its main
							// menu, and the server keeps running under the console.
							window.add(mainMenuPanel, BorderLayout.CENTER);
							this.validate();
							this.repaint();
						} else {
							// Reached when setServerOptions returns false, which happens whenever
							// reading or writing the prefs files throws.
							JOptionPane.showMessageDialog(this, "An error occured while setting server prefrences.  This might have been caused by a missing or corrupt server/perfs.cs file.", "Dedicated Server Error", JOptionPane.ERROR_MESSAGE);
						}
					}
				}
				
			} catch (Exception ex) {
				// Any exception in the launch sequence is shown with its message, including the
				// IOException from the console constructor when the port could not be opened.
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this, ex.getMessage(), "Dedicated Server Error", JOptionPane.ERROR_MESSAGE);
			}
		} else if (e.getSource() == dedicatedCancelButton) {
			window.removeAll();
			window.add(mainMenuPanel, BorderLayout.CENTER);
			this.validate();
			this.repaint();
		}
	}
	
	/**
	 * Copies rtb/server/prefs.cs line by line into rtb/server/temp.cs, replacing the quoted value
	 * on lines that name a known setting, then puts the copy in place of the original. It returns
	 * true on success and false if any step throws, such as a missing prefs file.
	 */
	private boolean setServerOptions() {
		try {
			int maxPlayers = ((Number)dedicatedMaxPlayers.getValue()).intValue();
			
			File prefsFile = new File("rtb/server/prefs.cs");
			File tempFile = new File("rtb/server/temp.cs");
			BufferedReader reader = new BufferedReader(new FileReader(prefsFile));
			PrintStream out = new PrintStream(tempFile);
			
			// Each line is tested against the keywords in turn, and only the first match rewrites
			// it, so a line holding two keywords gets the value of the earlier test.
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				//Order matters: "AdminPassword" must be matched before "Password"
				if (line.indexOf("AdminPassword") > -1) {
					// Keeps everything up to and including the first quote and appends the new
					// value: with Admin Password set to abc, a line `$Pref::Server::AdminPassword
					// = "old";` becomes `$Pref::Server::AdminPassword = "abc";`.
					out.println(line.substring(0, line.indexOf("\"") + 1) + dedicatedAdminPass.getText() + "\";");
				} else if (line.indexOf("Password") > -1) {
					out.println(line.substring(0, line.indexOf("\"") + 1) + dedicatedJoinPass.getText() + "\";");
				} else if (line.indexOf("MaxPlayers") > -1) {
					// The spinner value is written as plain digits inside the quotes; 16 gives `=
					// "16";`.
					out.println(line.substring(0, line.indexOf("\"") + 1) + maxPlayers + "\";");
				} else if (line.indexOf("Name") > -1) {
					// The server name always gets an "[RTB] " prefix, so a name of Fun Server is
					// written as "[RTB] Fun Server".
					out.println(line.substring(0, line.indexOf("\"") + 1) + "[RTB] " + dedicatedName.getText() + "\";");
				} else if (line.indexOf("MOTD") > -1) {
					out.println(line.substring(0, line.indexOf("\"") + 1) + dedicatedMOTD.getText() + "\";");
				} else {
					// Lines with no matching keyword are copied unchanged, so the rest of the
					// prefs file keeps its content and order.
					out.println(line);
				}
			}
			
			reader.close();
			out.close();
			// Both streams are closed first so the temp file is complete; the old prefs file is
			// then deleted and the temp file renamed to its name.
			prefsFile.delete();
			tempFile.renameTo(prefsFile);
			
			return true;
		} catch (Exception e) {
		e.printStackTrace();
			// The stack trace goes to standard error, and the caller shows the user a dialog for
			// the false result.
			return false;
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Each of the fifteen radio buttons gets its own help text in the Info area; the check boxes
	 * also send enter events, but no branch matches them, so the area keeps whatever it held.
	 */
	public void mouseEntered(MouseEvent e) {
		if (e.getSource() == rtbUpdateOff) {
			description.setText("This option will turn off auto notification and installation of updates to RTB.\n\nNote:  If your version of RTB becomes out of date, you may not be able to join some games untill you download and install the latest update.");
		} else if (e.getSource() == rtbUpdateNotify) {
			description.setText("This option will check for updates to RTB and will notify you if an update is available.  If an update is available, you will be given the option to install or ignore the update each time you start RTB until the update is installed.");
		} else if (e.getSource() == rtbUpdateAuto) {
			description.setText("This option will check for updates to RTB and automatically install them when you first start RTB.");
		} else if (e.getSource() == modUpdateOff) {
			description.setText("This option will turn off auto notification and installation of updates to installed mods snippets.");
		} else if (e.getSource() == modUpdateNotify) {
			description.setText("This option will check for updates to installed mod snippets and will notify you if an update is available.  If an update is available, you will be given the option to install or ignore the update each time you start RTB until the update is installed.");
		} else if (e.getSource() == modUpdateAuto) {
			description.setText("This option will check for updates to installed mod snippets and automatically install them when you first start RTB.");
		} else if (e.getSource() == mapUpdateOff) {
			description.setText("This option will turn off auto notification and installation of updates to installed maps.");
		} else if (e.getSource() == mapUpdateNotify) {
			description.setText("This option will check for updates to installed maps and will notify you if an update is available.  If an update is available, you will be given the option to install or ignore the update each time you start RTB until the update is installed.");
		} else if (e.getSource() == mapUpdateAuto) {
			description.setText("This option will check for updates to installed maps and automatically install them when you first start RTB.");
		} else if (e.getSource() == modContentOff) {
			description.setText("This option will turn off auto notification and installation of new mods snippets.");
		} else if (e.getSource() == modContentNotify) {
			description.setText("This option will check for new mod snippets and will notify you if any are available.  If there are mod snippets available, you will be given the option to install or ignore them when you start RTB.\n\nNote:  You will only be notified once.  If you wish to install at a later date, you can always view new content in the mod snippet browser.");
		} else if (e.getSource() == modContentAuto) {
			description.setText("This option will check for new mod snippets and automatically install them when you first start RTB.");
		} else if (e.getSource() == mapContentOff) {
			description.setText("This option will turn off auto notification and installation of new maps.");
		} else if (e.getSource() == mapContentNotify) {
			description.setText("This option will check for new maps and will notify you if any are available.  If there are maps available, you will be given the option to install or ignore them when you start RTB.\n\nNote:  You will only be notified once.  If you wish to install at a later date, you can always view new content in the map browser.");
		} else if (e.getSource() == mapContentAuto) {
			description.setText("This option will check for new maps and automatically install them when you first start RTB.");
		}
	}

	/**
	 * Any component registered with this listener clears the help text when the mouse leaves it,
	 * check boxes included.
	 */
	public void mouseExited(MouseEvent e) {
		description.setText("");
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * JComboBox sends one event for the item deselected and one for the item selected. Both read
	 * the current selection, so the description and preview end up set for the new map.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == dedicatedMap) {
			dedicatedDescription.setText(((Map)dedicatedMap.getSelectedItem()).getDescription());
			// The preview path is built the same way as at construction, from the preview base
			// name plus .png.
			dedicatedPreview.setImage("rtb/data/missions/previews/" + ((Map)dedicatedMap.getSelectedItem()).getPreview() + ".png");
			repaint();
		}
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	/**
	 * Disposing only the launcher lets a running console keep the JVM alive; without a visible
	 * console, closing the launcher exits the program.
	 */
	public void windowClosing(WindowEvent e) {
		//If the dedicated server console is open, then only dispose the launcher
		//otherwise, dispose of both launcher and console
		if (dedicatedConsole != null && dedicatedConsole.isVisible()) {
			this.dispose();
		} else {
			System.exit(0);
		}
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	/**
	 * Fixed size panel that draws a scaled image over a centered "No Image" text, so the text
	 * shows only where no image covers it.
	 */
	private class ImagePanel extends JPanel {
		private int width;
		private int height;
		private Image image;
		
		public ImagePanel(String path, int width, int height) {
			this.width = width;
			this.height = height;
			
			// Minimum, preferred and maximum size are all the same, so layouts treat the panel as
			// a fixed width by height box.
			this.setMinimumSize(new Dimension(this.width, this.height));
			this.setPreferredSize(new Dimension(this.width, this.height));
			this.setMaximumSize(new Dimension(this.width, this.height));

			setImage(path);
		}
		
		/**
		 * Replaces the current image. A path starting with jar:/ is read as an entry of
		 * rtbprelauncher.jar in the working directory; any other path is read as a file. Every
		 * image is scaled to the panel's width and height.
		 */
		public void setImage(String path) {
			try {
				// A path shorter than five characters makes substring throw, which the catch turns
				// into no image.
				if (path.substring(0, 5).equals("jar:/")) {
					JarFile jar = new JarFile("rtbprelauncher.jar");
					// The entry name is the path after the prefix, so jar:/RTB/background.jpg
					// reads entry RTB/background.jpg.
					image = ImageIO.read(jar.getInputStream(jar.getEntry(path.substring(5)))).getScaledInstance(width, height, Image.SCALE_SMOOTH);
					jar.close();
						
				} else {
					image = ImageIO.read(new File(path)).getScaledInstance(width, height, Image.SCALE_SMOOTH);
				}
			} catch (Exception e) {
				// Any failure, whether a missing file, an unreadable format or a missing jar
				// entry, leaves the panel with no image rather than stopping the caller.
				image = null;
			}
		}
		
		/**
		 * The placeholder text is drawn first and the image second, so a loaded image, scaled to
		 * the full panel size, covers the text completely.
		 */
		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			FontMetrics fontMetrics = graphics.getFontMetrics();
			Rectangle clipBounds = graphics.getClipBounds();
			// Centers the text in the clip area: with a 250 wide clip and 50 wide text, x is 100,
			// and y is half of the clip height plus the font height.
			graphics.drawString("No Image", (int)(clipBounds.getWidth() - fontMetrics.stringWidth("No Image")) / 2, (int)(clipBounds.getHeight() + fontMetrics.getHeight()) / 2);
			graphics.drawImage(image, 0, 0, null);
		}
	}
	
	/**
	 * Accepts names whose text from the last dot onward is exactly .mis, compared case
	 * sensitively.
	 */
	private class MissionFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			try {
				// castle.mis passes, castle.MIS and castle.mis.bak do not, and a name with no dot
				// makes substring(-1) throw, which returns false.
				if (name.substring(name.lastIndexOf('.')).equals(".mis")) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	/**
	 * Holds one mission file's name, display name, description and preview base name, all read
	 * once in the constructor.
	 */
	private class Map {
		private String fileName;
		private String name = "";
		private String description = "";
		private String preview;
		public Map(String fileName) {
			this.fileName = fileName;
			// The preview base name is the file name without its last extension, so castle.mis
			// gives castle.
			preview = fileName.substring(0, fileName.lastIndexOf('.'));
			
			try {
				//Read through file to get MissionInfo block
				BufferedReader reader = new BufferedReader(new FileReader(new File("rtb/data/missions/" + fileName)));
				String line = reader.readLine();
				boolean inMissionInfo = false;
				boolean done = false;
				while (line != null && !done) {
					// Matching is on the trimmed line start, so indentation is ignored, but the
					// text must begin exactly with new ScriptObject(MissionInfo).
					if (line.trim().indexOf("new ScriptObject(MissionInfo)") == 0) {
						inMissionInfo = true;
					}
					
					if (inMissionInfo) {
						if (line.trim().indexOf("name") == 0) {
							// Takes the text between the first and last double quote, so `name =
							// "Castle Siege";` gives Castle Siege.
							name = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
						}
						if (line.trim().indexOf("desc0") == 0) {
							description = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
						}
						// Stops reading at the block's closing line so later lines that start with
						// name or desc0 are not picked up.
						if (line.trim().indexOf("};") == 0) {
							done = true;
						}
					}	
					line = reader.readLine();
				}
				reader.close();
			} catch (Exception e) {
				// Both start empty, so a line that is missing or not read before the failure
				// leaves its value empty.
			}

			// Turns each literal backslash n in the stored text into a real line break for the
			// description area.
			description = description.replace("\\n", "\n");
		}
		
		public String getFileName() { return fileName; }
		public String getName() { return name; }
		public String getDescription() { return description; }
		public String getPreview() { return preview; }
		
		/**
		 * The combo box uses this for display, so a mission without a name line shows as an empty
		 * entry.
		 */
		public String toString() { return name; }
	}
	
	/**
	 * Background thread that waits for one incoming connection on the fixed port and exposes that
	 * socket's output stream as the command channel for the console.
	 */
	private class DedicatedConnection extends Thread {
		// Volatile, so that the loop in getOutputStream sees the write from run().
		private volatile OutputStream output;
		
		public DedicatedConnection() {}
		
		/**
		 * Blocks the caller, here the console constructor on the event thread, until the stream is
		 * available or the thread has ended. Called before start, isAlive is false, so it throws
		 * at once.
		 */
		public OutputStream getOutputStream() throws IOException {
			System.out.println("Recieved Request for blockland connection");
			// Spins until run() has accepted a connection and set output, or has ended without
			// one because the port could not be opened or accepted on.
			while (output == null && isAlive()) {}
			if (output == null) {
				throw new IOException("The launcher could not open port 1271 for the dedicated console.");
			}
			System.out.println("Connection for blockland given");
			return output;
		}
		
		/**
		 * Runs once per launch: opens the port, blocks in accept until the first client connects,
		 * then publishes the stream. Any exception is printed and ends the thread, which
		 * getOutputStream reports as a failure.
		 */
		public void run() {
			try {

				System.out.println("Open connection");
				// The port is fixed, and the game process is expected to connect to it. Only the
				// first accepted connection is used as the command channel, so the port is freed
				// for the next server once it is accepted.
				ServerSocket serverSocket = new ServerSocket(1271);
				System.out.println("get connection");
				// accept blocks this thread, not the interface, until the game process or another
				// local client connects.
				Socket clientSocket = serverSocket.accept();
				// Closing the listening socket does not close the accepted socket, whose stream
				// remains usable.
				serverSocket.close();
				System.out.println("get stream");
				output = clientSocket.getOutputStream();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Window for one running server: two threads copy the process's standard output and error into
	 * the text area, and lines typed into the entry field are written to the command socket.
	 */
	public class DedicatedConsole extends JFrame implements ActionListener, WindowListener {
		private PrintStream output;
		private BufferedReader input;
		private BufferedReader error;
		private JTextArea console = new JTextArea();
		private JScrollPane scrollPane;
		private JScrollBar scrollBar;
		private JTextField entry;
		
		private RTBLauncher launcher;
		
		public DedicatedConsole(RTBLauncher parent, InputStream processOutput, InputStream processError, DedicatedConnection connection) throws IOException {
			console.setEditable(false);
			entry = new JTextField();
			entry.addActionListener(this);
			
			// The vertical scroll bar is kept so the reader threads can check and move the scroll
			// position.
			scrollPane = new JScrollPane(console, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			scrollBar = scrollPane.getVerticalScrollBar();
			
			input = new BufferedReader(new InputStreamReader(processOutput));
			error = new BufferedReader(new InputStreamReader(processError));
			// PrintStream wraps the socket stream so commands can be written with println; this
			// call waits until the connection exists.
			output = new PrintStream(connection.getOutputStream());
			launcher = parent;
			
			this.setTitle("Dedicated Console");
			this.addWindowListener(this);
			Container contentPane = this.getContentPane();
			contentPane.setLayout(new BorderLayout());
			contentPane.add(scrollPane, BorderLayout.CENTER);
			contentPane.add(entry, BorderLayout.SOUTH);
			
			this.setSize(400, 400);
			
			// One reader thread per process stream, both appending to the same text area, so
			// output and error lines interleave in arrival order.
			new InputListen(console, input).start();
			new InputListen(console, error).start();
			
			this.setVisible(true);
		}

		/**
		 * Enter sends the typed line to the command socket and clears the field; an empty field
		 * sends nothing.
		 */
		public void actionPerformed(ActionEvent event) {
			if (event.getSource() == entry && !entry.getText().equals("")) {
				output.println(entry.getText());
				entry.setText("");
			}
		}
		
		/**
		 * Reads one process stream line by line and appends each line that isFiltered keeps to the
		 * console text area.
		 */
		public class InputListen extends Thread {
			private JTextArea console;
			private BufferedReader input;
			
			public InputListen(JTextArea console, BufferedReader input) {
				this.console = console;
				this.input = input;
			}
			
			public void run() {
				// Any non-null start value lets the loop begin. At end of stream readLine returns
				// null, isFiltered then throws on trim, the empty catch swallows it, and the loop
				// condition ends the thread.
				String s = "blah";
				while (s != null) {
					try {
						s = input.readLine();
						if (!isFiltered(s)) {
							//Keep following the output only if already scrolled to the bottom
							if (scrollBar.getMaximum() == scrollBar.getValue() + scrollPane.getViewportBorderBounds().getHeight()) {
								// The view counts as at the bottom when the maximum equals the
								// scroll value plus the viewport height: a maximum of 1000, a
								// viewport height of 300 and a value of 700 match.
								console.append("\n" + s);
								// The short pause lets the text area grow before the scroll bar
								// maximum is read again.
								Thread.sleep(50);
								// Moves the view to the new bottom so the newest line stays
								// visible; when the user has scrolled up, the branch below appends
								// without moving the view.
								scrollBar.setValue(scrollBar.getMaximum() - (int)scrollPane.getViewportBorderBounds().getHeight());
							} else {
								console.append("\n" + s);
							}
						}
					} catch (Exception e) {
					}
				}
			}
		}
		
		/**
		 * Drops blank lines, lines that are only %, and the two messages about compiling or
		 * loading rtb/command.cs; every other line is shown.
		 */
		private boolean isFiltered(String s) {
			if (s.trim().equals("")) {
				return true;
			}
			if (s.trim().equals("%")) {
				return true;
			} else
			if (s.trim().equals("Compiling rtb/command.cs...")) {
				return true;
			} else
			if (s.trim().equals("Loading compiled script rtb/command.cs.")) {
				return true;
			} else {
				return false;
			}
		}

		public void windowActivated(WindowEvent event) {
		}

		public void windowClosed(WindowEvent event) {
		}

		public void windowClosing(WindowEvent event) {
			// Before the window goes away the text quit(); is written to the command socket as a
			// console command.
			output.println("quit();");
			//If the launcher is open, then only close the console
			//otherwise, dispose of both windows
			if (launcher != null && launcher.isVisible()) {
				// A launcher that is still visible keeps the JVM running, so only this window is
				// disposed. If the launcher was disposed earlier, isVisible is false, and closing
				// the console exits the program.
				this.dispose();
			} else {
				System.exit(0);
			}
		}

		public void windowDeactivated(WindowEvent event) {
		}

		public void windowDeiconified(WindowEvent event) {
		}

		public void windowIconified(WindowEvent event) {
		}

		public void windowOpened(WindowEvent event) {
		}
	}
}
