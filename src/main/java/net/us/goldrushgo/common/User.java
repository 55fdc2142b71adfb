/*
 * Holds the logged-in user record in MyApp.user, and a non-empty user_id is what counts as logged
 * in. into loads the stored record or a legacy cache file. set_user makes id and user_id agree,
 * sets the push alias, merges the record and stores it. logout tells the server, then clears the
 * alias, the record and the cookies, and resyncs the cart.
 */
package net.us.goldrushgo.common;

import com.rentenix.Json;
import com.rentenix.Pthread;
import com.rentenix.Str;

import net.us.goldrushgo.activity.ShoppingCartFragment;

public class User extends Json {
	public static void into() {
		String new_txt = MyApp.get_data("user");
		if (Str.isEmpty(new_txt)) {
			//兼容旧版本
			if (Pfile.file_exists(Pfile.cache + "user")) {
				MyApp.user.copy(Json.parse(MyApp.get_cache("user")));
				Pfile.del_files(Pfile.cache + "user");
			}
		} else {
			MyApp.user.copy(Json.parse(new_txt));
		}
		if (User.isLogin()) {
			// Marks has_cookie_text when saved cookie text exists but the cookie store is missing
			// or empty.
			if (!MyApp.has_cookie_text && !Str.isEmpty(MyApp.cookie_text)) {
				if (MyApp.cookieStore == null || MyApp.cookieStore.getCookies().size() < 1) {
					MyApp.has_cookie_text = true;
				}
			}
		}
	}
	
	public String user_id() {
		return str("user_id");
	}

	public void save() {
		MyApp.set_data("user", this.toString());
	}

	public static boolean isLogin(){
		if(MyApp.user == null || Str.isEmpty(MyApp.user.str("user_id"))){
			return false;
		} else {
			return true;
		}
	}
	
	public static void set_user(Json j){
		MyApp.log("set_user:" + j);
		if(MyApp.user == null) into();
		// Each of id and user_id fills the other when only one is set; for example
		// {"user_id":"42"} gains id "42". A record with neither is ignored.
		if (Str.isEmpty(j.str("id"))) {
			if (Str.isEmpty(j.str("user_id"))) {
				return;
			}
			j.set("id", j.str("user_id"));
		} else {
			if (Str.isEmpty(j.str("user_id"))) {
				j.set("user_id", j.str("id"));
			}
		}
		OtherSDK.jpush_alias(j.str("id"));
		MyApp.user.copy(j);
		MyApp.set_data("user", j.toString());
	}
	
	public static void logout() {
		new Pthread() {
			public void run() {
				MyApp.http("/accounts/logout", new Json(), false, true);
			}
		};
    	OtherSDK.jpush_alias("");
    	MyApp.user.clear();
    	MyApp.set_data("user", null);

    	MyApp.cookieStore.clear();
    	MyApp.cookie_text = "";
    	MyApp.setStoredValue("cookie", "");
    	// The cart is resynced after the user and cookies are cleared, so it reflects the
    	// logged-out state.
    	ShoppingCartFragment.sync_shopcart_data();
	}
}
