/*
 * Runs PopularizeTask against a local HTTP server that serves an RSS feed, a feed with no item,
 * and a 3×2 PNG icon sent both with a fixed length and chunked. Each test starts the task with a
 * feed URL and an icon URL, then pumps the main looper until the task reports a result. It then
 * checks the parsed fields and decoded bitmap size, or the failure code.
 */
package org.obrinix.poputils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// PopularizeTask as a caller runs it, against a feed and an icon served on loopback.
@RunWith(RobolectricTestRunner.class)
public class PopularizeTaskTest
{
	/**
	 * The title carries spaces around it here, yet getTaskTitle is asserted to be plain "Trib".
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss><channel><item>\n"
			+ "<apptitle> Trib </apptitle>\n<appid>org.obrinix.trib</appid>\n<appmore>http://127.0.0.1/more</appmore>\n"
			+ "</item></channel></rss>";

	private HttpServer server;

	@Before
	public void serve() throws Exception
	{
		ByteArrayOutputStream icon = new ByteArrayOutputStream();
		// A 3 by 2 blank image, so the width and height asserts can tell the decoded bitmap's
		// sides apart.
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", icon);
		// Port 0 lets the system pick a free port, which run() reads back from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/feed", FEED.getBytes(StandardCharsets.UTF_8));
		serve("/empty", "<rss><channel></channel></rss>".getBytes(StandardCharsets.UTF_8));
		serve("/icon.png", icon.toByteArray());
		// length 0: the JDK's server sends the icon chunked, with no length
		serve("/chunked.png", icon.toByteArray(), 0);
		server.start();
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	@Test
	public void downloadsFeedAndIcon() throws Exception
	{
		PopularizeTask task = run("/feed", "/icon.png");
		assertEquals(1, task.getResult());
		assertEquals("Trib", task.getTaskTitle());
		assertEquals("org.obrinix.trib", task.getTaskId());
		assertEquals("http://127.0.0.1/more", task.getTaskMore());
		assertEquals(3, task.getTaskBitmap().getWidth());
		assertEquals(2, task.getTaskBitmap().getHeight());

		task = run("/feed", "/chunked.png");
		assertEquals(1, task.getResult());
		assertEquals(3, task.getTaskBitmap().getWidth());
	}

	@Test
	public void feedWithoutItemOrMissingIconFails() throws Exception
	{
		assertEquals(-1, run("/empty", "/icon.png").getResult());
		// No context serves /missing.png, so the JDK server answers 404 and the task is expected
		// to report -1.
		assertEquals(-1, run("/feed", "/missing.png").getResult());
	}

	private void serve(String path, byte[] body)
	{
		serve(path, body, body.length);
	}

	private void serve(String path, byte[] body, long length)
	{
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	@SuppressWarnings("unchecked")
	private PopularizeTask run(String feed, String icon) throws Exception
	{
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		PopularizeTask task = new PopularizeTask();
		// The single list argument holds the feed URL first and the icon URL second.
		task.execute(new ArrayList<String>(Arrays.asList(base + feed, base + icon)));
		long deadline = System.currentTimeMillis() + 10000;
		// A result of 0 is treated as still running. Idling the main looper lets work the task
		// posted there run. After 10 seconds the task is returned as it is, so the assertion fails
		// instead of hanging.
		while (task.getResult() == 0 && System.currentTimeMillis() < deadline)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return task;
	}
}
