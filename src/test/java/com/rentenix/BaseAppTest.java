package com.rentenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.iki.elonen.NanoHTTPD;

import net.us.goldrushgo.AppRun;

/** The rules the jobs rest on in com.rentenix: stored data, the cache and BaseApp.http. */
@RunWith(RobolectricTestRunner.class)
public class BaseAppTest
{
	/** Echoes each request: method, query, cookie and its parts. */
	static class Echo extends NanoHTTPD
	{
		Echo()
		{
			super("127.0.0.1", 0);
		}

		@Override
		public Response serve(IHTTPSession s)
		{
			try
			{
				Map<String, String> files = new HashMap<String, String>();
				if (s.getMethod() == Method.POST)
				{
					// The app's multipart text parts are UTF-8 without a charset in their headers.
					s.getHeaders().put("content-type", s.getHeaders().get("content-type") + "; charset=UTF-8");
					s.parseBody(files);
				}
				if (s.getUri().equals("/missing"))
					return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "no");
				org.json.JSONObject o = new org.json.JSONObject().put("method", s.getMethod().name())
						.put("query", "" + s.getQueryParameterString()).put("cookie", "" + s.getHeaders().get("cookie"));
				// A part with no content type, file parts too, comes as a parameter holding its content.
				for (Map.Entry<String, String> e : s.getParms().entrySet())
					o.put(e.getKey(), e.getValue());
				Response r = newFixedLengthResponse(o.toString());
				if (s.getUri().equals("/login"))
					r.addHeader("Set-Cookie", "sid=abc123; Path=/");
				return r;
			}
			catch (Exception e)
			{
				return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "" + e);
			}
		}
	}

	Echo echo;
	String base;

	@Before
	public void start() throws Exception
	{
		echo = new Echo();
		echo.start(5000, true);
		base = "http://127.0.0.1:" + echo.getListeningPort();
	}

	@After
	public void stop()
	{
		echo.stop();
	}

	@Test
	public void stored_data_is_encoded_and_cache_is_plain() throws Exception
	{
		assertTrue(BaseApp.set_data("unit_user", "{\"nickname\":\"Ann\"}"));
		String raw = new String(Files.readAllBytes(new File(FileUtil.data_path("unit_user")).toPath()), "UTF-8");
		assertFalse(raw.contains("Ann"));
		assertEquals("{\"nickname\":\"Ann\"}", BaseApp.get_data("unit_user"));
		assertTrue(BaseApp.set_data("unit_user", ""));
		assertEquals("", BaseApp.get_data("unit_user"));
		assertTrue(BaseApp.set_cache("unit_cache", "line1\nline2"));
		assertEquals("line1\nline2", BaseApp.get_cache("unit_cache"));
	}

	@Test
	public void http_get_post_delete_and_cookies() throws Exception
	{
		Json get = Json.parse(BaseApp.http_get(base + "/q", Json.parse("a:1", "b:", "c:x y")));
		assertEquals("GET", get.str("method"));
		assertEquals("a=1&c=x+y", get.str("query").replace("%20", "+"));

		File f = File.createTempFile("part", ".txt");
		Files.write(f.toPath(), "file body".getBytes("UTF-8"));
		Json post = Json.parse(BaseApp.http(base + "/login", Json.parse("name:Zoë", "file:" + f.getPath())));
		assertEquals("POST", post.str("method"));
		assertEquals("Zoë", post.str("name"));
		assertEquals("file body", post.str("file"));
		// Each line of "files" is one part: files0, files1, files2 (NanoHTTPD appends the n-th file
		// part's n to its name, so files2 arrives as files22).
		String three = f.getPath() + "\n" + f.getPath() + "\n" + f.getPath();
		assertEquals("file body", Json.parse(BaseApp.http(base + "/q", Json.parse("files:" + three))).str("files22"));
		// The cookie the server set goes back with the next call through the persistent store.
		Json again = Json.parse(BaseApp.http_get(base + "/q"));
		assertTrue(again.str("cookie").contains("sid=abc123"));
		assertEquals("DELETE", Json.parse(BaseApp.http(base + "/d", Json.parse("_method:delete"))).str("method"));

		// cookie_text is sent in place of the store when has_cookie_text is set.
		BaseApp.has_cookie_text = true;
		BaseApp.cookie_text = "sid=fromtext;";
		assertTrue(Json.parse(BaseApp.http_get(base + "/q")).str("cookie").contains("sid=fromtext"));
		// A reply that sets no cookie keeps the saved text.
		BaseApp.http(base + "/q", Json.parse("_method:get"), true, true);
		assertEquals("sid=fromtext;", BaseApp.cookie_text);
		BaseApp.has_cookie_text = false;

		assertNull(BaseApp.http_get(base + "/missing"));
		assertEquals("", BaseApp.http_get("http://127.0.0.1:1/refused"));
	}

	/** Takes BaseApp.call's replies. */
	public static class Sink
	{
		public List<String> got = new ArrayList<String>();

		public void reply(Json j)
		{
			got.add(j.str("query"));
		}
	}

	@Test
	public void call_with_cache_gives_the_cached_reply_and_keeps_it_when_the_network_fails() throws Exception
	{
		Sink sink = new Sink();
		String url = base + "/q";
		BaseApp.call(sink, "reply", true, url, "_method:get", "a:1");
		AppRun.until(() -> false, 1000);
		// Nothing cached yet: the network reply only. Then, with the server gone: the cached reply only.
		assertEquals("[a=1]", sink.got.toString());
		echo.stop();
		BaseApp.call(sink, "reply", true, url, "_method:get", "a:1");
		AppRun.until(() -> false, 1000);
		assertEquals("[a=1, a=1]", sink.got.toString());
		assertTrue(BaseApp.get_cache(url).contains("a=1"));
	}

	@Test
	public void http_parameter_and_host()
	{
		assertEquals("a=1&c=2", BaseApp.http_parameter(Json.parse("a:1", "b:", "c:2", "_method:get")));
		assertEquals("api.example:7000", BaseApp.http_host("http://api.example:7000/x/y"));
		assertEquals("h.example", BaseApp.http_host("https://h.example"));
		assertEquals("127.0.0.1", BaseApp.http_host("127.0.0.1/path"));
	}
}
