/*
 * Builds the home screen as a pull-to-refresh list: a header with a banner carousel, a quick-icon
 * row, up to three latest-draw cards with live countdowns and a scrolling horn marquee, followed
 * by a paged two-column list of prizes sorted by the selected tab. onStart calls get_data, which
 * fetches "/other/index"; the result arrives in databand and is drawn by bandHeader.
 * get_prize_list fetches one list page inside a Pthread, caches or falls back to cached text, and
 * hands the Json to bandHotPrize on the UI thread. Paging is driven by the adapter's
 * onscroll_bottom and guarded by the shared page, isLoading and is_more fields. A Timer re-reads
 * the stored horn data every two seconds until ondestroy cancels it, and each draw card runs its
 * own LotteryCount timer.
 */
package net.us.goldrushgo.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.JsonArray;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.rentenix.StringArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseFragment;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.LanguageUtils;
import net.us.goldrushgo.common.ListAdapter;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.OtherSDK;
import net.us.goldrushgo.common.Pfile;
import net.us.goldrushgo.common.Shopcart;
import net.us.goldrushgo.common.User;
import net.us.goldrushgo.util.FileUtils;
import net.us.goldrushgo.util.ReflectUtils;
import net.us.goldrushgo.util.Utils;
import net.us.goldrushgo.widget.MarqueeView;
import net.us.goldrushgo.widget.Pdialog;
import net.us.goldrushgo.widget.viewpager.AutoScrollViewPager;
import net.us.goldrushgo.widget.viewpager.CircleIndicator;
import net.us.goldrushgo.widget.viewpager.ImagePagerAdapter;

@SuppressLint("NewApi")
public class MainRecycFragment extends BaseFragment {
    /**
     * Sent as page_size on every list request, and also the threshold for is_more: a batch of 10
     * or more items means another page may exist, while fewer ends paging unless the batch came
     * from a tab click.
     */
    private final static int pageSize = 10;

    /**
     * Static reference to the most recently created instance, assigned in create.
     */
    private static MainRecycFragment mAct;
    /**
     * One-based list page. resetPageNo sets it to 1, onscroll_bottom raises it, and a failed later
     * page steps it back by one.
     */
    private int page = 1;
    private ListView listView = null;

    private CircleIndicator indicator;
    private AutoScrollViewPager viewPager;
    /**
     * Weight is set to 1 in create before any row or icon is built, so every column and icon cell
     * sharing these params gets an equal share of its row's width.
     */
    LinearLayout.LayoutParams params_weight = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * 服务器缓存数据
     */
    private String cache_banner = "", cache_lottery = "", cache_hot_prize = "";
    /**
     * The single footer row shown while more pages may follow. It is added after a batch when
     * is_more is set, removed before the next page is bound, and skipped by update_view.
     */
    private BaseViewHolder holder_loading;

    /**
     * Ties one countdown TextView to its remaining seconds and prize id, plus the winner layout
     * and username view that LotteryCount reveals once the server confirms the draw.
     */
    class text_time {
        public text_time(View tv, long open_secs, int prize_id, View bingo_layout, View bingo_username) {
            this.tv_lottery_time = (TextView) tv;
            this.open_secs = open_secs;
            this.prize_id = prize_id;
            this.bingo_layout = bingo_layout;
            this.bingo_username = (TextView) bingo_username;
        }

        public TextView tv_lottery_time;
        public long open_secs;
        public int prize_id;
        public View bingo_layout;
        public TextView bingo_username;
    }

    Drawable banner_focus_draw;
    Drawable banner_unfocus_draw;
    private int banner_count = 0;
    int banner_back_focus_idx = 0;

    /**
     * Banner entries in display order. bannerList holds the image string of each entry at the same
     * position, so one page index selects both the picture and its click target.
     */
    JsonArray banner_jsons = new JsonArray();

    /**
     * 运行倒计时的文本
     */
    LinearLayout[] lottery_datas = new LinearLayout[3];

    /**
     * 刚开始不是大家都倒计时在运行,必须先建立一个时间-文本与时间同步
     */
    ArrayList<text_time> lottery_text_times = new ArrayList<text_time>();

    /**
     * 热门抢购顺序列表
     */
    String[] hot_prize_orders = {"level", "sold", "created", "price"};
    /**
     * Each row is {tab index, clickable button id, label text id, underline background id}. Row i
     * pairs with hot_prize_orders[i]; for example, tab 2 sorts by "created".
     */
    int[][] hot_prize_tabs = {{0, R.id.btn_hot_tab_1, R.id.tv_hot_tab_1, R.id.bg_hot_tab_1}, {1, R.id.btn_hot_tab_2, R.id.tv_hot_tab_2, R.id.bg_hot_tab_2}, {2, R.id.btn_hot_tab_3, R.id.tv_hot_tab_3, R.id.bg_hot_tab_3}, {3, R.id.btn_hot_tab_4, R.id.tv_hot_tab_4, R.id.bg_hot_tab_4}};
    /**
     * Entry 0 is the label color of the selected tab, and entry 1 is the color of every other tab.
     */
    int[] hot_prize_tab_color = {MyApp.color(R.color.menu_text), MyApp.color(R.color.text_2)};
    /**
     * Starts as "level". It is used in both the list request URL and the per-page cache key, so
     * each sort order is cached separately.
     */
    String hot_order_by = hot_prize_orders[0];

