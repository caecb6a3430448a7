/*
 * Shows the user-use protocol screen from its layout. Its only behaviour is a back image that
 * finishes the activity, plus the event-bus opt-in returned to BaseActivity.
 */
package com.pelrinor.weloopbtsmartdevice.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obvelio.fundo.activity.BaseActivity;
import com.jinyichen.healthday.R;

public class UserUseProtocolActivity extends BaseActivity {
	private ImageView back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_use_protocol);
		back=(ImageView) this.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected boolean useEventBus() {
		return true;
	}
}
