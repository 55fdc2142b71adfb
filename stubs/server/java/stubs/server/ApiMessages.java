/*
 * Serves notices, message categories and read marks. messages builds a category's list: ordinary
 * categories give their seeded messages in reverse seed order. For win_info it gives the user's
 * won periods, newest draw first, with ids offset by WIN_ID. Read ids are kept per user in
 * MessagesState. Listing a page marks its messages read but reports their earlier state, and
 * without a session everything shows as read.
 */
package stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Endpoints for messages, discovery and the in-app browser. */
class ApiMessages
{
	/** Win notices get ids above this; seeded messages are below it. */
	static final int WIN_ID = 100000;

	/** One page of the rows, page_no from 1. */
	static JSONArray page(List<JSONObject> rows, int page_no, int size)
	{
		JSONArray out = new JSONArray();
		for (int i = Math.max(0, page_no - 1) * size; i < rows.size() && out.length() < size; i++)
			out.put(rows.get(i));
		return out;
	}

	/** The category's messages, newest first: seeded ones for everyone, win notices from the user's draws (by draw time). */
	static List<JSONObject> messages(State st, JSONObject type, State.User u) throws Exception
	{
		List<JSONObject> out = new ArrayList<JSONObject>();
		if ("win_info".equals(type.optString("type")))
		{
			List<State.Period> by_draw = new ArrayList<State.Period>(st.periods);
			by_draw.sort(java.util.Comparator.comparingLong((State.Period p) -> p.draw_at));
			if (u != null)
				for (State.Period p : by_draw)
					if (p.winner == u.id)
						out.add(0, new JSONObject().put("id", WIN_ID + p.prize_id).put("title", "You won " + p.goods.optString("title"))
								.put("content", "Period " + p.peroid + ", lucky number " + p.luck_num + ". Confirm your address to get it.")
								.put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(p.draw_at)))
								.put("url", "/prize_detail.html?prize_id=" + p.prize_id));
			return out;
		}
		JSONArray seeded = type.optJSONArray("messages");
		for (int i = 0; seeded != null && i < seeded.length(); i++)
			out.add(0, new JSONObject(seeded.getJSONObject(i).toString()));
		return out;
	}

	static JSONObject type(State st, String name)
	{
		JSONArray types = st.seed.optJSONArray("push_types");
		for (int i = 0; i < types.length(); i++)
			if (types.optJSONObject(i).optString("type").equals(name))
				return types.optJSONObject(i);
		return null;
	}

	static void register(final StubServer s)
	{
		final State st = s.state;
		s.route("/other/notice_list", r -> {
			JSONArray all = st.seed.getJSONArray("notices");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (int i = all.length() - 1; i >= 0; i--)
				rows.add(all.getJSONObject(i));
			return Api.ok(page(rows, r.i("page_no", 1), r.i("page_size", 10)));
		});
		// Without a session there is no read state: the public messages count as read.
		s.route("/other/push_type_list", r -> {
			Set<Integer> read = st.part(MessagesState.class).of(r.user);
			JSONArray types = st.seed.getJSONArray("push_types");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (int i = 0; i < types.length(); i++)
			{
				JSONObject t = types.getJSONObject(i);
				List<JSONObject> msgs = messages(st, t, r.user);
				boolean is_read = true;
				for (JSONObject m : msgs)
					is_read &= r.user == null || read.contains(m.getInt("id"));
				JSONObject last = msgs.isEmpty() ? new JSONObject().put("id", 0) : new JSONObject().put("id", msgs.get(0).getInt("id")).put("content", msgs.get(0).optString("title"));
				rows.add(new JSONObject().put("icon", t.optString("icon")).put("name", t.optString("name")).put("type", t.optString("type"))
						.put("is_read", is_read).put("lastest_info", last));
			}
			return Api.ok(page(rows, r.i("page_no", 1), 20));
		});
		// Listing a page marks its messages read; the reply still shows which were new.
		s.route("/other/push_read_log_list", r -> {
			JSONObject t = type(st, r.p("type"));
			if (t == null)
				return Api.err(1, "No such message category");
			Set<Integer> read = st.part(MessagesState.class).of(r.user);
			JSONArray rows = page(messages(st, t, r.user), r.i("page_no", 1), r.i("page_size", 20));
			for (int i = 0; i < rows.length(); i++)
			{
				JSONObject m = rows.getJSONObject(i);
				m.put("is_read", r.user == null || !read.add(m.getInt("id")));
			}
			return Api.ok(rows);
		});
		s.route("/other/push_read_log_add", r -> {
			if (r.user == null)
				return Api.need_login();
			int id = r.i("msg_id", 0);
			JSONArray types = st.seed.getJSONArray("push_types");
			for (int i = 0; i < types.length(); i++)
				for (JSONObject m : messages(st, types.getJSONObject(i), r.user))
					if (m.getInt("id") == id)
					{
						st.part(MessagesState.class).of(r.user).add(id);
						return Api.ok(null);
					}
			return Api.err(1, "No such message");
		});
		s.route("/other/discovery", r -> Api.ok(st.seed.getJSONArray("discovery")));
		// The second version check answers from the same settings as /other/config.json.
		s.route("/other/update_info", r -> {
			JSONObject c = st.seed.getJSONObject("config");
			return Api.ok(new JSONObject().put("version", c.optInt("latest_version")).put("version_name", "" + c.optInt("latest_version"))
					.put("detail", c.optString("change_log")).put("url", s.base() + c.optString("download_url")).put("force", c.optBoolean("force_update")));
		});
	}
}
