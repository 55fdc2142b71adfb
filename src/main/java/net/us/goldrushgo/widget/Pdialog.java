/*
 * Builds the app's dialogs through static factory methods. Most of them give a new Pdialog a
 * layout, fill its views, wire click listeners and return it, and the caller then shows it,
 * usually with show_center. The factories keep the activity, and most also keep the new dialog, in
 * static fields. So only the most recent ones are remembered, and dismiss() checks that remembered
 * activity. The generic create_dialog overloads hand item and button clicks back to the calling
 * context through MyApp.invoke, while the mask dialogs start activities or dismiss themselves
 * directly. Back presses are counted in two static counters that each new counted dialog resets.
 */
package net.us.goldrushgo.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Str;
import com.rentenix.StringArray;

import java.util.HashMap;

import net.us.goldrushgo.R;
import net.us.goldrushgo.activity.ShareHelperActivity;
import net.us.goldrushgo.activity.UserWinHistory;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.OtherSDK;
import net.us.goldrushgo.server.UpdateService;

public class Pdialog extends Dialog {
	/**
	 * Shared by all instances and overwritten by every constructor and factory, so it holds the
	 * activity of whichever dialog was created last.
	 */
	private static Activity mParentActivity;
	/**
	 * Set only by create_progress and cleared by close(). While true, gaining focus restarts the
	 * loading animation.
	 */
	private static boolean progress_status = false;
	/**
	 * The last dialog a factory built; create_dialog_progress returns this field after calling
	 * create_dialog instead of using that call's result.
	 */
	private static Pdialog custom_dialog = null;
	/**
	 * Filled only by the first create_dialog overload when isProgress is true; otherwise these
	 * stay null.
	 */
	public View layout_progress_bar;
	/**
	 * Set only by the first create_dialog overload, and only when the title or body text is
	 * non-empty; the second overload uses locals and leaves them null.
	 */
	public TextView tv_title, tv_body;
	public View layout_progress;
	public int layout_progress_bg_width = 0;// width of the progress bar background
	/**
	 * The press target and the press count for the back-key listener; being static, building any
	 * dialog with back_count above zero resets the count that older dialogs' listeners read.
	 */
	private static int back_count_all = 0;
	private static int back_count_c = 0;

	public Pdialog(Context context) {
		super(context);
		// The cast requires an Activity; any other Context throws ClassCastException here.
		mParentActivity = (Activity) context;
	}

	public Pdialog(Context context, int theme) {
		super(context, theme);
		mParentActivity = (Activity) context;
	}

	/** Shows a loading progress dialog. **/
	public static Pdialog create_progress(Context context, String msg,
			boolean isCancel) {
		mParentActivity = (Activity) context;
		progress_status = true;
		// Each call builds a new dialog and replaces the static reference; an earlier dialog is
		// not closed here.
		custom_dialog = new Pdialog(context, R.style.CustomProgressDialog);
		custom_dialog.setContentView(R.layout.dialog_progress);
		// When msg is empty, the layout's own loading text stays.
		if (!Str.isEmpty(msg)) {
			((TextView) custom_dialog.findViewById(R.id.tv_loadingmsg))
					.setText(msg);
		}
		custom_dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		custom_dialog.setCancelable(isCancel);
		return custom_dialog;
	}

	public static Pdialog create_mask_img(Context context, int mask_image_id,
			boolean isCancel) {
		mParentActivity = (Activity) context;
		custom_dialog = new Pdialog(context, R.style.CustomProgressDialog);
		custom_dialog.setContentView(R.layout.dialog_mask_single_image);
		// A zero or negative id keeps whatever image the layout sets.
		if (mask_image_id > 0) {
			((ImageView) custom_dialog.findViewById(R.id.img))
					.setImageResource(mask_image_id);
		}
		custom_dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		custom_dialog.setCancelable(isCancel);
		// A tap anywhere on the root layout dismisses the mask; params[0] is the dialog passed to
		// the listener here.
		custom_dialog.findViewById(R.id.layout_main).setOnClickListener(new PclickListener(custom_dialog) {
			public void onclick() {
				((Pdialog) params[0]).dismiss();
			}
		});
		return custom_dialog;
	}

