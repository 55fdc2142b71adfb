package stubs.server;

import java.util.Map;
import java.util.TreeMap;

/**
 * The pages server: plain HTML pages that show their name, the user their cookie signs in and the
 * fields they were sent. The tools page (a discovery item) drives the app's android_js bridge from
 * its buttons and its login form; http_request's and tip's answers come back to its own functions.
 * The entries page, opened with the session's cookie, shows the user's numbers of a prize.
 */
public class Pages
{
	/** The tools page's buttons: label, then the script the button runs. */
	static final String[][] TOOLS = {
		{ "Hello", "android_js.tip_msg('Hello from the tools page')" },
		{ "Oops", "android_js.tip_err('Sorry', 'That did not work')" },
		{ "Rules", "android_js.tip('Rules', 'One share, one number.', 'OK\\nCancel', 'picked')" },
		{ "Copy code", "android_js.copy('GOLD2026')" },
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
		{ "Share", "android_js.app_share('Gold Rush Go', 'One share can win a phone')" },
		{ "Buy", "android_js.prize_buy('1', '')" },
		{ "Recharge", "android_js.recharge(10, '1')" },
		{ "Bought", "android_js.order_buy_result()" },
		{ "Pay cancelled", "android_js.pay_result('1', '10', '2')" },
	};

	static Object page(StubServer s, StubServer.Req r)
	{
		String name = r.path.startsWith("/pages/") ? r.path.substring("/pages".length()) : r.path;
		StringBuilder b = new StringBuilder("<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1>");
		if (r.user != null)
			b.append("<p>Signed in: ").append(html(r.user.nickname)).append("</p>");
		for (Map.Entry<String, String> e : new TreeMap<String, String>(r.params).entrySet())
			b.append("<p>").append(html(e.getKey())).append(": ").append(html(e.getValue())).append("</p>");
		if (name.equals("/tools.html"))
		{
			b.append("<p id=\"out\"></p><script>function shown(status, ret) { document.getElementById('out').innerText = status + ' ' + ret; }\n"
					+ "function picked(i) { document.getElementById('out').innerText = 'button ' + i; }</script>");
			for (String[] t : TOOLS)
				b.append(button(t[0], t[1]));
			b.append("<input id=\"account\"><input id=\"password\" type=\"password\">")
					.append(button("Log in", "android_js.login(account.value, password.value, 'tools')"));
		}
		State.Period p = s.state.period(r.i("prize_id", 0));
		if (name.equals("/my_numbers.html") && r.user != null && p != null)
			b.append(button("My numbers", "android_js.show_buy_code('My numbers', '/buy/buy_history_by_luck_nums?prize_id=" + p.prize_id
					+ "&user_id=" + r.user.id + "', '" + p.luck_num + "')"));
		return b.append("</body></html>").toString();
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
