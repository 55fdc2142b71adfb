package stubs.server;

/** Endpoints for shows and sharing (J26-J29). */
class ApiShows
{
	static void register(final StubServer s)
	{
	}
}
