package com.valnotia.popstarlegend.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.weltaria.common.UserApp;
import com.weltaria.common.net.NetUserApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Test
    public void launcherStartsOnGameAppAndRestoresTheSavedUser() {
        NetUserApp app = NetUserApp.curApp();
        app.getUserProps().put("USERNAME", "star");
        app.saveUserInfo();
        app.getUserProps().clear();

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(GameAct.class.getName(), intent.getComponent().getClassName());
        GameAct act = Robolectric.buildActivity(GameAct.class, intent).setup().get();

        assertSame(GameApp.class, act.getApplication().getClass());
        assertSame(RuntimeEnvironment.getApplication(), UserApp.curApp());
        assertEquals("star", app.getUserProps().get("USERNAME"));
    }
}
