package stubs.server;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Endpoints for shows and sharing. */
class ApiShows
{
	static JSONObject row(State st, ShowsState.Show sh) throws Exception
	{
		State.Period p = st.period(sh.prize_id);
		return new JSONObject().put("id", sh.id).put("user", st.user(sh.user_id).brief().put("id", sh.user_id))
				.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(sh.time)))
				.put("title", sh.title).put("content", sh.content).put("praise", sh.praised.size()).put("images", new JSONArray(sh.images))
				.put("good_id", p.goods_id()).put("thumb_home", st.url(p.goods.optString("thumb")));
	}

	/** One page of shows, newest first. */
	static JSONObject list(State st, List<ShowsState.Show> shows, int page_no, int size) throws Exception
	{
		List<ShowsState.Show> all = new ArrayList<ShowsState.Show>(shows);
		Collections.reverse(all);
		JSONArray data = new JSONArray();
		for (int i = Math.max(0, (page_no - 1) * size); i < all.size() && i < page_no * size; i++)
			data.put(row(st, all.get(i)));
		return Api.ok(data);
	}

	static byte[] image(byte[] b)
	{
		boolean jpg = b != null && b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
		boolean png = b != null && b.length > 8 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
		return jpg || png ? b : null;
	}

	static void register(final StubServer s)
	{
		final State st = s.state;
		final ShowsState ss = st.part(ShowsState.class);
		s.route("/show_prize/show_prize_by_list", r -> list(st, ss.shows, r.i("page_no", 1), r.i("page_size", 20)));
		s.route("/show_prize/show_prize_by_good", r -> {
			List<ShowsState.Show> of = new ArrayList<ShowsState.Show>();
			for (ShowsState.Show sh : ss.shows)
				if (st.period(sh.prize_id).goods_id() == r.i("goods_id", 0))
					of.add(sh);
			return list(st, of, r.i("page_no", 1), r.i("page_size", 20));
		});
		s.route("/show_prize/my_show_prize", r -> {
			State.User u = r.params.containsKey("user_id") ? st.user(r.i("user_id", 0)) : r.user;
			if (u == null)
				return r.params.containsKey("user_id") ? Api.err(1, "No such user") : Api.need_login();
			List<ShowsState.Show> of = new ArrayList<ShowsState.Show>();
			for (ShowsState.Show sh : ss.shows)
				if (sh.user_id == u.id)
					of.add(sh);
			return list(st, of, r.i("page_no", 1), r.i("num", 20)).put("user", u.brief());
		});
		s.route("/show_prize/show_prize_add_praise", r -> {
			if (r.user == null)
				return Api.need_login();
			ShowsState.Show sh = ss.show(r.i("id", 0));
			if (sh == null)
				return Api.err(2, "No such show");
			if (!sh.praised.add(r.user.id))
				return Api.err(1, "You have already praised this show");
			return Api.ok(new JSONObject().put("praise", sh.praised.size()));
		});
		s.route("/show_prize/show_prize_detail", r -> {
			ShowsState.Show sh = ss.show(r.i("id", 0));
			if (sh == null)
				return Api.err(2, "No such show");
			State.Period p = st.period(sh.prize_id);
			JSONObject prize = st.prize(p);
			return Api.ok(row(st, sh).put("price_id", p.prize_id).put("price_name", prize.optString("title")).put("prize_detail", prize));
		});
		s.route("/show_prize/show_prize_by_create", r -> {
			if (r.user == null)
				return Api.need_login();
			State.Period p = st.period(r.i("prize_id", 0));
			if (p == null || p.winner != r.user.id)
				return Api.err(1, "This prize is not one of your wins");
			if (ss.status(p.prize_id) == 6)
				return Api.err(1, "You have already posted a show for this prize");
			if (ss.status(p.prize_id) != 5)
				return Api.err(1, "Confirm the receipt of this prize first");
			if (r.p("title").trim().isEmpty() || r.p("content").trim().isEmpty())
				return Api.err(1, "Enter a title and a text");
			List<byte[]> images = new ArrayList<byte[]>();
			// NanoHTTPD names the n-th file part of a request (n > 0) with n appended: part "1" comes as "11".
			for (int i = 0; r.raw.containsKey(i == 0 ? "0" : "" + i + i); i++)
			{
				byte[] b = image(r.bytes(i == 0 ? "0" : "" + i + i));
				if (b == null)
					return Api.err(1, "Photo " + (i + 1) + " is not an image");
				images.add(b);
			}
			if (images.isEmpty() || images.size() > 5)
				return Api.err(1, "Add one to five photos");
			ShowsState.Show sh = new ShowsState.Show();
			sh.id = ss.next_id++;
			sh.user_id = r.user.id;
			sh.prize_id = p.prize_id;
			sh.title = r.p("title").trim();
			sh.content = r.p("content").trim();
			sh.time = System.currentTimeMillis();
			for (int i = 0; i < images.size(); i++)
			{
				String name = "show" + sh.id + "_" + i + (images.get(i)[0] == (byte) 0x89 ? ".png" : ".jpg");
				FileOutputStream out = new FileOutputStream(new File(st.upload_dir, name));
				out.write(images.get(i));
				out.close();
				sh.images.add(s.base() + "/uploads/" + name);
			}
			ss.shows.add(sh);
			ss.win_status.put(p.prize_id, 6);
			return Api.ok(new JSONObject().put("id", sh.id));
		});
		s.route("/other/get_share_info", r -> {
			JSONObject share = st.seed.getJSONObject("share");
			String channel = share.getJSONObject("channels").optString(r.p("share"));
			if (channel.isEmpty())
				return Api.err(1, "Unknown share channel");
			return Api.ok(new JSONObject().put("click_url", s.page_url() + share.optString("click_page") + "?channel_id=" + channel)
					.put("image_url", s.base() + share.optString("image")).put("channel_id", channel));
		});
	}
}
