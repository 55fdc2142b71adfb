package stubs.server;

import java.util.HashMap;
import java.util.Map;

/** Accounts' own state: the SMS codes "sent" for phone binding, kept where a test can read them. */
public class AccountsState
{
	/** Phone number to the last code sent to it. */
	public final Map<String, String> sms = new HashMap<String, String>();
	int next_avatar = 1;
}
