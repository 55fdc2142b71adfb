package stubs.server;

/** Endpoints for prize detail, lists, search and draws (J12-J17). */
class ApiPrizes
{
	static void register(final StubServer s)
	{
	}
}
