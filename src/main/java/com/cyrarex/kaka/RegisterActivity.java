package com.cyrarex.kaka;

import android.os.Bundle;
import android.view.View;

/**
 * How to get an account: the app signs users in but does not create accounts, so this screen
 * only tells the two ways to register (by phone, on the web).
 */
public class RegisterActivity extends KakaLoadActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Page_Name = "Page_Register";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// The back button is the only control; registration itself happens outside the app.
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
