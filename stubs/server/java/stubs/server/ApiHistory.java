/*
 * Serves a user's buy and win history, prize delivery and addresses from State and HistoryState.
 * Buy history walks all buys newest first, finds each buy's period by searching the periods,
 * filters on remaining seconds and is cut by page using page_no and num. For a won period,
 * address_confirm moves the delivery status from 1 to 2, and shipinfo_confirm moves it from 4 to
 * 5, also writing 5 into ShowsState.win_status. shipinfo maps status 1, 2 and 4 to step 1, 2 and 3
 * of five, and any other status to step 4. Both the app and the track page read these steps. A
 * user may keep up to three addresses, with one_default settling the default. Virtual prizes take
 * the phone saved through /ship/vddress instead of an address. Region lookup walks the seeded
 * regions by the indexes in the key, at most three levels deep.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Endpoints for buy history, wins, delivery, addresses, other users. */
class ApiHistory
{
	static final String[] PHYSICAL_STEPS = { "Prize won", "Confirm the delivery address", "Prize shipped", "Confirm receipt", "Delivered" };
	static final String[] VIRTUAL_STEPS = { "Prize won", "Confirm the phone number", "Phone recharged", "Confirm receipt", "Delivered" };

	static int count(State.Period p, int user_id)
	{
		int n = 0;
		for (State.Buy b : p.buys)
			if (b.user_id == user_id)
				n += b.count;
		return n;
	}

	/** One page of rows, page_no from 1, num a page. */
	static JSONArray page(StubServer.Req r, List<JSONObject> rows)
	{
		int num = Math.max(1, r.i("num", 20)), from = (Math.max(1, r.i("page_no", 1)) - 1) * num;
		JSONArray out = new JSONArray();
		for (int i = from; i < rows.size() && i < from + num; i++)
			out.put(rows.get(i));
		return out;
	}

	/** The won period of the session's user, or null. */
	static State.Period won(State st, StubServer.Req r)
	{
		State.Period p = st.period(r.i("prize_id", 0));
		return p != null && r.user != null && p.winner == r.user.id ? p : null;
	}

	static JSONObject shipinfo(State st, State.Period p) throws Exception
	{
		HistoryState.Delivery d = st.part(HistoryState.class).delivery(st, p);
		boolean virtual = HistoryState.is_virtual(st, p);
		String[] titles = virtual ? VIRTUAL_STEPS : PHYSICAL_STEPS;
		long[] times = { p.draw_at, d.confirmed, d.shipped, d.received, d.received };
		int cur = d.status == 1 ? 1 : d.status == 2 ? 2 : d.status == 4 ? 3 : 4;
		JSONArray steps = new JSONArray();
		for (int i = 0; i < titles.length; i++)
			steps.put(new JSONObject().put("status", i < cur ? 1 : i == cur ? 0 : -1).put("title", titles[i])
					.put("time", i <= cur ? HistoryState.time(times[i]) : "")
					.put("action", i == 1 ? "ADDRESS_CONFIRM" : i == 3 ? "SHIPINFO_CONFIRM" : ""));
		JSONObject address = d.address != null ? d.address : new JSONObject().put("address_id", -1).put("virtual", virtual ? 1 : 0);
		return Api.ok(steps).put("virtual", virtual ? 1 : 0).put("address", address).put("company", d.company).put("track_num", d.track_num);
	}

	/** Checks and stores an address's fields from the request; null when all are fine, else what is missing. */
	static String fill(HistoryState.Address a, StubServer.Req r)
	{
		String[][] need = { { "name", "the receiver's name" }, { "mobile", "a contact number" }, { "province", "the region" }, { "address", "the street address" } };
		for (String[] n : need)
			if (r.p(n[0]).trim().isEmpty())
				return "Please enter " + n[1];
		a.name = r.p("name").trim();
		a.mobile = r.p("mobile").trim();
		a.province = r.p("province").trim();
		a.city = r.p("city").trim();
		a.area = r.p("area").trim();
		a.street = r.p("street").trim();
		a.address = r.p("address").trim();
		return null;
	}

