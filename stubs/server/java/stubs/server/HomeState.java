package stubs.server;

import java.util.HashSet;
import java.util.Set;

/** The home area's state: the push messages each user has read, as "user_id|msg_id". */
public class HomeState
{
	public final Set<String> read = new HashSet<String>();
}
