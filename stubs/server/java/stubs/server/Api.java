package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

/** The replacement server's endpoints, each answering from {@link State} as the app's callers read it. */
public class Api
{
	static JSONObject ok(Object data) throws Exception
	{
		return new JSONObject().put("code", 0).put("data", data == null ? JSONObject.NULL : data);
	}

	static JSONObject err(int code, String msg) throws Exception
	{
		return new JSONObject().put("code", code).put("msg", msg);
	}

	/** The reply for a call that needs a session and has none. */
	static JSONObject need_login() throws Exception
	{
		return err(-111, "Please log in");
	}

	static void register(final StubServer s)
	{
		final State st = s.state;
		// Settings, new-user masks, stat server, the leave dialog's feedback
		s.route("/other/config.json", r -> {
			JSONObject c = new JSONObject(st.seed.getJSONObject("config").toString());
			c.put("download_url", s.base() + c.optString("download_url"));
			c.put("pay_list", st.urls(c.getJSONArray("pay_list"), "icon"));
			return ok(c);
		});
		s.route("/other/config2.json", r -> ok(st.seed.getJSONObject("config2")));
		s.route("/stat/is_new_user", r -> {
			String key = r.p("c") + "|" + r.p("flag");
			return st.stat_devices.add(key) ? ok(null) : err(1, "known");
		});
		s.route("/other/feedback_add2", r -> {
			st.feedback.add(new JSONObject().put("user_id", r.user == null ? 0 : r.user.id).put("fb_type", r.p("fb_type")).put("detail", r.p("detail")));
			return ok(null);
		});
		ApiHome.register(s);
		ApiAccounts.register(s);
		ApiPrizes.register(s);
		ApiCart.register(s);
		ApiHistory.register(s);
		ApiShows.register(s);
		ApiMessages.register(s);
		ApiBackground.register(s);
	}
}