	/** Shows a mask image with a button that opens the given activity. **/
	public static Pdialog create_mask_img_btn(Context context,
			int mask_image_id, String btn_text, final Class<?> activity,
			final Json pms, boolean isCancel) {
		mParentActivity = (Activity) context;
		custom_dialog = new Pdialog(context, R.style.CustomProgressDialog);
		custom_dialog.setContentView(R.layout.dialog_mask_single_img_btn);
		if (mask_image_id > 0) {
			((ImageView) custom_dialog.findViewById(R.id.img))
					.setImageResource(mask_image_id);
		}
		custom_dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		custom_dialog.setCancelable(isCancel);
		((TextView) custom_dialog.findViewById(R.id.btn)).setText(btn_text);
		custom_dialog.findViewById(R.id.btn).setOnClickListener(
				new PclickListener(context, custom_dialog, activity, pms) {
					public void onclick() {
						Context context = (Context) params[0];
						Json pms = (Json) params[3];
						// The intent targets params[2] but is built against the static
						// mParentActivity, while it is started from the context in params[0].
						Intent intent = new Intent(mParentActivity,
								(Class) params[2]);
						if (pms != null) {
							// Each non-empty key of pms is copied as a string extra under the same
							// name using pms.str; for example, keys "id" and "" add only the id
							// extra.
							String[] keys = pms.key_names();
							for (int i = 0; i < keys.length; i++) {
								if (!Str.isEmpty(keys[i])) {
									intent.putExtra(keys[i], pms.str(keys[i]));
								}
							}
						}
						context.startActivity(intent);
						((Pdialog) params[1]).dismiss();
					}
				});
		return custom_dialog;
	}

	/** Mask dialog with a link to the win history and a share of the win. **/
	public static Pdialog create_mask_bingo(Context context, Json pms,
			boolean isCancel) {
		mParentActivity = (Activity) context;
		custom_dialog = new Pdialog(context, R.style.CustomProgressDialog);
		custom_dialog.setContentView(R.layout.dialog_mask_bingo);
		custom_dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		custom_dialog.setCancelable(isCancel);
		// The first button opens the win history; the second opens the share screen with pms's
		// bingo_share_body text as the content extra.
		custom_dialog.findViewById(R.id.btn_1).setOnClickListener(
				new PclickListener(context, custom_dialog) {
					public void onclick() {
						Context context = (Context) params[0];
						Intent intent = new Intent(context,UserWinHistory.class);
						context.startActivity(intent);
						((Pdialog) params[1]).dismiss();
					}
				});
		custom_dialog.findViewById(R.id.btn_2).setOnClickListener(
				new PclickListener(context, pms, custom_dialog) {
					public void onclick() {
						Context context = (Context) params[0];
						Intent intent = new Intent(context, ShareHelperActivity.class);
						intent.putExtra("content", ((Json) params[1]).str("bingo_share_body"));
						context.startActivity(intent);
						((Pdialog) params[2]).dismiss();
					}
				});
		return custom_dialog;
	}

