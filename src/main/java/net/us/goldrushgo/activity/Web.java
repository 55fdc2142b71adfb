/*
 * Hosts a web page inside a pull-to-refresh WebView and links the page to the app. create reads
 * the page address, title and flags from the launching intent. It then sets up the WebView with
 * its navigation and chrome clients, registers WebViewObject as android_js, and loads the page by
 * GET through load or by POST. Requests whose host matches neither the fixed suffix list nor the
 * white_urls list from MyApp.sys_data, and which are not under the app's own server prefixes, get
 * an empty response. Page scripts call WebViewObject to show dialogs, make HTTP calls, open
 * screens, log in and report payments, and the app answers by loading javascript: URLs. Several
 * static MyApp flags are shared with other screens and are checked again in onstart.
 */
package net.us.goldrushgo.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.rentenix.StringArray;
import com.rentenix.SysAction;
import com.umeng.analytics.game.UMGameAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.AppConfig;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.OtherSDK;
import net.us.goldrushgo.common.PayHandler;
import net.us.goldrushgo.common.Pfile;
import net.us.goldrushgo.common.Shopcart;
import net.us.goldrushgo.common.User;
import net.us.goldrushgo.oauth.GoogleAdwordsBuilder;
import net.us.goldrushgo.util.ReflectUtils;
import net.us.goldrushgo.widget.Pdialog;

import org.apache.http.cookie.Cookie;
import org.apache.http.util.EncodingUtils;

/**
 * Screen state lives in the fields below. The intent, the WebView clients, the retry view and page
 * scripts all read and change it, so a value set by a script, such as the back tip text, takes
 * effect on the next back press.
 */
public class Web extends BaseActivity {

	/**
	 * Dialog type codes passed to dialog_yes_no. dialog_btn_onclick routes each type to its own
	 * branch, which then reads the clicked item index.
	 */
	private final static int DIALOG_ONBACK_TIP = 1;
	private final static int DIALOG_USER_LOGOUT = 3;
	private final static int DIALOG_ORDER_BUY_RESULT = 4;
	
	private final static int DIALOG_JAVASCRIPT_INTERFACE_TIP = 5;
	
	/**
	 * Host suffixes that shouldInterceptRequest lets through. Each begins with a dot, and the
	 * request host is prefixed with a dot too, so only whole host labels can match.
	 */
	private final String[] whiteUrl = new String[]{".shop-host.example", ".paypal.com", ".paypalobjects.com", 
			".mathtag.com", ".mediaplex.com", ".ensighten.com",".cnzz.com"};
	
	/** 是否拦截请求 */
	private final boolean isInterceptRequest = true;

	/************************** 定义变量 **************************/

	private View layout_refresh;

	private PullToRefreshWebView mPullWebView;

	/**
	 * Static, so it holds the URL sent by whichever Web instance loaded last. load and both POST
	 * paths set it just before loading.
	 */
	public static String sendurl;
	
	/**
	 * Set from the intent, then replaced on every navigation in shouldOverrideUrlLoading, so a
	 * retry or a pull refresh reloads the last link the page followed.
	 */
	public String web_url = "";
	
	/**
	 * Non-empty means the page is opened with postUrl instead of load(); the retry view checks it
	 * again.
	 */
	public String post_data = "";
	
	/**
	 * Extra allowed host suffixes from MyApp.sys_data; entries without a leading dot get one added
	 * when matched.
	 */
	private String[] white_urls = null;
	
	public boolean is_get_userinfo = false;
	
	/**
	 * When true and is_result is false, a successful recharge_by_jdwy_result shows the
	 * order-result dialog instead of a toast.
	 */
	public boolean has_recharge_buy = false;
	/**
	 * When true, payment and order results go back to the caller through start_activity_set_result
	 * with web_result true before the screen finishes.
	 */
	public boolean is_result = false;
	/**
	 * Set when the intent title is the literal text webtitle; the top bar then shows the page's
	 * own document title.
	 */
	public boolean has_web_title = false;
	
	private WebView mWebView;
	
	
	/**
	 * Asks load to rebuild WebView cookies in set_cookie before the GET load.
	 */
	boolean is_set_cookie = false;
	/**
	 * True turns the pull gesture off by setting the widget mode to DISABLED.
	 */
	boolean is_hide_pull_refresh = false;
	private String curr_title = "";
	
	/**
	 * Set by onReceivedError. The next title received, normally from about:blank, is replaced with
	 * the default page title and the flag is cleared.
	 */
	private boolean showDefaultTitle=false;

	/**
	 * When true, onback asks for confirmation with back_tip_title and back_tip_body instead of
	 * leaving; page scripts can turn it on through set_back_tip.
	 */
	boolean is_back_tip = false;
	
	String back_tip_title = "";
	String back_tip_body = "";

	/**
	 * Shows the top-right action button, which by default goes to index tab 3.
	 */
	boolean is_action = true;

	/************************** 生命周期 **************************/
	
	private String mCancelMsg;
	/**
	 * Outer activity reference, used as the context for update dialogs built inside anonymous
	 * runnables.
	 */
	private Web mAct;
	
	private ImageView shopCart;
	
