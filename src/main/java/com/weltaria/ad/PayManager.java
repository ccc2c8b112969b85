/*
 * Connects the game's purchases to the UC game SDK. init keeps the activity, registers the event
 * receiver and starts the SDK. buyProduct(productId, orderId) finds the product's index in
 * ProductConfig, stores the order in SQLite and starts payment on the UI thread. SDK events then
 * reach the receiver: success reports the trade id, failure queries the order's status, and exit
 * success ends the process. The last orderID, the product index and initContext are shared between
 * calls, so init must run before buyProduct.
 */
package com.weltaria.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.LoginCallback;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.game.R;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class PayManager extends PayManagerTemplate {
	private static final int PayPause = 0;

	private static final int PayResume = 1;

	private static final int PayExit = -2;

	private static final int PayStop = -1;

	/**
	 * Index into the ProductConfig arrays for the current purchase, or -1 when the product id was
	 * not found.
	 */
	private int mPayProductIdx = -1;

	private Context initContext;

	private static PayManager payManager;

	private final String TAG = "DBT-PayManager";

	/**
	 * Order id of the latest buyProduct call; every callback reports against this value, so a new
	 * purchase replaces it.
	 */
	private String orderID;

	private SDKEventReceiver receiver = new SDKEventReceiver() {

		/**
		 * 初始化成功回调
		 */
		@Subscribe(event = 1)
		private void onInitSucc() {
			log(">> 初始化成功");
		}

		/**
		 * 初始化失败回调
		 */
		@Subscribe(event = 2)
		private void onInitFailed(String data) {
			log("初始化失败:" + data);
		}

		/**
		 * 支付成功回调
		 */
		@Subscribe(event = 7)
		private void onPaySucc(Bundle bundle) {
			log("此处为支付成功回调: callback data = " + bundle.getString("response"));
			String responsestr = bundle.getString("response");
			try {
				JSONParser jsonParser = new JSONParser();
				// If TRADE_ID is present it becomes the platform trade id, otherwise an empty
				// string is passed; on a ParseException neither platSucceed nor payFailed is
				// called.
				JSONObject jsonObject = (JSONObject) jsonParser
						.parse(responsestr);
				String order_id = "";
				if (jsonObject.containsKey("TRADE_ID")) {
					order_id = TypeUtil.objToString(jsonObject.get("TRADE_ID"));
				}
				platSucceed(orderID, order_id);
				bundle.putString("result", "00");
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		/**
		 * 支付失败回调
		 */
		@Subscribe(event = 8)
		private void onPayFail(String data) {
			log("支付失败:" + data);
			// 查询定单支付状态
			PaymentQueryIn in = new PaymentQueryIn();
			in.setAppId(0);
			in.setOrderNos(orderID);
			PayQueryTask task = new PayQueryTask(mContext,
					new PayQueryCallback() {

						@Override
						public void onResultSuccess(String resCode, String resMsg) {
							log("支付成功");
							platSucceed(orderID, "");
						}

						@Override
						public void onResultFail(String resCode, String resMsg) {
							log("支付失败");
							payFailed(orderID, "支付失败", true);
						}

						@Override
						public void onResultError(String exception) {
							log("支付异常");
						}
					});
			task.execute(in);
		}

		

		/**
		 * 退出成功事件回调
		 */
		@Subscribe(event = 15)
		private void onExit(String data) {
			log("退出阿里支付");
			// Unregistering first stops further events from reaching this receiver while the
			// activity finishes and the process is killed.
			UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
			((Activity) initContext).finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}

		/**
		 * 退出取消回调
		 */
		@Subscribe(event = 16)
		private void onExitCanceled(String data) {
			log(">> 继续游戏");
		}
	};

	private void initpay() {
		UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);

		ParamInfo gameParamInfo = new ParamInfo();

		int cpId = 0;
		try {
			// If the configured id is not a decimal integer, parseInt throws, a toast is shown and
			// the game id stays 0; initialization continues with it.
			cpId = Integer.parseInt("YOUR_GAME_ID");
		} catch (Exception e) {
			mainToast("阿里支付填写ID异常!!!!");
		}

		gameParamInfo.setGameId(cpId);

		gameParamInfo.setOrientation(UCOrientation.PORTRAIT);

		SDKParams sdkParams = new SDKParams();
		sdkParams.put("gameParams", gameParamInfo);

		try {
			UCGameSdk.defaultSdk().initSdk((Activity) initContext, sdkParams);
		} catch (AliLackActivityException e) {
		}
	}

	/**
	 * Only PayExit does any work here: SDK exit, or, if that throws, finishing the activity and
	 * unregistering the receiver. Resume, pause and stop reach the default branch.
	 */
	private void payActivityChange(int type) {

		switch (type) {
		case PayExit:
			try {
				UCGameSdk.defaultSdk().exit((Activity) initContext,null);
			} catch (Exception e) {
				((Activity) initContext).finish();
				UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
			}
			break;

		default:
			break;
		}
	}

	

	/**
	 * Creates the single instance on the first call and returns the same one afterwards.
	 */
	public static PayManager getInstance() {
		if (payManager == null)
			payManager = new PayManager();
		return payManager;
	}

	@Override
	public void init(Context context) {
		// Passes true, but isPort is not read; initpay always sets PORTRAIT.
		init(context, true);
	}

	@Override
	public void init(Context context, boolean isPort) {
		super.init(context);
		// This context must be an Activity, since it is cast for SDK init, payment and exit.
		this.initContext = context;
		log("payManager init....");
		initpay();
	}

	

	@Override
	public String buyProduct(String productId) {
		// This overload sets status 1 and then 4 and returns an empty string without calling the
		// SDK.
		this.setPayStatus(1);
		this.setPayStatus(4);
		mainToast("支付方式已弃用，请游戏开发同学换成新的调用方式");
		return "";
	}

	/**
	 * 此处为真实计费接口，也就是用户消费
	 */
	@Override
	public void buyProduct(String productId, final String orderId) {
		this.orderID = orderId;
		this.setPayStatus(1);
		// For example, if productId is the third entry of ProductConfig.productIds this gives 2;
		// -1 fails the order before anything is stored.
		mPayProductIdx = this.getProductNo(productId);
		if (mPayProductIdx < 0) {
			this.payFailed(orderId, "警告,购买商品未配置,平台组程序员修改", false);
			return;
		}
		newOrderInsertDB(orderId);
		((Activity) initContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// mPayProductIdx is read when the runnable runs, not when it was posted.
				setPayStatus(2);
				String productCode = "";
				String productName = "";
				String productDescription = "";
				String productPrice = "";

				// If any of the four config arrays is too short for the index, a toast is shown
				// and the SDK is not called, though the order was already stored.
				try {
					productCode = ProductConfig.productIds[mPayProductIdx];
					productName = ProductConfig.productNames[mPayProductIdx];
					productDescription = ProductConfig.productDescriptions[mPayProductIdx];
					productPrice = ProductConfig.productPrices[mPayProductIdx];
				} catch (Exception e) {
					mainToast("警告,购买项配置错误!!!");
					return;
				}

				SDKParams sdkParams = new SDKParams();
				sdkParams.put("app_name", initContext.getResources()
						.getString(R.string.app_name));
				sdkParams.put("product_name", productName);
				sdkParams.put("order_amount", productPrice);
				sdkParams
						.put("notify_url",
								"http://pay.payserver.example/PayServer/pay/callbackAli.do");
				sdkParams
						.put("attach_info", productDescription);
				sdkParams.put("cp_order_id", orderId);
				sdkParams.put("attach_info",
						UserApp.getAppSecret(mContext));

				// If pay throws, the error is logged and the order is failed; otherwise the result
				// arrives later as event 7 or 8 in the receiver.
				try {
					UCGameSdk.defaultSdk().pay((Activity) initContext, sdkParams);
				} catch (Exception e) {
					UserApp.LogE(PayManager.class.getName(), e.getMessage());
					payFailed(orderId, "支付失败", true);
				}
			}
		});

	}

	@Override
	public int getMarketType() {
		return 9;
	}

	/**
	 * Resume, pause and stop call the template first, then pass codes that payActivityChange
	 * ignores.
	 */
	@Override
	public void resume() {
		super.resume();
		payActivityChange(PayResume);
	}

	@Override
	public void pause() {
		super.pause();
		payActivityChange(PayPause);
	}

	@Override
	public void stop() {
		super.stop();
		payActivityChange(PayStop);
	}

	@Override
	public void exit(Context context) {
		log("payManager exit....");
		// The context given here replaces the one from init, so SDK exit and any later finish use
		// the calling activity.
		this.initContext = context;

		try {
			// Normally the SDK takes over and reports event 15 or 16; only if exit throws does
			// this method close the activity and end the process.
			UCGameSdk.defaultSdk().exit((Activity) initContext,null);
		} catch (Exception e) {
			UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
			((Activity) this.initContext).finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}

	public int getProductNo(String productId) {

		// Linear search with equals; the first match wins, so a duplicate id maps to its lowest
		// index.
		for (int i = 0; i < ProductConfig.productIds.length; ++i) {
			if (ProductConfig.productIds[i].equals(productId))
				return i;
		}
		return -1;
	}

	@Override
	public String getProductName(String gameNo) {
		String name = "";
		int productIdx = getProductNo(gameNo);
		// Returns an empty name when the id is unknown or productNames is shorter than productIds.
		if (productIdx >= 0 && productIdx < ProductConfig.productNames.length) {
			name = ProductConfig.productNames[productIdx];
		}

		return name;
	}

	/**
	 * 记录新订单到数据库
	 * 
	 * @param orderId
	 */
	private void newOrderInsertDB(String orderId) {

		// Depends on mPayProductIdx having been set by buyProduct; the trade id stays empty until
		// payment reports one.
		OrderRecord record = new OrderRecord();
		record.orderId = orderId;
		record.tradeId = "";
		record.productId = ProductConfig.productIds[mPayProductIdx];
		record.productName = ProductConfig.productNames[mPayProductIdx];
		record.price = (float) TypeUtil.parseDouble(ProductConfig.productPrices[mPayProductIdx], 0.0);
		PaySqliteHelper.getInstance(mContext).insertOrder(record);
	}

	public void mainToast(final String msg) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			// Posts to the UI thread of mContext, which must be an Activity, so SDK callbacks on
			// other threads can show toasts.
			public void run() {
				UserApp.showToast(msg);
			}
		});
	}

	protected void log(String msg) {
		UserApp.LogD(TAG, msg);
	}

	@Override
	public void thirdUserLogin(LoginCallback callback) {
		
	}

	@Override
	public String getPlatKey() {
		return "";
	}
}