	/** Shows the prize mask dialog. **/
	public static Pdialog create_mask_prize(Context context, int status_bg_id,
			String status, String prize_title, String buy_count,
			int all_count, int surplus_count, int buy_progress, boolean isCancel) {
		mParentActivity = (Activity) context;
		custom_dialog = new Pdialog(context, R.style.CustomProgressDialog);
		custom_dialog.setContentView(R.layout.dialog_mask_prize);
		custom_dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		custom_dialog.setCancelable(isCancel);
		custom_dialog.findViewById(R.id.tv_prize_status).setBackgroundResource(
				status_bg_id);
		((TextView) custom_dialog.findViewById(R.id.tv_prize_status))
				.setText(status);
		((TextView) custom_dialog.findViewById(R.id.tv_prize_title))
				.setText(prize_title);
		((TextView) custom_dialog.findViewById(R.id.tv_buy_all_count))
				.setText(MyApp.getResString(R.string.pepole_ci,all_count));
		((TextView) custom_dialog.findViewById(R.id.layout_buy_surplus_count))
				.setText(MyApp.getResString(R.string.pepole_ci,surplus_count));
		ProgressBar pro_buy = (ProgressBar) custom_dialog
				.findViewById(R.id.pro_buy);
		// buy_progress goes to the bar unchanged, so it is read against the maximum the layout
		// gives the bar.
		pro_buy.setProgress(buy_progress);
		custom_dialog.findViewById(R.id.btn_1).setOnClickListener(
				new PclickListener(custom_dialog) {
					// The first tap hides btn_1, shows btn_2 and the first tip, so these buttons
					// only close the dialog through btn_2.
					public void onclick() {
						Pdialog dialog = (Pdialog) params[0];
						Button btn_1 = (Button) dialog.findViewById(R.id.btn_1);
						dialog.findViewById(R.id.btn_2).setVisibility(
								View.VISIBLE);
						btn_1.setVisibility(View.GONE);
						((TextView) dialog.findViewById(R.id.tv_text))
								.setText(R.string.prize_mask_tip1);
						btn_1.setText(R.string.confirm2);
					}
				});
		custom_dialog.findViewById(R.id.btn_2).setOnClickListener(
				new PclickListener(custom_dialog) {
					public void onclick() {
						Pdialog dialog = (Pdialog) params[0];
						// Stores first_look_prize as the string false through MyApp.set_data
						// before closing.
						MyApp.set_data("first_look_prize", "false");
						dialog.dismiss();
					}
				});
		return custom_dialog;
	}

	/** App update dialog; a forced update cannot be dismissed with back. **/
	public static Pdialog create_version_update(final Activity act,
			String title, String body, final String url, final boolean is_update) {
		mParentActivity = act;
		// A forced update passes back_count 0, so no key listener is attached and, with isCancel
		// false, back does nothing; otherwise back_count 1 lets a single press dismiss. btns is
		// null, so the button row stays hidden until it is shown below.
		custom_dialog = Pdialog.create_dialog(act, 0, title, body, null, null,
				false, false, is_update ? 0 : 1, null, false, false, null,
				Json.parse(""));
		LinearLayout layout_btns = (LinearLayout) custom_dialog
				.findViewById(R.id.layout_btns);
		layout_btns.setVisibility(View.VISIBLE);
		View btn_close = custom_dialog.findViewById(R.id.btn_close);
		// The close icon is hidden because both choices are offered as buttons.
		btn_close.setVisibility(View.GONE);
		View item1 = MyApp.inflate(R.layout.dialog_item_text_1);
		// One LayoutParams with weight 1 is shared by both buttons, so each gets an equal share of
		// the row's free space.
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.weight = 1;
		item1.setLayoutParams(ll);
		item1.setBackgroundResource(R.drawable.btn_bg_gray);
		((TextView) item1.findViewById(R.id.tv_text))
				.setText(R.string.update);
		item1.setOnClickListener(new PclickListener(act, url, custom_dialog,
				is_update) {
			public void onclick() {
				boolean is_update = (Boolean) params[3];
				Activity act = (Activity) params[0];

				Intent intent = new Intent();
				intent.setClass(act, UpdateService.class);
				// Appending "" turns the url into a string, which becomes "null" when url is null.
				intent.putExtra("url", params[1] + "");
				intent.putExtra("isForce", is_update);
				act.startService(intent);

				Pdialog custom_dialog = (Pdialog) params[2];
				// analytics event
				HashMap<String, Object> attr = new HashMap<String, Object>();
				attr.put("update", true);
				OtherSDK.event(act, "UPDATE_OK", attr);
				// A forced update keeps the dialog open after the download service starts, so the
				// only other way out is the exit button.
				if (!is_update)
					custom_dialog.dismiss();
			}
		});
		layout_btns.addView(item1);

		// For a forced update, the second button reads exit and finishes the activity after
		// setting MyApp.isProgramExit. Otherwise it reads cancel, logs UPDATE_CANCEL and
		// dismisses.
		String cancel_text = is_update ? MyApp.getResString(R.string.btn_exit)
				: MyApp.getResString(R.string.btn_cancel);
		View item2 = MyApp.inflate(R.layout.dialog_item_text_1);
		item2.setLayoutParams(ll);
		((TextView) item2.findViewById(R.id.tv_text)).setText(cancel_text);
		item2.setOnClickListener(new PclickListener(act, is_update,
				custom_dialog) {
			public void onclick() {
				Activity act = (Activity) params[0];
				boolean is_update = (Boolean) params[1];
				if (is_update) {
					MyApp.isProgramExit = true;
					act.finish();
				} else {
					// analytics event
					HashMap<String, Object> attr = new HashMap<String, Object>();
					attr.put("update", false);
					OtherSDK.event(act, "UPDATE_CANCEL", attr);
					Pdialog custom_dialog = (Pdialog) params[2];
					custom_dialog.dismiss();
				}
			}
		});
		layout_btns.addView(item2);
		return custom_dialog;
	}

