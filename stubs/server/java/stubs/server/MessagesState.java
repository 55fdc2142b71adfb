package stubs.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Each user's read messages (by message id), for the message centre. */
public class MessagesState
{
	final Map<Integer, Set<Integer>> read = new HashMap<Integer, Set<Integer>>();

	public Set<Integer> of(State.User u)
	{
		if (u == null)
			return new HashSet<Integer>();
		if (!read.containsKey(u.id))
			read.put(u.id, new HashSet<Integer>());
		return read.get(u.id);
	}
}
