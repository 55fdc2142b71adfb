/*
 * Serves prize detail, draw results, buy records and the open-period lists from State, shaping
 * replies with State.prize and the helpers here. win finds the lucky order by scanning the
 * period's buys for the lucky number, and takes the winner's units from counts. open_list keeps
 * periods not yet drawn that match the category and a case-insensitive title keyword. It sorts
 * them by order_by, breaking ties by higher prize id first, reverses the whole order when desc is
 * 1, then pages with page. get_generate_prize_info finds the period's last buy in all_buys. From
 * there it reports the five buys after it and the five before the stored calculation rows.
 */
package stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Endpoints for prize detail, lists, search and draws. */
class ApiPrizes
{
	static String date(long ms)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	/** A period as the detail page reads it, with the goods' newest period. */
	static JSONObject detail(State st, State.Period p) throws Exception
	{
		State.Period cur = st.current(p.goods_id());
		boolean drawn_before = false;
		for (State.Period q : st.periods)
			drawn_before |= q.goods_id() == p.goods_id() && q.winner > 0;
		int shows = 0;
		for (ShowsState.Show sh : st.part(ShowsState.class).shows)
			shows += st.period(sh.prize_id).goods_id() == p.goods_id() ? 1 : 0;
		return st.prize(p).put("created", date(p.created)).put("display_show_button", drawn_before).put("show_prize_count", shows)
				.put("current_prize", new JSONObject().put("showed", cur != p && cur.draw_at == 0).put("peroid", cur.peroid).put("prize_id", cur.prize_id));
	}

	/** Units each user bought in the period, in order of their first buy. */
	static Map<Integer, Integer> counts(State.Period p)
	{
		Map<Integer, Integer> m = new LinkedHashMap<Integer, Integer>();
		for (State.Buy b : p.buys)
			m.put(b.user_id, m.getOrDefault(b.user_id, 0) + b.count);
		return m;
	}

	static JSONObject user(State st, int id) throws Exception
	{
		State.User u = st.user(id);
		return u == null ? new JSONObject() : u.brief();
	}

	/** The draw of a period: the winner once drawn, user_id 0 before. */
	static JSONObject win(State st, State.Period p) throws Exception
	{
		JSONObject w = new JSONObject().put("prize_id", p.prize_id).put("remain_sec", p.remain_sec(System.currentTimeMillis())).put("user_id", 0).put("count", 0);
		if (p.winner == 0)
			return w;
		int order = 0;
		for (State.Buy b : p.buys)
			if (b.nums.contains(p.luck_num))
				order = b.order_id;
		return w.put("user_id", p.winner).put("luck_num", p.luck_num).put("count", counts(p).get(p.winner)).put("time", date(p.draw_at))
				.put("order_id", order).put("user", user(st, p.winner));
	}

