package stubs.server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Endpoints for home tab and new-user masks. */
class ApiHome
{
	/** The home tab's banners, icons (images as whole addresses) and the three latest sold-out periods, newest first. */
	static JSONObject index(State st) throws Exception
	{
		JSONArray banners = st.urls(st.seed.getJSONArray("home_banners"), "banner");
		for (int i = 0; i < banners.length(); i++)
		{
			JSONObject b = banners.getJSONObject(i);
			if (b.has("goods_id"))
				b.put("prize_id", st.current(b.getInt("goods_id")).prize_id);
		}
		List<State.Period> sold = st.sold_out();
		JSONArray lottery = new JSONArray();
		for (State.Period p : sold.subList(0, Math.min(3, sold.size())))
		{
			State.User w = st.user(p.winner);
			lottery.put(new JSONObject().put("prize_id", p.prize_id).put("remain_sec", p.remain_sec(System.currentTimeMillis()))
					.put("prize_detail", st.prize(p)).put("user", w == null ? new JSONObject() : w.brief()));
		}
		return new JSONObject().put("banner", banners).put("activitys", st.urls(st.seed.getJSONArray("home_icons"), "ico")).put("lottery", lottery);
	}

	static void register(final StubServer s)
	{
		final State st = s.state;
		s.route("/other/index", r -> Api.ok(index(st)));
	}
}
