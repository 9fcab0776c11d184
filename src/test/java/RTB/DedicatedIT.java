/*
 * Drives the launcher's dedicated-server screen through its Swing components and checks three
 * things: what it shows, what it writes to rtb/server/prefs.cs, and the command line recorded in
 * console.log. Each test opens the screen with openDedicatedScreen and changes controls on the
 * event thread. It clicks with the harness's deferred click and then polls with waitFor, because a
 * click can open a modal dialog or start a process. Controls are located by their order among
 * components of one type, by their position under a label, or by button text. Consoles are found
 * among all frames and are closed through a window-closing event, which must also shut their
 * server down before another can start.
 */
package RTB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.WindowEvent;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.Test;

public class DedicatedIT extends LauncherHarness {
	/**
	 * Relative to the working directory; tests read it before clicking Ok so they can show that a
	 * refused start leaves it byte-for-byte unchanged.
	 */
	private static final Path PREFS = Paths.get("rtb/server/prefs.cs");

	@Test
	public void mapListShowsTheChosenMapsDescriptionAndPreview() throws Exception {
		// Adds a mission that has a name but no description, so the list holds three maps and the
		// Plain case checks that the description clears to empty.
		Files.writeString(Paths.get("rtb/data/missions/plain.mis"), "new ScriptObject(MissionInfo) {\n   name = \"Plain\";\n};\n");
		openDedicatedScreen();
		JComboBox<?> maps = find(launcher.getContentPane(), JComboBox.class).get(0);
		Set<String> names = new HashSet<>();
		for (int i = 0; i < maps.getItemCount(); i++) {
			names.add(maps.getItemAt(i).toString());
		}
		// Compared as a set, so the order in which the launcher lists maps does not matter.
		assertEquals(Set.of("Island", "Plain", "Slate"), names);
		JTextArea description = find(launcher.getContentPane(), JTextArea.class).get(0);
		Component preview = null;
		// If more than one panel is titled Preview, the loop keeps the first child of the last
		// one.
		for (JPanel panel : find(launcher.getContentPane(), JPanel.class)) {
			if (panel.getBorder() instanceof TitledBorder && ((TitledBorder)panel.getBorder()).getTitle().equals("Preview")) {
				preview = panel.getComponent(0);
			}
		}
		chooseMap("Island");
		assertEquals("A small island in open water.\nBring a boat.", description.getText());
		// Island's preview paints more than one colour, while Slate's paints a single colour.
		assertFalse(paintsOneColour(preview));
		chooseMap("Slate");
		assertEquals("A flat grey plate to build on.", description.getText());
		assertTrue(paintsOneColour(preview));
		chooseMap("Plain");
		assertEquals("", description.getText());
	}

	@Test
	public void withNoMissionsFolderTheLauncherOpensAndOkSaysSo() throws Exception {
		// With the whole folder gone, the launcher must still open with an empty list, refuse Ok
		// with a dialog, leave the prefs untouched and start nothing.
		deleteTree(Paths.get("rtb/data/missions"));
		String prefs = Files.readString(PREFS);
		openDedicatedScreen();
		assertEquals(0, find(launcher.getContentPane(), JComboBox.class).get(0).getItemCount());
		click(button(launcher, "Ok"));
		assertEquals("No map was found in rtb/data/missions.", answerDialog());
		assertEquals(prefs, Files.readString(PREFS));
		assertEquals("", consoleLog());
	}

