/*
 * Checks the launcher's main menu: its two buttons and its background, that Play RTB starts the
 * game with -game rtb and ends the JVM, and that the options screen shows help while a radio
 * button is hovered. It also checks that the options screen returns to the menu through either Ok
 * or Cancel. Play runs in a JVM of its own via LauncherHarness.main, because the click ends that
 * process.
 */
package RTB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MainMenuIT extends LauncherHarness {
	@Test
	public void startShowsTheMenuOverTheBackgroundFromTheJar() throws Exception {
		startLauncher();
		assertNotNull(button(launcher, "Play RTB"));
		assertNotNull(button(launcher, "Start Dedicated"));
		JPanel menu = (JPanel)launcher.getContentPane().getComponent(0);
		// The centre of the menu's BorderLayout paints a single colour, which the harness reads as
		// its loaded blank image rather than No Image.
		assertTrue(paintsOneColour(((BorderLayout)menu.getLayout()).getLayoutComponent(BorderLayout.CENTER)));
	}

	@Test
	public void playRunsTheGameAndClosesTheLauncher() throws Exception {
		// The child JVM uses this JVM's java binary and classpath, and its merged output goes to
		// play.out.
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), LauncherHarness.class.getName())
				.redirectErrorStream(true).redirectOutput(new File("play.out")).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		// Polled, because console.log may be written after the child JVM exits; it must hold
		// exactly one launch.
		waitFor("the game to start", () -> consoleLog().equals("-game rtb\n"));
	}

	@Test
	public void optionsShowHelpWhileHoveredAndOkOrCancelGoBack() throws Exception {
		startLauncher();
		// Both ways back are tried in one launcher, and each round must reach the main menu before
		// the next opens the options.
		for (String back : new String[] {"Ok", "Cancel"}) {
			click(button(launcher, "Launcher Options"));
			waitFor(back, () -> button(launcher, back));
			// The Notify radio of the RTB Base row
			Component rtbNotify = find(launcher.getContentPane(), JRadioButton.class).get(1);
			JTextArea info = find(launcher.getContentPane(), JTextArea.class).get(0);
			hover(rtbNotify, MouseEvent.MOUSE_ENTERED);
			waitFor("the help text", () -> info.getText().startsWith("This option will check for updates to RTB and will notify you"));
			hover(rtbNotify, MouseEvent.MOUSE_EXITED);
			waitFor("the help text to clear", () -> info.getText().isEmpty());
			click(button(launcher, back));
			waitFor("the main menu", () -> button(launcher, "Play RTB"));
		}
	}

	private static void hover(Component component, int id) {
		// Dispatched on the event thread at point (1,1) with no modifiers, as a real pointer
		// entering or leaving the button would be.
		SwingUtilities.invokeLater(() -> component.dispatchEvent(new MouseEvent(component, id, System.currentTimeMillis(), 0, 1, 1, 0, false)));
	}
}
