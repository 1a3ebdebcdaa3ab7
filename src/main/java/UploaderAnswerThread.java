import java.io.IOException;
import java.net.Socket;

/**
 * This class is started and listens for the server answer for a file part.
 *
 */
public class UploaderAnswerThread extends Thread {

	private final UploaderSendThread uploaderSendThread;
	private final Socket socket;

	public UploaderAnswerThread(final UploaderSendThread uploaderSendThread, final Socket socket) {
		this.uploaderSendThread = uploaderSendThread;
		this.socket = socket;
	}

	@Override
	public void run() {
		try (this.socket) {
			final byte[] buffer = new byte[1024];
			// Only one read of at most 1024 bytes is made, so a longer answer is cut off; the
			// socket is closed right after, which ends this part's connection.
			this.socket.getInputStream().read(buffer);
			if (this.uploaderSendThread.isDebug()) {
				System.out.println(new String(buffer));
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

}
