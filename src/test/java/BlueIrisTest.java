/*
 * Tests the applet end to end through AWT. start() builds one dynamic proxy that acts as both
 * AppletStub and AppletContext, then calls init() and start(). Camera servers from server() send
 * one frame per go permit, so each test decides when a picture arrives. shows() repeatedly paints
 * the applet into an off-screen image and samples its middle pixel. workerEnds() polls the JVM's
 * threads for one named Timer, and dismiss() runs beside a test to read and close an ErrorDialog.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Drives BlueIris as its host does: parameters, codebase and images from a stub, the applet in a
 * shown Frame before init(), and reads what it paints. Servers are the test's own, on loopback.
 */
public class BlueIrisTest
{
	/**
	 * WAIT is the grey the tests expect with no URL; NOVIDEO is the yellow expected after a stream
	 * ends or fails to connect.
	 */
	static final Color WAIT = new Color(128, 128, 128), NOVIDEO = Color.YELLOW;

	/**
	 * Caps each test at 30 seconds, so a stuck worker or a dialog that never shows fails the test
	 * instead of hanging the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	BlueIris applet = new BlueIris();
	Frame frame = new Frame();
	/**
	 * Request lines in arrival order, added by server threads; tests poll them with a 5 second
	 * wait.
	 */
	BlockingQueue<String> requests = new LinkedBlockingQueue<>();
	Semaphore go = new Semaphore(0);		// one permit a frame, and one more to end the stream
	Semaphore closed = new Semaphore(0);	// a permit each time a stream connection ends

	@After
	public void tearDown()
	{
		// Wakes any server thread blocked on go, so it stops without waiting out its 5 second
		// timeout.
		go.release(1000);
		applet.destroy();
		frame.dispose();
	}

