/*
 * Signs in and out through PasswordLoginTask, AutoLoginTask and LogoutManager against
 * StandInServer, which holds one user, star, with password secret. It then checks what NetUserApp
 * keeps: the user name, the LOGGEDIN and SAVEPWD props, and the saved name and password
 * preferences. The Result callback collects each outcome, and login() waits until success or
 * failure arrives. Further tests cover failover to a backup address when the main one refuses
 * connections, cache records that clear or drop tables in cache.db, logout ending the server
 * session, and refusal on an emulator fingerprint.
 */
package com.weltaria.common.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.valnotia.popstarlegend.uc.GameAct;
import com.weltaria.Wait;
import com.weltaria.common.ct.LoginCallback;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.utils.CryptUtil;
import com.weltaria.stubs.StandInServer;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * One object serves as both the login and the logout callback. done turns true once either
     * login outcome arrives, and the fields are volatile because Wait.until polls them from the
     * test.
     */
    static class Result implements LoginCallback, LogoutCallback {
        volatile Object success;
        volatile String failure;
        volatile boolean loggedOut;

        public void onLoginSuccess(Object result) { success = result; }
        public void onLoginFailed(String message) { failure = message; }
        public void onLogoutSuccess() { loggedOut = true; }
        boolean done() { return success != null || failure != null; }
    }

    private StandInServer server;
    private NetUserApp app;
    private Activity activity;
    /**
     * login() replaces this with a fresh Result, so the outcome of an earlier step cannot satisfy
     * the next wait.
     */
    private Result result = new Result();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0).start();
        server.addUser("star", "secret");
        app = NetUserApp.curApp();
        NetUserApp.setServerAddr(server.getAddr());
        activity = Robolectric.buildActivity(GameAct.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void login(String password, boolean savePassword) throws InterruptedException {
        result = new Result();
        PasswordLoginTask.login(activity, "star", password, "", savePassword, result);
        Wait.until(result::done);
    }

    /** The password goes in the request's body, not its url, which is logged. */
    private static void assertPasswordNotLogged() throws Exception {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The check uses the encrypted form because that is what the client sends. Any log
            // message containing it fails the test, and the message is shown.
            assertFalse(item.msg, item.msg.contains(CryptUtil.encrypt("secret")));
        }
    }

    @Test
    public void passwordLoginSignsOnAndKeepsThePasswordAsAsked() throws Exception {
        login("secret", false);
        assertNull(result.failure);
        assertEquals("star", app.getUserName());
        assertEquals("1", app.getUserPropValue("LOGGEDIN"));
        // Without savePassword the name is still kept for next time, but the password preference
        // is empty. The second login, with true, stores the encrypted password and sets SAVEPWD to
        // 1.
        assertEquals("star", app.getSharePrefParamValue("lastUserName", null));
        assertEquals("", app.getSharePrefParamValue("lastPassword", null));

        login("secret", true);
        assertEquals(CryptUtil.encrypt("secret"), app.getSharePrefParamValue("lastPassword", null));
        assertEquals("1", app.getUserPropValue("SAVEPWD"));
        assertPasswordNotLogged();
    }

    @Test
    public void wrongPasswordTellsTheServersError() throws Exception {
        login("wrong", true);
        // StandInServer answers a wrong password with only an error field. The failure callback is
        // expected to carry its text unchanged, and LOGGEDIN must stay 0.
        assertEquals("用户名或密码错误", result.failure);
        assertEquals("0", app.getUserPropValue("LOGGEDIN"));
    }

    @Test
    public void autoLoginSignsOnTheSavedUser() throws Exception {
        app.setSharePrefParamValue("lastUserName", "star");
        app.setSharePrefParamValue("lastPassword", CryptUtil.encrypt("secret"));
        // Auto login uses the saved name and encrypted password. LOGGEDIN reads 2 right after the
        // call returns and 1 once the sign-on succeeds.
        AutoLoginTask.callAutoLogin(result);
        assertEquals("2", app.getUserPropValue("LOGGEDIN"));
        Wait.until(result::done);
        assertNull(result.failure);
        assertEquals("star", app.getUserName());
        assertEquals("1", app.getUserPropValue("LOGGEDIN"));
        assertFalse(AutoLoginTask.isLoginRunning());
        assertPasswordNotLogged();
    }

    @Test
    public void autoLoginFailsOverToTheBackupServer() throws Exception {
        int deadPort;
        // Binding port 0 and closing the socket at once leaves a local port with nothing
        // listening, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        NetUserApp.setServerAddr("127.0.0.1:" + deadPort);
        // The backup list holds only the live server. After failover, getServerAddr must return
        // that address.
        NetUserApp.serverAddrList = server.getAddr();
        app.setSharePrefParamValue("lastUserName", "star");
        app.setSharePrefParamValue("lastPassword", CryptUtil.encrypt("secret"));
        AutoLoginTask.callAutoLogin(result);
        Wait.until(result::done);
        assertNull(result.failure);
        assertEquals(server.getAddr(), NetUserApp.getServerAddr());
    }

    @Test
    public void cacheRecordsClearOrDropTheirTables() throws Exception {
        // StandInServer returns every record whose ID is above the request's lastupid, taking 0
        // when none is sent, so both come back. Record 7 names scores with an empty PARAM2, and
        // record 8 names levels with droptable=YES.
        server.addCacheRecord(7, "TABLE", "scores", "");
        server.addCacheRecord(8, "TABLE", "levels", "droptable=YES");
        // The database is closed here and reopened after login, so the checks see what the client
        // wrote to cache.db.
        SQLiteDatabase db = app.openOrCreateDatabase("cache.db", Activity.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE scores (score INTEGER)");
        db.execSQL("INSERT INTO scores VALUES (100)");
        db.execSQL("CREATE TABLE levels (level INTEGER)");
        db.close();

        login("secret", true);

        db = app.openOrCreateDatabase("cache.db", Activity.MODE_PRIVATE, null);
        Cursor scores = db.rawQuery("SELECT COUNT(*) FROM scores", null);
        scores.moveToFirst();
        assertEquals(0, scores.getInt(0));
        scores.close();
        Cursor levels = db.rawQuery("SELECT name FROM sqlite_master WHERE name = 'levels'", null);
        assertEquals(0, levels.getCount());
        levels.close();
        db.close();
        // After records 7 and 8, the stored id is 8, the id of the last record returned.
        assertEquals("8", app.getSharePrefParamValue("lastCacheUpId", null));
    }

    @Test
    public void logoutEndsTheSessionOnTheServer() throws Exception {
        login("secret", true);
        // The first logout removes the session on the server. The second one finds no session, so
        // the server answers an error, and the toast is expected to carry that error text after
        // the client's prefix.
        LogoutManager.logout(activity, false, result);
        Wait.until(() -> result.loggedOut);

        LogoutManager.logout(activity, false, result);
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("注销出错-会话不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emulatorIsRefusedWhenCheckEmulatorIsOn() throws Exception {
        // With checkEmulator on and an emulator-style build fingerprint, login is expected to stop
        // on the device. Idling the looper is enough to show the refusal toast, and no outcome
        // reaches the callback.
        app.checkEmulator = true;
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        PasswordLoginTask.login(activity, "star", "secret", "", true, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("不支持的设备，无法登录", ShadowToast.getTextOfLatestToast());
        assertFalse(result.done());
    }
}
