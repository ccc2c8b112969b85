/*
 * Shows a bottom-anchored, screen-wide dialog with two tappable views and reports which one was
 * tapped. The constructor builds the dialog at once, so the Context in the weak reference must
 * still be alive at that point; show() only displays it. A tap on either view passes the matching
 * GenderType name and type to the listener, if one is set, and then dismisses the dialog.
 */
package com.weltaria.app.common.gender;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import com.weltaria.app.common.callback.GenderCallback;
import com.weltaria.app.common.constant.GenderType;
import com.weltaria.game.R;

import java.lang.ref.WeakReference;

public class GenderSelectDialog implements OnClickListener {

	private Dialog dialog;
	
	private WeakReference<Context> contextRef;
	
	private View manView;
	private View womanView;
	
	private GenderCallback listener;
	
	public GenderSelectDialog(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
        this.initDialog();
	}
	
	private void initDialog(){
		dialog = new Dialog(contextRef.get(), R.style.dialog);
        dialog.setCancelable(true);
        // The title feature must be requested before setContentView, because Android rejects
        // window feature requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_gender_select);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager m = (WindowManager) contextRef.get().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		m.getDefaultDisplay().getMetrics(metrics);  
        WindowManager.LayoutParams params = window.getAttributes();
        // Uses the full display width in pixels so the bottom-anchored dialog spans edge to edge;
        // setAttributes then applies the change to the window.
        params.width = metrics.widthPixels;
        window.setAttributes(params);
		
		manView = dialog.findViewById(R.id.ll_man);
		manView.setOnClickListener(this);
		womanView = dialog.findViewById(R.id.ll_woman);
		womanView.setOnClickListener(this);
	}
	
	public final void show() {
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		if (v == manView) {
			if(listener != null){
				listener.onGenderSelected(GenderType.MAN.getName(), GenderType.MAN.getType());
			}
			// Dismissal does not depend on a listener being set.
			dialog.dismiss();
		} else if (v == womanView) {
			if(listener != null){
				listener.onGenderSelected(GenderType.WOMAN.getName(), GenderType.WOMAN.getType());
			}
			dialog.dismiss();
		}
	}

	public void setListener(GenderCallback listener) {
		this.listener = listener;
	}
}
