/*
 * Checks the game's dialogs and small helpers on a GameAct built fresh for each test. It covers
 * the gender picker's callback, the exit dialog's listener order, the share dialog's target list
 * and intents, section lookup in IniConfig, and the entries DebugLauncher adds to DebugMenu.
 * Results are read through Robolectric shadows (latest dialog, started activity, latest toast) or
 * through callbacks collected into lists.
 */
package com.weltaria.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnotia.popstarlegend.uc.GameAct;
import com.wedobest.common.act.ShowWebView;
import com.weltaria.app.common.gender.GenderSelectDialog;
import com.weltaria.common.ct.DebugMenu;
import com.weltaria.common.dialog.ExitDialog;
import com.weltaria.common.dialog.ExitDialogListener;
import com.weltaria.common.share.DebugLauncher;
import com.weltaria.common.share.IniConfig;
import com.weltaria.common.share.ShareDialog;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private Activity act;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(GameAct.class).setup().get();
    }

    @Test
    public void pickingManCallsBackWithItsNameAndTypeAndCloses() {
        List<Object> picked = new ArrayList<>();
        // The dialog receives the activity only through a WeakReference.
        GenderSelectDialog gender = new GenderSelectDialog(new WeakReference<>(act));
        gender.setListener((name, type) -> { picked.add(name); picked.add(type); });
        gender.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicking the man item must pass the name and then type 1 to the listener, in that order,
        // and dismiss the dialog.
        dialog.findViewById(com.weltaria.game.R.id.ll_man).performClick();
        assertEquals(List.of("男", 1), picked);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void exitDialogTellsStartAndStopAndRunsYes() {
        List<String> events = new ArrayList<>();
        ExitDialog dialog = new ExitDialog(act);
        dialog.setListener(new ExitDialogListener() {
            public void onDialogStart() { events.add("start"); }
            public void onDialogStop() { events.add("stop"); }
        });
        dialog.setPositiveListener(v -> events.add("yes"));
        dialog.show();
        // Both buttons are clicked. The expected list holds one yes from the positive listener and
        // one stop, with no separate event for the no button.
        dialog.findViewById(R.id.dbt_exit_submityes_btn).performClick();
        dialog.findViewById(R.id.dbt_exit_submitno_btn).performClick();
        // Idling runs any work posted to the main looper before the showing state and the events
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("start", "yes", "stop"), events);
    }

    @Test
    public void shareDialogListsInstalledTargetsAndSharesOrSaysTheAppIsGone() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Only this one package is installed, yet three rows are expected. Row 2 is the "more"
        // entry, and its label is the row's second child view.
        shadowOf(act.getPackageManager()).installPackage(wechat);

        ShareDialog share = new ShareDialog();
        share.show2(act, "看我的分数", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter targets = dialog.getListView().getAdapter();
        assertEquals(3, targets.getCount());
        RelativeLayout more = (RelativeLayout) targets.getView(2, null, dialog.getListView());
        assertEquals("更多", ((TextView) more.getChildAt(1)).getText().toString());

        // Clicking row 0 is expected to start the app's share activity by its class name, with the
        // text as EXTRA_TEXT.
        shadowOf(dialog).clickOnItem(0);
        Intent sent = shadowOf(act.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.getComponent().getClassName());
        assertEquals("看我的分数", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The package is removed after the list was built, and shareToTarget(1) is then expected
        // to show the not-installed toast instead of starting anything.
        shadowOf(act.getPackageManager()).removePackage("com.tencent.mm");
        share.shareToTarget(1);
        assertEquals("未安装该应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void iniConfigReadsValuesBySection() throws Exception {
        IniConfig ini = new IniConfig(new ByteArrayInputStream(
                "top=ignored\n[game]\nlevel=3\n\n[ads]\nenabled=1\n".getBytes("UTF-8")));
        assertEquals("3", ini.getValue("game", "level"));
        assertEquals("1", ini.getValue("ads", "enabled"));
        // A key that exists only in another section, or a section that does not exist at all,
        // gives null.
        assertNull(ini.getValue("game", "enabled"));
        assertNull(ini.getValue("shop", "level"));
    }

    @Test
    public void openDebugPagesAddsTheWebViewAndTraceLogEntries() {
        // Entries are read through the static DebugMenu.getEntries, not through the launcher
        // instance.
        new DebugLauncher().openDebugPages();
        List<String> entries = new ArrayList<>();
        for (DebugMenu.Entry entry : DebugMenu.getEntries()) {
            // Each entry becomes text of the form name=activity class, so one contains call checks
            // both parts.
            entries.add(entry.name + "=" + entry.activityName);
        }
        assertTrue(entries.contains("WebView=" + ShowWebView.class.getName()));
        assertTrue(entries.contains("TraceLog=com.weltaria.common.ct.TraceLogActivity"));
    }
}
