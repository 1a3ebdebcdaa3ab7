import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingWorker;

/**
 * This thread handles the whole upload progress. It can be thought of having three logical phases: 1. collecting data 2. uploading parts 3.
 * informing server about having received all parts
 *
 */
public class UploaderSendThread extends SwingWorker<Void, String> {

	private File file = null;
	private boolean cancel;
	private final UploaderApplet applet;
	private final int splitSize;
	private final String serverSidePhpScript;
	private final String host;
	private boolean debug;
	private final Set<UploaderAnswerThread> answerThreads = new HashSet<>();
	private final String filename;

	/**
	 * Constructor
	 *
	 * @param applet
	 *            the user interaction applet
	 * @param file
	 *            the file to be uploaded
	 * @param filename
	 *            the desired name under which the file shall be uploaded
	 * @param host
	 *            the server's host name that shall be the target of the upload process
	 * @param serverSidePhpScript
	 *            the according php script on the server
	 * @param splitSize
	 *            the size a file chunk may have
	 */
	public UploaderSendThread(final UploaderApplet applet, final File file, final String filename, final String host, final String serverSidePhpScript,
			final int splitSize) {
		this.applet = applet;
		this.file = file;
		this.host = host;
		// A leading slash is added, so the script parameter is given without one, e.g.
		// "indoor/uploader.php".
		this.serverSidePhpScript = "/" + serverSidePhpScript;
		this.splitSize = splitSize;
		this.filename = filename;
	}

	@Override
	protected Void doInBackground() throws Exception {
		if (this.file == null) {
			return null;
		}

		final String trail = "\r\n--mimeBoundary--\r\n";
		try (final FileInputStream fileInputStream = new FileInputStream(this.file)) {
			// One buffer of splitSize bytes is reused for every part, so memory use stays at one
			// part regardless of file size.
			final byte[] packet = new byte[this.splitSize];

			// Rounds up so the last, shorter part is counted; e.g. 2500 KB with 1024 KB parts
			// gives 3 parts.
			final int numParts = (int) Math.ceil(this.file.length() / (double) this.splitSize);
			this.applet.setMaxProgress(numParts);

			this.publish("STARTING UPLOAD");
			this.publish("file: '" + this.filename + "'");
			this.publish("size: " + Math.ceil(this.file.length() / 1024.0) + "KB");

			long time;
			long sumTime = 0;
			long sumBytes = 0;

			this.answerThreads.clear();

			// Part numbers start at 1 and prefix the part name, as in "1_<filename>".
			for (int partIndex = 1; partIndex <= numParts; partIndex++) {
				time = System.currentTimeMillis();

				if (this.cancel) {
					this.publish("Upload process aborted!");
					break;
				}

				// A single read may return fewer bytes than splitSize before end of file,
				// producing a short part; the count sent is always payLoadLength.
				final int payLoadLength = fileInputStream.read(packet, 0, this.splitSize);
				if (payLoadLength == -1) {
					break;
				}

				this.publish("...uploading part " + partIndex + " having size " + Math.ceil(payLoadLength / 1024.0) + "KB");

				final String partName = partIndex + "_" + this.filename;

				final String partHeader = "--mimeBoundary\r\n" + //
						"Content-Disposition: form-data; name=\"" + partName + "\"; filename=\"" + partName + "\"\r\n" + //
						"Content-Type: application/octet-stream\r\n\r\n";

				final Socket socket = new Socket(this.host, 80);
				final DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
				final OutputStreamWriter writer = new OutputStreamWriter(dataOutputStream, StandardCharsets.ISO_8859_1);

				writer.write("POST " + this.serverSidePhpScript + " HTTP/1.0\r\n");
				writer.write("Accept: */*\r\n");
				writer.write("Referer: http://" + this.host + "\r\n");
				writer.write("Accept-Language: de\r\n");
				writer.write("Content-Type: multipart/form-data; boundary=mimeBoundary\r\n");
				writer.write("User_Agent: ChunkJavaUploader\r\n");
				writer.write("Host: " + this.host + "\r\n");
				// Content-Length adds payload, part header and trailer lengths in characters, which
				// match bytes as the writer sends ISO-8859-1, the charset of the merge URL's name too.
				writer.write("Content-Length: " + (payLoadLength + partHeader.length() + trail.length()) + "\r\n");
				writer.write("Connection: Keep-Alive\r\n");
				writer.write("Pragma: no-cache\r\n");
				writer.write("\r\n");
				writer.write(partHeader);
				// The writer must be flushed before raw bytes go to the underlying stream,
				// otherwise the header could be sent after the payload.
				writer.flush();
				dataOutputStream.write(packet, 0, payLoadLength);
				dataOutputStream.flush();
				writer.write(trail);
				writer.flush();

				// answer handling
				final UploaderAnswerThread answerThread = new UploaderAnswerThread(this, socket);
				// Each part's answer is read on its own thread so the next part can be sent
				// without waiting for the server.
				this.answerThreads.add(answerThread);
				answerThread.start();

				writer.flush();
				dataOutputStream.flush();

				// size() counts all bytes written through the DataOutputStream for this part,
				// headers included, so the speed covers the whole request.
				sumBytes += dataOutputStream.size();
				time = System.currentTimeMillis() - time;
				sumTime += time;

				// sumTime can be 0 for very fast first parts, so at least 1 ms is counted.
				this.applet.setSpeed((double) sumBytes / Math.max(sumTime, 1) * 1000);
				this.applet.incrementProgressBar();
			}

			this.publish("All sending done - waiting for answers...");
			// All answers are awaited before merging so every part has been received by the server
			// first.
			for (final UploaderAnswerThread answerThread : this.answerThreads) {
				answerThread.join();
			}
			this.publish("done.");

			final long fileSizeOnServer = this.tellServerToMergeUploadedFile();
			// A zero returned by the merge request, from no answer or an unparsable one, also ends
			// here as a mismatch.
			if (this.file.length() != fileSizeOnServer) {
				this.publish("File-length mismatch on server! Contact me!");
				this.publish(this.file.length() + "!=" + fileSizeOnServer);
				return null;
			}

			this.publish("Everything seems to be fine!");
		} catch (final IOException e) {
			e.printStackTrace();
			this.publish("Upload failed: " + e);
		} finally {
			// Runs on every exit, including cancel, mismatch and I/O errors, so the UI always
			// returns to file-waiting mode.
			this.applet.statusChange(false);
		}
		return null;
	}

