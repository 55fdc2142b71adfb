package stubs.server;

/** Endpoints for cart, checkout, buy result and recharge (J18-J21). */
class ApiCart
{
	static void register(final StubServer s)
	{
	}
}
