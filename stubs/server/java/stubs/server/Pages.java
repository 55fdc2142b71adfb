package stubs.server;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pages server: plain HTML pages built from the state. A notice or message page shows that item;
 * the prize, details and goods-notice pages the period and goods they name; the list and search pages
 * the open prizes of a category or a keyword; the level page the app's levels and the signed-in
 * user's. The other pages the app opens hold a short text of their own; any other path is not found.
 * The tools page (a discovery item) drives the app's android_js bridge from its buttons and its login
 * form; http_request's and tip's answers come back to its own functions. The entries page, opened
 * with the session's cookie, shows the user's numbers of a prize.
 */
public class Pages
{
	/** The tools page's buttons: label, then the script the button runs. */
	static final String[][] TOOLS = {
		{ "Hello", "android_js.tip_msg('Hello from the tools page')" },
		{ "Oops", "android_js.tip_err('Sorry', 'That did not work')" },
		{ "Rules", "android_js.tip('Rules', 'One share, one number.', 'OK\\nCancel', 'picked')" },
		{ "Copy code", "android_js.copy('DRAW2026')" },
		{ "FAQ", "android_js.get_url('FAQ', '/faq.html')" },
		{ "Search", "android_js.post_url('Search', '/search.html', 'q=phone')" },
		{ "Gadget page", "android_js.open_page('Gadgets', 'get', '/prize_list.html', 'category_id=2')" },
		{ "Gadgets", "android_js.open_activity('PrizeList', false, 'Gadgets', 'Back', '{\"category_id\":\"2\"}')" },
		{ "Discover", "android_js.open_activity('Found', false, 'Discover', 'Back', '{}')" },
		{ "My entries", "android_js.open_activity('Web', false, 'My entries', 'Back', '{\"url\":\"/my_numbers.html?prize_id=1\",\"set_cookie\":\"true\"}')" },
		{ "Cart", "android_js.open_index(3)" },
		{ "Latest version", "android_js.http_request('get', '/other/update_info', '{\"type\":\"android\"}', 'Loading', 'shown')" },
		{ "Check update", "android_js.check_app_version()" },
		{ "Check update 2", "android_js.check_app_version_by_jf()" },
		{ "Clear cache", "android_js.clear_cache()" },
		{ "Log out", "android_js.logout()" },
		{ "Scan", "android_js.qrcode()" },
		{ "Add friend", "android_js.qrcode_friend_add()" },
		{ "Share", "android_js.app_share('Prize Draw', 'One share can win a phone')" },
		{ "Buy", "android_js.prize_buy('1', '')" },
		{ "Recharge", "android_js.recharge(10, '1')" },
		{ "Bought", "android_js.order_buy_result()" },
		{ "Pay cancelled", "android_js.pay_result('1', '10', '2')" },
	};

	/** Pages with nothing to name: path, title, text. */
	static final String[][] TEXTS = {
		{ "/faq.html", "FAQ", "One share costs one coin and gives one number. When every share of a period is sold, one number is drawn and wins the prize." },
		{ "/agreement.html", "Terms of service", "Shares are paid from your balance. Only the drawn number of a period wins its prize." },
		{ "/privacy_policy.html", "Privacy policy", "Your account details are used only to run your account and deliver your prizes." },
		{ "/about.html", "About", "Prize Draw: buy shares of a prize and win it with one lucky number." },
		{ "/novice_guide.html", "Guide", "Pick a prize, choose how many shares to buy, pay from your balance and wait for the draw." },
		{ "/customer_service_center.html", "Service centre", "The service centre answers 9:00-18:00." },
		{ "/newcomer.html", "Newcomer gift", "A new account gets a welcome voucher and one coin for its first share." },
		{ "/lottery_rules.html", "How the lucky number is drawn", "The time values of the last 50 buys before a period sells out are added up; 10000001 plus that sum modulo the period's shares is the lucky number." },
		{ "/auth_send_password_smscaptcha.html", "Forgot password", "To reset your password, write to the service centre from your account's email or phone." },
		{ "/share.html", "Prize Draw", "A friend invites you: one share can win a whole prize." },
		{ "/tools.html", "Tools", "Buttons that call the app." },
		{ "/my_numbers.html", "My numbers", "Your numbers in a prize, when you are logged in." },
	};

