/*
 * Settings screen: shows the app version, hides the logout button when no user is logged in, and
 * wires each row to a ConstData page, a version check, a cache clear or a logout confirmation. The
 * version check fetches a config inside a Pthread and hands the raw result to MyApp.ui_handler,
 * where the dialog is closed and the response is compared with MyApp.VERSION. Logout goes through
 * dialog_yes_no and completes in dialog_btn_onclick, which recognises the dialog by
 * DIALOG_USER_LOGOUT.
 */
package net.us.goldrushgo.activity;

import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.SysAction;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.Pfile;
import net.us.goldrushgo.common.User;
import net.us.goldrushgo.widget.Pdialog;

public class UserSetup extends BaseActivity {

    /**
     * Dialog type passed to dialog_yes_no and checked in dialog_btn_onclick to pick out the logout
     * confirmation.
     */
    private final static int DIALOG_USER_LOGOUT = 3;
    static String CURR_TITLE = "";
    boolean is_first_call = true;

    @Override
    public void create() {

        layout(R.layout.user_setup);
        CURR_TITLE = MyApp.getResString(R.string.setting);
        set_text(R.id.title, CURR_TITLE);

        set_text(R.id.tv_version, MyApp.getResString(R.string.cur_version) + MyApp.getVersionName());

        if (!User.isLogin()) {
            hide(R.id.btn_logout);
        }

        //滚动
        pullScrollView = (PullToRefreshScrollView) find(R.id.pull_refresh_scrollview);
        pullScrollView.setHeaderLoadingEmpty();
        pullScrollView.setFooterLoadingEmpty();

        // Both refresh callbacks are empty, so pulling the scroll view loads nothing.
        pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }

            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

            }
        });

        //跳转到新手引导
        onclick(R.id.layout_novice_guide, new PclickListener() {
            @Override
            public void onclick() {
                ConstData.page_to_novice_guide(context, 0);
            }
        });
        //常见问题
        onclick(R.id.layout_faq, new PclickListener() {
            @Override
            public void onclick() {
                ConstData.page_to_faq(context);
            }
        });
        /**
         * 免责声明--购买协议
         */
        onclick(R.id.layout_agreement_1, new PclickListener() {
            @Override
            public void onclick() {
                ConstData.page_to_agreement_1(context);
            }
        });
        /**
         * 免责声明--需求单协议
         */
        onclick(R.id.layout_agreement_2, new PclickListener() {
            @Override
            public void onclick() {
                ConstData.page_to_agreement_2(context);
            }
        });
        /**
         * 关于
         */
        onclick(R.id.layout_about, new PclickListener() {
            @Override
            public void onclick() {
                ConstData.page_to_about(context);
            }
        });
        //检查升级
        onclick(R.id.layout_check_version, new PclickListener() {
            @Override
            public void onclick() {
                // The loading dialog is closed in the posted runnable, whatever the result.
                dialog_loading(MyApp.getResString(R.string.checking));
                new Pthread() {
                    public void run() {
                        // The HTTP call runs in the Pthread's run(), and the result travels to the
                        // handler in the Prunnable's params.
                        final String result = MyApp.http_get("/other/config.json");
                        MyApp.ui_handler.post(new Prunnable(result) {
                            public void run() {
                                dialog_hide();
                                // Concatenating with an empty string turns a null result into the
                                // text null before parsing.
                                Json json = Json.parse("" + params[0]);
                                if (json.num("code") == 0) {
                                    Json j = json.json("data");
                                    // An update dialog appears only for a code-0 response whose
                                    // latest_version is numerically above MyApp.VERSION, and the
                                    // return skips the toast; every other outcome, a failed
                                    // request included, ends in the up-to-date toast.
                                    if (j.num("latest_version") > MyApp.VERSION) {
                                        pdialog = Pdialog.create_version_update(UserSetup.this, MyApp.getResString(R.string.version_update) + j.str("latest_version"), j.str("change_log"), j.str("download_url"), j.boo("force_update"));
                                        dialog_show();
                                        return;
                                    }
                                }
                                MyApp.toast(MyApp.getResString(R.string.cur_high_version));
                            }
                        });
                    }
                };
            }
        });
        /**
         * 清除缓存
         */
        onclick(R.id.layout_clear_cache, new PclickListener() {
            @Override
            public void onclick() {
                SysAction.clearAppCache(context);
                // Run after clearAppCache: the current user and the welcome_activity value (the
                // current version) are stored again, then cached images are removed.
                User.set_user(MyApp.user);
                MyApp.setStoredValue("welcome_activity",MyApp.VERSION+"");
                Pfile.clearImage();
                MyApp.toast(MyApp.getResString(R.string.clean_success));
            }
        });

        onclick(R.id.btn_logout, new PclickListener() {
            @Override
            public void onclick() {
                dialog_yes_no(DIALOG_USER_LOGOUT, MyApp.getResString(R.string.confirm_need_exit), new Json());
            }
        });

    }


    /**
     * item 0 is the confirming choice of the logout dialog: it sets MyApp.ag_load_user_center,
     * logs out and closes this screen; other items and dialog types only close the dialog.
     */
    public void dialog_btn_onclick(int t, int item, Json json) {
        dialog_hide();
        if (t == DIALOG_USER_LOGOUT) {
            if (item == 0) {
                MyApp.ag_load_user_center = true;
                MyApp.toast(MyApp.getResString(R.string.exit_success));
                User.logout();
                finish();
            }
        }
    }
}
