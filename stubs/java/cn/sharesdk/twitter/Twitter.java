/* Stand-in for ShareSDK's Twitter platform (not served here): its name. */
package cn.sharesdk.twitter;

public class Twitter {
	public static final String NAME = "Twitter";
}
