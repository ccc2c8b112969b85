/*
 * Shows an AlertDialog that lists share targets for apps found installed, and on a tap builds a
 * send Intent aimed at that app's activity. The constructor fills targets once through
 * buildTargets. show2 stores the context, text and image in fields that shareToTarget reads later,
 * so show2 must run first. Targets are told apart only by their label resource id, which also
 * picks the shape of the intent. ShareAdapter draws rows from the same list, so a row position is
 * an index into targets.
 */
package com.weltaria.common.share;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {

	/**
	 * Package and activity names are used as explicit components in shareToTarget.
	 */
	static final String SINA_PACKAGE = "com.sina.weibo";
	static final String SINA_EDIT_ACTIVITY = "com.sina.weibo.EditActivity";
	static final String WECHAT_PACKAGE = "com.tencent.mm";
	static final String WECHAT_SHARE_IMG_ACTIVITY = "com.tencent.mm.ui.tools.ShareImgUI";
	static final String WECHAT_TIMELINE_ACTIVITY = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
	static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	static final String FACEBOOK_SHARE_ACTIVITY = "com.facebook.katana.activity.composer.ImplicitShareIntentHandler";
	static final String TWITTER_PACKAGE = "com.twitter.android";
	static final String TWITTER_COMPOSER_ACTIVITY = "com.twitter.android.composer.TextFirstComposerActivity";

	/**
	 * The label ids also serve as keys: shareToTarget compares them to tell which target was
	 * picked.
	 */
	static final int SINA_LABEL_RES = R.string.share_sina;
	static final int SINA_ICON_RES = R.drawable.ssdk_oks_classic_sinaweibo;
	static final int WECHAT_LABEL_RES = R.string.share_wechat;
	static final int WECHAT_ICON_RES = R.drawable.ssdk_oks_classic_wechat;
	static final int MOMENTS_LABEL_RES = R.string.share_moments;
	static final int MOMENTS_ICON_RES = R.drawable.ssdk_oks_classic_wechatmoments;
	static final int FACEBOOK_LABEL_RES = R.string.share_facebook;
	static final int FACEBOOK_ICON_RES = R.drawable.ssdk_oks_classic_facebook;
	static final int TWITTER_LABEL_RES = R.string.share_twitter;
	static final int TWITTER_ICON_RES = R.drawable.ssdk_oks_classic_twitter;
	static final int MORE_LABEL_RES = R.string.share_more;
	static final int MORE_ICON_RES = R.drawable.logo_more;

	Uri shareImage;
	String shareText;
	/**
	 * Used only as a scratch holder while buildTargets fills the list.
	 */
	ShareTarget currentTarget;
	List<ShareTarget> targets;
	Context context;

	class ShareTarget {
		String packageName;
		String activityName;
		int labelRes;
		int iconRes;

		public String getPackageName() {
			return packageName;
		}

		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}

		public String getActivityName() {
			return activityName;
		}

		public void setActivityName(String activityName) {
			this.activityName = activityName;
		}

		public int getLabelRes() {
			return labelRes;
		}

		public void setLabelRes(int labelRes) {
			this.labelRes = labelRes;
		}

		public int getIconRes() {
			return iconRes;
		}

		public void setIconRes(int iconRes) {
			this.iconRes = iconRes;
		}

	}

	/**
	 * The installed checks run once here, so an app installed later shows up only in a new
	 * ShareDialog.
	 */
	public ShareDialog() {
		targets = new ArrayList<ShareTarget>();
		buildTargets();
	}

	public void show2(Context context, String shareText, Uri shareImage) {
		this.context = context;
		this.shareText = shareText;
		this.shareImage = shareImage;

		ShareAdapter adapter = new ShareAdapter(context, targets);
		DialogInterface.OnClickListener onDialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row position, which is also the index into targets.
				shareToTarget(which);
			}

		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.share_title).setNegativeButton(R.string.cancel, null).setAdapter(adapter, onDialogListener).show();

	}

	public void shareToTarget(int i) {
		Intent share = null;
		// Text-only ACTION_SEND is used when there is no image or the target is WeChat, More or
		// Facebook. For example, with an image and Sina chosen, the code falls through to the
		// ACTION_SEND_MULTIPLE branch.
		if (shareImage == null || WECHAT_LABEL_RES == targets.get(i).getLabelRes()
				|| MORE_LABEL_RES == targets.get(i).getLabelRes() || FACEBOOK_LABEL_RES == targets.get(i).getLabelRes()) {
			share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, shareText);
		} else {
			// Twitter gets a single ACTION_SEND with one stream Uri plus the text.
			if (TWITTER_LABEL_RES == targets.get(i).getLabelRes()) {
				share = new Intent();  
				share.setAction(Intent.ACTION_SEND);  
				share.setType("image/*");  
				share.putExtra(Intent.EXTRA_TEXT, shareText);  
				share.putExtra(Intent.EXTRA_STREAM, shareImage);  
			} else {
				// The remaining targets with an image get ACTION_SEND_MULTIPLE with a one-item Uri
				// list.
				share = new Intent(Intent.ACTION_SEND_MULTIPLE);
				share.setType("image/*");
				ArrayList<Uri> imageUris = new ArrayList<Uri>();
				imageUris.add(shareImage);
				if (MOMENTS_LABEL_RES == targets.get(i).getLabelRes()) {
					// Moments receives the text under the "Kdescription" extra instead of
					// EXTRA_TEXT.
					share.putExtra("Kdescription", shareText);
				} else {
					share.putExtra(Intent.EXTRA_TEXT, shareText);
				}
				share.putExtra(Intent.EXTRA_STREAM, imageUris);
			}
		}
		// The context may not be an Activity, and starting an activity from a non-Activity context
		// requires FLAG_ACTIVITY_NEW_TASK.
		share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The More target has no package or activity, so its intent stays implicit and the system
		// resolves any handler.
		if (MORE_LABEL_RES != targets.get(i).getLabelRes()) {
			try {
				try {
					// createPackageContext works here as an installed check: if the package is
					// absent, a toast is shown and nothing is started.
					context.createPackageContext(targets.get(i).getPackageName(), Context.CONTEXT_IGNORE_SECURITY);
				} catch (PackageManager.NameNotFoundException e) {
					UserApp.showToast(context, context.getString(R.string.no_app));
					return;
				}
				// The intent is pinned to the named activity. If that activity is missing, the
				// ActivityNotFoundException below shows the same toast.
				share.setComponent(new ComponentName(targets.get(i).getPackageName(), targets.get(i).getActivityName()));
				context.startActivity(share);
			} catch (ActivityNotFoundException e) {
				UserApp.showToast(context, context.getString(R.string.no_app));
			}
		} else {
			context.startActivity(share);
		}
	}

	/**
	 * Resulting order is WeChat, Moments (same WeChat package, timeline activity), Sina and
	 * Twitter, each only if installed, then More.
	 */
	public void buildTargets() {
		if (UserApp.checkInstallPkg(null, WECHAT_PACKAGE)) {
			currentTarget = new ShareTarget();
			currentTarget.setLabelRes(WECHAT_LABEL_RES);
			currentTarget.setIconRes(WECHAT_ICON_RES);
			currentTarget.setPackageName(WECHAT_PACKAGE);
			currentTarget.setActivityName(WECHAT_SHARE_IMG_ACTIVITY);
			targets.add(currentTarget);

			currentTarget = new ShareTarget();
			currentTarget.setLabelRes(MOMENTS_LABEL_RES);
			currentTarget.setIconRes(MOMENTS_ICON_RES);
			currentTarget.setPackageName(WECHAT_PACKAGE);
			currentTarget.setActivityName(WECHAT_TIMELINE_ACTIVITY);
			targets.add(currentTarget);
		}

		if (UserApp.checkInstallPkg(null, SINA_PACKAGE)) {
			currentTarget = new ShareTarget();
			currentTarget.setLabelRes(SINA_LABEL_RES);
			currentTarget.setIconRes(SINA_ICON_RES);
			currentTarget.setPackageName(SINA_PACKAGE);
			currentTarget.setActivityName(SINA_EDIT_ACTIVITY);
			targets.add(currentTarget);
		}

		if (UserApp.checkInstallPkg(null, TWITTER_PACKAGE)) {
			currentTarget = new ShareTarget();
			currentTarget.setLabelRes(TWITTER_LABEL_RES);
			currentTarget.setIconRes(TWITTER_ICON_RES);
			currentTarget.setPackageName(TWITTER_PACKAGE);
			currentTarget.setActivityName(TWITTER_COMPOSER_ACTIVITY);
			targets.add(currentTarget);
		}

		// More is always appended last, so the dialog never has an empty list.
		currentTarget = new ShareTarget();
		currentTarget.setLabelRes(MORE_LABEL_RES);
		currentTarget.setIconRes(MORE_ICON_RES);
		targets.add(currentTarget);
	}
	
	static class ShareAdapter extends ArrayAdapter<ShareTarget> {
		private List<ShareTarget> targets;
		private Context context;

		public ShareAdapter(Context context, List<ShareTarget> list) {
			// Resource id 0 is passed because getView builds every row itself.
			super(context, 0, list);
			this.context = context;
			this.targets = list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a fresh row on each call rather than reusing convertView.
			ShareTarget item  = targets.get(position);

			RelativeLayout itemView = new RelativeLayout(context);

			ImageView icon = new ImageView(context);
			// The icon size is 60 raw pixels, while the margins are converted from dp.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(60, 60);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.leftMargin = CommonUtil.dip2px(context, 20);
			lp.topMargin = CommonUtil.dip2px(context, 15);
			lp.bottomMargin = CommonUtil.dip2px(context, 15);

			int iconRes = item.getIconRes();
            String text = context.getString(item.getLabelRes());
		
			icon.setLayoutParams(lp);
			icon.setBackgroundResource(iconRes);
			// The drawable id doubles as the view id so the title's RIGHT_OF rule can refer to the
			// icon.
			icon.setId(iconRes);
			itemView.addView(icon, lp);

			TextView title = new TextView(context);
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp2.addRule(RelativeLayout.RIGHT_OF, icon.getId());
			lp2.addRule(RelativeLayout.CENTER_VERTICAL);
			lp2.leftMargin = CommonUtil.dip2px(context, 10);

			title.setLayoutParams(lp2);
			title.setTextColor(Color.parseColor("#333333"));
			// setTextSize without a unit takes scaled pixels, so this is 18sp.
			title.setTextSize(18);
			title.setText(text);
			itemView.addView(title, lp2);

			return itemView;
		}
	}


}
