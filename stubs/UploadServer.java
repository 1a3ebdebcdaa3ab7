/*
 * Stand-in for the server-side upload script (the applet's serverSideScript, default
 * indoor/uploader.php), which is not part of this project. It stores each POSTed part under its
 * part name and, on merge=true&filename=<name>, joins 1_<name>, 2_<name>, ... into <name> and
 * answers uploadedFileSize=<n>Byte. It listens on port 80, the applet's fixed port.
 *
 * Start: java stubs/UploadServer.java [folder]    (the folder defaults to "uploads")
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

public class UploadServer {

	private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;

	public static void main(final String[] args) throws IOException {
		final Path folder = Files.createDirectories(Paths.get(args.length > 0 ? args[0] : "uploads"));
		try (ServerSocket server = new ServerSocket(80)) {
			System.out.println("Upload server listening on port 80, storing in " + folder);
			while (true) {
				try (Socket socket = server.accept()) {
					final String answer = handle(new DataInputStream(new BufferedInputStream(socket.getInputStream())), folder);
					// The client reads an answer with one read, so all of it goes out in one write.
					final OutputStream out = socket.getOutputStream();
					out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + answer.length()
							+ "\r\nConnection: close\r\n\r\n" + answer).getBytes(LATIN1));
					out.flush();
				} catch (final IOException | RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static String handle(final DataInputStream in, final Path folder) throws IOException {
		final String[] request = readLine(in).split(" ");
		int contentLength = 0;
		String boundary = null;
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			final String lower = line.toLowerCase();
			if (lower.startsWith("content-length:")) {
				contentLength = Integer.parseInt(line.substring(15).trim());
			} else if (lower.startsWith("content-type:") && line.contains("boundary=")) {
				boundary = line.substring(line.indexOf("boundary=") + 9).trim();
			}
		}
		if ("POST".equals(request[0])) {
			final byte[] body = new byte[contentLength];
			in.readFully(body);
			// One part: "--boundary", part headers, a blank line, the bytes, "\r\n--boundary--\r\n".
			final String text = new String(body, LATIN1);
			final int start = text.indexOf("\r\n\r\n") + 4;
			final int end = text.lastIndexOf("\r\n--" + boundary + "--");
			final int nameStart = text.indexOf("filename=\"") + 10;
			final String partName = text.substring(nameStart, text.indexOf('"', nameStart));
			Files.write(folder.resolve(partName), Arrays.copyOfRange(body, start, end));
			return "stored " + partName + " (" + (end - start) + " bytes)";
		}
		final String query = request[1].contains("?") ? request[1].substring(request[1].indexOf('?') + 1) : "";
		String name = null;
		boolean merge = false;
		for (final String pair : query.split("&")) {
			if (pair.equals("merge=true")) {
				merge = true;
			} else if (pair.startsWith("filename=")) {
				name = URLDecoder.decode(pair.substring(9), LATIN1);
			}
		}
		if (!merge || name == null) {
			return "nothing to do";
		}
		final Path merged = folder.resolve(name);
		Files.deleteIfExists(merged);
		Files.createFile(merged);
		for (int i = 1; Files.exists(folder.resolve(i + "_" + name)); i++) {
			final Path part = folder.resolve(i + "_" + name);
			Files.write(merged, Files.readAllBytes(part), StandardOpenOption.APPEND);
			Files.delete(part);
		}
		return "uploadedFileSize=" + Files.size(merged) + "Byte";
	}

	private static String readLine(final InputStream in) throws IOException {
		final StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}
}