	@SuppressLint("NewApi")
	@Override
	public void create() {
		// Order matters here: the layout must be set before any find or show calls, and the
		// WebView must be configured before the first load at the end.
		layout(R.layout.app_web);
		back_tip_title = MyApp.getResString(R.string.dialig_title_question);
		mAct = Web.this;
		back_tip_body = MyApp.getResString(R.string.confirm_close_access);
		web_url = intent.str("web_url");
		// The address can arrive under either key; web_url wins when both are present.
		if (Str.isEmpty(web_url)) {
			web_url = intent.str("url");
		}
		curr_title = intent.str("title", MyApp.getResString(R.string.page_access));
		// The literal webtitle means the bar starts empty and takes the title from
		// onReceivedTitle.
		if("webtitle".equals(curr_title)) {
			
			has_web_title = true;
			curr_title = "";
		}
		is_back_tip = intent.boo("is_back_tip");
		set_text(R.id.title,curr_title);
		///
		is_action = intent.boo("is_action");
		
		// 白名单
		white_urls = MyApp.sys_data.sarr("white_urls");
		
		
		
		///
		
		
		mCancelMsg = intent.str("cancelMsg");
		
		post_data = intent.str("post_data");
		
		
		
		
		is_get_userinfo = intent.boo("is_get_userinfo");
		is_result = intent.boo("is_result");
		is_set_cookie = intent.boo("set_cookie");
		
		is_hide_pull_refresh = intent.boo("hide_pull_refresh");
		
		// Game pages turn off the pull gesture by default unless intent.str("hide_pull_refresh")
		// returns non-empty text. For example, a URL containing game with no such extra gives
		// is_hide_pull_refresh = true.
		if (web_url.contains("game") && !is_hide_pull_refresh) {
			is_hide_pull_refresh = Str.isEmpty(intent.str("hide_pull_refresh"));
		}
		
		bar = (ProgressBar) find(R.id.pro_header);

		bar.setIndeterminate(true);
		
		// The action button sets MyApp.goto_index_fragment_idx to 3 and finishes. Any Web screen
		// below then finishes in its own onstart, because that index is above -1.
		if (is_action) {
			show(R.id.action);
			hide(R.id.action_title);
			show(R.id.action_image);
			
			shopCart = image_view(R.id.action_image);
			onclick(R.id.action, new PclickListener() {
				@Override
				public void onclick() {
					MyApp.goto_index_fragment_idx = 3;
					finish();
					
				}
			});
		}
		
		layout_refresh = find(R.id.layout_refresh);
		
		onclick(layout_refresh, new PclickListener() {
			
			@Override
			public void onclick() {
				// Retry button on the error layout: it swaps back to the WebView only when the
				// network is available and repeats the same GET or POST as the first load.
				if(SysAction.networkAvailable(context)){
					show(mPullWebView);
					hide(layout_refresh);
					if (Str.isEmpty(post_data)) {
						load();
					} else {
						sendurl = web_url;
						// The retry POST sends web_url as it stands, while the first POST in
						// create passes it through MyApp.get_url_pages(…, false) first.
						mWebView.postUrl(sendurl, EncodingUtils.getBytes(post_data, "BASE64"));
					}
				}else{
					MyApp.toast(MyApp.getResString(R.string.no_check_used_network));
				}
			}
		});
		
		mPullWebView = (PullToRefreshWebView) find(R.id.pull_webview);
      if(is_hide_pull_refresh) {
        
        mPullWebView.setMode(PullToRefreshBase.Mode.DISABLED); 
      }else {
        mPullWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
      }
	    
		mPullWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<WebView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
				// Offline pull: a toast is shown and hide_bar runs 100 ms later through the view's
				// queue. hide_bar also calls onRefreshComplete, so the pull header closes.
				if (!SysAction.networkAvailable(Web.this.context)) {
					MyApp.toast(MyApp.getResString(R.string.please_link_network));
					refreshView.postDelayed(new Runnable() {
						@Override
						public void run() {
							hide_bar();
						}
					},100);
				} else {
					load();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
				
			}
		});

		mWebView = mPullWebView.getRefreshableView();
		WebSettings mWebSettings = mWebView.getSettings();
		mWebSettings.setSupportZoom(false);// 不支持缩放
		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 支持通过JS打开新窗口
		mWebSettings.setJavaScriptEnabled(true);// 支持JS
		mWebSettings.setDomStorageEnabled(true);// 开启本地DOM存储
		//设置默认UA
		mWebSettings.setUserAgentString(mWebSettings.getUserAgentString()+";"+MyApp.getUserAgent());

		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setHorizontalScrollBarEnabled(false);
		// Consuming the long press stops the WebView from showing its own text-selection or
		// context handling.
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		
		// The cache mode is chosen once, from connectivity at creation. A page opened offline
		// keeps LOAD_CACHE_ELSE_NETWORK even after the network returns.
		if (AppConfig.isDebug()) {
			mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存
		} else {
			if (SysAction.networkAvailable(context)) {
				mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 根据cache-control决定是否从网络上取数据
			} else {
				mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 没网，则从缓存
			}
			mWebSettings.setDomStorageEnabled(true);// 开启DOM storage API 功能
			// 1024 * 1024 * 10 = 10,485,760 bytes.
			mWebSettings.setAppCacheMaxSize(1024 * 1024 * 10);// the maximum amount of space of 10MB
		}

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView follow http and https links itself. Any other
				// scheme goes to an ACTION_VIEW intent; if no app handles it, the exception is
				// swallowed. Returning true stops the WebView from trying to load that link.
				// web_url is updated before the scheme check, even for non-http links.
				MyApp.log("shouldOverrideUrlLoading:" + url);
				web_url = url;
				if (url.startsWith("http:") || url.startsWith("https:")) {// 如果目标是HTTP和HTTPS时，告诉WebView去处理跳转
					return false;
				} else {// 只针对当前应用范围外的，去打开对应的应用
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
					}
					return true;
				}
			}
			
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// Returning null lets the request proceed normally. Reaching the end returns an
				// empty response, which blocks the resource. The checks run in order: fixed
				// suffixes, configured suffixes, then app server prefixes.
				if(!isInterceptRequest || whiteUrl==null) {
					return null;
				}
				// Each entry is matched against the request's host: the host itself or one ending
				// in it after a dot, never the rest of the address.
				String host = "." + Uri.parse(url).getHost();
				for (String u : whiteUrl) {
					if(host.endsWith(u)) {
						return null;
					}
				}
				// Configured entries are normalised to a leading dot. For example, cdn.example
				// becomes .cdn.example, which matches img.cdn.example; empty entries are skipped.
				for (String u : white_urls) {
					if(!Str.isEmpty(u) && host.endsWith(u.startsWith(".") ? u : "." + u)) {
						return null;
					}
				}
				// The trailing slash means only paths under the server roots match. server_page()
				// + "/a.html" passes, but server_page() + ".other/a.html" does not.
				if (url.startsWith(MyApp.server_page() + "/") || url.startsWith(MyApp.server_api() + "/")) {
					return null;
				}
				/** 不在白名单允许之内 */
				MyApp.log("拦截的url -> "+url);
				// A response with null MIME type, encoding and data gives the page nothing for
				// that resource.
				return new WebResourceResponse(null, null, null);
			};

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// On a load error, the WebView is blanked, the bar and pull state are cleared, and
				// the retry layout replaces the WebView.
				view.loadUrl("about:blank");
				showDefaultTitle=true;
				hide_bar();
				showErrorPage();
				
			};
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				show_bar();
			};
			
			public void onPageFinished(WebView view, String url) {
				hide_bar();
			};
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
		    // The last argument false means the answer is not retained beyond the current page, so
		    // a new page asks again.
		    @Override
		    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		        // Only the app's own page server gets the location; other origins are refused.
		        callback.invoke(origin, Uri.parse(MyApp.server_page()).getAuthority().equals(Uri.parse(origin).getAuthority()), false);
		    }
		    
			// The bar is shown for any progress below 100 and hidden at 100, as well as in
			// onPageFinished, so either event ends the loading state.
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					hide_bar();
				} else {
					show_bar();
				}
			};
			
			// The page title is used only when has_web_title is set. After an error, the title
			// from about:blank is replaced with the default page title.
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if(has_web_title) {
					set_text(R.id.title, title);
					if (showDefaultTitle) {
						showDefaultTitle = false;
						set_text(R.id.title, MyApp.getResString(R.string.page_access));
					}					
				}
			}
		});
		
		// Page scripts reach the WebViewObject methods as window.android_js.
		mWebView.addJavascriptInterface(new WebViewObject(), "android_js");

		
		
		MyApp.log("url:" + web_url);
		MyApp.log("intent:"+intent);
		MyApp.log("is_set_cookie:"+is_set_cookie);

		
		
		// Offline at start shows the retry layout instead of loading. A POST start runs web_url
		// through MyApp.get_url_pages(…, false), while load() passes true.
		if (SysAction.networkAvailable(context)) {
			if (Str.isEmpty(post_data)) {
				load();
			} else {
				web_url = MyApp.get_url_pages(web_url,false);
				sendurl = web_url;
				ArrayList<String> postList=new ArrayList<String>();
				postList.add(post_data);
				mWebView.postUrl(web_url, EncodingUtils.getBytes(post_data, "BASE64"));
			}
		} else {
			showErrorPage();
		}
		
		UMGameAgent.init(context);
	}

	/**
	 * Swaps the WebView out for the retry layout; the retry click listener in create swaps them
	 * back.
	 */
	private void showErrorPage() {
		hide(mPullWebView);
		show(layout_refresh);
	}
	
	/**
	 * An empty web_url only shows a toast and loads nothing. Otherwise the address is passed
	 * through MyApp.get_url_pages(…, true) and stored in sendurl. With is_set_cookie, set_cookie
	 * runs inside a Pthread body and the load is posted back to MyApp.ui_handler afterwards, so
	 * the page is requested only after the cookies are written.
	 */
	public void load() {
		if (Str.isEmpty(web_url)) {
			MyApp.toast(MyApp.getResString(R.string.no_get_need_data));
			return;
		}

		web_url = MyApp.get_url_pages(web_url,true);

		MyApp.log(web_url);
		sendurl = web_url;
		
		if (is_set_cookie) {
			new Pthread() {
				@Override
				public void run() {
					set_cookie();
					MyApp.ui_handler.post(new Prunnable() {
						@Override
						public void run() {
							mWebView.loadUrl(sendurl);
						}
					});
				}
			};
		} else {
			mWebView.loadUrl(sendurl);
		}
	}
	
	/**
	 * Clears every WebView cookie, then writes either MyApp.cookie_text or each cookie from
	 * MyApp.cookieStore for web_url. The one-second sleep blocks the calling thread, which is why
	 * load runs this inside a Pthread.
	 */
	public void set_cookie() {
		CookieSyncManager.createInstance(mWebView.getContext());
		CookieSyncManager.getInstance().startSync();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeAllCookie();
		SystemClock.sleep(1000);// 超级坑
		if (MyApp.has_cookie_text) {
			log("cookie:" + MyApp.cookie_text);
			
			cookieManager.setCookie(web_url, MyApp.cookie_text);// 这里有可能上面清空动作未执行，就执行了这里的代码，必须延时才行
			
			CookieSyncManager.getInstance().sync();// 同步
		} else {
			log("============Cookie================");
			List<Cookie> cookies = MyApp.cookieStore.getCookies();
			// Each cookie becomes "name=value; Domain=/". For example, a cookie sid with value abc
			// is written as sid=abc; Domain=/. Domain, path and expiry from the store are not
			// carried over.
			for (Cookie cookie : cookies) {
				// [domain，expiryDate，name，path，value]
				String cookieString = cookie.getName() + "=" + cookie.getValue() + "; " + "Domain=/";
				// 有时需要设置到域。Domain=/x
				cookieManager.setCookie(web_url, cookieString);
			}
			CookieSyncManager.getInstance().sync();
			log("============Cookie END================");
		}
	}

	
	/**
	 * Used when the server reports the session is missing or expired. It logs the user out, flags
	 * the user center for reload, and sets is_web_onstart_refresh so the page refreshes in onstart
	 * after the login screen returns.
	 */
	public void set_user_ag_login() {
		MyApp.toast(MyApp.getResString(R.string.no_login_or_login_timeout));
		MyApp.ag_load_user_center = true;
		User.logout();
		MyApp.is_web_onstart_refresh = true;
		ConstData.login(context);
	}


	/************************** action结果 **************************/

	@Override
	public void dialog_btn_onclick(int type, int item, Json json) {
		// The dialog is hidden first whatever was clicked. Each type then acts only on the item
		// indices it checks; other indices just close the dialog.
		dialog_hide();

		if (type == DIALOG_ONBACK_TIP) {

			if (item == 0) {
				onback();
			}

		} else if(type == DIALOG_USER_LOGOUT){
			if(item==0){
				MyApp.ag_load_user_center = true;
				MyApp.toast(MyApp.getResString(R.string.exit_success));
				User.logout();
				finish();
			}
			
		} else if(type == DIALOG_ORDER_BUY_RESULT){
			if(item==0){	
				// Item 0 returns ag_load true to the caller; item 1 opens the purchase history and
				// closes this page.
				start_activity_set_result(true,Json.parse("ag_load:"+true));
			} else if(item==1){	
				ConstData.page_to_buy_history(context);
				finish();
			}
			
		} else if (type == DIALOG_JAVASCRIPT_INTERFACE_TIP) {
		  
		  // 将所点按钮的序号传给js回调函数
		  mWebView.post(new Prunnable("javascript: "+ json.str("callback") + "(" + item + ");") {
        // params[0] is the javascript: URL built above. For callback onTip and the second button
        // (item 1), it is javascript: onTip(1);, posted to the WebView's queue.
        @Override
        public void run() {
          mWebView.loadUrl(params[0] + "");
        }
      });
		}
	}

	@Override
	public void onstart() {
		// Checked in priority order. A pending index tab closes this page without clearing the
		// value, so every Web screen on the stack closes in turn. is_finish_from_activity is
		// cleared after one use. Otherwise a pending refresh flag is cleared and the pull widget
		// is put into its refreshing state.
		if (MyApp.goto_index_fragment_idx > -1) { // 触摸首页
			finish();
		} else if (MyApp.is_finish_from_activity) {
			MyApp.is_finish_from_activity = false;
			finish();
		} else if (MyApp.is_web_onstart_refresh) {
		    MyApp.is_web_onstart_refresh = false;
		    mPullWebView.setRefreshing(true); 
		}
	}

	@Override
	public boolean onback(final int type) {
		// With a back tip set, the confirmation dialog is shown and false is returned to stay on
		// the page; choosing item 0 then calls onback(). Without a tip, mCancelMsg is toasted when
		// present and the page closes.
		if(is_back_tip){
			dialog_yes_no(DIALOG_ONBACK_TIP, back_tip_title, back_tip_body, StringArray.from_str(MyApp.getResString(R.string.btn_ok_cancel)), type==0 ? 2 : 1, new Json());
			return false;
		}
		
		if(!TextUtils.isEmpty(mCancelMsg)){
			MyApp.toast(mCancelMsg);
		}
		
		return onback();
	}

	public void alipay_reslut(int money, String resultStatus, String memo) {
	}

	
	/************************** 定义JS接口 **************************/

	private void show_bar() {
		show(bar);
	}

	/**
	 * Besides hiding the bar, this ends any pull-to-refresh in progress, so every error, load
	 * finish or offline pull closes the pull header.
	 */
	public void hide_bar() {
		mPullWebView.onRefreshComplete();
		hide(bar);
	}

	public class WebViewObject {
		@JavascriptInterface
		public void tip_msg(String body) {
			dialog_hide();
			MyApp.toast(body);
		}

		@JavascriptInterface
		public void tip_err(String title, String body) {
			dialog_tip(title, body);
		}

		@JavascriptInterface
		public void tip(String title, String body, String btn, String callback) {
			// A tip dialog is opened, then a yes/no dialog whose buttons come from btn through
			// StringArray.from_str. The callback name travels in the Json and comes back through
			// dialog_btn_onclick with the clicked index.
			dialog_tip(title, body);
			dialog_yes_no(DIALOG_JAVASCRIPT_INTERFACE_TIP, title, body, StringArray.from_str(btn), 0, Json.parse("callback:" + callback));
		}

		@JavascriptInterface
		public void copy(String text) {
			Str.copy(context, text);
		}

		@JavascriptInterface
		public void get_url(String title, String url) {
			// Opens another Web screen on GET for url; the title follows the same webtitle rule as
			// create.
			start_activity(Web.class, false, Json.parse("title:"+title,"url:"+url));
		}

		@JavascriptInterface
		public void post_url(String title, String url, String post_psm) {
			// Opens another Web screen that posts post_psm to url.
			start_activity(Web.class, false, Json.parse("title:"+title,"url:"+url,"post_data:"+post_psm));
		}

		/**
		 * 打开新页面
		 * @param title
		 * @param method 访问方式。get/post
		 * @param url
		 * @param post_psm
		 */
		@JavascriptInterface
		public void open_page(String title, String method, String url, String post_psm) {
			// For POST the parameters go to the new screen as post_data. For GET they are appended
			// to the URL: a.html?x=1 with y=2 becomes a.html?x=1&y=2, and a.html becomes
			// a.html?y=2.
			if (method.toLowerCase().equals("post")) {
				start_activity(Web.class, false, Json.parse("title:"+title,"url:"+url,"post_data:"+post_psm));
			} else {
				if (!Str.isEmpty(post_psm)) {
					url += (url.contains("?") ? "&" : "?") + post_psm;
				}
				start_activity(Web.class, false, Json.parse("title:"+title,"url:"+url));
			}
		}
		
		/**
		 * http网络请求，回调用以来操作界面必须加ui_post，不能直接执行代码
		 * 
		 * @param request_method
		 *            http请求方式。get/post
		 * @param url
		 *            路由地址
		 * @param json_params
		 *            json格式的提交参数
		 * @param loading_msg
		 *            加载提示
		 * @param callback_method
		 *            请求以后的js回调函数名
		 */
		@JavascriptInterface
		public void http_request(String request_method, String url, String json_params, String loading_msg, String callback_method) {
			// An empty url returns without any callback. The loading dialog appears only when
			// loading_msg is non-empty.
			if (Str.isEmpty(url)) {
				return;
			}
			if (!Str.isEmpty(loading_msg)) {
				dialog_loading(loading_msg);
			}
			Json psm = Json.parse(json_params);
			// _method is post only for a case-insensitive post; every other value, including get,
			// becomes get.
			psm.set("_method", request_method.toLowerCase().equals("post") ? "post" : "get");
			new Pthread(url, psm, loading_msg, callback_method) {
				@Override
				public void run() {
					// Pthread constructor arguments are read back through params by index: url is
					// params[0], psm params[1] and callback_method params[3]. The result is handed
					// to a Prunnable on MyApp.ui_handler.
					Json json = MyApp.http_request(params[0] + "", (Json) params[1]);
					MyApp.ui_handler.post(new Prunnable(json, params[3]) {
						@Override
						public void run() {
							dialog_hide();
							Json json = (Json) params[0];
							// HTTP status 200 with ret.code -111 means the session is gone.
							// is_finish_from_activity is set before the login flow, and no
							// JavaScript callback is made.
							if (json.num("status") == 200 && json.json("ret").num("code") == -111) {// 未登录或登录已超时
								MyApp.is_finish_from_activity = true;
								set_user_ag_login();
								return;
							}

							String callback_method = params[1] + "";
							if (!Str.isEmpty(callback_method)) {
								// The callback receives the status and ret as a quoted string.
								// Backslashes are doubled before quotes are escaped, so the added
								// escapes are not doubled again. For example, ret {"a":"b"} with
								// status 200 and callback done gives javascript: done(200,
								// "{\"a\":\"b\"}");.
								mWebView.loadUrl("javascript: " + callback_method + "(" + json.num("status") + ", \"" + json.str("ret").replace("\\", "\\\\").replace("\"", "\\\"") + "\");");
							}
						}
					});
				}
			};
		}

		/**
		 * 打开启页面
		 * 
		 * @param activity_name
		 * @param is_finish
		 *            是否打开后，自动结束当前页面
		 * @param title
		 *            页面标题
		 * @param back_title
		 *            返回按钮标题
		 * @param json_psm
		 *            参数，JSON对象
		 */
		@JavascriptInterface
		public void open_activity(String activity_name, Boolean is_finish, String title, String back_title, String json_psm) {
			// title and back_title are written into the parsed parameters and override keys of the
			// same name in json_psm.
			Json pms = Json.parse(json_psm);
			pms.set("title", title);
			pms.set("back_title", back_title);

			MyApp.log("json_psm:"+json_psm);			
			
			String s = activity_name;
			// A bare class name is looked up under the app package's activity folder. For example,
			// Recharge becomes the package name plus .activity.Recharge, while a name with a dot
			// is used as given.
			if (!s.contains(".")) {
				s = context.getPackageName() + ".activity." + s;
			}
			try {
				// A null is_finish means false. An unknown class is only printed, and no screen
				// opens.
				start_activity(ReflectUtils.forName(context, s), is_finish != null ? is_finish : false, pms);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void open_index(int pos) {
			// Positions outside 0 to 4 become 0; for example, 7 opens tab 0 and 3 opens tab 3.
			// Setting the index also makes the Web screens below close in onstart.
			MyApp.goto_index_fragment_idx = (pos < 0 || pos > 4) ? 0 : pos;
			finish();
		}

		/**
		 * 充值结果回调
		 * 
		 * @param type
		 *            充值类型
		 * @param money
		 *            充值金额
		 * @param status
		 *            第三方支付返回结果，成功：1，取消：2，其他：失败
		 */
		@JavascriptInterface
		public void pay_result(String type, String money, String status) {
			// Status 1 sets the index tab to 4 and hands type and money, both parsed with
			// Str.to_i, to PayHandler without closing the page. Status 2 and every other value
			// show a toast and close it.
			if ("1".equals(status)) {
				
				MyApp.goto_index_fragment_idx = 4;
				PayHandler.with(Web.this).type(Str.to_i(type)).money(Str.to_i(money)).sendRequest();
			} else if ("2".equals(status)) {
				MyApp.toast(MyApp.getResString(R.string.recharge_cancel));
				finish();
			} else {
				MyApp.toast(MyApp.getResString(R.string.recharge_fail));
				finish();
			}
		}

		/**
		 * Not callable from scripts. The Pthread body asks the stats server's is_new_user endpoint
		 * about this device and user. If code is 0 it sends a builder report with the amount, then
		 * asks again with flag pay and, on code 0, sends a second report with value 0.0. The rest
		 * runs without waiting for those replies.
		 */
		private void success_tip_result(final int money, final int type) {
			MyApp.ag_load_user_center = true;
			new Pthread(money) {

				@Override
				public void run() {
					Json json = new Json();
					json.set("c", SysAction.getDeviceID(context));
					json.set("user_id", MyApp.user.user_id());
					String new_url = MyApp.server_stat() + "/is_new_user?" + MyApp.http_parameter(json);
					String newUser = MyApp.http_get(new_url);
					
					if(Json.parse(newUser).num("code") == 0){
						GoogleAdwordsBuilder.Builder builder = new GoogleAdwordsBuilder.Builder();
						
						builder.setStatus(true)
								.setValue(String.valueOf(this.params[0]))
								.setContext(
										context
												.getApplicationContext())
								.setLabel("YOUR_ADWORDS_LABEL_1").build()// 首次充值成功率
								.report();

						json.set("flag", "pay");
						String new_pay_url = MyApp.server_stat() + "/is_new_user?" + MyApp.http_parameter(json);
						String newPay = MyApp.http_get(new_pay_url);
						if(Json.parse(newPay).num("code") == 0){
							builder.setValue("0.0")
						              .setContext(  
						                      context.getApplicationContext())  
						              .setLabel("YOUR_ADWORDS_LABEL_2").build()  
						      .report();
						}
					}
					
				}
			};

			// Each of these three funnel flags sends its event at most once: the event goes out,
			// then the flag is cleared.
			if (MyApp.WELCOME_REGISTER_SUCCESS) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("welcome", "ok");
				OtherSDK.event(context, "WELCOME_REGISTER_RECHARGE_SUCCESS", map);
				MyApp.WELCOME_REGISTER_SUCCESS = false;
			}

			if (MyApp.MAIN_MASK_TO_REGISTER_SUCCESS) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("mask", "ok");
				OtherSDK.event(context, "MASK_TO_REGISTER_SUCCESS_TO_RECHARGE_SUCCESS", map);
				MyApp.MAIN_MASK_TO_REGISTER_SUCCESS = false;
			}

			if (MyApp.HOME_RED_PACKAGE_TO_REGISTER_SUCCESS) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("red_package", "ok");
				OtherSDK.event(context, "HOME_RED_PACKAGE_TO_REGISTER_SUCCESS_TO_RECHARGE_SUCCESS", map);
				MyApp.HOME_RED_PACKAGE_TO_REGISTER_SUCCESS = false;
			}

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("recharge", "" + money);
			map.put("type", "" + type);
			OtherSDK.event(context, "RECHARGE_SUCCESS", map);
			// The amount is passed as both paid and credited values, with type as the source; then
			// a toast is shown and the page closes.
			UMGameAgent.pay(money, money, type);
			MyApp.toast(MyApp.getResString(R.string.recharge_success), 1);
			finish();
		}

		/**
		 * 打开充值页面
		 * 
		 * @param money
		 * @param prize_id
		 */
		@JavascriptInterface
		public void recharge(int money, String prize_id) {
			// Opens the Recharge screen with money and prize_id as parameters.
			start_activity(Recharge.class,Json.parse("money:"+money, "prize_id:"+prize_id));
		}
		
		@JavascriptInterface
		public void recharge(String recharge_channel, int money, String callback_name) {
			// recharge_channel and callback_name are not used by these overloads; this one passes
			// prize 0, which reaches Recharge as the text 0.
			recharge(recharge_channel, money, 0, callback_name);
		}
		
		@JavascriptInterface
		public void recharge(String recharge_channel, int money, int prize_id, String callback_name) {
			recharge(money, "" + prize_id);
		}

		/**
		 * 充值结果回调，code为0表示成功
		 * 
		 * @param code
		 * @param money
		 */
		@JavascriptInterface
		public void recharge_by_jdwy_result(int code, int money) {
			MyApp.log("recharge_by_jdwy_result..............");
			// Code 0 is success and is reported with payment source 3. is_result takes precedence
			// over has_recharge_buy, and the page closes on any success. A failure only shows a
			// toast and keeps the page.
			if (code == 0) {
				MyApp.ag_load_user_center = true;
				UMGameAgent.pay(money, money, 3);
				if (is_result) {
					start_activity_set_result(true, Json.parse("web_result:" + true));
				} else if (has_recharge_buy) {
					order_buy_result();
				} else {
					MyApp.toast(MyApp.getResString(R.string.recharge_success), 1);
				}
				finish();
			} else {
				MyApp.toast(MyApp.getResString(R.string.recharge_fail),1);
			}
		}
		
		/**
		 * 购买成功以后，判断是否需要跳转 or 做事件。
		 */
		@JavascriptInterface
		public void order_buy_result() {
			// With is_result the caller gets web_result true and the page closes. Otherwise a
			// dialog offers items handled in dialog_btn_onclick: 0 returns ag_load to the caller,
			// and 1 opens the purchase history.
			if (is_result) {
				start_activity_set_result(true, Json.parse("web_result:" + true));
				finish();
			} else {
				dialog_yes_no(DIALOG_ORDER_BUY_RESULT, MyApp.getResString(R.string.cy_success), MyApp.getResString(R.string.gxn_cycg_please_waiting),
						StringArray.from_str(MyApp.getResString(R.string.jxdb_look_db_record)), 0, new Json());
				// 参与成功,请耐心等待揭晓
			}
		}

		@JavascriptInterface
		public void login(String account, String password, final String go_act) {
			dialog_loading(MyApp.getResString(R.string.loginning),false);// 登录中...
			new Pthread(account, password,go_act) {
				@Override
				public void run() {
					// Posts the email and password to /accounts/login, then handles the JSON reply
					// on the UI thread, where code 0 means success.
					String result = MyApp.http("/accounts/login", Json.parse("email:" + params[0], "password:" + params[1]), true, false);
					MyApp.ui_handler.post(new Prunnable(result, params[0],go_act) {
						@Override
						public void run() {
							dialog_hide();
							Json json = Json.parse("" + params[0]);
							if (json.num("code") == 0) {
								MyApp.ag_load_user_center = true;
								User.set_user(json.json("data"));
								
								// When the class name check passes, the accounts center page is
								// loaded in place. Otherwise go_act decides: user_center or
								// accounts_center sets tab 4 and closes, back closes after a
								// toast, and any other value only shows the toast. The user_center
								// and accounts_center cases show the toast as well.
								if(getClass().getName().contains(".Main")){
								    is_get_userinfo = true;
								    web_url = "/accounts_center.html";
								    load();
								    
								}else{
								    String go_act = (String) params[2];
	                if (go_act.equals("user_center") || go_act.equals("accounts_center")) {
	                    MyApp.goto_index_fragment_idx = 4;
	                    finish();
	                }
									
	                if (go_act.equals("back")) {
	                    MyApp.toast(MyApp.getResString(R.string.login_success));// 登录成功！
	                    finish();
	                } else {
	                    MyApp.toast(MyApp.getResString(R.string.login_success));// 登录成功！
	                }
								}
							} else {
								MyApp.toast(MyApp.getResString(R.string.login_fail));// 登录失败
							}
						}
					});
				}
			};
		}

		@JavascriptInterface
		public void analysis(String eventName) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("web_event", "true");
			// Every page event carries web_event true so it can be told apart from events sent by
			// native code.
			OtherSDK.event(context, eventName, map);
		}

		/**
		 * 结束当前页面
		 */
		@JavascriptInterface
		public void app_finish() {
			finish();
		}

		/**
		 * 调用自己封装的分享
		 */
		@JavascriptInterface
		public void app_share(String title, String body) {
			// Delegates to SysAction.share with the page's title and body.
			SysAction.share(title, body);
		}

		/**
		 * 内置框架分享，未接入，不做处理
		 */
		@JavascriptInterface
		public void share_sdk(String title, String body, String url, String image) {
		}

		/**
		 * 内置框架分享，未接入，不做处理
		 */
		@JavascriptInterface
		public void share_sdk(String title, String body, String url, String image, String stat_url) {
		}

		/**
		 * 内置框架分享，未接入，不做处理
		 */
		@JavascriptInterface
		public void share_sdk(String title, String body, String url, String image, String stat_url, String callback) {
		}

		/**
		 * 内置框架分享，未接入，不做处理
		 */
		@JavascriptInterface
		public void share_sdk(String title, String body, String url, String image, String stat_url, String callback, String show_items, String hide_items) {
		}

		/**
		 * 打开app下载页面
		 */
		@JavascriptInterface
		public void app_download(String url) {
			// Opens the URL with any app that handles ACTION_VIEW. There is no catch, unlike
			// joinQQGroup.
			Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
			startActivity(viewIntent);
		}

		/**
		 * 在个人中心，刷新用户信息
		 */
		@JavascriptInterface
		public void ag_load_user_center() {
			// Only sets the flag; the user center screen reads it to reload.
			MyApp.ag_load_user_center = true;
		}

		/**
		 * 检索app升级
		 */
		@JavascriptInterface
		public void check_app_version() {
			// Both version checks compare a numeric server version with MyApp.VERSION. Only a
			// strictly higher value opens the update dialog, with its force flag. Otherwise the
			// server msg is toasted, falling back to the current-version text.
			dialog_loading(MyApp.getResString(R.string.checking));
			new Pthread() {
				@Override
				public void run() {
					String result = MyApp.http_get("/other/config.json");
					MyApp.ui_handler.post(new Prunnable(result) {
						@Override
						public void run() {
							dialog_hide();
							Json json = Json.parse("" + params[0]);
							if (json.num("code") == 0) {
								Json version = json.json("data");
								if (version.num("latest_version") > MyApp.VERSION) {
									pdialog = Pdialog.create_version_update(mAct, MyApp.getResString(R.string.version_update) + version.str("latest_version"),
											version.str("change_log"), version.str("download_url"), version.boo("force_update"));
									dialog_show();
									return;
								}
							}
							MyApp.toast(json.str("msg", MyApp.getResString(R.string.cur_high_version)));
						}
					});
				}
			};
		}

		/**
		 * 聚分接口，检索app升级
		 * 
		 */
		@JavascriptInterface
		public void check_app_version_by_jf() {
			dialog_loading(MyApp.getResString(R.string.checking));
			new Pthread() {
				@Override
				public void run() {
					String result = MyApp.http_get("/other/update_info?type=android");
					MyApp.ui_handler.post(new Prunnable(result) {
						@Override
						public void run() {
							dialog_hide();
							Json json = Json.parse("" + params[0]);
							if (json.num("code") == 0) {
								Json version = json.json("data");
								// Unlike check_app_version, this stores the received version data
								// in the cache under version before comparing; it reads the fields
								// version, version_name, detail, url and force.
								MyApp.set_cache("version", ""+version);
								if (version.num("version") > MyApp.VERSION) {
									pdialog = Pdialog.create_version_update(mAct, MyApp.getResString(R.string.version_update)  + version.str("version_name"),
											version.str("detail"), version.str("url"), version.boo("force"));
									dialog_show();
									return;
								}
							}
							MyApp.toast(json.str("msg", MyApp.getResString(R.string.cur_high_version)));
						}
					});
				}
			};
		}

		/**
		 * 设置浏览器竖屏
		 */
		@JavascriptInterface
		public void setup_browser_portrait() {
			// Orientation changes must run on the UI thread, hence the post from this script
			// thread.
			MyApp.ui_handler.post(new Prunnable() {
				@Override
				public void run() {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			});
		}

		/**
		 * 设置浏览器横屏
		 */
		@JavascriptInterface
		public void setup_browser_landscape() {
			MyApp.ui_handler.post(new Prunnable() {
				@Override
				public void run() {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			});
		}

		/**
		 * 设置是否显示状态栏
		 */
		@JavascriptInterface
		public void setup_browser_titlebar(boolean status) {
			MyApp.ui_handler.post(new Prunnable(status) {
				@Override
				public void run() {
					// status is boxed into params, so it is cast back to Boolean to choose between
					// showing and hiding the top bar.
					if ((Boolean) params[0]) {
						show(R.id.app_top_bar);
					} else {
						hide(R.id.app_top_bar);
					}
				}
			});

		}

		/**
		 * 设置浏览器标题
		 */
		@JavascriptInterface
		public void setup_browser_title(final String title) {
			MyApp.ui_handler.post(new Prunnable(title) {
				@Override
				public void run() {
					set_text(R.id.title, "" + params[0]);
				}
			});
		}

		@JavascriptInterface
		public void logout() {
			// Item 0 of this dialog logs out, flags the user center for reload and closes the
			// page, as handled in dialog_btn_onclick.
			dialog_yes_no(DIALOG_USER_LOGOUT, MyApp.getResString(R.string.confirm_need_exit), new Json());// 是否确认退出？
		}

		/**
		 * 清除缓存
		 */
		@JavascriptInterface
		public void clear_cache() {
			// After the cache is wiped, the current user is written back and MyApp.VERSION is
			// stored under welcome_activity.
			SysAction.clearAppCache(context);
			User.set_user(MyApp.user);
			MyApp.setStoredValue("welcome_activity", "" + MyApp.VERSION);
			MyApp.toast(MyApp.getResString(R.string.clean_success));
		}

		@JavascriptInterface
		public void qrcode() {
			// Both entries open QRCodeCapture; the second adds friend_add true.
			start_activity(QRCodeCapture.class);
		}
		@JavascriptInterface
		public void qrcode_friend_add() {
			start_activity(QRCodeCapture.class,Json.parse("friend_add:true"));
		}
		
		@JavascriptInterface
		public void prize_buy(final String prize_id, final String post_psm) {
			// Without a login this only opens the login flow. Otherwise the prize detail is
			// fetched and added to the cart, and the page closes with index tab 3. post_psm is not
			// used.
			if (!User.isLogin()) {
				ConstData.login(context);
			} else {
				dialog_loading(MyApp.getResString(R.string.getting_data));
				new Pthread(prize_id) {
					@Override
					public void run() {
						String result = MyApp.http_get("/prize/prize_detail?prize_id=" + params[0]);
						MyApp.ui_handler.post(new Prunnable(result) {
							@Override
							public void run() {
								dialog_hide();
								Json json = Json.parse("" + params[0]);
								if (json.num("code") == 0) {
									Shopcart.shopping_cart_add(json.json("data"), true);
									MyApp.goto_index_fragment_idx = 3;
									finish();
								} else {
									MyApp.toast(MyApp.getResString(R.string.no_get_need_data));
								}
							}
						});
					}
				};
			}
		}
		
		@JavascriptInterface
		public void show_buy_code(String title, String url, String luck_num) {
			// Passes url, title and luck_num to lookNums in that order, with an empty fourth
			// argument.
			lookNums(url, title, luck_num, "");
		}
		
		
		@JavascriptInterface 
		public void joinQQGroup(String key) {
			Intent intent = new Intent();
			// The group key is appended to a fixed URI. If no installed app accepts the intent, a
			// toast is shown instead.
			intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
			try {
				startActivity(intent);
			} catch (Exception e) {
				MyApp.toast(MyApp.getResString(R.string.no_install_qq));// "未安装手Q或安装的版本不支持"
			}
		}

		@JavascriptInterface
		public void report(String json_params) {
			// Hands the raw JSON text to MyApp.report unchanged.
			MyApp.report(json_params);
		}
		
		@JavascriptInterface
		public void menu_right_share(final String callback) {
			MyApp.ui_handler.post(new Prunnable(callback) {
				@Override
				public void run() {
					// The action button is switched to a share icon. Its click listener is
					// replaced only when a callback is given; otherwise the listener set earlier,
					// such as the cart link from create, stays.
					show(R.id.action);
					hide(R.id.action_title);
					show(R.id.action_image);
					Pfile.image_show(image_view(R.id.action_image), R.drawable.ico_share_2);
					String callback = params[0] + "";
					if (!Str.isEmpty(callback)) {
						onclick(R.id.action, new PclickListener(callback) {
							@Override
							public void onclick() {
								// Runs the page function named by the callback with no arguments;
								// for share it is javascript:share();.
								mWebView.loadUrl("javascript:" + params[0] + "();");
							}
						});
					}
				}
			});
		}
		
		@JavascriptInterface
		public void menu_right_ico(final String ico_url,final String callback) {
			MyApp.ui_handler.post(new Prunnable(ico_url,callback) {
				@Override
				public void run() {
					show(R.id.action);
					hide(R.id.action_title);
					show(R.id.action_image);
					// The icon loads from ico_url with app_blank shown first. A non-empty callback
					// replaces the click listener in the same way as menu_right_share.
					Pfile.showImage(context, R.drawable.app_blank, params[0]+"", image_view(R.id.action_image));
					String callback = params[1] + "";
					if (!Str.isEmpty(callback)) {
						onclick(R.id.action, new PclickListener(callback) {
							@Override
							public void onclick() {
								mWebView.loadUrl("javascript:" + params[0] + "();");
							}
						});
					}
				}
			});
		}
		@JavascriptInterface
		public void menu_right_callback_js(final String title,final String callback) {
			MyApp.ui_handler.post(new Prunnable(title,callback) {
				@Override
				public void run() {
					// Text variant: the title view is shown and the image hidden, and a non-empty
					// callback replaces the click listener.
					show(R.id.action);
					show(R.id.action_title);
					hide(R.id.action_image);
					String title = params[0] + "";
					String callback = params[1] + "";
					
					set_text(R.id.action_title, title);
					if (!Str.isEmpty(callback)) {
						onclick(R.id.action, new PclickListener(callback) {
							@Override
							public void onclick() {
								mWebView.loadUrl("javascript:" + params[0] + "();");
							}
						});
					}
				}
			});
		}
		
		/**
		 * 更新onstart刷新标识
		 */
		@JavascriptInterface
		public void set_onstart_refresh() {
			// Makes onstart refresh this page the next time the screen starts again.
			MyApp.is_web_onstart_refresh = true;
		}

		/**
		 * 设置返回时的提示标题和内容
		 * @param title
		 * @param body
		 */
		@JavascriptInterface
		public void set_back_tip(final String title,final String body) {
			// Turns on the back confirmation with the page's text. Nothing on this screen turns it
			// off again.
			is_back_tip = true;
			back_tip_title = title;
			back_tip_body = body;
		}
		
		@JavascriptInterface
      public void set_pull_refresh(boolean status) {
        // status true allows the pull gesture. The mode change is posted to the UI thread, with
        // the negated value carried in params.
        is_hide_pull_refresh = !status;
        MyApp.ui_handler.post(new Prunnable(is_hide_pull_refresh) {
          @Override
          public void run() {
            if((Boolean) params[0]) {
              
              mPullWebView.setMode(PullToRefreshBase.Mode.DISABLED); 
            }else {
              mPullWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
          }
        });
      }
	}

}
