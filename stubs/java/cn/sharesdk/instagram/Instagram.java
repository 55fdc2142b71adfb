/* Stand-in for ShareSDK's Instagram platform (not served here): its name. */
package cn.sharesdk.instagram;

public class Instagram {
	public static final String NAME = "Instagram";
}