    /**
     * Becomes true after the first icon click whose target ends in "faq.html", and is passed to
     * OtherSDK.findEventId.
     */
    boolean show_service = false;
    /**
     * Set once header data has been bound. After that, a load error only leaves the loading state
     * instead of replacing the page with the retry layout.
     */
    boolean is_data_yes = false;
    /**
     * isLoading blocks a second page request while one is pending. is_more records whether the
     * last bound batch allows another page.
     */
    private boolean isLoading = false, is_more = false;
    /**
     * Stays true until the first non-empty batch arrives, and then never returns to true.
     */
    private boolean is_data_null = true;
    /**
     * Counts bottom scrolls that found no further page since the last bind. The no-more-data toast
     * starts at the third such scroll.
     */
    int exec_count = 0;
    private int i = 0;

    /**
     * One timer per draw slot, kept so that a rebind can cancel the old countdown before starting
     * a new one on the same slot.
     */
    LotteryCount lottery_tv_1, lottery_tv_2, lottery_tv_3;
    private View header;

    @Override
    public View create(LayoutInflater inflater) {
        // The header is inflated before the init calls that follow, because load_horn_data,
        // initListView and initListener all look up views inside it.
        view = inflater.inflate(R.layout.layout_home_fragment, null);

        set_stat_name("首页");
        mAct = this;
        header = inflater.inflate(R.layout.main_fragment_header, null);

        lottery_datas[0] = (LinearLayout) header.findViewById(R.id.lottery_data_1);
        lottery_datas[1] = (LinearLayout) header.findViewById(R.id.lottery_data_2);
        lottery_datas[2] = (LinearLayout) header.findViewById(R.id.lottery_data_3);

        // The tip on the sold tab stays visible until tab 1 is selected, which clears the flag in
        // select_hot_prize_tabs.
        if (MyApp.sys_data.boo("has_first_sold"))
            show(header.findViewById(R.id.tv_hot_tab_2_tip));

        load_horn_data();
        // The weight must be set before initListView and icos_band build views that share
        // params_weight.
        params_weight.weight = 1;
        initTitleBar();
        initListView(inflater);
        initBanner();
        initListener();
        // Cached index data is shown first, then page 1 of the list is requested without a loading
        // dialog.
        load_cache_data("fragment_index");
        resetPageNo();
        get_prize_list(false, 1);

        // Language codes in the order of the languageCode resource. dialog_item_onclick reads the
        // chosen dialog item as a position in this list.
        mLanguage = Arrays.asList(getResources().getStringArray(R.array.languageCode));
        return view;
    }

    private void initListener() {
        // Logs the event and switches the bottom menu to item 1.
        onclick(header.findViewById(R.id.btn_lottery_more), new PclickListener() {
            @Override
            public void onclick() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("announce", "announce_more");
                OtherSDK.event(context, "ALL_ANNOUNCED_CLICK", map);
                Main.foot_menus.select_item(1);
            }
        });

