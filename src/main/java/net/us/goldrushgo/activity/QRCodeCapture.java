package net.us.goldrushgo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.rentenix.Str;

import net.us.goldrushgo.common.MyApp;

/**
 * Stand-in for the QR scanner (the camera is a device): the scanned text is typed. With friend_add it goes to UserInfoData as a friend's inviter id; a web address
 * opens in Web; any other text is shown.
 */
public class QRCodeCapture extends Activity {
	private EditText et_code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		et_code = new EditText(this);
		et_code.setHint("Scanned code");
		Button btn = new Button(this);
		btn.setText("OK");
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scanned(et_code.getText().toString().trim());
			}
		});
		layout.addView(et_code);
		layout.addView(btn);
		setContentView(layout);
	}

	private void scanned(String text) {
		Intent it = null;
		if ("true".equals(getIntent().getStringExtra("friend_add"))) {
			it = new Intent(this, UserInfoData.class);
			it.putExtra("type", "friend");
			it.putExtra("body", text);
		} else if (text.startsWith("http://") || text.startsWith("https://")) {
			it = new Intent(this, Web.class);
			it.putExtra("web_url", text);
		} else if (!Str.isEmpty(text)) {
			MyApp.toast(text);
		}
		if (it != null)
			startActivity(it);
		finish();
	}
}
