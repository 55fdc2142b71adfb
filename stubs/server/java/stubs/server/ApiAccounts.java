package stubs.server;

import org.json.JSONObject;

/** Endpoints for accounts, user tab, profile and settings (J6-J11). */
class ApiAccounts
{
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

	static void register(final StubServer s)
	{
		final State st = s.state;
		s.route("/accounts/check_email", r -> find(st, r.p("email"), "") == null ? Api.err(0, "") : Api.err(2, "This email is already registered"));
		s.route("/accounts/check_phone", r -> find(st, "", r.p("phone")) == null ? Api.err(0, "") : Api.err(2, "This phone is already registered"));
		s.route("/accounts/register", r -> {
			String email = r.p("email").trim(), phone = r.p("phone").trim(), pass = r.p("password");
			if (email.isEmpty() && phone.isEmpty())
				return Api.err(1, "Enter an email or a phone number");
			if (pass.length() < 6)
				return Api.err(1, "The password needs at least 6 characters");
			if (find(st, email, phone) != null)
				return Api.err(2, "This account is already registered");
			State.User u = st.add_user(email, phone, pass, email.isEmpty() ? phone : email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')));
			s.login(r, u);
			return Api.ok(info(u)).put("goods_id", st.seed.optString("gift_goods_id"));
		});
		s.route("/accounts/login", r -> {
			State.User u = find(st, r.p("email").trim(), r.p("phone").trim());
			if (u == null || !u.password.equals(r.p("password")))
				return Api.err(1, "Wrong account or password");
			s.login(r, u);
			return Api.ok(info(u));
		});
		s.route("/accounts/logout", r -> {
			s.logout(r);
			return Api.ok(null);
		});
		s.route("/accounts/userinfo", r -> {
			if (r.user == null)
				return Api.err(1, "Session expired");
			return info(r.user).put("code", 0);
		});
	}
}
