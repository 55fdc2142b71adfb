/*
 * Serves the cart, checkout and recharge calls from in-memory State and CartState. Every handler
 * here except the pay page first refuses a request without a session user. Cart strings of
 * pipe-separated ints are parsed by rows, and one malformed row rejects the whole string. Checkout
 * checks each row against its period's remaining pool and checks the voucher before taking any
 * balance. It then deducts the charge, marks the voucher used, records one buy per period and may
 * grant a red packet. Finally it stores the order under a random key that /shopcart/query and
 * /activity/bonus_query read back. Recharges are only recorded, and the page they point to reports
 * them unpaid.
 */
package stubs.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Endpoints for cart, checkout, buy result and recharge. */
class ApiCart
{
	/** Parses "a|b|c,a|b|c" into rows of ints; a malformed row gives null. */
	static int[][] rows(String s, int width)
	{
		if (s.trim().isEmpty())
			return new int[0][];
		String[] items = s.split(",");
		int[][] out = new int[items.length][width];
		for (int i = 0; i < items.length; i++)
		{
			String[] f = items[i].trim().split("\\|");
			if (f.length != width)
				return null;
			for (int k = 0; k < width; k++)
			{
				try
				{
					out[i][k] = Integer.parseInt(f[k].trim());
				}
				catch (NumberFormatException e)
				{
					return null;
				}
			}
		}
		return out;
	}

	static int total(int[][] rows)
	{
		int n = 0;
		for (int[] r : rows)
			n += r[2];
		return n;
	}

