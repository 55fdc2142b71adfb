/*
 * Shows the signed-in user's profile (avatar, nickname, id, phone, email) and routes each row to
 * an editor. Nickname, phone and email rows open UserInfoData with a type, a title and the current
 * value, while the address row goes to ConstData.page_to_address. A new avatar takes this path:
 * the source dialog, then the gallery pick or a camera capture, then onActivityResult, then the
 * FilePhotoClip crop, then upload_head on a background thread, and last a UI-thread step that
 * stores the returned user and redraws. onstart reloads on the first start or after an editor sets
 * MyApp.is_change_user_info, and a reply code of -111 logs the user out.
 */
package net.us.goldrushgo.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.rentenix.Json;
import com.rentenix.PclickListener;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;
import com.rentenix.Str;
import com.rentenix.StringArray;

import java.io.File;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.ConstData;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.Pfile;
import net.us.goldrushgo.common.User;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public class UserInfo extends BaseActivity
{
    static String CURR_TITLE = "";

    /**
     * 1 tags the avatar source dialog; 2 to 4 are request codes for startActivityForResult,
     * matched again in onActivityResult.
     */
    private final int DIALOG_USER_HEAD_ITEM = 1;
    private final int UPLOAD_USERHEAD_PHOTOS = 2;
    private final int UPLOAD_USERHEAD_CAMERA = 3;
    private final int UPLOAD_USERHEAD_ZOOM = 4;
    /**
     * Forces a load on the first onstart only; every onstart that does not finish early clears it.
     */
    boolean is_first_call = true;
    /**
     * Set before the camera launches, because the camera branch of onActivityResult finds the
     * picture through this path and never reads the returned intent; the gallery branch also
     * stores its resolved path here.
     */
    String userhead_local_path = "";		// 用户头像本地（上传用）

    public void create()
    {
        layout(R.layout.user_info);

        CURR_TITLE = MyApp.getResString(R.string.peploe_info);
        set_text(R.id.title, CURR_TITLE);

        bar = (ProgressBar) find(R.id.pro_header);
        bar.setIndeterminate(true);

        pullScrollView = (PullToRefreshScrollView) find(R.id.pull_refresh_scrollview);
        pullScrollView.setFooterLoadingEmpty();

        pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView)
            {
                // Pull-down reloads through the login check; pull-up does nothing.
                get_data();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView)
            {
            }
        });


        // Tapping the user info block names user_header as its handler, which opens the avatar
        // source dialog.
        onclick(R.id.layout_user_info, this, "user_header");

        onclick(R.id.layout_user_name, new PclickListener()
        {
            public void onclick()
            {
                // The current nickname goes as the body so the editor opens prefilled.
                start_activity(UserInfoData.class, Json.parse("type:nickname", "title:" + MyApp.getResString(R.string.nikename), "body:" + MyApp.user.str("nickname")));
            }
        });


        onclick(R.id.layout_user_phone, new PclickListener()
        {
            public void onclick()
            {
                // An unset phone stored as the literal text "null" is sent as an empty body, so
                // the editor does not show "null".
                start_activity(UserInfoData.class, Json.parse("type:notify_phone", "title:" + MyApp.getResString(R.string.phone_number_1), "body:" + ("null".equals(MyApp.user.str("notify_phone")) ? "" : MyApp.user.str("notify_phone"))));
            }
        });


        onclick(R.id.layout_user_email, new PclickListener()
        {
            public void onclick()
            {
                start_activity(UserInfoData.class, Json.parse("type:notify_email", "title:" + MyApp.getResString(R.string.email), "body:" + MyApp.user.str("notify_email")));
            }
        });

        onclick(R.id.layout_user_address, new PclickListener()
        {
            public void onclick()
            {
                ConstData.page_to_address(context);
            }
        });


    }

    public void user_header()
    {
        // The item labels come from the get_pic_pz string; dialog_item_onclick treats index 0 as
        // the gallery and index 1 as the camera.
        dialog_item(DIALOG_USER_HEAD_ITEM, StringArray.from_str(MyApp.getResString(R.string.get_pic_pz)), new Json());
    }

    public void dialog_item_onclick(int t, int item, Json info)
    {
        // The dialog is hidden first, whatever the choice, including an index other than 0 or 1.
        dialog_hide();

        if (t == DIALOG_USER_HEAD_ITEM)
        {
            if (item == 0)
            {
                Intent intent = new Intent(Intent.ACTION_PICK);

                intent.setType("image/*");
                startActivityForResult(intent, UPLOAD_USERHEAD_PHOTOS);

            } else if (item == 1)
            {
                // A fresh uuid name under Pfile.upload gives each capture its own file.
                userhead_local_path = Pfile.upload + "camera_" + Str.uuid() + ".jpg";

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                File file_pic = new File(userhead_local_path);
                // A leftover file at the path is deleted, so the later isFile check can only pass
                // if this capture wrote the picture.
                if (file_pic.exists())
                {
                    file_pic.delete();
                }
                // EXTRA_OUTPUT has the camera write the full picture to this path.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file_pic));

                startActivityForResult(intent, UPLOAD_USERHEAD_CAMERA);

            }
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result for any request code ends here with nothing shown.
        if (resultCode != Activity.RESULT_OK)
        {
            return;
        }

        MyApp.log("" + requestCode);

        // The crop step is last: FilePhotoClip returns the cropped file's path in the "photo"
        // extra, and an empty path shows a prompt instead of uploading.
        if (requestCode == UPLOAD_USERHEAD_ZOOM)
        {
            if (data == null)
            {
                MyApp.toast(MyApp.getResString(R.string.no_get_pic_data));
                return;
            }

            String str_photo = data.getStringExtra("photo");

            if (!Str.isEmpty(str_photo))
            {
                upload_head(str_photo);
            } else
            {
                MyApp.toast(MyApp.getResString(R.string.please_head_icon_pz));
            }

        } else if (requestCode == UPLOAD_USERHEAD_PHOTOS)
        {
            if (data == null)
            {
                MyApp.toast(MyApp.getResString(R.string.no_get_pic_data));
                return;
            }

            Uri uri = data.getData();

            String[] proj = {MediaStore.Images.Media.DATA};

            // Looks up the DATA column for the picked content URI to get the image's file path.
            Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);

            // A null cursor or an empty result means no path could be found, so the user gets a
            // toast.
            if (actualimagecursor == null || !actualimagecursor.moveToFirst())
            {
                MyApp.toast(MyApp.getResString(R.string.no_get_pic_data));
                return;
            }

            int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            userhead_local_path = actualimagecursor.getString(actual_image_column_index);
            MyApp.log("userhead_local_path:" + userhead_local_path);

            start_activity_for_result(FilePhotoClip.class, UPLOAD_USERHEAD_ZOOM, "title:" + MyApp.getResString(R.string.touxiang_cut), "photo:" + userhead_local_path);

        } else if (requestCode == UPLOAD_USERHEAD_CAMERA)
        {
            // If the camera wrote no file, the result is dropped silently.
            File file = new File(userhead_local_path);

            if (file.isFile())
            {
                String model = Build.MODEL;
                String sub = model.substring(0, 2);
                // Phones whose model name starts with one of the listed prefixes have the photo
                // rotated 90 degrees and saved back to the same path before cropping.
                if (sub.equals("SC") || sub.equals("LT") || model.equals("LT26i") || sub.equals("GT") || model.equals("GT-S7898"))
                {
                    Bitmap bitmap = Pfile.image_bitmap(userhead_local_path);
                    bitmap = Pfile.image_rotate(bitmap, 90);
                    Pfile.image_save(bitmap, userhead_local_path);
                }

                MyApp.log("userhead_local_path:" + userhead_local_path);

                start_activity_for_result(FilePhotoClip.class, UPLOAD_USERHEAD_ZOOM, "title:" + MyApp.getResString(R.string.touxiang_cut), "photo:" + userhead_local_path);
            }
        }
    }

    private void upload_head(final String image_file)
    {
        // This dialog cannot be cancelled and stays open until the UI-thread step dismisses it.
        MyApp.dialog(context, MyApp.getResString(R.string.upload_now), false);

        new Pthread(image_file)
        {
            public void run()
            {
                // params[0] is the image_file handed to the Pthread constructor.
                String image_file = "" + params[0];

                // Makes a 400 by 400 copy of the cropped image and returns its path; this copy is
                // the file that is uploaded.
                String file = Pfile.WriteFileEx(context, image_file, 400, 400, 0);

                File file_pic = new File(file);

                MultipartEntity postEty = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                postEty.addPart("avatar", new FileBody(file_pic, "image/jpg"));

                String result = MyApp.PostFile("/accounts/avatar", postEty);

                // Handling moves back to the UI thread; params holds, in order, the server reply,
                // the cropped file and the resized copy.
                MyApp.ui_handler.post(new Prunnable(result, image_file, file)
                {
                    public void run()
                    {
                        // Both local files are deleted before the reply is checked, so they are
                        // removed whether the upload worked or not.
                        MyApp.log("result:" + params);

                        //删除图片
                        Pfile.del_files(0, "" + params[1]);
                        Pfile.del_files(0, "" + params[2]);

                        MyApp.dialog_dismiss();
                        Json json = Json.parse("" + params[0]);
                        // On code 0, the reply's data object replaces the cached user and
                        // band_user_center redraws the screen with the new avatar; any other code
                        // shows the server msg, or a generic error if there is none.
                        if (json.num("code") == 0)
                        {
                            MyApp.ag_load_user_center = true;
                            MyApp.toast(MyApp.getResString(R.string.touxiang_upload_success));

                            // 重新保存用户信息
                            User.set_user(json.json("data"));
                            band_user_center();
                        } else
                        {
                            MyApp.toast(json.str("msg", MyApp.getResString(R.string.appear_error)));
                        }
                    }
                });
            }
        };
    }

    public void onstart()
    {
        // A pending jump to a main-screen tab closes this screen at once, before any reload.
        if (MyApp.goto_index_fragment_idx > -1)
        {
            finish();
            return;
        }

        if (MyApp.is_change_user_info || is_first_call)
        {
            // An editor changed MyApp.user locally, so it is handed to User.set_user before the
            // fresh fetch.
            if (MyApp.is_change_user_info)
            {
                MyApp.is_change_user_info = false;
                User.set_user(MyApp.user);
            }

            show(bar);
            get_data();
        }

        is_first_call = false;
    }


    private void get_data()
    {
        // With no login the screen closes; this is also the path taken after a -111 reply calls
        // User.logout.
        if (!User.isLogin())
        {
            finish();
        } else
        {
            show_user_center();
            MyApp.log("user", MyApp.user.toString());
        }
    }


    private void show_user_center()
    {
        // Draws from the cached user at once, then asks /accounts/userinfo for fresh data.
        band_user_center();

        get_server_data("/accounts/userinfo", new Json(), true);
    }

    private void band_user_center()
    {
        hide(R.id.layout_user_login);
        show(R.id.layout_user_info);

        showImage(R.drawable.icon_period_normal, MyApp.user.str("avatar"), image_view(R.id.user_head), 128);

        set_text(R.id.tv_user_name, MyApp.user.str("nickname"));
        set_text(R.id.tv_user_id, MyApp.user.str("id"));

        // An empty or unset ("null") field shows the edit prompt rather than a blank.
        if ("".equals(MyApp.user.str("notify_phone")) || "null".equals(MyApp.user.str("notify_phone")))
        {
            set_text(R.id.tv_user_phone, MyApp.getResString(R.string.edit));
        } else
        {
            set_text(R.id.tv_user_phone, MyApp.user.str("notify_phone"));
        }

        // The email row shows the edit prompt only for an empty string; unlike the phone row, it
        // does not treat "null" as unset.
        if ("".equals(MyApp.user.str("notify_email")))
        {
            set_text(R.id.tv_user_email, MyApp.getResString(R.string.edit));
        } else
        {
            set_text(R.id.tv_user_email, MyApp.user.str("notify_email"));
        }
    }

    public void databand(Json json)
    {
        into_loading();
        // Code 0 stores and redraws; code -111 logs out and runs get_data, so its login check
        // decides whether the screen closes; other codes change nothing.
        if (json.num("code") == 0)
        {
            User.set_user(json.json("data"));
            band_user_center();

        } else if (json.num("code") == -111)
        {
            User.logout();
            get_data();
        }
    }

    public void load_data_err(String result)
    {
        into_loading();
        // The error path parses the raw result and applies the same -111 logout rule.
        if (Json.parse(result).num("code") == -111)
        {
            User.logout();
            get_data();
        }
    }

}
