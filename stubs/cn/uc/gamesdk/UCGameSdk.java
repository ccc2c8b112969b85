package cn.uc.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the UC game SDK: no channel account and no payment. It answers through the registered
 * receivers' {@link Subscribe} methods (private ones too) on the main thread: init succeeds (1), pay is
 * unpaid (8) unless a test's own {@link #setPaid} call says paid (7, with a trade id), and exit asks in
 * a plain dialog: leave (15) or stay (16).
 */
public class UCGameSdk {

    private static final UCGameSdk sdk = new UCGameSdk();

    private final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<SDKEventReceiver>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean paid;

    public static UCGameSdk defaultSdk() {
        return sdk;
    }

    /** For tests only: whether the next payments are paid. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        if (!receivers.contains(receiver)) receivers.add(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        if (activity == null) throw new AliLackActivityException();
        post(1, null);
    }

    public void pay(Activity activity, SDKParams params) throws AliLackActivityException {
        if (activity == null) throw new AliLackActivityException();
        if (paid) {
            Bundle bundle = new Bundle();
            bundle.putString("response", "{\"TRADE_ID\":\"" + UUID.randomUUID() + "\"}");
            post(7, bundle);
        } else {
            post(8, "用户未支付: " + params.get("cp_order_id"));
        }
    }

    public void exit(Activity activity, SDKParams params) {
        new AlertDialog.Builder(activity).setMessage("退出游戏？")
                .setPositiveButton("退出", (dialog, which) -> post(15, "exit"))
                .setNegativeButton("继续游戏", (dialog, which) -> post(16, "cancel"))
                .show();
    }

    private void post(int event, Object data) {
        handler.post(() -> {
            for (SDKEventReceiver receiver : receivers) {
                for (Method method : receiver.getClass().getDeclaredMethods()) {
                    Subscribe subscribe = method.getAnnotation(Subscribe.class);
                    if (subscribe == null || subscribe.event() != event) continue;
                    method.setAccessible(true);
                    try {
                        method.invoke(receiver, method.getParameterCount() == 0 ? new Object[0] : new Object[] { data });
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
    }
}