	@Test
	public void okWritesThePrefsAndStartsTheServerWithItsConsole() throws Exception {
		openDedicatedScreen();
		chooseMap("Island");
		// The fields are filled inside invokeAndWait, so the edits are on the event thread and
		// finished before the Ok click is queued.
		SwingUtilities.invokeAndWait(() -> {
			type("Server Name", "Test Server");
			((JSpinner)below("Max Players")).setValue(12);
			type("Join Password", "join");
			type("Admin Password", "admin");
			type("Motd", "Hello all");
		});
		click(button(launcher, "Ok"));
		RTBLauncher.DedicatedConsole console = console(null);
		// The name gains an [RTB] prefix, the port 28000 is written though the test never sets it,
		// and every value, including the spinner's 12, is written as a quoted string.
		assertEquals("$Pref::Server::AdminPassword = \"admin\";\n$Pref::Server::Password = \"join\";\n$Pref::Server::MaxPlayers = \"12\";\n"
				+ "$Pref::Server::Name = \"[RTB] Test Server\";\n$Pref::Server::MOTD = \"Hello all\";\n$Pref::Server::Port = \"28000\";\n", Files.readString(PREFS));
		// Exactly one launch, with the chosen map's file path, lower-case island.mis, quoted after
		// -mission.
		assertEquals("-dedicated -game rtb -mission \"rtb/data/missions/island.mis\"\n", consoleLog());
		waitFor("the main menu", () -> button(launcher, "Play RTB"));
		String shown = waitFor("the server's output", () -> text(console).contains("Server started") ? text(console) : null);
		assertTrue(shown.contains("Loading mission"));
		assertFalse(shown.contains("command.cs"));
		assertFalse(shown.contains("\n%\n"));

		// A line submitted in the console's entry field must come back with the ==> prefix once
		// the server has received it.
		JTextField entry = find(console.getContentPane(), JTextField.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			entry.setText("echo(\"hi\");");
			entry.postActionEvent();
		});
		waitFor("the typed line at the server", () -> text(console).contains("==> echo(\"hi\");"));
		close(console);
		assertTrue(launcher.isShowing());
	}

	@Test
	public void badInputAndMissingPrefsAreRefused() throws Exception {
		String prefs = Files.readString(PREFS);
		openDedicatedScreen();
		SwingUtilities.invokeAndWait(() -> {
			// Backtick and tilde are refused in both fields, each in its own dialog, the name's
			// first and then the MOTD's.
			type("Server Name", "Bad`Name");
			type("Motd", "Bad~Motd");
		});
		click(button(launcher, "Ok"));
		assertEquals("Game Name can't contain the characters ` or ~.", answerDialog());
		assertEquals("MOTD can't contain the characters ` or ~.", answerDialog());
		// An empty invokeAndWait drains the event queue, so any prefs write queued after the
		// dialogs would finish before the file is compared.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(prefs, Files.readString(PREFS));

		// With the prefs file gone, the launcher reports an error instead, starts no game and
		// stays on the dedicated screen.
		Files.delete(PREFS);
		SwingUtilities.invokeAndWait(() -> {
			type("Server Name", "Name");
			type("Motd", "Motd");
		});
		click(button(launcher, "Ok"));
		assertTrue(answerDialog().startsWith("An error occured while setting server prefrences."));
		assertEquals("", consoleLog());
		assertNotNull(button(launcher, "Ok"));
	}

	@Test
	public void aConsolePortInUseIsReported() throws Exception {
		// Holding port 1271 open makes the launcher's console port unavailable; it must say so and
		// stay on the dedicated screen.
		try (ServerSocket taken = new ServerSocket(1271)) {
			openDedicatedScreen();
			click(button(launcher, "Ok"));
			assertEquals("The launcher could not open port 1271 for the dedicated console.", answerDialog());
			assertNotNull(button(launcher, "Ok"));
		}
	}

	@Test
	public void aSecondServerStartsOnlyOnceTheConsoleIsClosed() throws Exception {
		openDedicatedScreen();
		click(button(launcher, "Ok"));
		RTBLauncher.DedicatedConsole first = console(null);
		click(waitFor("Start Dedicated", () -> button(launcher, "Start Dedicated")));
		click(waitFor("Ok", () -> button(launcher, "Ok")));
		// While the first console is still showing, a second Ok is refused.
		assertEquals("You can't have more than one dedicated server open at a time.", answerDialog());
		close(first);
		click(button(launcher, "Ok"));
		// Passing first skips the earlier console, so only a newly shown frame is accepted.
		RTBLauncher.DedicatedConsole second = console(first);
		waitFor("the second server to connect", () -> text(second).contains("Server started"));
		close(second);
	}

	private void openDedicatedScreen() throws Exception {
		startLauncher();
		click(button(launcher, "Start Dedicated"));
		waitFor("the dedicated screen", () -> button(launcher, "Ok"));
	}

	private void chooseMap(String name) throws Exception {
		JComboBox<?> maps = find(launcher.getContentPane(), JComboBox.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < maps.getItemCount(); i++) {
				if (maps.getItemAt(i).toString().equals(name)) {
					maps.setSelectedIndex(i);
				}
			}
		});
	}

	/** The control below the label of this text, in the label's grid. */
	private Component below(String label) {
		// The control one row down is the label's index plus the column count; with 2 columns, a
		// label at index 3 gives component 5. The label's parent must use GridLayout.
		for (JLabel candidate : find(launcher.getContentPane(), JLabel.class)) {
			Container grid = candidate.getParent();
			if (candidate.getText().equals(label)) {
				return grid.getComponent(Arrays.asList(grid.getComponents()).indexOf(candidate) + ((GridLayout)grid.getLayout()).getColumns());
			}
		}
		return null;
	}

	private void type(String label, String text) {
		((JTextField)below(label)).setText(text);
	}

	/** Waits for a showing Dedicated Console other than the one given. */
	private static RTBLauncher.DedicatedConsole console(RTBLauncher.DedicatedConsole other) throws Exception {
		// Returns the first showing console frame that is not other; a null other accepts any
		// console.
		return waitFor("the Dedicated Console", () -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof RTBLauncher.DedicatedConsole && frame != other && frame.isShowing()) {
					return (RTBLauncher.DedicatedConsole)frame;
				}
			}
			return null;
		});
	}

	private static String text(RTBLauncher.DedicatedConsole console) {
		return find(console.getContentPane(), JTextArea.class).get(0).getText();
	}

	/** Closes the console as its window's close box does, and waits for the server to quit. */
	private static void close(RTBLauncher.DedicatedConsole console) throws Exception {
		// The window-closing event is sent on the event thread, and the log must then show quit();
		// followed directly by Server shut down.
		SwingUtilities.invokeLater(() -> console.dispatchEvent(new WindowEvent(console, WindowEvent.WINDOW_CLOSING)));
		waitFor("the server to quit", () -> text(console).contains("==> quit();\nServer shut down"));
		assertFalse(console.isShowing());
	}
}