	static void register(final StubServer s)
	{
		final State st = s.state;
		final CartState cs = st.part(CartState.class);
		s.route("/shopcart/list", r -> {
			if (r.user == null)
				return Api.need_login();
			JSONArray out = new JSONArray();
			for (Map.Entry<Integer, Integer> e : cs.cart(r.user).entrySet())
			{
				State.Period p = st.current(e.getKey());
				if (p != null)
					out.put(new JSONObject().put("goods_id", e.getKey()).put("prize_id", p.prize_id).put("count", e.getValue()).put("prize_detail", st.prize(p)));
			}
			return Api.ok(out);
		});
		s.route("/shopcart/add", r -> {
			if (r.user == null)
				return Api.need_login();
			int goods = r.i("goods_id", 0), count = r.i("count", 0);
			LinkedHashMap<Integer, Integer> cart = cs.cart(r.user);
			State.Period p = st.current(goods);
			if (p == null || count < 1)
				return Api.err(1, "No such goods or count");
			if (p.pool.isEmpty())
				return Api.err(1, "No shares of this period are left");
			if (!cart.containsKey(goods) && cart.size() >= 10)
				return Api.err(1, "Your cart is full");
			// As the app's own add: the count stays within the shares left.
			cart.put(goods, Math.min(cart.getOrDefault(goods, 0) + count, p.pool.size()));
			return Api.ok(null);
		});
		s.route("/shopcart/modify", r -> {
			if (r.user == null)
				return Api.need_login();
			int[][] rows = rows(r.p("string"), 2);
			if (rows == null)
				return Api.err(1, "Bad cart string");
			for (int[] row : rows)
				if (st.current(row[0]) != null && row[1] > 0)
					cs.cart(r.user).put(row[0], row[1]);
			return Api.ok(null);
		});
		s.route("/shopcart/del", r -> {
			if (r.user == null)
				return Api.need_login();
			String list = r.p("goods_id_list").replaceAll("[\\[\\]\\s\"]", "");
			for (String g : (list.isEmpty() ? r.p("goods_id") : list).split(","))
				if (!g.isEmpty())
					cs.cart(r.user).remove(Integer.valueOf(g));
			return Api.ok(null);
		});
		s.route("/activity/bonus_list", r -> {
			if (r.user == null)
				return Api.need_login();
			int[][] rows = rows(r.p("string"), 3);
			if (rows == null)
				return Api.err(1, "Bad order string");
			JSONArray out = new JSONArray();
			for (CartState.Voucher v : cs.vouchers(st, r.user))
				if (cs.usable(st, r.user, v.id, total(rows)) != null)
					out.put(v.json());
			return Api.ok(out);
		});
		s.route("/shopcart/buy", r -> {
			if (r.user == null)
				return Api.need_login();
			int[][] rows = rows(r.p("string"), 3);
			if (rows == null || rows.length == 0)
				return Api.err(1, "Nothing to buy");
			Map<State.Period, Integer> want = new LinkedHashMap<State.Period, Integer>();
			for (int[] row : rows)
			{
				State.Period p = st.period(row[1]);
				if (p == null || p.goods_id() != row[0])
					return Api.err(1, "This period does not exist");
				String title = p.goods.optString("title");
				if (p.draw_at != 0 || p.pool.isEmpty())
					return Api.err(1, title + ": this period has closed");
				int n = want.getOrDefault(p, 0) + row[2];
				if (row[2] < 1 || n > p.pool.size())
					return Api.err(1, title + ": only " + p.pool.size() + " left");
				want.put(p, n);
			}
			int total = total(rows), bonus = r.i("bonus_id", 0);
			CartState.Voucher v = bonus == 0 ? null : cs.usable(st, r.user, bonus, total);
			if (bonus != 0 && v == null)
				return Api.err(1, "This voucher cannot be used");
			int charge = total - (v == null ? 0 : v.value);
			if (r.user.balance < charge)
				return Api.err(2, "Your balance is short, please recharge");
			r.user.balance -= charge;
			if (v != null)
				v.used = true;
			CartState.Order o = new CartState.Order();
			o.user_id = r.user.id;
			for (Map.Entry<State.Period, Integer> e : want.entrySet())
			{
				o.buys.add(st.buy(e.getKey(), r.user, e.getValue()));
				o.periods.add(e.getKey());
				cs.cart(r.user).remove(e.getKey().goods_id());
			}
			JSONObject red = st.seed.optJSONObject("red_packet");
			if (red != null && total >= red.optInt("min"))
				o.earned.add(cs.give(st, r.user, red));
			String key = UUID.randomUUID().toString();
			cs.orders.put(key, o);
			return new JSONObject().put("code", 0).put("query_key", key);
		});
		s.route("/shopcart/query", r -> {
			if (r.user == null)
				return Api.need_login();
			CartState.Order o = cs.orders.get(r.p("query_key"));
			if (o == null || o.user_id != r.user.id)
				return Api.err(1, "No such order");
			JSONArray out = new JSONArray();
			for (int i = 0; i < o.buys.size(); i++)
			{
				State.Buy b = o.buys.get(i);
				out.put(new JSONObject().put("order_id", b.order_id).put("count", b.count).put("luck_nums", new JSONArray(b.nums))
						.put("prize_detail", st.prize(o.periods.get(i))));
			}
			return Api.ok(out);
		});
		s.route("/activity/bonus_query", r -> {
			if (r.user == null)
				return Api.need_login();
			CartState.Order o = cs.orders.get(r.p("query_key"));
			JSONArray out = new JSONArray();
			for (int i = 0; o != null && o.user_id == r.user.id && i < o.earned.size(); i++)
				out.put(o.earned.get(i).json());
			return Api.ok(out);
		});
		StubServer.Handler recharge = r -> {
			if (r.user == null)
				return Api.need_login();
			if (r.i("user_id", r.user.id) != r.user.id)
				return Api.err(1, "Wrong account");
			CartState.Recharge c = new CartState.Recharge();
			c.money = r.i("money", 0);
			if (c.money < 1)
				return Api.err(1, "Choose an amount");
			c.id = cs.recharges.size() + 1;
			c.user_id = r.user.id;
			c.type = r.p("pay_type");
			cs.recharges.add(c);
			return Api.ok(new JSONObject().put("url", s.base() + "/recharge/pay_page?id=" + c.id));
		};
		for (String p : new String[] { "/recharge/", "/recharge/recharge_by_iapppay", "/recharge/recharge_by_paypal_web", "/recharge/recharge_by_halopay" })
			s.route(p, recharge);
		// The payment page stand-in: no payment can be made here, so it reports the order unpaid.
		s.route("/recharge/pay_page", r -> {
			int id = r.i("id", 0);
			if (id < 1 || id > cs.recharges.size())
				return new StubServer.Reply(404, "text/plain", "no such order".getBytes("UTF-8"));
			CartState.Recharge c = cs.recharges.get(id - 1);
			return "<html><head><title>Payment</title></head><body><h1>Payment not made</h1><p>Order " + c.id + ", " + c.money
					+ ": payments are not taken on this server.</p><script>android_js.pay_result(\"" + c.type + "\", \"" + c.money
					+ "\", \"0\");</script></body></html>";
		});
	}
}
