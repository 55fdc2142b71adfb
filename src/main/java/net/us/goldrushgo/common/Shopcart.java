/*
 * Keeps the shopping cart in the shared list MyApp.shopping_cart_prizes and mirrors each add,
 * change or delete to the /shopcart endpoints through Pthread jobs. The setAnimShopping methods
 * check login, choose a count and call shopping_cart_add. Only when that returns true does setAnim
 * run: it flies an icon from the tapped view to the cart view on a full-window overlay, then
 * removes the overlay and plays a bounce on the cart view. Every method is static, and all of them
 * read or change the same list, so a change made by one is seen by the others at once.
 */
package net.us.goldrushgo.common;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rentenix.Json;
import com.rentenix.Pthread;
import com.rentenix.Str;

import java.util.ArrayList;
import java.util.List;

import net.us.goldrushgo.R;
import net.us.goldrushgo.activity.Main;
import net.us.goldrushgo.activity.ShoppingCartFragment;

public class Shopcart {
    /**
     * Length in milliseconds of the whole fly-to-cart AnimationSet, applied through setDuration.
     */
    final static int anim_time = 400;

    /**
     * Adds a transparent LinearLayout that fills the window on top of the decor view, with the
     * given view inside it if one is passed. The caller owns this overlay and must detach it with
     * removeAnimLayout, or it stays over the screen.
     */
    public static ViewGroup createAnimLayout(Activity act, View view) {
        ViewGroup rootView = (ViewGroup) act.getWindow().getDecorView();
        LinearLayout animLayout = new LinearLayout(act);
        // MATCH_PARENT on both sides, so the layer covers the whole window.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        animLayout.setLayoutParams(lp);
        animLayout.setId(Integer.MAX_VALUE);
        animLayout.setBackgroundResource(android.R.color.transparent);
        rootView.addView(animLayout);
        if (view != null) animLayout.addView(view);
        return animLayout;
    }

    /**
     * A null view is ignored, so a failed overlay setup can still be passed in without a crash.
     */
    public static void removeAnimLayout(Activity act, View view) {
        ViewGroup rootView = (ViewGroup) act.getWindow().getDecorView();
        if (view != null) rootView.removeView(view);
    }

