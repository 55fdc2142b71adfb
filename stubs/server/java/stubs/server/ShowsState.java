package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Shows (winners' posts) with their images and praise, and the wins' status as far as shows move it. */
public class ShowsState
{
	public static class Show
	{
		public int id, user_id, prize_id;
		public String title, content;
		public long time;
		public List<String> images = new ArrayList<String>();
		public Set<Integer> praised = new HashSet<Integer>();
	}

	public final List<Show> shows = new ArrayList<Show>();
	/** A win's status by prize_id: 5 may post a show, 6 posted (the wins list gives it). */
	public final Map<Integer, Integer> win_status = new HashMap<Integer, Integer>();
	int next_id = 1;

	public int status(int prize_id)
	{
		Integer s = win_status.get(prize_id);
		return s == null ? 1 : s;
	}

	public Show show(int id)
	{
		for (Show sh : shows)
			if (sh.id == id)
				return sh;
		return null;
	}
}
