package fr.norvivan.naturesounds.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the sound library's server and the live stream's server, which are not part of
 * this project. It is not part of the app: the tests and the start class run it on this machine.
 * From the files of its media folder it serves:
 * - the audio files and playlist files (/audio/..., /playlists/...); a folder is answered with an
 *   HTML list of its files, a missing file with 404;
 * - a live stream (/stream) that plays media/audio/stream.wav over and over, at its own pace;
 * - the stream's status page (/7.html): "current,status,peak,max,unique,bitrate,song", counted
 *   from the stream's connections; the bitrate and song come from stream.wav's header and tags.
 */
public class MediaServer
{
	/** Listeners beyond this are refused. */
	static final int MAX_LISTENERS = 32;

	private final File root;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Set<String> listenerAddresses = new HashSet<>();
	private int listeners;
	private int peakListeners;

	public MediaServer(int port, File root) throws IOException
	{
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	/**
	 * Serves the media folder of the stand-in's sources on the port of the app's media_server
	 * setting (the arguments), until the process ends.
	 */
	public static void main(String[] args) throws IOException
	{
		new MediaServer(Integer.parseInt(args[0]), new File(args[1])).start();
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();

		try
		{
			if (path.equals("/stream"))
				stream(exchange);
			else if (path.equals("/7.html"))
				status(exchange);
			else
				file(exchange, path);
		}
		finally
		{
			exchange.close();
		}
	}

	private void file(HttpExchange exchange, String path) throws IOException
	{
		File file = new File(root, path).getCanonicalFile();

		if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.exists())
		{
			send(exchange, 404, "text/html", "<html><body>Not found: " + path + "</body></html>");
			return;
		}

		if (file.isDirectory())
		{
			StringBuilder page = new StringBuilder("<html><body><ul>");
			String[] names = file.list();
			Arrays.sort(names);

			for (String name : names)
				page.append("<li><a href=\"").append(name).append("\">").append(name).append("</a></li>");

			send(exchange, 200, "text/html", page.append("</ul></body></html>").toString());
			return;
		}

		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.sendResponseHeaders(200, file.length());

		try (OutputStream output = exchange.getResponseBody())
		{
			Files.copy(file.toPath(), output);
		}
	}

	/**
	 * Sends the stream file's sound data over and over, as fast as it plays, until the listener
	 * goes away.
	 */
	private void stream(HttpExchange exchange) throws IOException
	{
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();

		synchronized (this)
		{
			if (listeners >= MAX_LISTENERS)
			{
				send(exchange, 503, "text/html", "<html><body>Too many listeners</body></html>");
				return;
			}

			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			listenerAddresses.add(address);
		}

		try
		{
			byte[] wav = Files.readAllBytes(streamFile().toPath());
			Wave wave = new Wave(wav);
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			exchange.getResponseHeaders().set("icy-name", wave.title);
			exchange.getResponseHeaders().set("icy-br", String.valueOf(wave.bitrate()));
			exchange.sendResponseHeaders(200, 0);

			OutputStream output = exchange.getResponseBody();
			output.write(wav, 0, wave.dataOffset);
			int chunk = Math.max(wave.byteRate / 10, 1);

			while (true)
			{
				for (int offset = wave.dataOffset; offset < wave.dataOffset + wave.dataLength; offset += chunk)
				{
					output.write(wav, offset, Math.min(chunk, wave.dataOffset + wave.dataLength - offset));
					output.flush();
					Thread.sleep(100);
				}
			}
		}
		catch (IOException | InterruptedException e)
		{
			// The listener went away, or the server stops.
		}
		finally
		{
			synchronized (this)
			{
				listeners--;
			}
		}
	}

	private void status(HttpExchange exchange) throws IOException
	{
		Wave wave = new Wave(Files.readAllBytes(streamFile().toPath()));
		String status;

		synchronized (this)
		{
			status = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size() + "," + wave.bitrate() + "," + wave.title;
		}

		send(exchange, 200, "text/html", "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + status + "</body></html>");
	}

	private File streamFile()
	{
		return new File(root, "audio/stream.wav");
	}

	private static void send(HttpExchange exchange, int code, String type, String text) throws IOException
	{
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);

		try (OutputStream output = exchange.getResponseBody())
		{
			output.write(body);
		}
	}

	private static String contentType(String name)
	{
		if (name.endsWith(".wav"))
			return "audio/x-wav";
		if (name.endsWith(".m3u"))
			return "audio/x-mpegurl";
		if (name.endsWith(".html"))
			return "text/html";
		return "application/octet-stream";
	}

	/**
	 * The parts of a RIFF WAVE file the stream needs: where its sound data is, its byte rate and
	 * its title tag (LIST/INFO/INAM).
	 */
	static final class Wave
	{
		int byteRate;
		int dataOffset;
		int dataLength;
		String title = "";

		Wave(byte[] bytes)
		{
			ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
			int position = 12;

			while (position + 8 <= bytes.length)
			{
				String id = new String(bytes, position, 4, StandardCharsets.US_ASCII);
				int size = buffer.getInt(position + 4);
				int body = position + 8;

				if (id.equals("fmt "))
					byteRate = buffer.getInt(body + 8);
				else if (id.equals("data"))
				{
					dataOffset = body;
					dataLength = size;
				}
				else if (id.equals("LIST") && new String(bytes, body, 4, StandardCharsets.US_ASCII).equals("INFO"))
				{
					for (int tag = body + 4; tag + 8 <= body + size; )
					{
						int length = buffer.getInt(tag + 4);

						if (new String(bytes, tag, 4, StandardCharsets.US_ASCII).equals("INAM"))
							title = new String(bytes, tag + 8, length, StandardCharsets.UTF_8).replace("\0", "").trim();

						tag += 8 + length + (length & 1);
					}
				}

				position = body + size + (size & 1);
			}
		}

		/** In kbps. */
		int bitrate()
		{
			return byteRate * 8 / 1000;
		}
	}
}
