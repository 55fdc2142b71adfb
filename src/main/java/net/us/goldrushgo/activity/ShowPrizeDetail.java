/*
 * Shows the detail screen for one "show prize" post. create() sets up the layout and
 * pull-to-refresh and loads cached data under a key built from show_prize_id. onStart() requests
 * the same post from the server, and databand() fills the views, wires every click handler and
 * starts image downloads. It then calls get_bingo_user(), whose background request fills mLuck_num
 * and mCount. Those two fields are read later by the lucky-number button, so their values depend
 * on whether that request has already returned when the button is tapped.
 */
package net.us.goldrushgo.activity;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.Pfile;
import net.us.goldrushgo.common.User;
import net.us.goldrushgo.util.Utils;

public class ShowPrizeDetail extends BaseActivity {

    static String CURR_TITLE = "";

    /**
     * Target pixel width for every shown image: screen width minus 28 dip. Each image's height is
     * derived from this in show_prize_image.
     */
    int width = MyApp.screen_width - MyApp.dip2pix(28);
    private String mLuck_num;
    private String mCount;
    /**
     * Parallel to show_prize_imgs: slot i holds the view found from imgs[i], so at most five post
     * images can be shown.
     */
    int[] imgs = {R.id.img_1, R.id.img_2, R.id.img_3, R.id.img_4, R.id.img_5};
    ImageView[] show_prize_imgs = new ImageView[5];

    @Override
    public void create() {
        layout(R.layout.show_prize_detail);
        CURR_TITLE = MyApp.getResString(R.string.shaidan_detail);

        bar = (ProgressBar) find(R.id.pro_header);
        bar.setIndeterminate(true);

        set_text(R.id.title, CURR_TITLE);
        // The post id comes from the launching intent and keys both the cache name and the detail
        // request URL. If it is absent, it is whatever intent.num returns.
        show_prize_id = intent.num("show_prize_id");


        // scroll view
        pullScrollView = (PullToRefreshScrollView) find(R.id.pull_refresh_scrollview);
        // Only pulling down reloads the post; the pull-up callback is left empty.
        pullScrollView.setFooterLoadingEmpty();
        pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                get_data(false, 1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });

