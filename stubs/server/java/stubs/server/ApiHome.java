package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Endpoints for home tab and new-user masks (J4, J5). */
class ApiHome
{
	/** The home tab's banners, icons and the three latest sold-out periods, newest first. */
	static JSONObject index(State st) throws Exception
	{
		JSONArray banners = new JSONArray(st.seed.getJSONArray("home_banners").toString());
		for (int i = 0; i < banners.length(); i++)
		{
			JSONObject b = banners.getJSONObject(i);
			if (b.has("goods_id"))
				b.put("prize_id", st.current(b.getInt("goods_id")).prize_id);
		}
		List<State.Period> sold = new ArrayList<State.Period>();
		for (State.Period p : st.periods)
			if (p.draw_at > 0)
				sold.add(p);
		sold.sort(Comparator.comparingLong((State.Period p) -> -p.sold_out));
		JSONArray lottery = new JSONArray();
		for (State.Period p : sold.subList(0, Math.min(3, sold.size())))
		{
			State.User w = st.user(p.winner);
			lottery.put(new JSONObject().put("prize_id", p.prize_id).put("remain_sec", p.remain_sec(System.currentTimeMillis()))
					.put("prize_detail", st.prize(p)).put("user", w == null ? new JSONObject() : w.brief()));
		}
		return new JSONObject().put("banner", banners).put("activitys", st.seed.getJSONArray("home_icons")).put("lottery", lottery);
	}

	/** The open periods of a category (0 all) in the hot list's order, one page. */
	static JSONArray hot(State st, StubServer.Req r) throws Exception
	{
		List<State.Period> open = new ArrayList<State.Period>();
		int cat = r.i("category_id", 0);
		for (State.Period p : st.periods)
			if (p.draw_at == 0 && (cat == 0 || p.goods.optInt("category_id") == cat))
				open.add(p);
		String by = r.p("order_by");
		Comparator<State.Period> c = by.equals("price") ? Comparator.comparingInt(p -> p.price)
				: by.equals("created") ? Comparator.comparingLong(p -> p.created)
				: by.equals("sold") ? Comparator.comparingDouble(p -> p.count_buyed() / (double) p.price)
				: Comparator.comparingInt(p -> sold(st, p.goods_id()));
		c = c.thenComparingInt(p -> -p.prize_id);
		open.sort(r.i("desc", 0) == 1 ? c.reversed() : c);
		int size = Math.max(1, r.i("page_size", 10)), from = Math.max(0, r.i("page_no", 1) - 1) * size;
		JSONArray a = new JSONArray();
		for (int i = from; i < Math.min(open.size(), from + size); i++)
			a.put(st.prize(open.get(i)));
		return a;
	}

	/** Units of a goods sold over all its periods: the "level" (popular) order. */
	static int sold(State st, int goods_id)
	{
		int n = 0;
		for (State.Period p : st.periods)
			if (p.goods_id() == goods_id)
				n += p.count_buyed();
		return n;
	}

	static void register(final StubServer s)
	{
		final State st = s.state;
		s.route("/other/index", r -> Api.ok(index(st)));
		s.route("/prize/prize_list", r -> Api.ok(hot(st, r)));
		s.route("/lottery/win_history_by_prize", r -> {
			State.Period p = st.period(r.i("prize_id", 0));
			if (p == null)
				return Api.err(1, "No such prize");
			State.User w = st.user(p.winner);
			JSONObject d = new JSONObject().put("prize_id", p.prize_id).put("remain_sec", p.remain_sec(System.currentTimeMillis())).put("user_id", p.winner);
			return Api.ok(w == null ? d : d.put("luck_num", p.luck_num).put("user", w.brief()));
		});
		s.route("/other/push_read_log_add", r -> {
			if (st.user(r.i("user_id", 0)) == null || r.i("msg_id", 0) <= 0)
				return Api.err(1, "No such user or message");
			st.part(HomeState.class).read.add(r.i("user_id", 0) + "|" + r.i("msg_id", 0));
			return Api.ok(null);
		});
	}
}
