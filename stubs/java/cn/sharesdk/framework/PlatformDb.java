/* Stand-in for ShareSDK's PlatformDb (not served here): the signed-in account id. */
package cn.sharesdk.framework;

public class PlatformDb {
	String user_id;

	public String getUserId() {
		return user_id;
	}
}
