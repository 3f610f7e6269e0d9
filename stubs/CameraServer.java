/*
 * Stand-in for the camera server that the BlueIris applet talks to: not the real server, only
 * what the applet asks of it, listening on 127.0.0.1. It streams the JPEG files of a folder as
 * length-prefixed frames, answers the reload mode's single JPEGs and serves the applet's own
 * files from the web folders.
 *
 * Run: java stubs/CameraServer.java PORT FRAMES WEBDIR...
 *   GET /video/CAM/1.0                   FRAMES/CAM/*.jpg in name order, looped
 *   GET /file/clips/NAME?mode=jpeg&...   FRAMES/clips/NAME/*.jpg once, then the socket closes
 *   GET /image/CAM/image.jpg             the next file of FRAMES/CAM/ in turn
 *   GET or HEAD of any other path        that file from the first WEBDIR that holds it
 */
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CameraServer
{
	static File frames;
	static String[] webDirs;
	static Map<String, Integer> nextFrame = new HashMap<>();

	public static void main(String[] args) throws IOException
	{
		frames = new File(args[1]);
		webDirs = Arrays.copyOfRange(args, 2, args.length);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("Camera server stand-in on http://127.0.0.1:" + server.getLocalPort() + "/");
		while (true)
		{
			Socket s = server.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static String readLine(InputStream in) throws IOException
	{
		StringBuilder line = new StringBuilder();
		int c;
		while (((c = in.read()) != -1) && (c != '\n'))
		{
			if (c != '\r') { line.append((char)c); }
		}
		return line.toString();
	}

	static File[] jpegs(File dir)
	{
		File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".jpg"));
		if ((files == null) || (files.length == 0)) { return null; }
		Arrays.sort(files);
		return files;
	}

	static void serve(Socket s)
	{
		try (s)
		{
			InputStream in = s.getInputStream();
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			String request = readLine(in);
			while (!readLine(in).isEmpty()) { } // skip the request's headers
			System.out.println(request);
			String[] words = request.split(" ");
			String path = (words.length > 1) ? words[1] : "/";

			if (path.startsWith("/video/") || path.startsWith("/file/clips/"))
			{
				boolean live = path.startsWith("/video/");
				File[] files = jpegs(new File(frames, live ? path.substring(7).replaceFirst("/1\\.0$", "") : path.substring(6).replaceFirst("\\?.*", "")));
				if (files == null)
				{
					out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
					out.flush();
					return;
				}
				// status, blank line, then the server ID the applet checks: numbers split by '.', then NUL
				out.write("HTTP/1.0 200 OK\r\n\r\n4.0.0\0".getBytes());
				do
				{
					for (File f : files)
					{
						byte[] jpeg = Files.readAllBytes(f.toPath());
						int n = jpeg.length;
						out.write(new byte[] { (byte)n, (byte)(n >> 8), (byte)(n >> 16), (byte)(n >> 24) });
						out.write(jpeg);
						out.flush();
						Thread.sleep(200);
					}
				}
				while (live);
				return;
			}

			File file = null;
			if (path.matches("/image/[^/]+/image\\.jpg"))
			{
				String cam = path.split("/")[2];
				File[] files = jpegs(new File(frames, cam));
				if (files != null)
				{
					synchronized (nextFrame)
					{
						int i = nextFrame.getOrDefault(cam, 0) % files.length;
						nextFrame.put(cam, i + 1);
						file = files[i];
					}
				}
			}
			String name = path.replaceFirst("\\?.*", "");
			for (String dir : webDirs)
			{
				if ((file == null) && new File(dir, name).isFile()) { file = new File(dir, name); }
			}
			if (file == null)
			{
				out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
				out.flush();
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			String type = file.getName().endsWith(".jnlp") ? "application/x-java-jnlp-file" : URLConnection.guessContentTypeFromName(file.getName());
			out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\nContent-Type: " + ((type == null) ? "application/octet-stream" : type) + "\r\n\r\n").getBytes());
			if (!words[0].equals("HEAD")) { out.write(body); }
			out.flush();
		}
		catch (Exception e)
		{
			// the applet closed the connection
		}
	}
}