	void start(URL codeBase, String... params) throws Exception
	{
		Map<String, String> p = new HashMap<>();
		// params are name/value pairs: ("URL", "x", "StreamIt", "1") gives {URL=x, StreamIt=1}.
		for (int i = 0; i < params.length; i += 2) { p.put(params[i], params[i + 1]); }
		// One proxy implements both interfaces, so getAppletContext can return the proxy itself;
		// unlisted methods answer null.
		Object host = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, m, args) ->
		{
			switch (m.getName())
			{
				case "getCodeBase": case "getDocumentBase": return codeBase;
				case "getParameter": return p.get(args[0]);
				case "getAppletContext": return proxy;
				// Images load through the default Toolkit from whatever URL the applet asks for.
				case "getImage": return Toolkit.getDefaultToolkit().getImage((URL)args[0]);
				case "isActive": return true;
				default: return null;
			}
		});
		applet.setStub((AppletStub)host);
		frame.add(applet);
		frame.setSize(200, 150);
		// The frame is shown at 200 by 150 before init(), so the applet is already displayable
		// when it sets up.
		frame.setVisible(true);
		applet.init();
		applet.start();
	}

	static URL webapp() throws Exception
	{
		// The local web folder as a file: URL, used as code base by most tests.
		return new File("src/main/webapp").toURI().toURL();
	}

	/** Whether the applet paints colour c in its middle within ms milliseconds. */
	boolean shows(Color c, long ms) throws Exception
	{
		// Same size as the frame; the sample point (50, 40) lies well inside it.
		BufferedImage shot = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			// Paints on the event thread, as AWT does, and waits for the paint to finish before
			// sampling.
			EventQueue.invokeAndWait(() -> applet.paint(shot.getGraphics()));
			Color got = new Color(shot.getRGB(50, 40));
			// Match with tolerance, which absorbs JPEG error: a sample of (240, 10, 20) against
			// RED gives 15 + 10 + 20 = 45, under 90, and passes.
			if (Math.abs(got.getRed() - c.getRed()) + Math.abs(got.getGreen() - c.getGreen()) + Math.abs(got.getBlue() - c.getBlue()) < 90) { return true; }
		}
		return false;
	}

	static boolean workerEnds() throws Exception
	{
		// Polls every 20 ms for up to 250 rounds, about 5 seconds, until no live thread is named
		// Timer, which is how these tests recognise the worker.
		for (int i = 0; Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Timer")); i++)
		{
			if (i == 250) { return false; }
			Thread.sleep(20);
		}
		return true;
	}

	static byte[] jpeg(Color c) throws IOException
	{
		// An 8 by 8 block of one colour, so the colour holds wherever the picture is sampled.
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 8, 8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * A camera server: records each request line, answers a header and an ID, then, one go permit
	 * each, sends count length-prefixed frames of the colours in turn; the next permit ends it.
	 */
	int server(int count, Color... colours) throws IOException
	{
		// Port 0 picks a free port on loopback only; the caller reads it back through the return
		// value.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		List<byte[]> frames = new ArrayList<>();
		for (Color c : colours)
		{
			byte[] jpeg = jpeg(c);
			// Each frame is a 4-byte little-endian length, then the JPEG: a 600-byte JPEG starts
			// with 58 02 00 00.
			frames.add(ByteBuffer.allocate(4 + jpeg.length).order(ByteOrder.LITTLE_ENDIAN).putInt(jpeg.length).put(jpeg).array());
		}
		Thread t = new Thread(() ->
		{
			while (true)
			{
				try (Socket s = server.accept())
				{
					// With Nagle's algorithm off each write leaves at once, so the split length
					// below really arrives in two packets.
					s.setTcpNoDelay(true);
					// Only the request line is read and recorded; the rest of the request is never
					// read.
					requests.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
					OutputStream out = s.getOutputStream();
					// Status, blank line, then the ID ending in NUL, all before any frame.
					out.write("HTTP/1.0 200 OK\r\n\r\n4.0.0\0".getBytes());
					// The permit is taken before the count is checked, so with count 2 the third
					// permit ends the stream; five seconds without a permit also ends it.
					for (int i = 0; go.tryAcquire(5, SECONDS) && (i < count); i++)
					{
						// Colours repeat in turn: with two colours, frame 2 is the first colour
						// again.
						byte[] frame = frames.get(i % frames.size());
						out.write(frame, 0, 1);		// the length comes in two packets
						Thread.sleep(20);
						out.write(frame, 1, frame.length - 1);
						Thread.sleep(20);
					}
				}
				catch (Exception e)
				{
					// the applet closed the stream
				}
				// Released after every connection, normal end or error, before the next accept.
				closed.release();
			}
		});
		// Daemon, so the endless accept loop never keeps the JVM alive.
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	/** In another thread: waits for a shown ErrorDialog, reads its lines, presses Ok and waits till it and its frame are gone. */
	static FutureTask<List<String>> dismiss()
	{
		FutureTask<List<String>> task = new FutureTask<>(() ->
		{
			while (true)
			{
				for (Window w : Window.getWindows())
				{
					if ((w instanceof ErrorDialog) && w.isShowing())
					{
						Thread.sleep(200);		// as a person would: Ok before the modal loop has begun leaves it waiting
						List<String> lines = new ArrayList<>();
						read(w, lines);
						// Waits until the dialog is hidden and its owner frame disposed, so the
						// caller sees the whole Ok handling done.
						while (w.isShowing() || w.getOwner().isDisplayable()) { Thread.sleep(20); }
						return lines;
					}
				}
				Thread.sleep(20);
			}
		});
		// dialog.get() in a test blocks until the lines are read or its timeout passes.
		new Thread(task).start();
		return task;
	}

	static void read(Container c, List<String> lines)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof Label) { lines.add(((Label)child).getText()); }
			if (child instanceof Button)
			{
				lines.add(((Button)child).getLabel());
				// The press is posted to the event queue rather than sent to listeners directly,
				// so Ok is handled on the event thread like a real click.
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new ActionEvent(child, ActionEvent.ACTION_PERFORMED, ""));
			}
			// Recurses into nested containers, so lines come out depth-first in component order.
			if (child instanceof Container) { read((Container)child, lines); }
		}
	}

	@Test
	public void withoutUrlShowsWaitImageAndStartsNoWorker() throws Exception
	{
		start(webapp());
		assertTrue(shows(WAIT, 5000));
		assertTrue(workerEnds());
	}

	void streams(String path, String request) throws Exception
	{
		// Live and clip tests share this red-then-green server; only the path changes the request
		// the applet must send.
		start(webapp(), "StreamIt", "1", "URL", "http://127.0.0.1:" + server(2, Color.RED, Color.GREEN) + path);
		assertEquals(request, requests.poll(5, SECONDS));
		go.release();
		assertTrue(shows(Color.RED, 5000));
		go.release();
		assertTrue(shows(Color.GREEN, 5000));
		go.release();
		// The third permit ends the stream, after which NOVIDEO must show and the worker must
		// finish.
		assertTrue(shows(NOVIDEO, 5000));
		assertTrue(workerEnds());
	}

	@Test
	public void liveStreamShowsFramesInTurnThenNoVideo() throws Exception
	{
		streams("/cam1", "GET /video/cam1/1.0");
	}

	@Test
	public void clipShowsFramesInTurnThenNoVideo() throws Exception
	{
		streams("/clips/a", "GET /file/clips/a?mode=jpeg&pos=0&speed=100");
	}

	@Test
	public void reloadModeFetchesTheCameraImageFromTheCodeBaseEachFrame() throws Exception
	{
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		Semaphore next = new Semaphore(0);
		AtomicInteger served = new AtomicInteger();
		http.createContext("/image/", x ->
		{
			// cam2 answers at once; each cam1 image waits for a next permit, up to 10 seconds, so
			// the test paces the frames.
			boolean cam2 = x.getRequestURI().getPath().equals("/image/cam2/image.jpg");
			try { if (!cam2) { next.tryAcquire(10, SECONDS); } } catch (InterruptedException e) { }
			// cam1 alternates by serve count: the 0th is red, the 1st green, the 2nd red again.
			byte[] body = jpeg(cam2 ? Color.BLUE : (served.getAndIncrement() % 2 == 0) ? Color.RED : Color.GREEN);
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		// StreamIt is left out and the code base is the HTTP server, so images come from its
		// /image/ path; the count-0 stream server only supplies a reachable URL.
		start(new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/"), "URL", "http://127.0.0.1:" + server(0) + "/cam1");
		next.release();
		assertTrue(shows(Color.RED, 5000));
		next.release();
		assertTrue(shows(Color.GREEN, 5000));
		// the worker now waits for the next cam1 image: changeURL ends it there
		applet.changeURL("http://127.0.0.1:" + server(0) + "/cam2");
		// Only 2 seconds are allowed, well under the 10 second cam1 wait, so the switch must not
		// wait for that pending request.
		assertTrue(shows(Color.BLUE, 2000));
		applet.destroy();
		http.stop(0);
	}

	@Test
	public void stopPausesBetweenFramesAndStartResumes() throws Exception
	{
		start(webapp(), "StreamIt", "1", "URL", "http://127.0.0.1:" + server(3, Color.RED, Color.GREEN, Color.BLUE) + "/cam1");
		go.release();
		assertTrue(shows(Color.RED, 5000));
		applet.stop();
		// Two permits let green and blue both go out while stopped, yet blue must not appear
		// within 500 ms.
		go.release(2);
		assertFalse(shows(Color.BLUE, 500));
		applet.start();
		assertTrue(shows(Color.BLUE, 5000));
	}

	@Test
	public void changeUrlSwitchesCameraAndKeepsThePreviousOnAMalformedOne() throws Exception
	{
		// Permits are freed first so both servers send frames without pacing.
		go.release(1000);
		start(webapp(), "StreamIt", "1", "URL", "http://127.0.0.1:" + server(1000, Color.RED) + "/cam1");
		assertTrue(shows(Color.RED, 5000));
		applet.changeURL("http://127.0.0.1:" + server(1000, Color.GREEN) + "/cam2");
		assertTrue(shows(Color.GREEN, 5000));
		FutureTask<List<String>> dialog = dismiss();
		applet.changeURL("nonsense");
		assertEquals(List.of("BlueIris", "Invalid URL format \"nonsense\"", "Ok"), dialog.get(5, SECONDS));
		// cam2 is requested twice: once by the switch, once more after the malformed URL, when the
		// previous camera is kept.
		assertEquals(List.of("GET /video/cam1/1.0", "GET /video/cam2/1.0", "GET /video/cam2/1.0"), List.of(requests.poll(5, SECONDS), requests.poll(5, SECONDS), requests.poll(5, SECONDS)));
	}

	@Test
	public void destroyStopsTheWorkerClosesTheStreamAndDropsTheImages() throws Exception
	{
		go.release(1000);
		start(webapp(), "StreamIt", "1", "URL", "http://127.0.0.1:" + server(1000, Color.RED) + "/cam1");
		assertTrue(shows(Color.RED, 5000));
		applet.stop();		// as the host does: the worker waits while paused
		Thread.sleep(200);
		applet.destroy();
		// The server's closed permit shows the socket was closed within a second.
		assertTrue(closed.tryAcquire(1, SECONDS));
		assertTrue(workerEnds());
		// After destroy, red must no longer be painted.
		assertFalse(shows(Color.RED, 100));
	}

	@Test
	public void destroyEndsAStreamThatStopsSendingFrames() throws Exception
	{
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() ->
		{
			try (Socket s = server.accept())
			{
				s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n4.0.0\0".getBytes());
				requests.add("header sent");
				// Holds the connection open with no frame until tearDown releases go.
				go.acquire();
			}
			catch (Exception e)
			{
				// the test ends
			}
		}).start();
		start(webapp(), "StreamIt", "1", "URL", "http://127.0.0.1:" + server.getLocalPort() + "/cam1");
		assertEquals("header sent", requests.poll(5, SECONDS));
		Thread.sleep(200);		// the worker now waits for a frame
		applet.destroy();
		assertTrue(workerEnds());
	}

	@Test
	public void refusedConnectionIsReportedLineByLineInADialogThatOkCloses() throws Exception
	{
		// Binding then closing gives a port with no listener, so connecting is refused.
		ServerSocket free = new ServerSocket(0);
		free.close();
		FutureTask<List<String>> dialog = dismiss();
		start(webapp(), "StreamIt", "1", "URL", "http://127.0.0.1:" + free.getLocalPort() + "/cam1");
		assertEquals(List.of("BlueIris", "Could not connect to BlueIris", "java.net.ConnectException: Connection refused", "Ok"), dialog.get(5, SECONDS));
		assertTrue(shows(NOVIDEO, 5000));
	}

	@Test
	public void serverHangingUpDuringTheHeaderEndsConnectWithAWarning() throws Exception
	{
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Accepts and closes at once, so the applet reaches end of stream before any header.
		new Thread(() -> { try { server.accept().close(); } catch (IOException e) { } }).start();
		FutureTask<List<String>> dialog = dismiss();
		start(webapp(), "StreamIt", "1", "URL", "http://127.0.0.1:" + server.getLocalPort() + "/cam1");
		assertEquals(List.of("BlueIris", "Unexpected server response", "Ok"), dialog.get(5, SECONDS));
		assertTrue(shows(NOVIDEO, 5000));
	}
}