	static void register(final StubServer s)
	{
		final State st = s.state;
		final HistoryState hs = st.part(HistoryState.class);

		// A user's orders, newest first; status 1 not drawn, 2 drawn
		s.route("/buy/buy_history_by_user", r -> {
			State.User u = st.user(r.i("user_id", 0));
			if (u == null)
				return Api.err(1, "No such user");
			int status = r.i("status", 0);
			long now = System.currentTimeMillis();
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (int i = st.all_buys.size() - 1; i >= 0; i--)
			{
				State.Buy b = st.all_buys.get(i);
				State.Period p = null;
				for (State.Period q : st.periods)
					if (q.buys.contains(b))
						p = q;
				int remain = p.remain_sec(now);
				if (b.user_id != u.id || status == 1 && remain == 0 || status == 2 && remain != 0)
					continue;
				JSONObject lottery = new JSONObject().put("user_id", 0);
				if (p.winner > 0)
					lottery = new JSONObject().put("user_id", p.winner).put("user", st.user(p.winner).brief()).put("count", count(p, p.winner))
							.put("luck_num", p.luck_num).put("time", HistoryState.time(p.draw_at));
				rows.add(new JSONObject().put("order_id", b.order_id).put("count", b.count).put("remain_sec", remain)
						.put("prize_status", remain < 0 ? 0 : remain > 0 ? 1 : 2).put("prize_id", p.prize_id)
						.put("prize_detail", st.prize(p)).put("lottery", lottery));
			}
			return Api.ok(page(r, rows));
		});

		// Periods a user won, newest first; without user_id the session's own, with delivery status
		s.route("/lottery/win_history_by_user", r -> {
			if (r.p("user_id").isEmpty() && r.user == null)
				return Api.need_login();
			int uid = r.p("user_id").isEmpty() ? r.user.id : r.i("user_id", 0);
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (int i = st.periods.size() - 1; i >= 0; i--)
			{
				State.Period p = st.periods.get(i);
				if (p.winner != uid || uid == 0)
					continue;
				rows.add(new JSONObject().put("prize_id", p.prize_id).put("goods_id", p.goods_id()).put("status", hs.delivery(st, p).status)
						.put("luck_num", p.luck_num).put("count", count(p, uid)).put("time", HistoryState.time(p.draw_at)).put("prize_detail", st.prize(p)));
			}
			return Api.ok(page(r, rows)).put("total", rows.size());
		});

		// Another user's centre
		s.route("/accounts/userinfo_other", r -> {
			State.User u = st.user(r.i("user_id", 0));
			if (u == null)
				return Api.err(1, "No such user");
			JSONObject data = u.brief().put("id", u.id);
			String key = Integer.toHexString(data.toString().hashCode());
			return key.equals(r.p("cache_key")) ? "cache" : Api.ok(data).put("cache_key", key);
		});

		// Delivery of a won period
		s.route("/ship/shipinfo", r -> {
			if (r.user == null)
				return Api.need_login();
			State.Period p = won(st, r);
			return p == null ? Api.err(1, "This prize is not yours") : shipinfo(st, p);
		});
		s.route("/ship/address_confirm", r -> {
			if (r.user == null)
				return Api.need_login();
			State.Period p = won(st, r);
			if (p == null)
				return Api.err(1, "This prize is not yours");
			HistoryState.Delivery d = hs.delivery(st, p);
			if (d.status != 1)
				return Api.err(2, "The address is already confirmed");
			int aid = r.i("address_id", -1);
			if (HistoryState.is_virtual(st, p))
			{
				String phone = hs.phones.get(r.user.id);
				if (aid != 0 || phone == null)
					return Api.err(3, "Please choose a recharge number");
				d.address = new JSONObject().put("address_id", 0).put("virtual", 1).put("phone", phone);
			}
			else
			{
				HistoryState.Address a = null;
				for (HistoryState.Address x : hs.of(r.user.id))
					if (x.id == aid)
						a = x;
				if (a == null)
					return Api.err(3, "Please choose a delivery address");
				d.address = new JSONObject().put("address_id", a.id).put("virtual", 0).put("name", a.name).put("mobile", a.mobile).put("full_address", a.full());
			}
			d.status = 2;
			d.confirmed = System.currentTimeMillis();
			return Api.ok(null);
		});
		s.route("/ship/shipinfo_confirm", r -> {
			if (r.user == null)
				return Api.need_login();
			State.Period p = won(st, r);
			if (p == null)
				return Api.err(1, "This prize is not yours");
			HistoryState.Delivery d = hs.delivery(st, p);
			if (d.status != 4)
				return Api.err(2, "This prize has not been shipped");
			d.status = 5;
			d.received = System.currentTimeMillis();
			st.part(ShowsState.class).win_status.put(p.prize_id, 5);
			return Api.ok(null);
		});
		s.route("/lottery/track_page", r -> {
			State.Period p = won(st, r);
			StringBuilder h = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body><h3>Logistics</h3>");
			if (p == null)
				h.append("<p>Please log in as the winner of this prize.</p>");
			else if (hs.delivery(st, p).track_num.isEmpty())
				h.append("<p>Your prize has not been shipped yet.</p>");
			else
			{
				JSONObject info = shipinfo(st, p);
				h.append("<p>").append(info.getString("company")).append(": ").append(info.getString("track_num")).append("</p><ul>");
				JSONArray steps = info.getJSONArray("data");
				for (int i = 0; i < steps.length(); i++)
					if (steps.getJSONObject(i).getInt("status") >= 0)
						h.append("<li>").append(steps.getJSONObject(i).getString("time")).append(" ").append(steps.getJSONObject(i).getString("title")).append("</li>");
				h.append("</ul>");
			}
			return h.append("</body></html>").toString();
		});

		// Addresses
		s.route("/ship/address/list", r -> {
			if (r.user == null)
				return Api.need_login();
			JSONArray out = new JSONArray();
			for (HistoryState.Address a : hs.of(r.user.id))
				out.put(a.json());
			return Api.ok(out);
		});
		s.route("/ship/address/add", r -> {
			if (r.user == null)
				return Api.need_login();
			if (hs.of(r.user.id).size() >= 3)
				return Api.err(2, "At most 3 addresses");
			HistoryState.Address a = new HistoryState.Address();
			String bad = fill(a, r);
			if (bad != null)
				return Api.err(1, bad);
			a.id = hs.next_address++;
			a.user_id = r.user.id;
			hs.addresses.add(a);
			hs.one_default(r.user.id, r.i("default", 0) == 1 ? a : null);
			return Api.ok(a.json());
		});
		s.route("/ship/address", r -> {
			if (r.user == null)
				return Api.need_login();
			for (HistoryState.Address a : hs.of(r.user.id))
				if (("" + a.id).equals(r.p("address_id")))
				{
					String bad = fill(a, r);
					if (bad != null)
						return Api.err(1, bad);
					if (r.i("default", 0) != 1)
						a.def = false;
					hs.one_default(r.user.id, r.i("default", 0) == 1 ? a : null);
					return Api.ok(a.json());
				}
			return Api.err(3, "No such address");
		});
		s.route("/ship/address/del", r -> {
			if (r.user == null)
				return Api.need_login();
			for (HistoryState.Address a : hs.of(r.user.id))
				if (("" + a.id).equals(r.p("address_id")))
				{
					hs.addresses.remove(a);
					hs.one_default(r.user.id, null);
					return Api.ok(null);
				}
			return Api.err(3, "No such address");
		});
		s.route("/ship/vddress", r -> {
			if (r.user == null)
				return Api.need_login();
			if (r.method.equals("POST"))
			{
				String phone = r.p("phone").trim();
				if (!phone.matches("\\+?[0-9 -]{5,20}"))
					return Api.err(1, "Please enter a valid phone number");
				hs.phones.put(r.user.id, phone);
				return Api.ok(null);
			}
			String phone = hs.phones.get(r.user.id);
			return Api.ok(new JSONObject().put("phone", phone == null ? "" : phone).put("address_id", "0").put("qq", ""));
		});

		// Region levels; key 0 then the picked positions, 0_i_j_k
		s.route("/other/get_address", r -> {
			String[] path = r.p("key").split("_");
			if (!path[0].equals("0") || path.length > 4)
				return Api.err(1, "Bad region key");
			JSONArray level = st.seed.getJSONArray("regions");
			for (int i = 1; i < path.length; i++)
			{
				int k;
				try
				{
					k = Integer.parseInt(path[i]);
				}
				catch (NumberFormatException e)
				{
					return Api.err(1, "Bad region key");
				}
				if (k < 0 || k >= level.length())
					return Api.err(1, "No such region");
				level = level.getJSONObject(k).optJSONArray("children");
				if (level == null)
					level = new JSONArray();
			}
			JSONArray names = new JSONArray();
			boolean ending = true;
			for (int i = 0; i < level.length(); i++)
			{
				names.put(level.getJSONObject(i).getString("name"));
				if (level.getJSONObject(i).optJSONArray("children") != null)
					ending = false;
			}
			return Api.ok(names).put("ending", ending || path.length == 4);
		});
	}
}
