import java.io.IOException;
import java.net.Socket;

/**
 * This class is started and listens for the server answer for a file part.
 *
 */
public class UploaderAnswerThread extends Thread {

	private final UploaderSendThread uploaderSendThread;
	private final Socket socket;

	public UploaderAnswerThread(final UploaderSendThread UploaderSendThread, final Socket socket) {
		this.uploaderSendThread = UploaderSendThread;
		this.socket = socket;
	}

	@Override
	public void run() {
		try (this.socket) {
			final byte[] cbuf = new byte[1024];
			// Only one read of at most 1024 bytes is made, so a longer answer is cut off; the
			// socket is closed right after, which ends this part's connection.
			this.socket.getInputStream().read(cbuf);
			if (this.uploaderSendThread.isDebug()) {
				System.out.println(new String(cbuf));
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

}