        for (int i = 0; i < hot_prize_tabs.length; i++) {
            // The loop index travels in the listener as params[0], so each tab reports its own
            // position.
            onclick(header.findViewById(hot_prize_tabs[i][1]), new PclickListener(i) {
                @Override
                public void onclick() {
                    select_hot_prize_tabs_click((Integer) params[0]);
                }
            });
        }
    }

    private void initTitleBar() {
        // The back slot is reused as a search button and the action slot opens the navigation menu
        // dialog.
        show(find(R.id.title));
        show(find(R.id.title_icon));
        //显示search
        show(find(R.id.back));
        show(find(R.id.back_image));
        hide(find(R.id.back_text));
        Pfile.image_show((ImageView) find(R.id.back_image), R.drawable.ico_search);
        onclick(find(R.id.back), new PclickListener() {
            @Override
            public void onclick() {
                start_activity(SearchPrize.class);
            }
        });

        show(find(R.id.action));
        hide(find(R.id.action_title));
        show(find(R.id.action_image));
        Pfile.image_show((ImageView) find(R.id.action_image), R.drawable.icon_nav_menu);

        onclick(find(R.id.action), new PclickListener() {
            @Override
            public void onclick() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("nav_menu", "nav_menu");
                OtherSDK.event(context, "MAIN_NAV_MENU", map);
                // Menu dialog pinned to the top, with three entries: language switch, message
                // center and service center. Each entry dismisses the dialog itself.
                final Pdialog custom_dialog = new Pdialog(context, R.style.CustomProgressDialog);
                custom_dialog.setContentView(R.layout.dialog_main_index_right_menu);
                Window window = custom_dialog.getWindow();
                WindowManager.LayoutParams wl = window.getAttributes();
                wl.gravity = Gravity.TOP;
                custom_dialog.setCancelable(true);
                custom_dialog.findViewById(R.id.layout_language_setting).setOnClickListener(new PclickListener(custom_dialog) {
                    @Override
                    public void onclick() {
                        StringArray array = StringArray.from_str(MyApp.getResString(R.string.switch_language));
                        dialog_item(-1, array, null);
                        ((Pdialog) params[0]).dismiss();
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("language_setting", "language_setting");
                        OtherSDK.event(context, "LANGUAGE_SWITCH", map);
                    }
                });
                custom_dialog.findViewById(R.id.layout_message).setOnClickListener(new PclickListener(custom_dialog) {
                    @Override
                    public void onclick() {
                        start_activity(Messages.class);
                        ((Pdialog) params[0]).dismiss();
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("message_center", "message_center");
                        OtherSDK.event(context, "MESSAGE_CENTER", map);
                    }
                });
                custom_dialog.findViewById(R.id.layout_service).setOnClickListener(new PclickListener(custom_dialog) {
                    @Override
                    public void onclick() {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("service_center", "service_center");
                        OtherSDK.event(context, "SERVICE_CENTER", map);
                        // The service center needs a logged-in user. Without one, the login flow
                        // starts instead of the web page.
                        if (!User.isLogin()) {
                            ConstData.login(context);
                            ((Pdialog) params[0]).dismiss();
                        } else {
                            start_activity(Web.class, Json.parse("title:" + MyApp.getResString(R.string.common_issue), "url:/customer_service_center.html"));
                            ((Pdialog) params[0]).dismiss();
                        }
                    }
                });
                custom_dialog.show_center(mActivity);
            }
        });

        // This header progress bar is shown again on every onStart.
        bar = (ProgressBar) view.findViewById(R.id.pro_header);
        bar.setIndeterminate(true);
    }

    private MarqueeView scrollBanner;
    private ExecutorService threadPool;
    private List<Json> hornJson = new ArrayList<>();
    private boolean isHornStarted = false;

    private void initHorn() {
        scrollBanner = (MarqueeView) header.findViewById(R.id.tv_horn_info);
        // Five-thread pool that runs the marquee's delete handling away from the UI thread.
        threadPool = Executors.newFixedThreadPool(5);
        // 设置监听
        scrollBanner.setOnItemClickListener(new MarqueeView.OnItemClickListener() {
            @Override
            public void onItemClick(int id, TextView textView) {
                // Clicking a marquee line opens the prize page in mode 2, using the line's id as
                // prize_id.
                ConstData.page_to_prize(context, 2, Json.parse("prize_id:" + id));
            }
        });
    }

    private void initListView(LayoutInflater inflater) {
        holder_loading = new BaseViewHolder(R.layout.loading_bottom);

        pullListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_listview);
        // Pull only from the top. Later pages load through onscroll_bottom, so the pull-up
        // callback stays empty.
        pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView = pullListView.getRefreshableView();
        listView.addHeaderView(header);

        adaptor = new ListAdapter(listView) {
            @Override
            public void update_view(BaseViewHolder holder) {
                // The loading footer has no prize data. Every other row is rebuilt from the
                // holder's left and right entries.
                if (holder.layout != R.layout.loading_bottom) {
                    bindHotPrizeView((ViewGroup) holder.view(), holder);
                }
            }

            @Override
            public void onscroll_bottom() {
                MyApp.log("-------------------onscroll_bottom---------------------");
                // isLoading blocks repeated page requests while one is pending. bandHotPrize, a
                // failed page or the end of the list clears it.
                if (!isLoading) {
                    isLoading = true;
                    // With no further page the flag is cleared at once. For example, after a final
                    // short batch, the first two bottom scrolls stay silent and the third shows
                    // the toast.
                    if (!is_more) {
                        isLoading = false;
                        exec_count++;
                        if (exec_count > 2) MyApp.toast(MyApp.getResString(R.string.no_more_data));
                    } else {
                        page++;
                        get_prize_list(false, page);
                    }
                }
            }
        };

        adaptor.has_scroll_event = true;
        adaptor.scroll_down_num = 3;
        listView.setDividerHeight(0);
        listView.setSelector(R.drawable.app_blank);
        listView.setAdapter(adaptor);

        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down refresh force-reloads the header and restarts the list at page 1 in
                // the current sort order.
                cache_hot_prize = "";
                resetPageNo();
                get_data(true);
                get_prize_list(false, 1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });

        onclick(find(R.id.title_icon), new PclickListener() {
            @Override
            public void onclick() {
                // Tapping the title icon jumps back to the top of the list.
                listView.setSelection(0);
            }
        });
    }

    private void resetPageNo() {
        page = 1;
    }

    /**
     * banner
     */
    private void initBanner() {
        FrameLayout layout_banner = (FrameLayout) find(R.id.layout_banner);
        LinearLayout.LayoutParams layout_banner_params = (LinearLayout.LayoutParams) layout_banner.getLayoutParams();
        // Banner height follows screen width; see getBannerHeight.
        layout_banner_params.height = getBannerHeight(MyApp.screen_width);
        layout_banner.setLayoutParams(layout_banner_params);

        viewPager = (AutoScrollViewPager) find(R.id.viewpager_default);
        indicator = (CircleIndicator) find(R.id.indicator_default);
    }


    private Timer hornTimer;
    private TimerTask hornTimerTask;

    private void load_horn_data() {
        // initHorn must run first, because the listener below is set on the scrollBanner it
        // assigns.
        initHorn();
        scrollBanner.setOnDeleteListener(new MarqueeView.OnDeleteListener() {
            @Override
            public void onDelete(final int id) {

                // The stored "hornId" text is read and rewritten inside the pool, so file work
                // stays off the UI thread.
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // 获取id
                        String idJson = MyApp.get_data("hornId");
                        if (idJson == null || "".equals(idJson)) {
                            FileUtils.clear("hornId");
                            return;
                        }
                        // The stored value has the form {"id":[...]}. Every id except the deleted
                        // one is kept.
                        Json json = Json.parse(idJson);
                        Object[] hornIds = json.arr("id");
                        // 保留除被删除之外的id
                        List<Integer> ids = new ArrayList<>();
                        for (int i = 0; i < hornIds.length; i++) {
                            if (id != (Integer) hornIds[i]) {
                                ids.add((Integer) hornIds[i]);
                            }
                        }
                        if (ids != null && ids.size() != 0) {
                            //构建id为JSON
                            StringBuilder builder = new StringBuilder("{ \"id\":[");
                            // Rebuilds the JSON by hand. For example, [3,7,9] with 7 deleted
                            // becomes { "id":[3,9]}.
                            for (int i = 0; i < ids.size(); i++) {
                                builder.append(ids.get(i));
                                if (i < ids.size() - 1) {
                                    builder.append(",");
                                }
                            }
                            builder.append("]}");
                            //修改用户操作文件
                            FileUtils.clear("hornId");
                            // The file is cleared before the new value is stored.
                            MyApp.set_data("hornId", builder.toString());
                        }
                    }
                });
            }

            @Override
            public void onFinish() {
                // When the marquee runs out, the stored ids are cleared and it restarts with the
                // latest hornJson.
                FileUtils.clear("hornId");
                scrollBanner.startWithList(hornJson);
            }
        });

        hornTimer = new Timer();
        hornTimerTask = new TimerTask() {
            @Override
            public void run() {
                //无网络,缓存为空
                String result = MyApp.get_data("horn");
                // Reads the locally stored "horn" value. Network availability only decides whether
                // that value is used; with no network or an empty value, the horn layout is
                // hidden.
                if (Utils.isNetworkAvailable(context) && result != null && !"".equals(result)) {
                    final Json json = Json.parse(result);
                    //主线程
                    MyApp.ui_handler.post(new Prunnable(json) {
                        @Override
                        public void run() {
                            Json json = (Json) params[0];
                            // A response with any code other than 0 leaves the marquee and layout
                            // as they were.
                            if (json == null || "".equals(json) || json.num("code") != 0)
                                return;
                            Json[] jsons = json.jarr("data");
                            // An empty data array hides the horn strip. A non-empty one replaces
                            // hornJson in place, so the list already handed to the marquee sees
                            // the new entries.
                            if (jsons.length == 0) {
                                hide(R.id.layout_horn);
                            } else {
                                show(R.id.layout_horn);
                                hornJson.clear();
                                if (jsons != null && jsons.length > 0) {
                                    for (int i = 0; i < jsons.length; i++) {
                                        hornJson.add(jsons[i]);
                                    }
                                    // isHornStarted lets startWithList run only once. Later polls only
                                    // refill hornJson.
                                    if (hornJson == null || hornJson.size() == 0 || isHornStarted)
                                        return;
                                    isHornStarted = true;
                                    if (scrollBanner != null)
                                        scrollBanner.startWithList(hornJson);
                                }
                            }
                        }
                    });
                } else {
                    MyApp.ui_handler.post(new Prunnable() {
                        @Override
                        public void run() {
                            hide(R.id.layout_horn);
                        }
                    });
                }
            }
        };
        // First run after 2000 ms, then every 2000 ms on the Timer's own thread. That is why the
        // UI work above is posted to ui_handler.
        hornTimer.schedule(hornTimerTask, 2000, 2000);
    }

    private List<String> mLanguage;

    @Override
    public void dialog_item_onclick(int t, int item, Json json) {
        // item is the position picked in the switch_language dialog, mapped to the code at the
        // same position in mLanguage.
        LanguageUtils.setLanguage(mLanguage.get(item));
        LanguageUtils.language(context, mLanguage.get(item));
        dialog_hide();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the marquee animation when the fragment leaves its activity. The horn timer keeps
        // running until ondestroy.
        if (scrollBanner != null)
            scrollBanner.stopFlipping();
    }


    @Override
    public void ondestroy() {
        super.ondestroy();
        // Both the Timer and its task are cancelled and dropped, so no further horn polls run
        // after destruction.
        if (hornTimer != null) {
            hornTimer.cancel();
            hornTimer = null;
        }
        if (hornTimerTask != null) {
            hornTimerTask.cancel();
            hornTimerTask = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MyApp.log("----------------------mainfragment start-----------------");
        // Every start shows the header bar and requests the index data without forcing a refresh.
        show(bar);
        get_data(false);
    }

    private void get_data(boolean force_refresh) {
        // The app version is sent as a query parameter. force_refresh is passed through to
        // get_server_data.
        String url_params = "?android_version=" + MyApp.VERSION;
        get_server_data("/other/index" + url_params, new Json(), force_refresh);
    }

    @Override
    public void databand(Json json) {
        // Marks that real data has arrived, so later errors in load_data_err no longer show the
        // retry screen.
        is_data_yes = true;
        bandHeader(json.json_ok("data"));

        into_loading();
    }

    private void bandHeader(Json data) {
        /**
         * 判断轮播信息是否为空
         */
        if ("".equals(cache_banner) || !cache_banner.equals(data.str("banner"))) {
            // The whole banner array is compared as one string. An unchanged banner leaves the
            // running carousel alone, while a changed one refills both lists and rebuilds the
            // pager.
            cache_banner = data.str("banner");
            banner_jsons.clear();
            bannerList.clear();
            banner_jsons.add_jsons(data.jarr("banner"));
            banner_count = banner_jsons.size();
            //转换下
            for (int i = 0; i < banner_jsons.size(); i++) {
                bannerList.add(banner_jsons.get(i).str("banner"));
            }
            bandBannerAdapter();
        }

        /**
         * 快速导航分类
         */
        Json[] icos = data.jarr("activitys");
        // Quick icons are rebuilt on every bind, with no cache check.
        icos_band(icos);

        // Draw cards are rebuilt only when the "lottery" string differs from the one already
        // shown.
        if ("".equals(cache_lottery) || !cache_lottery.equals(data.str("lottery"))) {
            cache_lottery = data.str("lottery");

            /**
             * 开始最新揭晓倒计时
             */
            lottery_text_times.clear();
            Json[] jsons = data.jarr("lottery");
            for (int i = 0; i < jsons.length; i++) {
                // Only the first three entries are used, one for each lottery_datas slot.
                if (i >= 3) break;
                Json j = jsons[i];
                Json prize_info = j.json("prize_detail");
                View v = MyApp.inflate(R.layout.main_fragment_lottery_item);
                showImage(R.drawable.loading_2, prize_info.str("thumb_nail"), (ImageView) v.findViewById(R.id.img));
                set_text(v.findViewById(R.id.tv_title), prize_info.str("title"));
                // A positive remain_sec starts a countdown. Zero or less shows the winner's
                // nickname, with zz_announcing as the fallback text when no nickname is present.
                long open_secs = j.optLong("remain_sec");
                if (open_secs > 0) {
                    show(v.findViewById(R.id.tv_lottery_time));
                    lottery_text_times.add(new text_time(v.findViewById(R.id.tv_lottery_time), open_secs, j.num("prize_id"), v.findViewById(R.id.tv_lottery_user), v.findViewById(R.id.tv_username)));
                } else {
                    show(v.findViewById(R.id.tv_lottery_user));
                    set_text(v.findViewById(R.id.tv_username), j.json("user").str("nickname", MyApp.getResString(R.string.zz_announcing)));
                }

                // Each slot's old card is removed before the new one is added, so a rebind never
                // stacks cards.
                lottery_datas[i].removeAllViews();
                lottery_datas[i].addView(v);
                // params[0] is the prize id to open and params[1] is the one-based slot number
                // used in the event label.
                onclick(lottery_datas[i], new PclickListener(j.str("prize_id"), i + 1) {
                    @Override
                    public void onclick() {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("announce", "announce_" + params[1]);
                        OtherSDK.event(context, "HOME_ANNOUNCED_PRIZE_CLICK", map);
                        start_activity(PrizeDetail.class, Json.parse("prize_id:" + params[0]));
                    }
                });
            }
            // Countdown k runs on lottery_text_times entry k. Each timer is cancelled before being
            // replaced, so a slot never has two timers updating it.
            if (lottery_text_times.size() > 0) {
                if (lottery_tv_1 != null)
                    lottery_tv_1.cancel();
                lottery_tv_1 = new LotteryCount(lottery_text_times.get(0));
                lottery_tv_1.start();
            }
            if (lottery_text_times.size() > 1) {
                if (lottery_tv_2 != null)
                    lottery_tv_2.cancel();
                lottery_tv_2 = new LotteryCount(lottery_text_times.get(1));
                lottery_tv_2.start();
            }
            if (lottery_text_times.size() > 2) {
                if (lottery_tv_3 != null)
                    lottery_tv_3.cancel();
                lottery_tv_3 = new LotteryCount(lottery_text_times.get(2));
                lottery_tv_3.start();
            }
        }
    }

    /**
     * 处理列表数据
     *
     * @param data
     * @return
     */

    private LinearLayout hot_prize_view(final Json data) {
        // A null entry still returns an empty weighted column, so a lone left item keeps half the
        // row width.
        LinearLayout ll = new LinearLayout(context);
        ll.setLayoutParams(params_weight);
        ll.setOrientation(LinearLayout.VERTICAL);
        if (data != null) {
            View item = MyApp.inflate(R.layout.main_fragment_hot_item);
            // bg_pos 0 selects the right-border background and 1 selects the borderless one, drawn
            // from hot_prize_bg. A missing bg_pos defaults to 0.
            set_background(item.findViewById(R.id.items), hot_prize_bg[data.num("bg_pos", 0)]);
            set_text(item.findViewById(R.id.tv_title), data.str("title"));
            showImage(R.drawable.loading_2, data.str("thumb_home"), (ImageView) item.findViewById(R.id.img));
            set_text(item.findViewById(R.id.tv_all_buy_count), MyApp.getResString(R.string.zongxu) + data.str("price"));
            set_text(item.findViewById(R.id.tv_count_else), data.str("count_else"));
            // price_tag defaults to 1, which shows no badge. Any larger value shows the badge, and
            // every value except 10 swaps in the ico_area background.
            int price_tag = data.num("price_tag", 1);
            if (price_tag > 1) {
                show(item.findViewById(R.id.ico_characteristic));
                if (price_tag != 10)
                    set_background(item.findViewById(R.id.ico_characteristic), R.drawable.ico_area);
            }

            ProgressBar pro_buy_count = (ProgressBar) item.findViewById(R.id.pro_buy_count);
            // Progress is the percentage sold, capped at 100. For example, price 200 with 50
            // bought gives 25%. When the price is at or below the count bought, including a price
            // of 0, the result is 100 and no division runs.
            int znum = data.num("price"), cnum = data.num("count_buyed"), progress = 0;
            if (znum <= cnum) progress = 100;
            else if (cnum <= 0) progress = 0;
            else progress = cnum * 100 / znum;
            pro_buy_count.setProgress(progress);
            set_text(item.findViewById(R.id.tv_buy_percentage), progress + "%");

            // The event label uses the one-based position within the page, taken from pos + 1.
            onclick(item.findViewById(R.id.items), new PclickListener(data, data.num("pos") + 1) {
                @Override
                public void onclick() {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("hotGoods", "hotGoods_" + params[1]);
                    OtherSDK.event(context, "HOME_NOT_ANNUNCED_PRIZE_CLICK", map);
                    Json data = (Json) params[0];
                    // Before navigating, prize_id is set to -1 and thumb_nail is filled from
                    // thumb_home, then the Json is passed to page_to_prize in mode 0.
                    data.set("prize_id", -1);
                    data.set("thumb_nail", data.str("thumb_home"));
                    ConstData.page_to_prize(context, 0, data);
                }
            });
            onclick(item.findViewById(R.id.btn_shopcart), new PclickListener(data) {
                @Override
                public void onclick() {
                    // Starts the add-to-cart animation from the tapped view toward foot menu image
                    // 3.
                    Shopcart.setAnimShopping(mActivity, Main.foot_menus.images[3], this.view, (Json) params[0], "home");
                }
            });

            ll.addView(item);
        }
        return ll;
    }

    /**
     * Rebuilds a row from scratch: the old children are removed, then the left and right columns
     * are laid out side by side.
     */
    private void bindHotPrizeView(ViewGroup layout, Json data) {
        layout.removeAllViews();

        LinearLayout hot_prize = new LinearLayout(context);
        LinearLayout.LayoutParams item_ll_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hot_prize.setLayoutParams(item_ll_params);
        hot_prize.setOrientation(LinearLayout.VERTICAL);
        hot_prize.setBackgroundResource(R.drawable.app_top_line_2);

        LinearLayout ll = new LinearLayout(context);
        ll.setLayoutParams(params_weight);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(hot_prize_view(data.json("left")));
        ll.addView(hot_prize_view(data.json("right")));

        layout.addView(ll);
    }

    /***刷新抢购列表*/
    private void bandHotPrize(boolean has_click, Json[] jsons) {

        // Page 1 replaces the whole list. A later page first removes the loading footer, so new
        // rows follow the last real row.
        if (page == 1) adaptor.clear();
        if (page > 1) adaptor.remove(holder_loading);
        exec_count = 0;
        // A tab click always allows another page, even when its batch is short.
        is_more = jsons.length >= pageSize || has_click;

        // The first non-empty batch clears the adapter once more, removing anything shown before
        // real data arrived.
        if (is_data_null) {
            is_data_null = jsons.length == 0;
            if (!is_data_null)
                adaptor.clear();
        }

        /**
         * 如果下拉加载进来的时候前一条是这个卡用来处理后面部分的
         */
        if (page > 1 && adaptor.items != null) {
            // If the last row has an empty right column, the first item of the new batch is moved
            // into it by resetSort. The remaining items are then paired as usual.
            BaseViewHolder holder = adaptor.items.get(adaptor.items.size() - 1);
            if (holder.json("right") == null && jsons.length > 0) {
                Json right = new Json();
                jsons = resetSort(jsons, 0, right);
                holder.set("right", right);
            }
        }

        // Items are paired two per row and i advances twice per row. For example, 9 items give 5
        // rows, with the last right column null. An item with prize_id below 1 is skipped when it
        // would start a row, and leaves the right column null when it would fill one.
        for (int i = 0; i < jsons.length; i++) {
            Json j = jsons[i];
            if (j.num("prize_id") < 1) continue;

            j.set("pos", i);
            // bg_pos follows the item's index within the batch, not its column, so a skipped item
            // shifts the parity of the items after it.
            j.set("bg_pos", i % 2);
            Json jj = new Json();
            jj.set("left", j);

            i++;
            if (i < jsons.length) {
                Json j_2 = jsons[i];
                if (j_2.num("prize_id") < 1) {
                    jj.set("right", null);
                } else {
                    j_2.set("pos", i);
                    j_2.set("bg_pos", i % 2);
                    jj.set("right", j_2);
                }
            } else {
                jj.set("right", null);
            }
            adaptor.add(new BaseViewHolder(R.layout.layout_home_list_item, jj));
        }
        // The footer is added only when another page may follow, and isLoading is released in both
        // cases.
        if (is_more) adaptor.add(holder_loading);
        isLoading = false;

        // Page 1 goes through refresh_pos with 0, while later pages only notify the adapter of the
        // change.
        if (page == 1)
            adaptor.refresh_pos(page == 1 ? 0 : 60);
        else
            adaptor.notifyDataSetChanged();
    }

    private Json[] resetSort(Json[] jsons, int id, Json right) {

        // Copies entry id into right and returns the other entries in their original order. Null
        // or empty input returns null.
        if (jsons == null || jsons.length == 0) return null;
        int size = jsons.length;

        // For example, 5 entries with id 0 return entries 1 to 4, and entry 0 is copied into
        // right.
        Json[] new_jsons = new Json[size - 1];
        for (int i = 0, n = 0; i < size; i++) {
            if (id == i) {
                right.copy(jsons[i]);
                continue;
            }
            new_jsons[n] = jsons[i];
            n++;
        }
        return new_jsons;
    }


    private void icos_band(Json[] icos) {
        // With no icons the whole row is set to GONE and nothing is built.
        if (icos == null || icos.length == 0) {
            header.findViewById(R.id.layout_main_icons).setVisibility(View.GONE);
            return;
        }
        LinearLayout layout_main_icons = (LinearLayout) header.findViewById(R.id.layout_main_icons);
        layout_main_icons.removeAllViews();
        for (Json ico : icos) {
            LinearLayout ll_layout = new LinearLayout(context);
            ll_layout.setLayoutParams(params_weight);
            ll_layout.setOrientation(LinearLayout.VERTICAL);

            View item = MyApp.inflate(R.layout.main_fragment_ico_item);
            Pfile.showImage(context, R.drawable.loading_2, ico.str("ico"), (ImageView) item.findViewById(R.id.ico));
            set_text(item.findViewById(R.id.tv_text), ico.str("title"));
            item.setOnClickListener(new PclickListener(ico) {
                @Override
                public void onclick() {
                    Json ico = (Json) params[0];
                    String events = "";
                    String title = ico.str("title");
                    if (!Str.isEmpty(ico.str("activity"))) {

                        String className = ico.str("activity");
                        events = className;
                        // A name without a dot is taken as relative to this package's activity
                        // folder. For example, "Messages" becomes the package name followed by
                        // ".activity.Messages".
                        if (!className.contains(".")) {
                            className = context.getPackageName() + ".activity." + className;
                        }
                        try {
                            start_activity(ReflectUtils.forName(context, className), ico.json("params"));
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else if (!Str.isEmpty(ico.str("url"))) {
                        events = ico.str("url");
                        start_activity(Web.class, false, Json.parse("title:" + ico.str("webtitle", "webtitle"), "url:" + ico.str("url")));
                    }
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("homeButtons", title);
                    // The event id is looked up with the show_service value from before this
                    // click. The first faq.html click then turns the flag on for later clicks.
                    String eventId = OtherSDK.findEventId(events, show_service);
                    if (events != null && events.endsWith("faq.html") && !show_service) {
                        show_service = true;
                    }
                    OtherSDK.event(context, eventId, map);
                }
            });

            ll_layout.addView(item);
            layout_main_icons.addView(ll_layout);
        }
        show(layout_main_icons);
    }

    @Override
    public void load_data_err(String error) {
        // Before any data has been bound, the list is hidden and a refresh layout is shown that
        // force-reloads the index data when tapped.
        if (is_data_yes) {
            super.into_loading();
        } else {
            show(R.id.layout_refresh);
            hide(R.id.pull_refresh_scrollview);
            onclick(R.id.layout_refresh, new PclickListener() {
                @Override
                public void onclick() {
                    hide(R.id.layout_refresh);
                    show(R.id.pull_refresh_scrollview);
                    get_data(true);
                }
            });
        }
    }

    /**
     * banner图片资源
     */
    private ArrayList<String> bannerList = new ArrayList<String>();

    private void bandBannerAdapter() {
        // With no banners the pager keeps its current adapter and nothing is rebuilt.
        if (banner_count > 0) {
            viewPager.setAdapter(new ImagePagerAdapter(context, bannerList, new ImagePagerAdapter.EventClick() {
                @Override
                public void eventClick() {
                    Map<String, String> map = new HashMap<String, String>();
                    int no = index + 1;
                    map.put("banner", "no." + no + "_banner");
                    OtherSDK.event(context, "HOME_BANNER_CLICK_" + no, map);
                    OtherSDK.event(context, "HOME_BANNER_CLICK", map);
                    if ("goods".equals(banner_jsons.get(index).str("type"))) {
                        Map<String, String> map1 = new HashMap<String, String>();
                        map1.put("banner", "banner_click_detail");
                        OtherSDK.event(context, "HOME_BANNER_TO_PRIZE_DETAIL", map1);
                        start_activity(PrizeDetail.class, Json.parse("prize_id:" + banner_jsons.get(index).str("prize_id")));
                    } else {
                        start_activity(Web.class, Json.parse("title:" + banner_jsons.get(index).str("title"), "url:" + banner_jsons.get(index).str("url")));
                    }
                }
            }));
            viewPager.addOnPageChangeListener(new MyOnPageChangeListener());
            // A single banner is placed at position 1 with auto-scroll stopped, since there is
            // nothing to rotate to.
            if (bannerList.size() == 1) {
                viewPager.setCurrentItem(1);
                indicator.setViewPager(viewPager, bannerList.size());
                viewPager.stopAutoScroll();
            } else {
                viewPager.setInterval(3000);
                viewPager.startAutoScroll();
                // Starting at size × 10000 lets the user swipe backward at once and keeps the
                // index at 0. For example, 3 banners start at 30000, and 30000 % 3 = 0.
                viewPager.setCurrentItem(bannerList.size() * 10000);
                indicator.setViewPager(viewPager, bannerList.size());
            }
        }
    }

    private int getBannerHeight(int screenWidth) {
        // At 1080 px or wider the height is 37% of the width, so 1080 gives 399 and 1440 gives
        // 532. From 720 to 1079 px the height is a fixed 269, and below 720 px it is 180.
        if (screenWidth >= 1080) {
            return screenWidth * 37 / 100;
        }
        if (screenWidth >= 720) {
            return 269;
        }
        return 180;
    }

    /**
     * Indexed by bg_pos: 0 uses the right-border background and 1 uses the borderless one.
     */
    int[] hot_prize_bg = {R.drawable.index_hot_prize_border_right, R.drawable.index_hot_prize_border_null};

    /**
     * Builds a 100 dp image column. A tap opens the named activity if "activity" is set; otherwise
     * it opens the "url" in Web.
     */
    private LinearLayout topic_view(final Json data, LinearLayout.LayoutParams item_params) {
        LinearLayout ll = new LinearLayout(context);
        ll.setLayoutParams(item_params);
        ll.setOrientation(LinearLayout.VERTICAL);
        if (data != null) {
            LinearLayout.LayoutParams params_image = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MyApp.dip2pix(100));
            ImageView image = new ImageView(context);
            image.setLayoutParams(params_image);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Pfile.showImage(context, R.drawable.loading_2, data.str("image"), image);
            image.setOnClickListener(new PclickListener(data) {
                @Override
                public void onclick() {
                    Json data = (Json) params[0];
                    if (!Str.isEmpty(data.str("activity"))) {

                        String className = data.str("activity");
                        if (!className.contains("."))
                            className = context.getPackageName() + ".activity." + className;
                        try {
                            start_activity(ReflectUtils.forName(context, className));
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        start_activity(Web.class, Json.parse("title:" + data.str("title"), "url:" + data.str("url")));
                    }
                }
            });
            ll.addView(image);
        }
        return ll;
    }

    /**
     * A tab click highlights the tab, switches the sort order, and reloads page 1 with a loading
     * dialog. Because has_click is true, is_more stays set after the bind.
     */
    public void select_hot_prize_tabs_click(int idx) {
        select_hot_prize_tabs(idx);
        hot_order_by = hot_prize_orders[idx];
        resetPageNo();
        get_prize_list(true, page);
    }

    private void select_hot_prize_tabs(int idx) {
        for (int i = 0; i < hot_prize_tabs.length; i++) {
            if (idx == i) {
                text_view(hot_prize_tabs[i][2]).setTextColor(hot_prize_tab_color[0]);
                set_background(hot_prize_tabs[i][3], R.color.menu_text);
                //如果是已售,则去掉push消息
                if (idx == 1 && MyApp.sys_data.boo("has_first_sold")) {
                    MyApp.sys_data.set("has_first_sold", false);
                    MyApp.sys_data.save();
                    hide(R.id.tv_hot_tab_2_tip);
                }
            } else {
                text_view(hot_prize_tabs[i][2]).setTextColor(hot_prize_tab_color[1]);
                // Unselected tabs lose their underline background.
                find(hot_prize_tabs[i][3]).setBackgroundDrawable(null);
            }
        }
    }

    /**
     * has_click controls the loading dialog, which dialog_hide closes after the response is
     * handled.
     */
    private void get_prize_list(boolean has_click, int page) {
        if (has_click) dialog_loading();
        String url = "/prize/prize_list?page_size=" + pageSize + "&page_no=" + page + "&order_by=" + hot_order_by + "&desc=1";

        // The Pthread parameters arrive as params: [0] the URL, [1] the page and [3] the click
        // flag.
        new Pthread(url, page, cache_name, has_click) {
            @Override
            public void run() {
                boolean has_click = (Boolean) params[3];
                // The cache key combines the sort order and page number; for example,
                // "page_size_page_sold_2".
                String cache_name = "page_size_page_" + hot_order_by + "_" + params[1];
                String result = MyApp.http_get("" + params[0]);
                Json json = Json.parse("" + result);
                if (json.num("code", -1) == 0)
                    MyApp.set_cache(cache_name, result);

                // Only a code-0 response is cached. An empty response falls back to the cached
                // text for the same order and page.
                if (Str.isEmpty(result)) {
                    String cache = MyApp.get_cache(cache_name);
                    json = Json.parse(cache);
                }
                final Json final_json = json;
                final boolean final_has_click = has_click;

                mActivity.runOnUiThread(new Prunnable(final_has_click, final_json) {
                    @Override
                    public void run() {
                        into_loading();
                        boolean has_click = (Boolean) params[0];
                        Json json = (Json) params[1];
                        // Any other code leaves the list unchanged; a later page steps the page
                        // back, so the next scroll asks for it again.
                        if (json.num("code", -1) == 0)
                            bandHotPrize(has_click, json.jarr("data"));
                        else if (page > 1) {
                            MainRecycFragment.this.page = page - 1;
                            isLoading = false;
                        }
                        // The loading dialog is closed whether or not the page was bound.
                        dialog_hide();
                    }
                });
            }
        };
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // Maps the huge virtual position back to a banner index, which eventClick then reads
            // through the index field.
            index = position % bannerList.size();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

    }

    /**
     * The banner currently shown, written by MyOnPageChangeListener and read by the banner click
     * handler.
     */
    private int index;

    /**
     * Counts down one draw card, updating the card's text every 21 ms. When it finishes, it asks
     * the server whether the draw has a winner.
     */
    static class LotteryCount extends CountDownTimer {

        private TextView tv_lottery_time;
        private text_time tt;
        int prize_id;
        String lotterying = MyApp.getResString(R.string.announcing);

        public LotteryCount(text_time data) {
            // One extra second is added to the total, so a remain_sec of 5 counts 6000 ms.
            super(data.open_secs * 1000 + 1000, 21);
            this.tv_lottery_time = data.tv_lottery_time;
            this.tt = data;
            this.prize_id = data.prize_id;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Below 21 ms, the announcing text replaces the time.
            if (millisUntilFinished < 21) {
                tv_lottery_time.setText(lotterying);
            } else {
                // The last character of the formatted time is dropped, so the millisecond field
                // loses its final digit.
                String str = Str.get_date_str("mm：ss：SSS", millisUntilFinished);
                tv_lottery_time.setText(str.substring(0, str.length() - 1));
            }
        }

        @Override
        public void onFinish() {
            // The timer is stopped and the announcing text stays up until the server reply
            // arrives.
            tv_lottery_time.setText(lotterying);
            cancel();

            new Pthread(tt, prize_id) {
                @Override
                public void run() {
                    try {
                        // Waits 1.5 s before querying, then posts the raw result and the text_time
                        // to the UI thread.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    String url = "/lottery/win_history_by_prize?prize_id=" + params[1];
                    String result = MyApp.http_get(url);

                    MyApp.ui_handler.post(new Prunnable(result, params[0]) {
                        @Override
                        public void run() {
                            Json json = Json.parse("" + params[0]);
                            if (json.num("code") == 0) {
                                Json json_data = json.json("data");
                                /**
                                 * 判断是否真的开奖了，和用户ID是否存在
                                 */
                                int remain_sec = json_data.num("remain_sec");
                                // The card switches to the winner view only when remain_sec is 0
                                // and a user_id is present; otherwise it keeps the announcing
                                // text. "???" is shown if no nickname is returned.
                                if (remain_sec == 0 && json_data.num("user_id") > 0) {
                                    text_time t_t = (text_time) params[1];
                                    t_t.tv_lottery_time.setVisibility(View.GONE);
                                    t_t.bingo_layout.setVisibility(View.VISIBLE);
                                    t_t.bingo_username.setText(json_data.json_ok("user").str("nickname", "???"));
                                }
                            }
                        }
                    });
                }
            };
        }
    }
}
