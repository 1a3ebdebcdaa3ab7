/*
 * Integration tests that build the upload applet from a parameter map, drive it through its
 * buttons and the file chooser it opens, and check its log area, colours and the files that end up
 * in the upload folder. One server process, started before all tests, writes parts and merged
 * files into a shared uploads folder, and every test uses its own file names. Helpers find
 * components by type and text in a window tree and poll conditions, because uploads run while the
 * test thread waits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test a job of ../shared/JOBS.md: the applet is created and started as its host does it and
 * driven by its own buttons, against the server stand-in from stubs/ on port 80.
 */
public class UploaderAppletTest {

	@ClassRule
	public static final TemporaryFolder FOLDER = new TemporaryFolder();
	/**
	 * Both the parts and the merged files land here.
	 */
	private static File uploads;
	private static Process server;

	@BeforeClass
	public static void startServer() throws IOException {
		uploads = FOLDER.newFolder("uploads");
		// Launches the server's source file with the same JVM as the tests, passing the uploads
		// folder as its argument.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UploadServer.java", uploads.getPath())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the server prints its first line, which it does after binding the socket;
		// readLine gives null if the process ends first.
		assertNotNull("server stand-in did not start", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Test
	public void startShowsTheWindowWithItsParameters() {
		// Parameters absent from the map come back as null from the stub.
		final UploaderApplet applet = start(Map.of("splitSize", "512"));
		assertTrue(find(applet, JButton.class, "Start upload").isEnabled());
		assertFalse(find(applet, JButton.class, "Stop upload").isEnabled());
		assertEquals("512", find(applet, JTextField.class, null).getText());
		assertEquals(Color.WHITE, applet.getContentPane().getBackground());
		for (final String text : new String[] { "clear", "debug", "Split Threshold:", "Average Speed:" }) {
			assertNotNull(text, find(applet, Component.class, text));
		}
		assertNotNull(find(applet, JProgressBar.class, null));
		// The log must start empty.
		assertEquals("", log(applet));
	}

	@Test
	public void uploadMergesTheFileUnderTheSpelledOutName() throws Exception {
		final UploaderApplet applet = start(Map.of("username", "Jürgen"));
		final byte[] content = randomFile("test.zip", 2500 * 1024);
		chooseFile(applet, new File(FOLDER.getRoot(), "test.zip"));
		// Waits for the button too, because the final log line alone does not show that the button
		// was enabled again.
		await(() -> log(applet).endsWith("Everything seems to be fine!\n") && find(applet, JButton.class, "Start upload").isEnabled());
		assertArrayEquals(content, Files.readAllBytes(new File(uploads, "Juergen_test.zip").toPath()));
		// 2500 * 1024 bytes is reported as 2500.0KB.
		assertTrue(log(applet), log(applet).startsWith("STARTING UPLOAD\nfile: 'Juergen_test.zip'\nsize: 2500.0KB\n"));
		// With the default 1024 KB threshold, 2500 KB splits into 1024 + 1024 + 452, so part 3 is
		// 452 KB and the bar's maximum is 3.
		assertTrue(log(applet).contains("...uploading part 3 having size 452.0KB\nAll sending done - waiting for answers...\ndone.\n"));
		assertEquals(3, find(applet, JProgressBar.class, null).getMaximum());
		assertEquals(Color.WHITE, applet.getContentPane().getBackground());

		// a zero threshold falls back to 1024 KB too
		randomFile("zero.zip", 2500 * 1024);
		// Set on the event thread and awaited, so the new threshold is in place before Start is
		// clicked.
		SwingUtilities.invokeAndWait(() -> find(applet, JTextField.class, null).setText("0"));
		chooseFile(applet, new File(FOLDER.getRoot(), "zero.zip"));
		// The file name is checked as well, because the first upload already left "Everything
		// seems to be fine!" at the end of the log.
		await(() -> log(applet).contains("file: 'Juergen_zero.zip'") && log(applet).endsWith("Everything seems to be fine!\n")
				&& find(applet, JButton.class, "Start upload").isEnabled());
		// The same size gives the same seed in randomFile, so zero.zip holds the same bytes as
		// test.zip.
		assertArrayEquals(content, Files.readAllBytes(new File(uploads, "Juergen_zero.zip").toPath()));
	}

	@Test
	public void tooLargeFileAndCancelAreRefused() throws Exception {
		final UploaderApplet applet = start(Map.of());
		try (RandomAccessFile huge = new RandomAccessFile(new File(FOLDER.getRoot(), "huge.zip"), "rw")) {
			// 500 MiB plus one byte, set by length without writing the content.
			huge.setLength(500L * 1024 * 1024 + 1);
		}
		chooseFile(applet, new File(FOLDER.getRoot(), "huge.zip"));
		final JOptionPane message = await(() -> showing(JOptionPane.class));
		assertEquals("File-size mustn't exceed 500MB!", message.getMessage());
		// Setting the value answers the message dialog and closes it.
		SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));

		chooseFile(applet, null);
		// Runs nothing, but returns only after the event queue has handled what cancelling posted.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(find(applet, JButton.class, "Start upload").isEnabled());
		assertEquals("", log(applet));
		// Neither a part nor a merged file may exist after the refusal.
		assertFalse(new File(uploads, "1_unknown_huge.zip").exists() || new File(uploads, "unknown_huge.zip").exists());
	}

