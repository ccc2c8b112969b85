package com.weltaria.game;

import com.weltaria.common.net.NetUserApp;

/**
 * 游戏的 Application
 */
public class GameApp extends NetUserApp {
}