        // load show_prize_detail cache
        load_cache_data("show_prize_detail_" + show_prize_id);
    }

    int show_prize_id = 0;

    @Override
    protected void onStart() {
        super.onStart();
        // Any non-negative goto_index_fragment_idx closes this screen at start instead of fetching
        // data.
        if (MyApp.goto_index_fragment_idx > -1) {
            finish();
        } else {
            show(bar);
            get_data(false, 1);
            onstart_no_call = true;
        }
    }

    /**
     * Neither argument reaches the request, so every call fetches the same detail URL for
     * show_prize_id.
     */
    private void get_data(boolean force_refresh, int page) {
        get_server_data("/show_prize/show_prize_detail?id=" + show_prize_id, new Json(), force_refresh);
    }

    @Override
    public void databand(Json json) {
        show(R.id.layout_show_prize_main);
        hide(bar);
        pullScrollView.onRefreshComplete();

        Json data_obj = json.json_ok("data");
        // images

        String[] images = data_obj.sarr("images");
        // Empty entries are skipped without using a slot, and i counts only filled slots. For
        // example, ["a", "", "b"] fills slots 0 and 1. After five images the loop stops.
        if (images != null && images.length > 0) {
            int i = 0;
            for (String img : images) {
                if (Str.isEmpty(img))
                    continue;
                if (i < 5) {
                    show_prize_imgs[i] = image_view(imgs[i]);
                    show(show_prize_imgs[i]);
                    // Passes the name "show_prize_image" and slot index i, which match that
                    // method's name and its idx parameter.
                    Pfile.download(context, "show_prize_image", img, i);
                    i++;
                } else {
                    break;
                }
            }
        }

        Json user = data_obj.json_ok("user");
        set_text(R.id.user_account, user.str("nickname"));

        set_text(R.id.show_prize_time, data_obj.str("create_time"));

        ImageView userHead = (ImageView) findViewById(R.id.user_head);
        String avatar = user.str("avatar");
        showImage(R.drawable.icon_period_normal, avatar, userHead, 128);

        //商品标题
        TextView tvPrizeTitle = (TextView) findViewById(R.id.tv_prize_title);

        // 商品详情图片
        ImageView prize = (ImageView) findViewById(R.id.iv_prize);
        // 商品详情栏
        onclick(R.id.layout_prize_ll, new PclickListener(data_obj.str("price_id")) {
            @Override
            public void onclick() {
                ConstData.page_to_prize_by_prizeid(ShowPrizeDetail.this.context, params[0] + "");
            }
        });

        // check user shaidan then goto user_center
        onclick(R.id.layout_show_prize_main, new PclickListener(user.str("id")) {
            @Override
            public void onclick() {
                ConstData.page_to_other_user_center(context, (String) params[0], 2);

            }
        });


        showImage(R.drawable.loading_2, data_obj.json_ok("prize_detail").str("thumb_nail"), prize);
        // 商品标题栏
        String number_qi = MyApp.getResString(R.string.no_phase, data_obj.json_ok("prize_detail").str("peroid"));
        String title = number_qi + " " + data_obj.str("price_name");
        Utils.showPrizeTitle(tvPrizeTitle, number_qi, title);

        // 晒单内容区
        set_text(R.id.show_prize_body, data_obj.str("content"));
        //点赞
        TextView goodCount = (TextView) findViewById(R.id.tv_good_count);
        goodCount.setText(MyApp.getResString(R.string.good, data_obj.num("praise")));
        // The tag keeps the numeric praise count as the base that the praise handler increments.
        goodCount.setTag(data_obj.num("praise"));
        // show the lucky numbers bought for this prize
        onclick(R.id.btn_to_prize, new PclickListener(data_obj.str("price_id"), user.str("id"), data_obj.str("price_name"),
                mLuck_num) {
            @Override
            public void onclick() {

                lookNums("/buy/buy_history_by_luck_nums?prize_id=" + params[0] + "&user_id=" + params[1],
                        params[2] + "",
                        mLuck_num + "",
                        MyApp.getResString(R.string.curr_qi_canyu_mh) + MyApp.getResString(R.string.pepole_ci, mCount));


            }
        });

        //点赞
        onclick(R.id.layout_good_count, new PclickListener(data_obj.str("id"), data_obj) {
            @Override
            public void onclick() {
                // A logged-out user is sent to login and no praise request is made.
                if (!User.isLogin()) {
                    ConstData.login(context);
                } else {
                    dialog_loading(MyApp.getResString(R.string.submiting_now), true);

                    // The HTTP call runs on a Pthread. Its result is posted to ui_handler because
                    // the reply touches views and shows toasts.
                    new Pthread(params[0], params[1]) {
                        @Override
                        public void run() {
                            String data = MyApp.http_get("/show_prize/show_prize_add_praise?id=" + params[0]);

                            MyApp.ui_handler.post(new Prunnable(data, params[1]) {
                                public void run() {
                                    dialog_hide();
                                    Json json = Json.parse(params[0] + "");
                                    Json j = (Json) params[1];
                                    if (json.num("code") == 0) {
                                        TextView view = (TextView) findViewById(R.id.tv_good_count);
                                        Object tag = view.getTag();
                                        if (tag != null) {
                                            // count stays -1 when the tag isn't numeric, and then
                                            // nothing is updated. For example, tag 7 gives 8,
                                            // which is displayed and written back.
                                            int count = -1;
                                            try {
                                                count = Integer.parseInt(tag + "") + 1;
                                            } catch (Exception e) {
                                            }
                                            if (count > -1) {
                                                // Writes the new count into the same data_obj that
                                                // the share and feeling handlers hold, so they see
                                                // it too.
                                                j.set("praise", count);
                                                view.setText(MyApp.getResString(R.string.good, count));
                                                set_image(R.id.iv_good, R.drawable.dianzan_pressed);
                                                MyApp.toast(MyApp.getResString(R.string.dianzan_success));
                                                Animation mAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.shopcart_icon);
                                                view.startAnimation(mAnimation);
                                            }
                                        }
                                    } else {
                                        MyApp.toast(json.str("msg", MyApp.getResString(R.string.dianzan_fail)));
                                    }
                                }
                            });
                        }
                    };
                }
            }
        });
        // Hands the whole post Json to the share screen.
        onclick(R.id.layout_share, new PclickListener(data_obj) {
            @Override
            public void onclick() {
                start_activity(ShareHelperActivity.class, (Json) params[0]);
            }
        });
        onclick(R.id.layout_feeling, new PclickListener(data_obj) {
            @Override
            public void onclick() {
                Json j = (Json) params[0];
                // Mutates the shared data_obj itself before opening the prize page. prize_id
                // becomes -1, thumb_nail and goods_id are copied from thumb_home and good_id, and
                // count_else is set to 1. These changes persist for later clicks on this screen.
                j.set("prize_id", -1);
                j.set("thumb_nail", j.str("thumb_home"));
                j.set("goods_id", j.str("good_id"));
                j.set("count_else", 1);
                ConstData.page_to_prize(context, 0, j);
            }
        });

        get_bingo_user(data_obj.str("price_id"));


    }

    /**
     * Fetches the win history for the prize on a background thread. Only a reply with code 0
     * updates mCount, mLuck_num and the three text views; any other reply leaves the previous
     * values.
     */
    private void get_bingo_user(String prize_id) {

        new Pthread(prize_id) {
            @Override
            public void run() {
                String data = MyApp.http_get("/lottery/win_history_by_prize?prize_id=" + params[0]);
                MyApp.ui_handler.post(new Prunnable(data) {
                    public void run() {
                        Json json = Json.parse(params[0] + "");
                        if (json.num("code") == 0) {
                            Json data_obj = json.json_ok("data");
                            mCount = data_obj.str("count");

                            set_text(R.id.tv_buy_count, MyApp.getResString(R.string.pepole_ci, mCount));
                            mLuck_num = data_obj.str("luck_num");
                            set_text(R.id.tv_lucknum, mLuck_num);
                            set_text(R.id.tv_time, data_obj.str("time"));
                        }
                    }
                });
            }
        };


    }

    /**
     * Scales a downloaded image to the fixed width, keeping its aspect ratio, then sizes the slot
     * to match and rounds the corners with radius 5. show_prize_imgs[idx] must already have been
     * assigned by databand.
     */
    public void show_prize_image(String file_path, int idx) {
        Bitmap image = Pfile.image_bitmap(file_path);

        // Multiplying before dividing keeps integer precision. For example, width 1052 with an
        // 800x600 image gives 1052*600/800 = 789.
        int height = width * image.getHeight() / image.getWidth();
        image = Bitmap.createScaledBitmap(image, width, height, false);
        // Resizing the view's layout params to the scaled size makes the slot match the bitmap
        // instead of keeping its layout-file size.
        ViewGroup.LayoutParams lp = show_prize_imgs[idx].getLayoutParams();
        lp.width = width;
        lp.height = height;
        show_prize_imgs[idx].setLayoutParams(lp);

        Bitmap bitmap = Pfile.image_bitmap_round(image, 5);
        Pfile.image_show(show_prize_imgs[idx], bitmap);
    }


}
