package stubs.server;

/** Endpoints for the marquee's draws, event counts and the update download (J34-J36). */
class ApiBackground
{
	static void register(final StubServer s)
	{
	}
}
