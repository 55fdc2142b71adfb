package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Endpoints for the marquee's draws, event counts and the update download. */
public class ApiBackground
{
	/** The event counts the stat server received, by event name. */
	public static class Events
	{
		public final Map<String, Integer> counts = new TreeMap<String, Integer>();
	}

	/** The bytes of the update download: a fixed file of known content. */
	public static byte[] apk()
	{
		byte[] b = new byte[48 * 1024];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i * 31 + i / 256);
		return b;
	}

	static void register(final StubServer s)
	{
		final State st = s.state;
		s.route("/lottery/lottery_list_by_recent", r -> {
			JSONArray data = new JSONArray();
			for (int i = st.periods.size() - 1; i >= 0 && data.length() < r.i("num", 20); i--)
			{
				State.Period p = st.periods.get(i);
				if (p.winner == 0)
					continue;
				int count = 0;
				for (State.Buy b : p.buys)
					if (b.user_id == p.winner)
						count += b.count;
				data.put(new JSONObject().put("prize_id", p.prize_id).put("nickname", st.user(p.winner).nickname)
						.put("time", count).put("prize_title", p.goods.optString("title")).put("luck_num", p.luck_num));
			}
			return Api.ok(data);
		});
		s.route("/stat/event_count", r -> {
			JSONArray data = new JSONObject(r.p("param")).getJSONArray("data");
			Events ev = st.part(Events.class);
			for (int i = 0; i < data.length(); i++)
			{
				JSONObject o = data.getJSONObject(i);
				for (java.util.Iterator<String> k = o.keys(); k.hasNext();)
				{
					String name = k.next();
					ev.counts.merge(name, o.getInt(name), Integer::sum);
				}
			}
			return Api.ok(null);
		});
		// Unlike a real update download, this reply is a 48 KiB byte pattern generated from each
		// byte's position, identical on every call, and not a built copy of the app.
		s.route("/download/app-release.apk", r -> new StubServer.Reply(200, "application/vnd.android.package-archive", apk()));
	}
}
