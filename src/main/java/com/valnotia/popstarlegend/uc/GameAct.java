/*
 * Game activity that passes its lifecycle to the PayManager singleton: init on create, then
 * resume, pause and stop, with the back key sent to the exit flow.
 */
package com.valnotia.popstarlegend.uc;

import android.os.Bundle;

import com.weltaria.ad.PayManager;
import com.weltaria.common.UserApp;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GameAct extends Cocos2dxActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UserApp.curApp().isRestored();
		PayManager.getInstance().init(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PayManager.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PayManager.getInstance().pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		PayManager.getInstance().stop();
	}

	@Override
	public void onBackPressed() {
		// The super method is not called, so back never closes the activity directly;
		// PayManager.exit does that.
		PayManager.getInstance().exit(this);
	}

}
