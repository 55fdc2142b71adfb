/*
 * Reads contacts from the phone's contact store and then from the SIM, lists each one that has a
 * number, and returns the tapped contact's name and phone as this screen's result. A worker thread
 * started in create fills the contacts list through getPhoneContacts and getSIMContacts, then
 * posts to the UI thread, which turns each entry into a row tagged with its index i. update_view
 * uses that index to fetch the avatar Bitmap kept beside the row Json, and a failed query only
 * sets no_permission so the toast is shown once loading ends.
 */
package net.us.goldrushgo.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rentenix.BaseViewHolder;
import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;

import java.io.InputStream;
import java.util.ArrayList;

import net.us.goldrushgo.R;
import net.us.goldrushgo.common.BaseActivity;
import net.us.goldrushgo.common.ListAdapter;
import net.us.goldrushgo.common.MyApp;
import net.us.goldrushgo.common.Pfile;

public class SystemContacts extends BaseActivity {
	// 联系人的ID索引值
	private static final int PHONES_CONTACT_ID_INDEX = 3;
	// 联系人名称
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;
	// 电话号码
	private static final int PHONES_NUMBER_INDEX = 1;
	// 头像ID
	private static final int PHONES_PHOTO_ID_INDEX = 2;
	
	/**
	 * The column order here fixes the index constants above: name 0, number 1, photo id 2, contact
	 * id 3; reordering one without the other reads the wrong columns.
	 */
	private static final String[] PHONES_PROJECTION = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID,Phone.CONTACT_ID };
	
	/**
	 * Pairs a row's Json with its avatar, since the Bitmap is kept outside the Json the row
	 * displays.
	 */
	public class contact_info{
		public Json json=null;
		public Bitmap head=null;
	}
	/**
	 * Filled on the worker thread before the UI post, then read by index in update_view.
	 */
	private ArrayList<contact_info> contacts = new ArrayList<contact_info>();   //联系人
	/** Set when a contacts query is refused; its message is shown on the UI thread. */
	private boolean no_permission = false;
	
	@Override
	public void create(){
		layout(R.layout.app_list);
		set_text(R.id.title,MyApp.getResString(R.string.contact));
		hide(R.id.action);
		pullListView  = (PullToRefreshListView)find(R.id.pull_refresh_list);
		pullListView.setHeaderLoadingEmpty();
		pullListView.setFooterLoadingEmpty();
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		
		adaptor = new ListAdapter(pullListView.getRefreshableView(),MyApp.getResString(R.string.no_contact)){
			public void update_view(final BaseViewHolder h){;
				h.set_text(R.id.tv_text_1_1,h.str("name"));
				h.set_text(R.id.tv_text_1_2,h.str("desc"));

				h.set_text(R.id.tv_text_2_1,h.str("phone"));
				// The index i stored on the row picks the matching avatar from contacts.
				Pfile.image_show(h.image_view(R.id.img_1),contacts.get(h.num("i")).head);
				h.hide(R.id.tv_text_2_2);
			}
			// The result Json carries only name and phone; desc and the avatar are not returned.
			public void onclick(BaseViewHolder h){
				//点击以后将远：name，phone当数据传回各个页面的方法（startactivforresult）
				start_activity_set_result(true,Json.parse("name:"+h.str("name"),"phone:"+h.str("phone"))); 
			}
		};
		adaptor.list.setDivider(null);
		adaptor.list.setDividerHeight(5);
		  
		// The loading dialog stays up until the UI post has built the rows.
		dialog_loading(MyApp.getResString(R.string.getting));
		new Pthread(){
			public void run(){
				// The contacts are read on this thread, then the rows are posted to the UI thread,
				// the only one that touches the adaptor. Phone contacts are listed before SIM
				// contacts.
				getPhoneContacts();//得到手机通讯录联系人信息
				getSIMContacts();//得到SIM卡联系人信息
				MyApp.ui_handler.post(new Prunnable(){
					public void run(){
						if (no_permission)
							MyApp.toast(MyApp.getResString(R.string.no_open_contact_prmission));
						// Each contact becomes one row in list order; an empty contacts list
						// simply adds no rows.
						for(int i=0;i<contacts.size();i++){
							BaseViewHolder vh = new BaseViewHolder(R.layout.app_image_right_item,contacts.get(i).json);
							vh.set("i", i);
							adaptor.add(vh);
						}
						dialog_hide();
						adaptor.refresh();
					}
				});	
			}
		};
	}	
	
	/**
	 * Runs on the worker thread and appends one entry per phone row that has a number, with name
	 * and phone in its Json and a rounded photo or the default avatar.
	 */
	private void getPhoneContacts() {
		ContentResolver resolver = context.getContentResolver();
		try{
			// 获取手机联系人
			Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,PHONES_PROJECTION, null, null, null);		
			if (phoneCursor != null) {
				// Phone.CONTENT_URI has one row per phone number, so a contact with two numbers is
				// listed twice.
				while (phoneCursor.moveToNext()) {			
					//得到手机号码
					String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);				
					//当手机号码为空的或者为空字段 跳过当前循环
					if (TextUtils.isEmpty(phoneNumber))
						continue;			
					//得到联系人名称
					String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
					//得到联系人ID
					Long contactid = phoneCursor.getLong(PHONES_CONTACT_ID_INDEX);					
					//得到联系人头像ID	
					Long photoid = phoneCursor.getLong(PHONES_PHOTO_ID_INDEX);	
					
					//得到联系人头像Bitamp
					Bitmap contactPhoto = null;				
					//photoid 大于0 表示联系人有头像 如果没有给此人设置头像则给他一个默认的
					if(photoid > 0 ) {
						// With a photo id above 0 the avatar is read by contact id, decoded and
						// passed to Pfile.image_bitmap_round with 128.
						Uri uri =ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,contactid);
						InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri);
						contactPhoto = BitmapFactory.decodeStream(input);
						contactPhoto = Pfile.image_bitmap_round(contactPhoto, 128);
					}else {
						contactPhoto = MyApp.bitmap_user_avatar;
					}				
					contact_info c_i = new contact_info();
					c_i.json = Json.parse("name:"+contactName,"phone:"+phoneNumber);
					c_i.head = contactPhoto;
					contacts.add(c_i);
				}		
				phoneCursor.close();
			}
		}
		catch (Exception e)
		{
			// Any exception thrown while querying or reading sets this flag, and contacts added
			// before the failure stay in the list.
			no_permission = true;
		}
	}
	
	//得到手机SIM卡联系人人信息
	private void getSIMContacts() {
		ContentResolver resolver = context.getContentResolver();
		// 获取Sims卡联系人
		Uri uri = Uri.parse("content://icc/adn");
		try{
			Cursor phoneCursor = resolver.query(uri, PHONES_PROJECTION, null, null, null);
			if (phoneCursor != null) {
				while (phoneCursor.moveToNext()) {	
					//得到手机号码
					String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
					//当手机号码为空的或者为空字段 跳过当前循环
					if (TextUtils.isEmpty(phoneNumber))
						continue;			
					//得到联系人名称
					String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
					contact_info c_i = new contact_info();
					// desc is set to SIM only for these entries, and every SIM contact gets the
					// default avatar.
					c_i.json = Json.parse("name:"+contactName,"phone:"+phoneNumber,"desc:SIM");
					c_i.head = MyApp.bitmap_user_avatar;
					contacts.add(c_i);
				}			
				phoneCursor.close();
			}
		}
		catch (Exception e)
		{
			// As with the phone query, any exception here sets the flag, so a SIM failure alone
			// also shows the permission toast.
			no_permission = true;
		}
	}		
}
