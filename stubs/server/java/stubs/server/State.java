package stubs.server;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The replacement server's state, in memory: settings and catalogues from the seed file, users,
 * goods and their periods, the buys and the draws.
 */
public class State
{
	public static class User
	{
		public int id;
		public String email = "", phone = "", password = "", nickname = "", avatar = "";
		public String notify_phone = "null", notify_email = "", oauth = "";
		public int balance = 1, level = 1;

		public JSONObject brief() throws Exception
		{
			return new JSONObject().put("user_id", id).put("nickname", nickname).put("avatar", avatar).put("level", level);
		}
	}

	public static class Buy
	{
		public int order_id, user_id, count;
		public long time;
		public List<Integer> nums = new ArrayList<Integer>();
		public String city = "Local";
	}

	public static class Period
	{
		public int prize_id, peroid, price;
		public JSONObject goods;
		public List<Buy> buys = new ArrayList<Buy>();
		public List<Integer> pool = new ArrayList<Integer>();
		public long created, sold_out, draw_at;
		public int luck_num, winner;
		public JSONObject calc;

		public int goods_id()
		{
			return goods.optInt("goods_id");
		}

		public int count_buyed()
		{
			return price - pool.size();
		}

		/** Below 0 on sale, above 0 counting down, 0 drawn. */
		public int remain_sec(long now)
		{
			if (draw_at == 0)
				return -1;
			if (winner > 0)
				return 0;
			return (int) Math.max(1, (draw_at - now + 999) / 1000);
		}
	}

	public final JSONObject seed;
	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final List<Period> periods = new ArrayList<Period>();
	public final List<Buy> all_buys = new ArrayList<Buy>();
	public final java.util.Set<String> stat_devices = new java.util.HashSet<String>();
	/** The leave dialog's feedback: user_id (0 logged out), fb_type and detail. */
	public final List<JSONObject> feedback = new ArrayList<JSONObject>();
	public final File upload_dir;
	/** Each area's own state, made on first use: part(CartState.class). */
	final Map<Class<?>, Object> parts = new java.util.HashMap<Class<?>, Object>();
	public int countdown_sec;
	/** The server's address, set once it listens: the app's image loader takes whole addresses. */
	public String base = "";
	final Random random = new Random();
	int next_user = 1001, next_prize = 1, next_order = 1;

	public State(JSONObject seed) throws Exception
	{
		this.seed = seed;
		countdown_sec = seed.optInt("countdown_sec", 10);
		upload_dir = File.createTempFile("stub-uploads", "");
		upload_dir.delete();
		upload_dir.mkdirs();
		JSONArray goods = seed.getJSONArray("goods");
		for (int i = 0; i < goods.length(); i++)
			open_period(goods.getJSONObject(i), 1);
	}

