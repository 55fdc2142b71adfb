package stubs.server;

import java.util.HashMap;
import java.util.Map;

/** Accounts' own state: the SMS codes "sent" for phone binding, kept where a test can read them, and friends. */
public class AccountsState
{
	/** Phone number to the last code sent to it. */
	public final Map<String, String> sms = new HashMap<String, String>();
	/** Each user's friends added by QR code: user id to friends' ids. */
	public final Map<Integer, java.util.Set<Integer>> friends = new HashMap<Integer, java.util.Set<Integer>>();
	int next_avatar = 1;
}
