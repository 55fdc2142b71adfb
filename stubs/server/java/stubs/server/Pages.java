package stubs.server;

/** The pages server: plain HTML pages that show their name. */
public class Pages
{
	static Object page(StubServer s, StubServer.Req r)
	{
		String name = r.path.substring("/pages".length());
		return "<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1></body></html>";
	}
}