	/** Numeric progress dialog; not implemented, always returns null. **/
	public static ProgressDialog create_progress_num(Context context,
			boolean isCancel) {
		mParentActivity = (Activity) context;
		return null;
	}

	/**
	 * @param back_count
	 *            number of back presses needed to dismiss the dialog
	 * @param back_tip
	 *            toast text shown on back press, "{count}" is replaced with
	 *            the remaining presses
	 */
	public static Pdialog create_dialog_progress(Context context, String title,
			String body, int back_count, String back_tip) {
		// Passes isProgress true and isCancel false with no items or buttons, so when back_count
		// is above zero only that many back presses close it.
		create_dialog(context, 0, title, body, null, null, true, false,
				back_count, back_tip, false, false, null, null);
		return custom_dialog;
	}

	/**
	 * Generic dialog with optional items and buttons; clicks are passed to the
	 * context through MyApp.invoke.
	 */
	public static Pdialog create_dialog(final Context context, int id,
			String title, String body, StringArray items, StringArray btns,
			boolean isProgress, boolean isCancel, int back_count,
			final String back_tip, boolean btn_cancel_close,
			boolean item_chkbox, StringArray item_selected, final Json pms) {
		mParentActivity = (Activity) context;
		custom_dialog = new Pdialog(context, R.style.CustomProgressDialog);
		custom_dialog.setContentView(R.layout.dialog);
		custom_dialog.setCancelable(isCancel);
		if (!Str.isEmpty(title)) {
			custom_dialog.tv_title = (TextView) custom_dialog
					.findViewById(R.id.tv_title);
			custom_dialog.tv_title.setText(title);
			custom_dialog.tv_title.setVisibility(View.VISIBLE);
		}
		if (!Str.isEmpty(body)) {
			custom_dialog.tv_body = (TextView) custom_dialog
					.findViewById(R.id.tv_body);
			custom_dialog.tv_body.setText(body);
			custom_dialog.findViewById(R.id.scroll_content).setVisibility(
					View.VISIBLE);
		}
		if (isProgress) {
			custom_dialog.layout_progress_bar = custom_dialog
					.findViewById(R.id.layout_progress_bar);
			custom_dialog.layout_progress_bar.setVisibility(View.VISIBLE);
			custom_dialog.layout_progress = custom_dialog
					.findViewById(R.id.layout_progress);
			custom_dialog.layout_progress_bg_width = custom_dialog
					.findViewById(R.id.layout_progress_bar).getWidth();
		}

		// The item list is shown only for a non-empty items array; otherwise its scroll area is
		// set to GONE.
		if (items != null && items.size() > 0) {
			custom_dialog.findViewById(R.id.scroll_items).setVisibility(
					View.VISIBLE);
			LinearLayout layout_items = (LinearLayout) custom_dialog
					.findViewById(R.id.layout_items);
			for (int i = 0; i < items.size(); i++) {
				View item = MyApp.inflate(R.layout.dialog_item_text_2);
				// Only the first item, index 0, gets the gray background; the buttons below follow
				// the same rule.
				if (i == 0) {
					item.setBackgroundResource(R.drawable.btn_bg_gray);
				}
				((TextView) item.findViewById(R.id.tv_text)).setText(items
						.get(i));
				if (item_chkbox) {
					PcheckBoxImage chk_item = (PcheckBoxImage) item
							.findViewById(R.id.chk_item);
					chk_item.setVisibility(View.VISIBLE);
					// An item is checked when its index appears in item_selected; e.g.
					// item_selected {0, 2} checks the first and third items and leaves the second
					// unchecked.
					if (item_selected != null && item_selected.size() > 0) {
						int[] item_selected_int = item_selected.to_int();
						for (int v : item_selected_int) {
							if (i == v) {
								chk_item.check();
								break;
							}
						}
					}
				}
				// A click sends the dialog id and item index to dialog_item_onclick through
				// MyApp.invoke, adding pms only when it is not null.
				item.setOnClickListener(new PclickListener(context, id, i, pms) {
					public void onclick() {
						if (params[3] != null) {
							MyApp.invoke(params[0], "dialog_item_onclick",
									params[1], params[2], params[3]);
						} else {
							MyApp.invoke(params[0], "dialog_item_onclick",
									params[1], params[2]);
						}
					}
				});
				layout_items.addView(item);
			}
			View dialog = custom_dialog.findViewById(R.id.dialog);
			// measure(0, 0) passes UNSPECIFIED specs, so the measured height is what the content
			// wants before any window limit.
			dialog.measure(0, 0);
			int dialog_height = dialog.getMeasuredHeight();
			// limit the dialog to 80% of the screen height
			int max_height = (int) (MyApp.screen_height * 0.8 + 0.5f);
			// Example: screen_height 1920 gives max_height (int)(1536.0 + 0.5) = 1536, so a
			// 2000-pixel dialog is cut to 1536 while a 1200-pixel one keeps its own height.
			if (dialog_height > max_height) {
				WindowManager.LayoutParams lp = custom_dialog.getWindow()
						.getAttributes();
				lp.height = max_height;
				custom_dialog.getWindow().setAttributes(lp);
			}
		} else {
			custom_dialog.findViewById(R.id.scroll_items).setVisibility(
					View.GONE);
		}
		// With no buttons, neither the button row nor the close icon is touched, so both keep the
		// visibility the layout gives them.
		if (btns != null && btns.size() > 0) {
			LinearLayout layout_btns = (LinearLayout) custom_dialog
					.findViewById(R.id.layout_btns);
			View btn_close = custom_dialog.findViewById(R.id.btn_close);
			// && binds tighter than ||, so id -1 alone turns a single button into the close icon.
			// Otherwise both btn_cancel_close and a cancel-text match are needed.
			if (btns.size() == 1
					&& (id == -1 || btn_cancel_close
							&& btns.get(0).equals(
									MyApp.getResString(R.string.btn_cancel)))) {
				btn_close.setVisibility(View.VISIBLE);
				// The close icon calls dialog_hide on the context instead of dismissing here, so
				// closing is left to the context.
				btn_close.setOnClickListener(new PclickListener(context) {
					public void onclick() {
						MyApp.invoke(params[0], "dialog_hide");
					}
				});
			} else {
				layout_btns.setVisibility(View.VISIBLE);
				btn_close.setVisibility(View.GONE);

				for (int i = 0; i < btns.size(); i++) {
					View item = MyApp.inflate(R.layout.dialog_item_text_1);
					LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					ll.weight = 1;
					item.setLayoutParams(ll);
					if (i == 0) {
						item.setBackgroundResource(R.drawable.btn_bg_gray);
					}
					((TextView) item.findViewById(R.id.tv_text)).setText(btns
							.get(i));
					// params[4] is fixed when the button is built: true only for a cancel-text
					// button with btn_cancel_close set.
					item.setOnClickListener(new PclickListener(context, id, i,
							pms, btn_cancel_close
									&& btns.get(i).equals(
											MyApp.getResString(R.string.btn_cancel))) {
						public void onclick() {
							// With id -1, every button hides the dialog through the context; other
							// ids send dialog_btn_onclick with id and index, e.g. the second
							// button of dialog 7 sends 7 and 1.
							if ((Integer) params[1] == -1
									|| (Boolean) params[4]) {
								MyApp.invoke(params[0], "dialog_hide");
							} else {
								if (params[3] != null) {
									MyApp.invoke(params[0],
											"dialog_btn_onclick", params[1],
											params[2], params[3]);
								} else {
									MyApp.invoke(params[0],
											"dialog_btn_onclick", params[1],
											params[2]);
								}
							}
						}
					});
					layout_btns.addView(item);
				}
			}
		}
		// With back_count <= 0 no key listener is set, and back follows isCancel alone.
		if (back_count > 0) {
			back_count_all = back_count;
			back_count_c = 0;
			custom_dialog
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK
									&& event.getAction() == KeyEvent.ACTION_DOWN) {
								// Each press is counted once, on its key down.
								back_count_c++;
								// Example: with back_count 2, the first press shows the toast and
								// the second reaches 2 and dismisses, returning true so the key is
								// consumed.
								if (back_count_c >= back_count_all) {
									dialog.dismiss();
									return true;
								} else {
									// "{count}" becomes the remaining presses. Example: back_count
									// 3, after the first press the text shows "2".
									if (!Str.isEmpty(back_tip))
										MyApp.toast(back_tip.replace("{count}",
												(back_count_all - back_count_c)
														+ ""));
								}
							}
							// Returning false lets the dialog's default back handling run, which
							// cancels only when the dialog was made cancelable.
							return false;
						}
					});

		}
		return custom_dialog;
	}

	/**
	 * Dialog hosting a custom view in its scroll area, limited to the given
	 * share of the screen height.
	 */
	public static Pdialog create_dialog(final Context context, int id,
			String title, String body, float scaleScreenHeight,
			View scroll_view, StringArray btns, boolean isCancel,
			int back_count, boolean btn_cancel_close, boolean item_chkbox,
			StringArray item_selected, final Json pms) {
		mParentActivity = (Activity) context;
		custom_dialog = new Pdialog(context, R.style.CustomProgressDialog);
		custom_dialog.setContentView(R.layout.dialog);
		custom_dialog.setCancelable(isCancel);
		if (!Str.isEmpty(title)) {
			TextView tv_title = (TextView) custom_dialog
					.findViewById(R.id.tv_title);
			tv_title.setText(title);
			tv_title.setVisibility(View.VISIBLE);
		}
		if (!Str.isEmpty(body)) {
			TextView tv_body = (TextView) custom_dialog
					.findViewById(R.id.tv_body);
			tv_body.setText(body);
			custom_dialog.findViewById(R.id.scroll_content).setVisibility(
					View.VISIBLE);
		}

		// scroll_view replaces whatever layout_items holds; its wanted height is measured
		// unconstrained and the scroll area is capped at scaleScreenHeight times the screen
		// height.
		if (scroll_view != null) {
			ScrollView sv = (ScrollView) custom_dialog
					.findViewById(R.id.scroll_items);
			sv.setVisibility(View.VISIBLE);
			scroll_view.measure(0, 0);
			int scroll_view_height = scroll_view.getMeasuredHeight();
			// Example: scaleScreenHeight 0.5 and screen_height 1280 give 640, so a 900-pixel view
			// scrolls inside a 640-pixel area, while a 500-pixel one leaves the height alone.
			int scroll_height = (int) (MyApp.screen_height * (scaleScreenHeight) + 0.5f);
			if (scroll_view_height > scroll_height) {
				ViewGroup.LayoutParams scrollview_layout = sv.getLayoutParams();
				scrollview_layout.height = scroll_height;
				sv.setLayoutParams(scrollview_layout);
			}
			LinearLayout layout_items = (LinearLayout) custom_dialog
					.findViewById(R.id.layout_items);
			layout_items.removeAllViews();
			layout_items.addView(scroll_view);
		}

		if (btns != null && btns.size() > 0) {
			LinearLayout layout_btns = (LinearLayout) custom_dialog
					.findViewById(R.id.layout_btns);
			View btn_close = custom_dialog.findViewById(R.id.btn_close);
			// This overload adds id -2, whose close icon and buttons dismiss this dialog directly
			// instead of going through MyApp.invoke.
			if (btns.size() == 1
					&& (id == -1 || id == -2 || btn_cancel_close
							&& btns.get(0).equals(
									MyApp.getResString(R.string.btn_cancel)))) {
				btn_close.setVisibility(View.VISIBLE);
				btn_close.setOnClickListener(new PclickListener(context, id,
						0, custom_dialog) {
					public void onclick() {
						if ((Integer) params[1] == -2) {
							((Pdialog) params[3]).dismiss();
						} else {
							MyApp.invoke(params[0], "dialog_hide");
						}
					}
				});
			} else {
				layout_btns.setVisibility(View.VISIBLE);
				btn_close.setVisibility(View.GONE);

				for (int i = 0; i < btns.size(); i++) {
					View item = MyApp.inflate(R.layout.dialog_item_text_1);
					LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					ll.weight = 1;
					item.setLayoutParams(ll);
					if (i == 0) {
						item.setBackgroundResource(R.drawable.btn_bg_gray);
					}
					((TextView) item.findViewById(R.id.tv_text)).setText(btns
							.get(i));
					item.setOnClickListener(new PclickListener(context, id, i,
							pms, btn_cancel_close
									&& btns.get(i).equals(
											MyApp.getResString(R.string.btn_cancel)),
							custom_dialog) {
						public void onclick() {
							// The checks run in order, so id -2 dismisses through params[5] even
							// when params[4] is true.
							if ((Integer) params[1] == -2) {
								((Pdialog) params[5]).dismiss();
							} else if ((Integer) params[1] == -1
									|| (Boolean) params[4]) {
								MyApp.invoke(params[0], "dialog_hide");
							} else {
								if (params[3] != null) {
									MyApp.invoke(params[0],
											"dialog_btn_onclick", params[1],
											params[2], params[3]);
								} else {
									MyApp.invoke(params[0],
											"dialog_btn_onclick", params[1],
											params[2]);
								}
							}
						}
					});
					layout_btns.addView(item);
				}
			}
		}
		// Same counting as the other overload but with no toast; presses below back_count fall
		// through by returning false.
		if (back_count > 0) {
			back_count_all = back_count;
			back_count_c = 0;
			custom_dialog
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK
									&& event.getAction() == KeyEvent.ACTION_DOWN) {
								back_count_c++;
								if (back_count_c >= back_count_all) {
									dialog.dismiss();
									return true;
								}
							}
							return false;
						}
					});

		}
		return custom_dialog;
	}

	/** Closes the dialog. **/
	public void close() {
		// Clears the animation flag before dismissing; isShowing skips a dialog that is not on
		// screen, and any exception from the window is swallowed.
		progress_status = false;
		try {
			if (isShowing()) {
				dismiss();
			}
		} catch (Exception e) {
		}
	}

	/** Shows the dialog at full screen width. **/
	public void show_center() {
		try {
			// show() runs first, then the window width is set to MyApp.screen_width and written
			// back, with any exception ignored.
			show();
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.width = MyApp.screen_width;
			getWindow().setAttributes(lp);
		} catch (Exception e) {
		}
	}

	public void show_center(Activity activity) {
		try {
			// Does nothing when the activity is null or finishing, so no window is added for an
			// activity that is going away.
			if (activity != null && !activity.isFinishing()) {
				show();
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.width = MyApp.screen_width;
				getWindow().setAttributes(lp);
			}
		} catch (Exception e) {
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on both gaining and losing focus; the background of loadingImageView must be an
		// AnimationDrawable, and the null check skips layouts without that view.
		if (progress_status) {
			View view = findViewById(R.id.loadingImageView);
			if (view != null) {
				ImageView loadingImage = (ImageView) view;
				AnimationDrawable loadingAnimation = (AnimationDrawable) loadingImage
						.getBackground();
				loadingAnimation.start();
			}
		}
	}
	
	public void dismiss() {
		// Checks the static mParentActivity, the activity of the last dialog constructed, which
		// may not be this dialog's; when it is null or finishing, the dialog is left as it is.
		if (mParentActivity != null && !mParentActivity.isFinishing()) {
			super.dismiss();
		}
	}
}