	/** One page of a list: page_no from 1, size from page_size or num (20 unless given). */
	static <T> List<T> page(StubServer.Req r, List<T> all)
	{
		int size = r.i("page_size", r.i("num", 20)), no = Math.max(1, r.i("page_no", 1));
		int from = Math.min(all.size(), (no - 1) * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}

	/** The open periods (on sale), sorted by the hot list's orders. */
	static JSONObject open_list(State st, StubServer.Req r, int category, String keyword) throws Exception
	{
		List<State.Period> open = new ArrayList<State.Period>();
		for (State.Period p : st.periods)
			if (p.draw_at == 0 && (category == 0 || p.goods.optInt("category_id") == category)
					&& p.goods.optString("title").toLowerCase().contains(keyword.toLowerCase()))
				open.add(p);
		final Map<Integer, Integer> sold = new java.util.HashMap<Integer, Integer>();
		for (State.Period p : st.periods)
			sold.put(p.goods_id(), sold.getOrDefault(p.goods_id(), 0) + p.count_buyed());
		String by = r.p("order_by");
		Comparator<State.Period> c = by.equals("sold") ? Comparator.comparingDouble(p -> p.count_buyed() / (double) p.price)
				: by.equals("created") ? Comparator.comparingLong(p -> p.created)
				: by.equals("price") ? Comparator.comparingInt(p -> p.price)
				: by.equals("level") ? Comparator.comparingInt(p -> sold.get(p.goods_id()))
				: Comparator.comparingInt(p -> 0);
		c = c.thenComparingInt(p -> -p.prize_id);
		Collections.sort(open, r.i("desc", 0) == 1 ? c.reversed() : c);
		JSONArray a = new JSONArray();
		for (State.Period p : page(r, open))
			a.put(st.prize(p));
		return Api.ok(a);
	}

	static JSONObject record(State st, State.Buy b) throws Exception
	{
		State.User u = st.user(b.user_id);
		return new JSONObject().put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(b.time)))
				.put("time", new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(b.time))).put("accord", State.accord(b.time))
				.put("phone", u == null ? "" : u.nickname);
	}

	/** The buys from..to-1 of all buys, newest first. */
	static JSONArray records(State st, int from, int to) throws Exception
	{
		JSONArray a = new JSONArray();
		for (int i = Math.min(to, st.all_buys.size()) - 1; i >= Math.max(0, from); i--)
			a.put(record(st, st.all_buys.get(i)));
		return a;
	}

	static void register(final StubServer s)
	{
		final State st = s.state;
		s.route("/prize/prize_detail", r -> {
			State.Period p = st.period(r.i("prize_id", 0));
			return p == null ? Api.err(1, "No such prize") : Api.ok(detail(st, p));
		});
		s.route("/prize/prize_detail_by_goods_id", r -> {
			State.Period p = st.current(r.i("goods_id", 0));
			return p == null ? Api.err(1, "No such goods") : Api.ok(detail(st, p));
		});
		s.route("/lottery/win_history_by_prize", r -> {
			State.Period p = st.period(r.i("prize_id", 0));
			return p == null ? Api.err(1, "No such prize") : Api.ok(win(st, p));
		});
		s.route("/lottery/win_history_by_goods", r -> {
			List<State.Period> drawn = new ArrayList<State.Period>();
			for (State.Period p : st.periods)
				if (p.goods_id() == r.i("goods_id", 0) && p.winner > 0)
					drawn.add(0, p);
			JSONArray a = new JSONArray();
			for (State.Period p : page(r, drawn))
				a.put(win(st, p).put("prize_detail", st.prize(p)));
			return Api.ok(a);
		});
		s.route("/lottery/win_history_by_recent", r -> {
			List<State.Period> sold_out = st.sold_out();
			JSONArray a = new JSONArray();
			for (State.Period p : page(r, sold_out))
			{
				JSONObject w = st.prize(p).put("prize_detail", st.prize(p));
				JSONObject d = win(st, p);
				for (java.util.Iterator<String> it = d.keys(); it.hasNext();)
				{
					String k = it.next();
					w.put(k, d.get(k));
				}
				a.put(w);
			}
			return Api.ok(a);
		});
		s.route("/lottery/get_generate_prize_info", r -> {
			State.Period p = st.period(r.i("prize_id", 0));
			if (p == null)
				return Api.err(1, "No such prize");
			JSONObject d = new JSONObject().put("first_five_record", new JSONArray()).put("fifty_record", new JSONArray())
					.put("last_five_record", new JSONArray()).put("sum", 0).put("total_record", p.price).put("mod", -1);
			if (p.calc == null)
				return Api.ok(d);
			int end = st.all_buys.indexOf(p.buys.get(p.buys.size() - 1)) + 1, n = p.calc.getJSONArray("rows").length();
			d.put("first_five_record", records(st, end, end + 5)).put("fifty_record", p.calc.getJSONArray("rows"))
					.put("last_five_record", records(st, end - n - 5, end - n)).put("sum", p.calc.get("sum"));
			return Api.ok(d.put("mod", p.winner > 0 ? p.calc.getInt("mod") : -1));
		});
		s.route("/buy/buy_honor_list", r -> {
			State.Period p = st.period(r.i("prize_id", 0));
			if (p == null)
				return Api.err(1, "No such prize");
			JSONObject d = new JSONObject();
			if (p.buys.isEmpty())
				return Api.ok(d);
			int top = 0, most = 0;
			for (Map.Entry<Integer, Integer> e : counts(p).entrySet())
				if (e.getValue() > most)
				{
					top = e.getKey();
					most = e.getValue();
				}
			State.Buy first = p.buys.get(0), last = p.buys.get(p.buys.size() - 1);
			d.put("top_item", new JSONObject().put("user_id", top).put("count", most).put("user", user(st, top)));
			d.put("first_item", new JSONObject().put("user_id", first.user_id).put("count", first.count).put("user", user(st, first.user_id)));
			d.put("last_item", new JSONObject().put("user_id", last.user_id).put("count", last.count).put("user", user(st, last.user_id)));
			return Api.ok(d);
		});
		s.route("/buy/buy_history_by_prize", r -> {
			State.Period p = st.period(r.i("prize_id", 0));
			if (p == null)
				return Api.err(1, "No such prize");
			List<State.Buy> buys = new ArrayList<State.Buy>(p.buys);
			Collections.reverse(buys);
			JSONArray a = new JSONArray();
			for (State.Buy b : page(r, buys))
				a.put(new JSONObject().put("user_id", b.user_id).put("count", b.count).put("datetime", date(b.time)).put("city", b.city)
						.put("user", user(st, b.user_id)));
			return Api.ok(a);
		});
		s.route("/buy/buy_history_by_luck_nums", r -> {
			int uid = r.i("user_id", 0), order = r.i("order_id", 0), prize = r.i("prize_id", 0);
			List<Integer> nums = new ArrayList<Integer>();
			boolean found = false;
			for (State.Period p : st.periods)
				for (State.Buy b : p.buys)
					if (b.user_id == uid && (order > 0 ? b.order_id == order : p.prize_id == prize))
					{
						found = true;
						nums.addAll(b.nums);
					}
			if (order > 0 && !found)
				return Api.err(1, "No such order");
			Collections.sort(nums);
			return Api.ok(new JSONArray(nums));
		});
		// The rules page of a drawn prize links to the app's lucky-number computation.
		s.route("/pages/lottery_rules.html", r -> {
			String page = String.valueOf(Pages.page(s, r));
			State.Period p = st.period(r.i("prize_id", 0));
			if (p == null || p.calc == null)
				return page;
			String call = "android_js.open_activity('PrizeBingoComputational', false, 'Calculation result', 'Back', '{&quot;prize_id&quot;:&quot;" + p.prize_id + "&quot;}')";
			return page.replace("</body>", "<button onclick=\"" + call + "\">How the lucky number was drawn</button></body>");
		});
		s.route("/prize/category_list", r -> Api.ok(st.seed.getJSONArray("categories")));
		s.route("/prize/prize_list", r -> open_list(st, r, r.i("category_id", 0), ""));
		s.route("/prize/prize_search", r -> {
			String key = r.p("keyword").trim();
			return key.isEmpty() ? Api.err(1, "Enter a keyword") : open_list(st, r, 0, key);
		});
	}
}