	@Test
	public void stopEndsTheUploadAfterThePartAndReportsTheMismatch() throws Exception {
		final UploaderApplet applet = start(Map.of("splitSize", "1"));
		randomFile("stop.zip", 8 * 1024 * 1024);
		chooseFile(applet, new File(FOLDER.getRoot(), "stop.zip"));
		await(() -> log(applet).contains("...uploading part 1 "));
		// The background turns this pink while an upload runs and is white otherwise.
		assertEquals(new Color(255, 200, 200), applet.getContentPane().getBackground());
		assertFalse(find(applet, JButton.class, "Start upload").isEnabled());
		SwingUtilities.invokeAndWait(() -> find(applet, JButton.class, "Stop upload").doClick());
		// With a 1 KB threshold the 8388608-byte file is 8192 parts, so stopping after part 1
		// leaves the merged file shorter than the local one.
		await(() -> log(applet).contains("Contact me!\n8388608!=") && find(applet, JButton.class, "Start upload").isEnabled());
		final long onServer = new File(uploads, "unknown_stop.zip").length();
		assertTrue(log(applet), log(applet).contains("Upload process aborted!\nAll sending done - waiting for answers...\ndone.\n"
				+ "File-length mismatch on server! Contact me!\n8388608!=" + onServer + "\n"));
		assertTrue(onServer < 8388608);
	}

	@Test
	public void debugPrintsTheServerAnswers() throws Exception {
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The applet's debug output goes to System.out, so the test captures it here and restores
		// it in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			// checked when the upload starts
			final UploaderApplet applet = start(Map.of("splitSize", "1"));
			randomFile("debug.zip", 3 * 1024);
			find(applet, JCheckBox.class, "debug").doClick();
			chooseFile(applet, new File(FOLDER.getRoot(), "debug.zip"));
			// 3072 bytes at 1 KB per part gives three parts, and the merge answer reports all 3072
			// bytes.
			await(() -> printed.toString().contains("uploadedFileSize=3072Byte") && find(applet, JButton.class, "Start upload").isEnabled());
			assertTrue(printed.toString().contains("stored 3_unknown_debug.zip (1024 bytes)"));

			// checked while the upload runs
			find(applet, JCheckBox.class, "debug").doClick();
			randomFile("later.zip", 1024 * 1024);
			chooseFile(applet, new File(FOLDER.getRoot(), "later.zip"));
			await(() -> log(applet).contains("...uploading part 1 "));
			SwingUtilities.invokeAndWait(() -> find(applet, JCheckBox.class, "debug").doClick());
			// Debug switched on mid-upload must still print the merge answer for the 1048576-byte
			// file.
			await(() -> printed.toString().contains("uploadedFileSize=1048576Byte"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void clearEmptiesTheLog() throws Exception {
		final UploaderApplet applet = start(Map.of());
		applet.log("a line");
		SwingUtilities.invokeAndWait(() -> find(applet, JButton.class, "clear").doClick());
		assertEquals("", log(applet));
	}

	/** Creates the applet and starts it as the host does; the stub answers the applet's parameters. */
	private static UploaderApplet start(final Map<String, String> parameters) {
		final UploaderApplet applet = new UploaderApplet();
		// A dynamic proxy implements AppletStub: getParameter reads the map, and every other
		// method answers null.
		applet.setStub((AppletStub) Proxy.newProxyInstance(UploaderAppletTest.class.getClassLoader(), new Class<?>[] { AppletStub.class },
				(proxy, method, args) -> "getParameter".equals(method.getName()) ? parameters.get(args[0]) : null));
		applet.init();
		return applet;
	}

	/** Clicks Start upload and approves the given file in the chooser, or cancels it for null. */
	private static void chooseFile(final UploaderApplet applet, final File file) throws Exception {
		// invokeLater keeps the test thread free while the click's handler shows the chooser, so
		// the test can find and answer it.
		SwingUtilities.invokeLater(() -> find(applet, JButton.class, "Start upload").doClick());
		final JFileChooser chooser = await(() -> showing(JFileChooser.class));
		assertEquals("Upload file selection", chooser.getDialogTitle());
		assertEquals("ZIP compressed files", chooser.getFileFilter().getDescription());
		SwingUtilities.invokeAndWait(() -> {
			if (file == null) {
				chooser.cancelSelection();
			} else {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
	}

	private static byte[] randomFile(final String name, final int size) throws IOException {
		final byte[] content = new byte[size];
		// Seeded with the size, so equal sizes always give equal bytes.
		new Random(size).nextBytes(content);
		Files.write(new File(FOLDER.getRoot(), name).toPath(), content);
		return content;
	}

	private static String log(final UploaderApplet applet) {
		// The log is the first text area in the applet's tree.
		return find(applet, JTextArea.class, null).getText();
	}

	private static <T extends Component> T showing(final Class<T> type) {
		for (final Window window : Window.getWindows()) {
			// Windows that are no longer showing are skipped, so closed dialogs from earlier steps
			// don't match.
			final T found = window.isShowing() ? find(window, type, null) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first component of the type, and with the text if one is given, in the container's tree. */
	private static <T extends Component> T find(final Container container, final Class<T> type, final String text) {
		for (final Component component : container.getComponents()) {
			// Only buttons and labels have text to match; any other component matches only when no
			// text is asked for.
			final String own = component instanceof AbstractButton ? ((AbstractButton) component).getText()
					: component instanceof JLabel ? ((JLabel) component).getText() : null;
			if (type.isInstance(component) && (text == null || text.equals(own))) {
				return type.cast(component);
			}
			// Depth-first: a child's subtree is searched before the next sibling.
			final T found = component instanceof Container ? find((Container) component, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits up to 30 seconds for the condition to give a value other than null or false. */
	private static <T> T await(final Callable<T> condition) throws Exception {
		// Polls every 50 ms until 30 seconds have passed.
		for (final long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			final T value = condition.call();
			// A found component or Boolean.TRUE ends the wait; null and Boolean.FALSE keep it
			// polling.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
		}
		// Fails the calling test instead of waiting forever.
		throw new AssertionError("timed out");
	}
}
