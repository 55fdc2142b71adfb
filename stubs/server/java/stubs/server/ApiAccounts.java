package stubs.server;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/** Endpoints for accounts, user tab, profile and settings. */
class ApiAccounts
{
	static final String EMAIL = "[\\w.+\\-]+@[\\w\\-]+(\\.[\\w\\-]+)+", PHONE = "\\+?\\d{8,13}";

	/** The user as /accounts/userinfo and the login replies give it. */
	static JSONObject info(State.User u) throws Exception
	{
		return u.brief().put("id", u.id).put("email", u.email).put("phone", u.phone).put("balance", u.balance)
				.put("notify_phone", u.notify_phone).put("notify_email", u.notify_email);
	}

	static State.User find(State st, String email, String phone)
	{
		for (State.User u : st.users.values())
			if ((!email.isEmpty() && email.equalsIgnoreCase(u.email)) || (!phone.isEmpty() && phone.equals(u.phone)))
				return u;
		return null;
	}

	/** The name check: 0 free, 1 invalid, 2 already registered. */
	static JSONObject check(State st, String email, String phone) throws Exception
	{
		if (email.isEmpty() ? !phone.matches(PHONE) : !email.matches(EMAIL))
			return Api.err(1, email.isEmpty() ? "Invalid phone number" : "Invalid email address");
		if (find(st, email, phone) != null)
			return Api.err(2, email.isEmpty() ? "This phone is already registered" : "This email is already registered");
		return Api.err(0, "");
	}

	/** The account's menu blocks, with the count of prizes it won as the wins item's badge. */
	static JSONArray menu(State st, State.User u) throws Exception
	{
		JSONArray groups = new JSONArray(st.seed.getJSONArray("user_center_menu").toString());
		int wins = 0;
		if (u != null)
			for (State.Period p : st.periods)
				if (p.winner == u.id)
					wins++;
		JSONObject first = groups.getJSONArray(0).getJSONObject(0);
		if (wins > 0 && "UserWinHistory".equals(first.optString("activity")))
			first.put("identification", new JSONObject().put("type", "number").put("value", "" + wins));
		return groups;
	}

