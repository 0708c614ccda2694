/*
 * Shows the change-password screen full-screen without a title bar; its only behaviour is that
 * tapping the back layout closes the activity.
 */
package com.dorlevio.registration;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.ant.liao.R;
import com.dorlevio.tool.BaseActivity;

public class ChangeNewPassWord_Activity extends BaseActivity {
	LinearLayout  ln_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullNoTittle(this);
		setContentView(R.layout.activity_changenewpassword);
		ln_back=(LinearLayout)findViewById(com.dorlevio.youpinyouke.R.id.ln_back);
		ln_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				// Finishing returns to whichever activity started this one on the back stack.
				finish();
			}
		});
	}

}