	@Override
	protected void process(final List<String> msgs) {
		for (final String msg : msgs) {
			this.applet.log(msg);
		}
	}

	private long tellServerToMergeUploadedFile() throws IOException {
		long length = 0;

		final Socket socket = new Socket(this.host, 80);
		final OutputStreamWriter writer = new OutputStreamWriter(socket.getOutputStream());

		writer.write("GET " + this.serverSidePhpScript + "?merge=true&filename=" + this.urlEncode(this.filename) + " HTTP/1.0\r\n");
		writer.write("Accept: */*\r\n");
		writer.write("Referer: http://" + this.host + "\r\n");
		writer.write("Accept-Language: de\r\n");
		writer.write("User_Agent: ChunkJavaUploader\r\n");
		writer.write("Host: " + this.host + "\r\n");
		writer.write("Connection: Keep-Alive\r\n");
		writer.write("Pragma: no-cache\r\n");
		writer.write("\r\n");
		writer.flush();

		final byte[] buffer = new byte[1024];
		// Only the first up to 1024 bytes of the answer are read; the size value must be inside
		// them.
		try {
			if (socket.getInputStream().read(buffer, 0, buffer.length) <= 0) {
				return length;
			}
			String serverResponse = new String(buffer);

			if (this.debug) {
				System.out.println(serverResponse);
			}

			// The value is taken from after the last "uploadedFileSize=" up to the next "Byte",
			// e.g. "uploadedFileSize=2048Byte" gives 2048.
			serverResponse = serverResponse.substring(serverResponse.lastIndexOf("uploadedFileSize=") + 17);
			serverResponse = serverResponse.substring(0, serverResponse.indexOf("Byte"));
			// Integer parsing limits the reported size to int range; a non-numeric or missing value
			// leaves length at 0.
			length = Integer.parseInt(serverResponse);
		} catch (final NumberFormatException | StringIndexOutOfBoundsException e) {
		} finally {
			socket.close();
		}
		return length;
	}

	private String urlEncode(final String string) {
		try {
			// The name is encoded for the query string using ISO-8859-1; on failure it is sent
			// unencoded.
			return URLEncoder.encode(string, "ISO-8859-1");

		} catch (final UnsupportedEncodingException e) {
			return string;
		}
	}

	/**
	 * Cancels the thread. If set it will stop after finish of current part-upload.
	 */
	public void cancelUpload() {
		this.cancel = true;
	}

	/**
	 * Sets the status of the debug flag.
	 *
	 * @param debug
	 *            if set true debug output will be activated
	 */
	public void setDebug(final boolean debug) {
		this.debug = debug;
	}

	/**
	 * @return if debug is activated
	 */
	public boolean isDebug() {
		return this.debug;
	}
}