	static void register(final StubServer s)
	{
		final State st = s.state;
		s.route("/accounts/check_email", r -> check(st, r.p("email").trim(), ""));
		s.route("/accounts/check_phone", r -> check(st, "", r.p("phone").trim()));
		s.route("/accounts/register", r -> {
			String email = r.p("email").trim(), phone = r.p("phone").trim(), pass = r.p("password");
			if (email.isEmpty() && phone.isEmpty())
				return Api.err(1, "Enter an email or a phone number");
			JSONObject c = check(st, email, email.isEmpty() ? phone : "");
			if (c.getInt("code") != 0)
				return c;
			if (pass.length() < 6 || pass.length() > 20)
				return Api.err(1, "The password needs 6 to 20 characters");
			State.User u = st.add_user(email, email.isEmpty() ? phone : "", pass, email.isEmpty() ? phone : email.substring(0, email.indexOf('@')));
			s.login(r, u);
			return Api.ok(info(u)).put("goods_id", st.seed.optString("gift_goods_id"));
		});
		s.route("/accounts/login", r -> {
			// The web page's JS login sends a phone number as email too.
			String email = r.p("email").trim(), phone = r.p("phone").trim();
			State.User u = find(st, email, phone.isEmpty() && !email.contains("@") ? email : phone);
			if (u == null || !u.password.equals(r.p("password")))
				return Api.err(1, "Wrong account or password");
			s.login(r, u);
			return Api.ok(info(u));
		});
		s.route("/friend/friend_add", r -> {
			if (r.user == null)
				return Api.need_login();
			State.User f = st.user(r.i("inviter_id", 0));
			if (f == null || f == r.user)
				return Api.err(1, f == null ? "No user has this id" : "You cannot add yourself");
			st.part(AccountsState.class).friends.computeIfAbsent(r.user.id, k -> new java.util.HashSet<Integer>()).add(f.id);
			return Api.ok(null);
		});
		s.route("/accounts/oauth_login", r -> {
			String from = r.p("oauth_from"), id = r.p("oauth_openid");
			if (!from.matches("facebook|twitter|instagram|google") || id.isEmpty())
				return Api.err(1, "Unknown sign-in");
			String key = from + ":" + id;
			State.User u = null;
			for (State.User x : st.users.values())
				if (key.equals(x.oauth))
					u = x;
			boolean fresh = u == null;
			if (fresh)
			{
				u = st.add_user("", "", "", from.substring(0, 1).toUpperCase() + from.substring(1) + " user");
				u.oauth = key;
			}
			s.login(r, u);
			return Api.ok(info(u)).put("msg", fresh ? "register" : "login").put("goods_id", fresh ? st.seed.optString("gift_goods_id") : "");
		});
		s.route("/accounts/logout", r -> {
			s.logout(r);
			return Api.ok(null);
		});
		s.route("/accounts/userinfo", r -> {
			if (r.user == null)
				return Api.need_login();
			// The user tab and profile read it under data, Recharge at the top level.
			JSONObject u = info(r.user);
			JSONObject out = Api.ok(u);
			for (java.util.Iterator<String> k = u.keys(); k.hasNext();)
			{
				String key = k.next();
				out.put(key, u.get(key));
			}
			return out;
		});
		s.route("/accounts/user_center_list", r -> Api.ok(menu(st, r.user)));
		s.route("/activity/register_info", r -> Api.ok(new JSONObject().put("goods_id", st.seed.optString("gift_goods_id"))));
		s.route("/accounts/avatar", r -> {
			if (r.user == null)
				return Api.need_login();
			byte[] b = r.bytes("avatar");
			if (b == null && r.files.get("avatar") != null)
				b = Files.readAllBytes(new File(r.files.get("avatar")).toPath());
			if (b == null || b.length == 0)
				return Api.err(1, "No image received");
			String name = "avatar_" + r.user.id + "_" + st.part(AccountsState.class).next_avatar++ + ".jpg";
			Files.write(new File(st.upload_dir, name).toPath(), b);
			r.user.avatar = s.base() + "/uploads/" + name;
			return Api.ok(info(r.user));
		});
		// No SMS goes out here: the six-digit code is only stored in AccountsState.sms for a test
		// to read, while the phone-binding step it stands in for has the code texted to the phone.
		s.route("/accounts/send_set_notify_phone_sms", r -> {
			if (r.user == null)
				return Api.need_login();
			String phone = r.p("phone").trim();
			if (!phone.matches(PHONE))
				return Api.err(1, "Invalid phone number");
			String code = String.format("%06d", st.random.nextInt(1000000));
			st.part(AccountsState.class).sms.put(phone, code);
			return Api.ok(null);
		});
		s.route("/accounts/update_info", r -> {
			State.User u = r.user;
			if (u == null)
				return Api.need_login();
			if (r.params.containsKey("nickname"))
			{
				String n = r.p("nickname").trim();
				if (n.isEmpty() || n.length() > 12)
					return Api.err(1, "The nickname needs 1 to 12 characters");
				u.nickname = n;
			}
			else if (r.params.containsKey("notify_phone"))
			{
				String p = r.p("notify_phone").trim();
				if (!p.matches(PHONE))
					return Api.err(1, "Invalid phone number");
				java.util.Map<String, String> sms = st.part(AccountsState.class).sms;
				if (r.params.containsKey("sms_captcha") && !r.p("sms_captcha").trim().equals(sms.get(p)))
					return Api.err(1, "Wrong verification code");
				sms.remove(p);
				u.notify_phone = p;
			}
			else if (r.params.containsKey("notify_email"))
			{
				if (!r.p("notify_email").trim().matches(EMAIL))
					return Api.err(1, "Invalid email address");
				u.notify_email = r.p("notify_email").trim();
			}
			else
				return Api.err(1, "Nothing to change");
			return Api.ok(info(u));
		});
	}
}