    /**
     * Sets the view's position only through margins; it does not add the view to anything. Because
     * the overlay fills the window from its top-left corner, window coordinates work directly as
     * margins: location {120, 640} gives leftMargin 120 and topMargin 640.
     */
    public static View addViewToAnimLayout(View view, int[] location) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = location[0];
        lp.topMargin = location[1];
        view.setLayoutParams(lp);
        return view;
    }

    /**
     * Returns true only when the user is logged in, shopping_cart_add accepts the item and the
     * animation starts. A logged-out user gets the login prompt, and false is returned.
     */
    public static boolean setAnimShopping(int count, final Activity act, final View shopCart, final View click_view, Json json, String t) {
        boolean added = false;
        if (!User.isLogin()) {
            ConstData.login(act, MyApp.getResString(R.string.add_shopcart_fail_login_timeout_or_no_login));
        } else if (shopping_cart_add(json, count, true)) {
            added = setAnim(act, shopCart, click_view, json, t);
        }
        return added;
    }

    /**
     * Chooses the count itself. It uses default_buy_tag when that is positive, otherwise 10, then
     * caps it at count_else. Example: default_buy_tag 0 and count_else 4 give 10, capped to 4.
     * When count_else is 0, only a toast is shown and nothing is added.
     */
    public static boolean setAnimShopping(final Activity act, final View shopCart, final View click_view, Json json, String t) {
        int count;
        boolean added = false;
        if (!User.isLogin()) {
            ConstData.login(act, MyApp.getResString(R.string.add_shopcart_fail_login_timeout_or_no_login));
        } else {
            if (json.num("default_buy_tag", 0) > 0) {
                count = json.num("default_buy_tag");
            } else {
                count = 10;
            }
            if (json.num("count_else") == 0) {
                MyApp.toast(MyApp.getResString(R.string.prize_residue_insufficient));
            } else {
                if (count > json.num("count_else")) count = json.num("count_else");
                // A negative count_else, say -1, would lower count to -1 on the line above; this
                // floor raises it back to 1.
                if (count < 1) count = 1;
                if (shopping_cart_add(json, count, true)) {
                    added = setAnim(act, shopCart, click_view, json, t);
                }
            }
        }
        return added;
    }

    /**
     * TranslateAnimation deltas are relative to the view's own spot, so endX and endY are offsets
     * from the tap point, not window coordinates. The value of t chooses the formula, and any
     * value other than "home", "list" or "detail" uses the "list" formula. Always returns true.
     */
    private static boolean setAnim(final Activity act, final View shopCart, final View click_view, Json json, String t) {
        final int[] start_location = new int[2];
        click_view.getLocationInWindow(start_location);
        final ImageView anim_img = new ImageView(act);
        anim_img.setImageResource(R.drawable.ico_shopcart_sign);
        final ViewGroup group = createAnimLayout(act, anim_img);
        final View view = addViewToAnimLayout(anim_img, start_location);
        int[] end_location = new int[2];
        shopCart.getLocationInWindow(end_location);
        int endX, endY;
        if ("home".equals(t)) {
            int item_length = MyApp.screen_width / 5;
            // The target x is fixed at three and a half fifths of the screen width. Example:
            // screen_width 1080 gives item_length 216 and a target of 756, so a tap at x 100 gives
            // endX 656.
            endX = (int) (item_length * 3.5) - start_location[0];
            endY = end_location[1] - start_location[1] - 20;
        } else if ("list".equals(t)) {
            endX = end_location[0] - start_location[0] + 20;
            endY = end_location[1] - start_location[1] + 60;
        } else if ("detail".equals(t)) {
            // Here the x offset is measured from the screen centre, not from the tap point.
            // Example: a cart at x 900 on a 1080-wide screen gives endX 360.
            endX = end_location[0] - MyApp.screen_width / 2;
            endY = end_location[1] - start_location[1] - 20;
        } else {
            endX = end_location[0] - start_location[0] + 20;
            endY = end_location[1] - start_location[1] + 60;
        }

        // X moves at a steady speed while Y speeds up, so the icon follows a falling curve instead
        // of a straight line.
        TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
        translateAnimationX.setInterpolator(new LinearInterpolator());
        translateAnimationX.setRepeatCount(0);
        translateAnimationX.setFillAfter(true);

        TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY);
        translateAnimationY.setInterpolator(new AccelerateInterpolator());
        translateAnimationY.setRepeatCount(0);
        translateAnimationX.setFillAfter(true);
        // The false argument lets each child keep its own interpolator, which the curved path
        // needs.
        AnimationSet set = new AnimationSet(false);
        set.setFillAfter(false);
        set.addAnimation(translateAnimationY);
        set.addAnimation(translateAnimationX);
        // The set's duration applies to both children, so they start and end together.
        set.setDuration(anim_time);

        view.startAnimation(set);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                anim_img.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                anim_img.setVisibility(View.GONE);
                // Removal is posted to the UI handler. This detaches the overlay after the current
                // animation callback returns, not while the view is still being animated.
                MyApp.ui_handler.post(new Runnable() {
                    public void run() {
                        removeAnimLayout(act, group);
                    }
                });
                Animation mAnimation = AnimationUtils.loadAnimation(act, R.anim.shopcart_icon);
                shopCart.startAnimation(mAnimation);
            }
        });

        return true;
    }

    /**
     * Returns false when the user is logged out, stock is used up, or a new line would go past 10
     * items. Otherwise returns true. A count of zero or less becomes 10. Items already in the cart
     * are matched by goods_id. The stock check for them uses the count_else stored in the cart
     * entry, not the one in prize_detail.
     */
    public static boolean shopping_cart_add(Json prize_detail, int count, final boolean has_to_db) {
        if (User.isLogin()) {
            final int goods_id = prize_detail.num("goods_id");
            int remain_count = prize_detail.num("count_else");
            MyApp.log(prize_detail);
            if (count <= 0) count = 10;

            for (int i = 0; i < MyApp.shopping_cart_prizes.size(); i++) {
                if (MyApp.shopping_cart_prizes.get(i).num("goods_id") == goods_id) {
                    // When has_to_db is false, an existing entry is left unchanged, but the method
                    // still reports success and refreshes the badge.
                    if (has_to_db) {
                        int count_else = MyApp.shopping_cart_prizes.get(i).num("count_else", 0);
                        if (count_else <= 0) {
                            MyApp.toast(MyApp.getResString(R.string.prize_residue_insufficient));
                            return false;
                        } else {
                            int curr_count = MyApp.shopping_cart_prizes.get(i).num("count", 0);
                            if (count_else <= curr_count) {
                                MyApp.toast(MyApp.getResString(R.string.prize_residue_add_to_shopcart));
                                return false;
                            }else if (count_else < (curr_count + count)) {
                                MyApp.toast(MyApp.getResString(R.string.prize_residue_add_to_shopcart));
                                count = count_else - curr_count;
                            }
                        }
                        MyApp.shopping_cart_prizes.get(i).set("count", MyApp.shopping_cart_prizes.get(i).num("count", 0) + count);
                        // Sends the whole cart, not only this item, through the modify endpoint.
                        shopping_cart_modify();
                    }
                    MyApp.has_shopping_cart_add = true;
                    Main.shopcart_tip(MyApp.shopping_cart_prizes.size());
                    return true;
                }
            }

            boolean is_add = true;
            if (is_add) {
                // The limit of 10 distinct goods applies only when the change goes to the server.
                // Local-only adds are not limited.
                if (has_to_db && MyApp.shopping_cart_prizes.size() >= 10) {
                    MyApp.toast(MyApp.getResString(R.string.shopcart_is_full_please_buy), Toast.LENGTH_LONG);
                    return false;
                }
                // New items are capped by the stock in prize_detail. Example: count 10 with
                // count_else 3 stores 3.
                if (count > remain_count) {
                    count = remain_count;
                }
                // The entry copies the fields that later views read. price_tag falls back to "1"
                // when it is absent.
                MyApp.shopping_cart_prizes.add(Json.parse(
                        "goods_id:" + goods_id, "count:" + count,
                        "prize_id:" + prize_detail.str("prize_id"),
                        "title:" + prize_detail.str("title"),
                        "price:" + prize_detail.str("price"),
                        "count_else:" + prize_detail.str("count_else"),
                        "thumb_nail:" + prize_detail.str("thumb_nail"),
                        "price_tag:" + prize_detail.str("price_tag", "1")
                ));

                // Only additions that go to the server update the badge and post to /shopcart/add.
                // The goods id and the capped count are passed through the Pthread params.
                if (has_to_db) {
                    MyApp.has_shopping_cart_add = true;
                    Main.shopcart_tip(MyApp.shopping_cart_prizes.size());
                    final int goods_count = count;
                    new Pthread(goods_id, goods_count) {
                        public void run() {
                            int goods_id = (Integer) params[0];
                            int goods_count = (Integer) params[1];
                            MyApp.http("/shopcart/add", Json.parse("goods_id:" + goods_id, "count:" + goods_count));
                        }
                    };
                }
            }
            return true;
        } else {
            MyApp.toast(MyApp.getResString(R.string.add_shopcart_fail_login_timeout_or_no_login));
            return false;
        }
    }

    /**
     * Same as the full form, with the default count of 10.
     */
    public static boolean shopping_cart_add(Json prize_detail, boolean has_to_db) {
        return shopping_cart_add(prize_detail, 10, has_to_db);
    }

    /**
     * Builds "goods_id|count" pairs joined by commas and sends them as one string. Example: goods
     * 7 with count 2 and goods 9 with count 0 build ",7|2,9|1", and the substring call drops the
     * leading comma. An empty cart sends nothing.
     */
    public static void shopping_cart_modify() {
        String str = "";
        for (Json j : MyApp.shopping_cart_prizes) {
            int count = j.num("count");
            if (count < 1) count = 1;
            str += "," + j.num("goods_id") + "|" + count;
        }
        if (!Str.isEmpty(str)) {
            str = str.substring(1);
            new Pthread(str) {
                public void run() {
                    String str = params[0].toString();
                    MyApp.http("/shopcart/modify", Json.parse("string:" + str));
                }
            };
        }
    }

    /**
     * Removes only the first entry that matches. The break is needed because changing the list
     * during a for-each loop would throw ConcurrentModificationException on the next step. The
     * server is called only if a match was found.
     */
    public static void shopping_cart_del(int goods_id) {
        final int goods_id_final = goods_id;
        boolean is_exec = false;
        for (Json j : MyApp.shopping_cart_prizes) {
            if (j.num("goods_id") == goods_id) {
                is_exec = true;
                MyApp.shopping_cart_prizes.remove(j);
                break;
            }
        }
        if (is_exec) {
            if (MyApp.shopping_cart_prizes.size() == 0) {
                ShoppingCartFragment.get_stat_num_other();
            }
            new Pthread(goods_id_final) {
                public void run() {
                    int goods_id = (Integer) params[0];
                    MyApp.http("/shopcart/del", Json.parse("goods_id:" + goods_id));
                }
            };
        }
    }

    /**
     * Ids are compared as text against String.valueOf(goods_id), so "12" matches 12 but "012" does
     * not. Every id in the list is sent to the server, even ids that were not found in the local
     * list.
     */
    public static void shopping_cart_del(List<String> idList) {
        if (idList == null || idList.size() == 0) return;

        List<String> tempList = new ArrayList<String>();
        for (int i = 0; i < idList.size(); i++) {
            String id = idList.get(i).toString();
            tempList.add(id);
            //局部删除数据
            for (int j = 0; j < MyApp.shopping_cart_prizes.size(); j++) {
                if (String.valueOf(MyApp.shopping_cart_prizes.get(j).num("goods_id")).equals(id)) {
                    MyApp.shopping_cart_prizes.remove(j);
                }
            }
        }

        if (MyApp.shopping_cart_prizes.size() == 0) {
            ShoppingCartFragment.get_stat_num_other();
        }

        new Pthread(tempList) {
            public void run() {
                @SuppressWarnings("unchecked")
                List<String> tempList = (List<String>) params[0];
                // Joins the ids into a bracketed list with no spaces. Example: ["12","15"] gives
                // "[12,15]" and a single id gives "[12]".
                StringBuilder content = new StringBuilder("[");
                for (int i = 0; i < tempList.size(); i++) {
                    content.append(tempList.get(i));
                    if (i == tempList.size() - 1) {
                        break;
                    }
                    content.append(",");
                }
                content.append("]");
                MyApp.http("/shopcart/del", Json.parse("goods_id_list:" + content.toString()));
            }
        };
    }

    /**
     * The list is cleared in place, so every holder of MyApp.shopping_cart_prizes sees it empty.
     */
    public static void shopping_cart_clear() {
        MyApp.shopping_cart_prizes.clear();
        new Pthread() {
            public void run() {
            }
        };
    }

}
