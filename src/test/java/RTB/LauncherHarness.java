package RTB;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;

/**
 * Runs the real RTBLauncher in the working directory that the build gives the tests (target/it), laid
 * out anew before each test like stubs/: its rtb folder and the built rtbprelauncher.jar. The
 * stand-in blockland.exe is on PATH.
 */
public abstract class LauncherHarness {
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	protected RTBLauncher launcher;

	@Before
	public void layOutGameFolder() throws Exception {
		deleteTree(Paths.get("rtb"));
		Path stubs = Paths.get(System.getProperty("stubs"));
		try (Stream<Path> files = Files.walk(stubs.resolve("rtb"))) {
			for (Path p : (Iterable<Path>)files::iterator) {
				Files.copy(p, Paths.get("").resolve(stubs.relativize(p).toString()));
			}
		}
		Files.copy(Paths.get(System.getProperty("launcherJar")), Paths.get("rtbprelauncher.jar"), StandardCopyOption.REPLACE_EXISTING);
		Files.deleteIfExists(Paths.get("console.log"));
	}

	@After
	public void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
	}

	/** Deletes this folder and all it holds, if it is there. */
	protected static void deleteTree(Path root) throws IOException {
		if (Files.exists(root)) {
			try (Stream<Path> old = Files.walk(root)) {
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	protected void startLauncher() throws Exception {
		SwingUtilities.invokeAndWait(() -> launcher = new RTBLauncher());
	}

	/** What the stand-in game wrote to console.log: one line for each time it was started. */
	protected static String consoleLog() {
		try {
			return Files.readString(Paths.get("console.log"));
		} catch (IOException e) {
			return "";
		}
	}

	protected static <T> T waitFor(String what, Supplier<T> found) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			T value = found.get();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
		}
		fail("Timed out waiting for " + what);
		return null;
	}

	protected static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : root.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container)child, type));
			}
		}
		return found;
	}

	/** The button with this text that is showing in root, or null. */
	protected static AbstractButton button(Container root, String text) {
		for (AbstractButton button : find(root, AbstractButton.class)) {
			if (button.isShowing() && text.equals(button.getText())) {
				return button;
			}
		}
		return null;
	}

	/** Clicks later on the event thread, so that a modal dialog it opens does not hold the test. */
	protected static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Waits for a message dialog, closes it with its OK button and returns its message. */
	protected static String answerDialog() throws Exception {
		JDialog dialog = waitFor("a message dialog", () -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && button((JDialog)window, "OK") != null) {
					return (JDialog)window;
				}
			}
			return null;
		});
		String message = String.valueOf(find(dialog.getContentPane(), JOptionPane.class).get(0).getMessage());
		click(button(dialog, "OK"));
		waitFor("the dialog to close", () -> !dialog.isShowing());
		return message;
	}

	/** Whether the component paints one colour only, as a loaded blank image covers it: without one it shows No Image. */
	protected static boolean paintsOneColour(Component component) throws Exception {
		BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.createGraphics();
		graphics.setClip(0, 0, image.getWidth(), image.getHeight());
		SwingUtilities.invokeAndWait(() -> component.paint(graphics));
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				if (image.getRGB(x, y) != image.getRGB(0, 0)) {
					return false;
				}
			}
		}
		return true;
	}

	/** Runs in a JVM of its own: starts the launcher as a user does and clicks Play RTB, which ends the JVM. */
	public static void main(String[] args) throws Exception {
		RTBLauncher.main(args);
		for (Frame frame : Frame.getFrames()) {
			click(button(frame, "Play RTB"));
		}
	}
}
