package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

/**
 * Replacement for the app's API, pages and stat servers (not rebuilt here): one small HTTP server on
 * 127.0.0.1 with its state in memory, seeded from data/seed.json. The API answers at the root, the
 * pages under /pages and the stat server under /stat. Endpoints are registered by {@link Api}.
 */
public class StubServer extends NanoHTTPD
{
	/** One request as a handler sees it. */
	public static class Req
	{
		public String method, path, sid;
		public Map<String, String> params = new HashMap<String, String>();
		public Map<String, String> files = new HashMap<String, String>();
		/** Multipart parts as read, one char a byte: NanoHTTPD gives parts without a Content-Type as text. */
		public Map<String, String> raw = new HashMap<String, String>();
		public State.User user;
		public String cookie;

		public String p(String k)
		{
			String v = params.get(k);
			return v == null ? "" : v;
		}

		/** The exact bytes of a multipart part (a file part has no Content-Type in the app's requests), or null. */
		public byte[] bytes(String k)
		{
			String v = raw.get(k);
			return v == null ? null : v.getBytes(StandardCharsets.ISO_8859_1);
		}

		public int i(String k, int def)
		{
			try
			{
				return Integer.parseInt(p(k).trim());
			}
			catch (NumberFormatException e)
			{
				return def;
			}
		}
	}

	/** A handler returns a JSONObject, a String (HTML) or a Reply. */
	public interface Handler
	{
		Object handle(Req r) throws Exception;
	}

	public static class Reply
	{
		public final String mime;
		public final byte[] body;
		public final int status;

		public Reply(int status, String mime, byte[] body)
		{
			this.status = status;
			this.mime = mime;
			this.body = body;
		}
	}

	public final State state;
	final Map<String, Handler> routes = new HashMap<String, Handler>();
	final Map<String, Integer> sessions = new HashMap<String, Integer>();

	public StubServer(State state)
	{
		super("127.0.0.1", 0);
		this.state = state;
		Api.register(this);
	}

	public static StubServer start_server()
	{
		try
		{
			StubServer s = new StubServer(State.seeded());
			s.start(SOCKET_READ_TIMEOUT, true);
			s.state.base = s.base();
			return s;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public String base()
	{
		return "http://127.0.0.1:" + getListeningPort();
	}

	public String api_url()
	{
		return base();
	}

	public String page_url()
	{
		return base() + "/pages";
	}

	public String stat_url()
	{
		return base() + "/stat";
	}

	public void route(String path, Handler h)
	{
		routes.put(path, h);
	}

	/** The next request for the path gets an error code, as from a busy server; later ones are answered as before. */
	public void fail_once(String path)
	{
		synchronized (state)
		{
			final Handler h = routes.get(path);
			route(path, r -> {
				route(path, h);
				return Api.err(1, "Server busy");
			});
		}
	}

	/** Starts a session for the user and sets its cookie on the reply. */
	public void login(Req r, State.User u)
	{
		r.sid = UUID.randomUUID().toString();
		synchronized (sessions)
		{
			sessions.put(r.sid, u.id);
		}
		r.user = u;
		r.cookie = "sid=" + r.sid + "; Path=/";
	}

	public void logout(Req r)
	{
		synchronized (sessions)
		{
			sessions.remove(r.sid);
		}
		r.user = null;
		r.cookie = "sid=; Path=/; Max-Age=0";
	}

	@Override
	public Response serve(IHTTPSession session)
	{
		Req r = new Req();
		r.method = session.getMethod().name();
		r.path = session.getUri();
		boolean multipart = false;
		java.util.Set<String> query = new java.util.HashSet<String>();
		try
		{
			if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT)
			{
				// The app's multipart text parts are UTF-8 without a charset in their headers; its file
				// parts have no Content-Type either, so multipart is read byte for byte and text re-decoded.
				String type = session.getHeaders().get("content-type");
				multipart = type != null && type.startsWith("multipart/");
				query.addAll(session.getParameters().keySet());
				if (type != null && !type.contains("charset"))
					session.getHeaders().put("content-type", type + (multipart ? "; charset=ISO-8859-1" : "; charset=UTF-8"));
				try
				{
					session.parseBody(r.files);
				}
				catch (ResponseException e)
				{
					// An empty form (e.g. the app's logout) has a single boundary: no fields.
					if (!multipart)
						throw e;
				}
			}
			for (Map.Entry<String, java.util.List<String>> e : session.getParameters().entrySet())
				if (!e.getValue().isEmpty())
				{
					String v = e.getValue().get(0);
					if (multipart && !query.contains(e.getKey()))
					{
						r.raw.put(e.getKey(), v);
						v = new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
					}
					r.params.put(e.getKey(), v);
				}
			r.sid = session.getCookies().read("sid");
			if (r.sid != null)
			{
				Integer uid;
				synchronized (sessions)
				{
					uid = sessions.get(r.sid);
				}
				if (uid != null)
					r.user = state.user(uid);
			}
			Object out;
			synchronized (state)
			{
				state.tick();
				out = dispatch(r);
			}
			Response resp = to_response(out);
			if (r.cookie != null)
				resp.addHeader("Set-Cookie", r.cookie);
			return resp;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "" + e);
		}
	}

	Object dispatch(Req r) throws Exception
	{
		Handler h = routes.get(r.path);
		if (h == null && r.path.startsWith("/pages/"))
			return Pages.page(this, r);
		if (h == null && r.path.startsWith("/uploads/"))
		{
			// Uploaded files, else the seed's images (data/uploads beside the seed file).
			File f = new File(state.upload_dir, r.path.substring(9));
			try (java.io.InputStream in = f.isFile() ? null : State.class.getResourceAsStream(r.path))
			{
				return in == null ? file(f) : new Reply(200, "image/png", in.readAllBytes());
			}
		}
		if (h == null)
			return new Reply(404, "text/plain", ("not found: " + r.path).getBytes(StandardCharsets.UTF_8));
		return h.handle(r);
	}

	static Reply file(File f) throws Exception
	{
		if (!f.isFile())
			return new Reply(404, "text/plain", "no file".getBytes(StandardCharsets.UTF_8));
		byte[] b = new byte[(int) f.length()];
		FileInputStream in = new FileInputStream(f);
		int n = 0;
		while (n < b.length)
			n += in.read(b, n, b.length - n);
		in.close();
		String name = f.getName();
		return new Reply(200, name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", b);
	}

	Response to_response(Object out)
	{
		if (out instanceof Reply)
		{
			Reply rp = (Reply) out;
			return newFixedLengthResponse(Response.Status.lookup(rp.status), rp.mime, new ByteArrayInputStream(rp.body), rp.body.length);
		}
		if (out instanceof JSONObject)
			return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", out.toString());
		return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", String.valueOf(out));
	}
}