	static Object page(StubServer s, StubServer.Req r) throws Exception
	{
		State st = s.state;
		String name = r.path.substring("/pages".length()), title = null;
		StringBuilder b = new StringBuilder();
		for (String[] t : TEXTS)
			if (t[0].equals(name))
			{
				title = t[1];
				b.append(p(t[2]));
			}
		JSONObject item = name.equals("/notice.html") ? by_id(st.seed.getJSONArray("notices"), r.i("id", 0))
				: name.equals("/message.html") ? message(st, r.i("id", 0)) : null;
		if (item != null)
		{
			title = item.getString("title");
			b.append(p(item.optString("description", item.optString("content")))).append(p(item.optString("created")));
		}
		State.Period p = st.period(r.i("prize_id", 0));
		if (p != null && name.matches("/(prize_detail|graphic_details|goods_notice)\\.html"))
		{
			title = p.goods.optString("title");
			b.append(p("Period " + p.peroid + ": " + p.count_buyed() + " of " + p.price + " shares sold")).append(p(p.goods.optString("description")))
					.append("<img src=\"").append(html(st.url(p.goods.optString("thumb")))).append("\">");
		}
		if (name.equals("/prize_list.html") || name.equals("/search.html"))
		{
			JSONObject cat = by_id(st.seed.getJSONArray("categories"), r.i("category_id", 0));
			title = name.equals("/search.html") ? "Search: " + r.p("q") : cat == null ? "Prizes" : cat.getString("name");
			JSONArray rows = ApiPrizes.open_list(st, r, r.i("category_id", 0), r.p("q")).getJSONArray("data");
			for (int i = 0; i < rows.length(); i++)
				b.append(p(rows.getJSONObject(i).getString("title") + ", period " + rows.getJSONObject(i).getInt("peroid") + ": "
						+ rows.getJSONObject(i).getInt("count_else") + " shares left"));
		}
		if (name.equals("/activity/level/index.html"))
		{
			title = "Levels";
			JSONArray levels = st.seed.getJSONArray("levels");
			if (r.user != null)
				b.append(p("Your level: " + levels.getString(r.user.level < 1 || r.user.level > levels.length() ? 0 : r.user.level - 1)));
			for (int i = 0; i < levels.length(); i++)
				b.append(p(levels.getString(i)));
		}
		if (title == null)
			return new StubServer.Reply(404, "text/html; charset=utf-8", "<html><body><h1>No such page</h1></body></html>".getBytes(StandardCharsets.UTF_8));
		if (name.equals("/tools.html"))
		{
			b.append("<p id=\"out\"></p><script>function shown(status, ret) { document.getElementById('out').innerText = status + ' ' + ret; }\n"
					+ "function picked(i) { document.getElementById('out').innerText = 'button ' + i; }</script>");
			for (String[] t : TOOLS)
				b.append(button(t[0], t[1]));
			b.append("<input id=\"account\"><input id=\"password\" type=\"password\">")
					.append(button("Log in", "android_js.login(account.value, password.value, 'tools')"));
		}
		if (name.equals("/my_numbers.html") && r.user != null && p != null)
			b.append(button("My numbers", "android_js.show_buy_code('My numbers', '/buy/buy_history_by_luck_nums?prize_id=" + p.prize_id
					+ "&user_id=" + r.user.id + "', '" + p.luck_num + "')"));
		return "<html><head><title>" + html(title) + "</title></head><body><h1>" + html(title) + "</h1>" + b + "</body></html>";
	}

	/** The row of a seed list with that id, or null. */
	static JSONObject by_id(JSONArray rows, int id)
	{
		for (int i = 0; rows != null && i < rows.length(); i++)
			if (rows.optJSONObject(i).optInt("id", -1) == id)
				return rows.optJSONObject(i);
		return null;
	}

	/** A seeded message of any category by id, or null. */
	static JSONObject message(State st, int id) throws Exception
	{
		JSONArray types = st.seed.getJSONArray("push_types");
		JSONObject m = null;
		for (int i = 0; m == null && i < types.length(); i++)
			m = by_id(types.optJSONObject(i).optJSONArray("messages"), id);
		return m;
	}

	static String p(String text)
	{
		return "<p>" + html(text) + "</p>";
	}

	static String button(String label, String script)
	{
		return "<button onclick=\"" + html(script) + "\">" + html(label) + "</button>\n";
	}

	static String html(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
