/*
 * Drives PayManager.buyProduct against the UC SDK's scripted answers and StandInServer's pay order
 * query, then checks the row written to the orders table, the latest toast and getPayStatus. The
 * last test presses back on GameAct to reach the SDK's exit dialog. setUp starts a fresh server
 * and points NetUserApp at it. It also resets the shared SDK to unpaid before the activity is
 * built, so each test starts from the same SDK answer.
 */
package com.weltaria.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;

import com.valnotia.popstarlegend.uc.GameAct;
import com.weltaria.Wait;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.stubs.StandInServer;

import cn.uc.gamesdk.UCGameSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {

    private StandInServer server;
    private GameAct act;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0).start();
        NetUserApp.setServerAddr(server.getAddr());
        // defaultSdk returns one static instance, so a paid flag set by paidOrderKeepsTheTradeId
        // would otherwise carry into later tests.
        UCGameSdk.defaultSdk().setPaid(false);
        act = Robolectric.buildActivity(GameAct.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The order's row as {status, tradeId, productName}, or null. */
    private String[] order(String orderId) {
        Cursor c = PaySqliteHelper.getInstance(act).getReadableDatabase().rawQuery(
                "SELECT status, tradeId, productName FROM orders WHERE orderId = ?", new String[] { orderId });
        try {
            // A missing order gives null rather than an empty array, and the cursor is closed on
            // both paths.
            return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2) } : null;
        } finally {
            c.close();
        }
    }

    private boolean hasStatus(String orderId, int status) {
        String[] row = order(orderId);
        // Status is stored as a number but read with getString, so it is compared as text against
        // Integer.toString of the constant. A missing row counts as false, so Wait.until keeps
        // polling until the row exists.
        return row != null && row[0].equals(Integer.toString(status));
    }

    @Test
    public void unpaidOrderEndsFailedUnlessTheQuerySaysPaid() throws Exception {
        // With the SDK unpaid, pay posts event 8, and the server's query answers code 1 for
        // order-a because no setPaid call named it, so the order is expected to end failed.
        PayManager.getInstance().buyProduct("2", "order-a");
        Wait.until(() -> hasStatus("order-a", OrderRecord.STATUS_FAILED));
        assertEquals("300颗星星", order("order-a")[2]);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        // 4 here and 3 in paidOrderKeepsTheTradeId are the pay status values this test expects
        // after a failed and a successful purchase.
        assertEquals(4, PayManager.getInstance().getPayStatus());

        // For order-b only the server's answer changes, and the SDK still reports unpaid, so
        // reaching STATUS_PAID shows that the query result decides the outcome.
        server.setPaid("order-b");
        PayManager.getInstance().buyProduct("2", "order-b");
        Wait.until(() -> hasStatus("order-b", OrderRecord.STATUS_PAID));
    }

    @Test
    public void paidOrderKeepsTheTradeId() throws Exception {
        // With paid set, the SDK posts event 7 with a random TRADE_ID in the bundle's response
        // JSON, and the row's tradeId is expected to be non-empty.
        UCGameSdk.defaultSdk().setPaid(true);
        PayManager.getInstance().buyProduct("1", "order-c");
        Wait.until(() -> hasStatus("order-c", OrderRecord.STATUS_PAID));
        assertFalse(order("order-c")[1].isEmpty());
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(3, PayManager.getInstance().getPayStatus());
    }

    @Test
    public void unknownProductFailsWithoutAnOrderRow() {
        PayManager.getInstance().buyProduct("99", "order-d");
        // No Wait.until is used: idling the main looper runs the posted work, and an unknown
        // product is expected to be refused before any row is written.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(order("order-d"));
        assertEquals("警告,购买商品未配置,平台组程序员修改", ShadowToast.getTextOfLatestToast());
        assertEquals("去广告", PayManager.getInstance().getProductName("3"));
        // An unknown product id gives an empty name rather than null.
        assertEquals("", PayManager.getInstance().getProductName("99"));
    }

    @Test
    public void backKeyAsksToExitAndStayingKeepsTheGame() {
        // The SDK's exit dialog has leave as its positive button and stay as its negative button.
        // The negative button posts event 16, so after idling, the activity must still be running.
        act.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(act.isFinishing());
    }
}
