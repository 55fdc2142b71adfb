/* Stand-in for the Facebook SDK's ShareLinkContent (not served here): the link to share. */
package com.facebook.share.model;

import android.net.Uri;

/**
 * The fields are private and have no getters, so nothing can read them back, unlike the Facebook
 * SDK's getters.
 */
public class ShareLinkContent {
	private String title, description;
	private Uri url, image;

	public static class Builder {
		private final ShareLinkContent c = new ShareLinkContent();

		public Builder setContentTitle(String title) {
			c.title = title;
			return this;
		}

		public Builder setContentUrl(Uri url) {
			c.url = url;
			return this;
		}

		public Builder setImageUrl(Uri image) {
			c.image = image;
			return this;
		}

		public Builder setContentDescription(String description) {
			c.description = description;
			return this;
		}

		public ShareLinkContent build() {
			return c;
		}
	}
}
