package stubs.server;

/** Endpoints for home tab and new-user masks (J4, J5). */
class ApiHome
{
	static void register(final StubServer s)
	{
	}
}
