/*
 * MainActivity implements this by returning its own fields and itself, and by forwarding the
 * setters to its settings and views. getSupportFragmentManager is not declared in MainActivity, so
 * that class inherits it.
 */
package com.fenvaria.unblock;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

import com.b12n.android.OverlayStack;
import com.fenvaria.unblock.game.core.GameInfo;
import com.fenvaria.unblock.game.repo.GameRepository;

/**
 * What the views need of the activity that hosts them.
 */
public interface MainActivityInterface {
    Activity getActivity();
    OverlayStack getOverlayStack();
    GameRepository getGameRepository();
    SaveDataManager getSaveDataManager();
    AppSettings getAppSettings();
    PlayerInfo getPlayerInfo();
    void setGameInfo(GameInfo gameInfo);
    UnblockTheme getCurrentTheme();
    void switchTheme();
    boolean isFullScreen();
    void setFullScreen(boolean fullScreen);
    FragmentManager getSupportFragmentManager();
}
