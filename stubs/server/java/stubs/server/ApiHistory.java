package stubs.server;

/** Endpoints for buy history, wins, delivery, addresses, other users (J22-J25). */
class ApiHistory
{
	static void register(final StubServer s)
	{
	}
}