	public static State seeded()
	{
		try
		{
			InputStream in = State.class.getResourceAsStream("/seed.json");
			byte[] b = in.readAllBytes();
			in.close();
			return new State(new JSONObject(new String(b, StandardCharsets.UTF_8)));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public Period open_period(JSONObject goods, int peroid)
	{
		Period p = new Period();
		p.prize_id = next_prize++;
		p.goods = goods;
		p.peroid = peroid;
		p.price = goods.optInt("price");
		p.created = System.currentTimeMillis();
		for (int n = 0; n < p.price; n++)
			p.pool.add(10000001 + n);
		Collections.shuffle(p.pool, random);
		periods.add(p);
		return p;
	}

	@SuppressWarnings("unchecked")
	public <T> T part(Class<T> c)
	{
		try
		{
			if (!parts.containsKey(c))
				parts.put(c, c.getDeclaredConstructor().newInstance());
			return (T) parts.get(c);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public User user(int id)
	{
		return users.get(id);
	}

	public User add_user(String email, String phone, String password, String nickname)
	{
		User u = new User();
		u.id = next_user++;
		u.email = email;
		u.phone = phone;
		u.password = password;
		u.nickname = nickname;
		users.put(u.id, u);
		return u;
	}

	public Period period(int prize_id)
	{
		for (Period p : periods)
			if (p.prize_id == prize_id)
				return p;
		return null;
	}

	/** The newest period of the goods (the open one, or the last one drawn). */
	public Period current(int goods_id)
	{
		Period cur = null;
		for (Period p : periods)
			if (p.goods_id() == goods_id)
				cur = p;
		return cur;
	}

	/** The sold-out periods (drawn or counting down), the latest sold out first. */
	public List<Period> sold_out()
	{
		List<Period> sold = new ArrayList<Period>();
		for (Period p : periods)
			if (p.draw_at > 0)
				sold.add(p);
		sold.sort(Comparator.comparingLong((Period p) -> -p.sold_out));
		return sold;
	}

	/** Sells count shares of an open period to the user and starts the countdown when it sells out. */
	public Buy buy(Period p, User u, int count)
	{
		Buy b = new Buy();
		b.order_id = next_order++;
		b.user_id = u.id;
		b.count = count;
		b.time = System.currentTimeMillis();
		for (int n = 0; n < count; n++)
			b.nums.add(p.pool.remove(p.pool.size() - 1));
		Collections.sort(b.nums);
		p.buys.add(b);
		all_buys.add(b);
		if (p.pool.isEmpty())
		{
			p.sold_out = b.time;
			p.draw_at = b.time + countdown_sec * 1000L;
			compute(p);
		}
		return b;
	}

	/** The time value of a buy: its clock time as HHmmssSSS. */
	public static long accord(long time)
	{
		return Long.parseLong(new SimpleDateFormat("HHmmssSSS").format(new Date(time)));
	}

	/** Lucky number: 10000001 + (sum of the last 50 buys' time values before the sell-out) mod the total. */
	void compute(Period p)
	{
		List<Buy> last = all_buys.subList(Math.max(0, all_buys.size() - 50), all_buys.size());
		long sum = 0;
		for (Buy b : last)
			sum += accord(b.time);
		int mod = (int) (sum % p.price);
		p.luck_num = 10000001 + mod;
		try
		{
			p.calc = new JSONObject().put("sum", sum).put("total_record", p.price).put("mod", mod);
			JSONArray rows = new JSONArray();
			for (int i = last.size() - 1; i >= 0; i--)
			{
				Buy b = last.get(i);
				User u = user(b.user_id);
				rows.put(new JSONObject().put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(b.time)))
						.put("time", new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(b.time)))
						.put("accord", accord(b.time)).put("phone", u == null ? "" : u.nickname));
			}
			p.calc.put("rows", rows);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Draws every period whose countdown has ended and opens the goods' next period. */
	public void tick()
	{
		long now = System.currentTimeMillis();
		for (Period p : new ArrayList<Period>(periods))
			if (p.draw_at > 0 && p.winner == 0 && now >= p.draw_at)
			{
				for (Buy b : p.buys)
					if (b.nums.contains(p.luck_num))
						p.winner = b.user_id;
				open_period(p.goods, p.peroid + 1);
			}
	}

	/** A seed image's path as a whole address on this server ("" stays ""). */
	public String url(String path)
	{
		return path.isEmpty() ? "" : base + path;
	}

	/** A copy of seed rows whose image path under key is a whole address on this server. */
	JSONArray urls(JSONArray rows, String key) throws Exception
	{
		JSONArray copy = new JSONArray(rows.toString());
		for (int i = 0; i < copy.length(); i++)
			copy.getJSONObject(i).put(key, url(copy.getJSONObject(i).optString(key)));
		return copy;
	}

	/** The fields of a period as the app's lists and detail read them. */
	public JSONObject prize(Period p) throws Exception
	{
		JSONObject g = p.goods;
		return new JSONObject().put("prize_id", p.prize_id).put("goods_id", p.goods_id()).put("title", g.optString("title"))
				.put("peroid", p.peroid).put("price", p.price).put("count_buyed", p.count_buyed()).put("count_else", p.pool.size())
				.put("price_tag", g.optInt("price_tag", 1)).put("default_buy_tag", g.optInt("default_buy_tag", 10))
				.put("thumb_nail", url(g.optString("thumb"))).put("thumb_home", url(g.optString("thumb"))).put("thumb_slide", url(g.optString("slide", g.optString("thumb"))))
				.put("remain_sec", p.remain_sec(System.currentTimeMillis())).put("category_id", g.optInt("category_id"))
				.put("created", p.created / 1000);
	}
}
