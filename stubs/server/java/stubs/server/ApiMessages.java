package stubs.server;

/** Endpoints for messages, discovery and the in-app browser (J30-J33). */
class ApiMessages
{
	static void register(final StubServer s)
	{
	}
}
