package stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Carts, vouchers, orders by query key and recharge orders. */
public class CartState
{
	public static class Voucher
	{
		public int id, value, min;
		public long end;
		public String desc;
		public boolean used;

		JSONObject json() throws Exception
		{
			return new JSONObject().put("id", id).put("value", value).put("desc", desc)
					.put("end", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(end)));
		}
	}

	/** One checkout: its buys (with their periods) and the red packets it earned. */
	public static class Order
	{
		public int user_id;
		public List<State.Buy> buys = new ArrayList<State.Buy>();
		public List<State.Period> periods = new ArrayList<State.Period>();
		public List<Voucher> earned = new ArrayList<Voucher>();
	}

	public static class Recharge
	{
		public int id, user_id, money;
		public String type, state = "unpaid";
	}

	/** Each user's cart: goods id to count, in the order added. */
	public final Map<Integer, LinkedHashMap<Integer, Integer>> carts = new HashMap<Integer, LinkedHashMap<Integer, Integer>>();
	public final Map<Integer, List<Voucher>> vouchers = new HashMap<Integer, List<Voucher>>();
	public final Map<String, Order> orders = new HashMap<String, Order>();
	public final List<Recharge> recharges = new ArrayList<Recharge>();
	int next_voucher = 1;

	public LinkedHashMap<Integer, Integer> cart(State.User u)
	{
		if (!carts.containsKey(u.id))
			carts.put(u.id, new LinkedHashMap<Integer, Integer>());
		return carts.get(u.id);
	}

	/** The user's vouchers; a new account gets the seed's welcome vouchers. */
	public List<Voucher> vouchers(State st, State.User u)
	{
		if (!vouchers.containsKey(u.id))
		{
			vouchers.put(u.id, new ArrayList<Voucher>());
			JSONArray seed = st.seed.optJSONArray("vouchers");
			for (int i = 0; seed != null && i < seed.length(); i++)
				give(st, u, seed.optJSONObject(i));
		}
		return vouchers.get(u.id);
	}

	public Voucher give(State st, State.User u, JSONObject kind)
	{
		Voucher v = new Voucher();
		v.id = next_voucher++;
		v.value = kind.optInt("value");
		v.min = kind.optInt("min");
		v.desc = kind.optString("desc");
		v.end = System.currentTimeMillis() + kind.optInt("days", 30) * 86400000L;
		vouchers(st, u).add(v);
		return v;
	}

	/** A voucher of the user that an order of total coins may use now, or null. */
	public Voucher usable(State st, State.User u, int id, int total)
	{
		for (Voucher v : vouchers(st, u))
			if (v.id == id && !v.used && v.end > System.currentTimeMillis() && v.min <= total && v.value <= total)
				return v;
		return null;
	}
}
