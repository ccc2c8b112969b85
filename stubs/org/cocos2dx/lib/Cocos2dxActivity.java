package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the Cocos2d-x engine's activity: a plain Activity. The engine itself (its GL view and
 * the native game) is not rebuilt; the game shell's code runs on this.
 */
public class Cocos2dxActivity extends Activity {
}
