package stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Users' physical addresses and recharge phones, and the delivery of each won period. */
public class HistoryState
{
	public static class Address
	{
		public int id, user_id;
		public boolean def;
		public String name = "", mobile = "", province = "", city = "", area = "", street = "", address = "";

		JSONObject json() throws Exception
		{
			return new JSONObject().put("address_id", "" + id).put("name", name).put("mobile", mobile).put("province", province)
					.put("city", city).put("area", area).put("street", street).put("address", address).put("default", def ? 1 : 0);
		}

		String full()
		{
			return (province + " " + city + " " + area + " " + street + " " + address).replaceAll(" +", " ").trim();
		}
	}

	/** Status: 1 needs an address, 2 address confirmed, 4 shipped, 5 received (a show may be posted), 6 show posted. */
	public static class Delivery
	{
		public int prize_id, status = 1;
		public JSONObject address;
		public long confirmed, shipped, received;
		public String company = "", track_num = "";
	}

	public final List<Address> addresses = new ArrayList<Address>();
	public final Map<Integer, String> phones = new HashMap<Integer, String>();
	final Map<Integer, Delivery> deliveries = new HashMap<Integer, Delivery>();
	/** Seconds from an address confirmed to the prize shipped; from the seed's ship_sec on first use. */
	public int ship_sec = -1;
	int next_address = 1;

	static String time(long ms)
	{
		return ms == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	static boolean is_virtual(State st, State.Period p)
	{
		JSONArray v = st.seed.optJSONArray("virtual_goods");
		for (int i = 0; v != null && i < v.length(); i++)
			if (v.optInt(i) == p.goods_id())
				return true;
		return false;
	}

	public List<Address> of(int user_id)
	{
		List<Address> out = new ArrayList<Address>();
		for (Address a : addresses)
			if (a.user_id == user_id)
				out.add(a);
		return out;
	}

	/** Keeps exactly one default among the user's addresses: the given one, or the first if none is. */
	void one_default(int user_id, Address def)
	{
		List<Address> mine = of(user_id);
		if (def == null)
			for (Address a : mine)
				if (a.def)
					def = a;
		if (def == null && !mine.isEmpty())
			def = mine.get(0);
		for (Address a : mine)
			a.def = a == def;
	}

	/** The delivery of a won period, shipped once ship_sec has passed since its address was confirmed. */
	public Delivery delivery(State st, State.Period p)
	{
		if (ship_sec < 0)
			ship_sec = st.seed.optInt("ship_sec", 60);
		Delivery d = deliveries.get(p.prize_id);
		if (d == null)
		{
			d = new Delivery();
			d.prize_id = p.prize_id;
			deliveries.put(p.prize_id, d);
		}
		long due = d.confirmed + ship_sec * 1000L;
		if (d.status == 2 && System.currentTimeMillis() >= due)
		{
			d.status = 4;
			d.shipped = due;
			d.company = is_virtual(st, p) ? "Mobile top-up" : st.seed.optString("ship_company", "Post");
			d.track_num = "GR" + (100000 + p.prize_id) + (due / 1000 % 100000);
		}
		if (d.status == 5 && st.part(ShowsState.class).status(p.prize_id) == 6)
			d.status = 6;
		return d;
	}
}
