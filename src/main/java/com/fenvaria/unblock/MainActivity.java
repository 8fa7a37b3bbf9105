/*
 * Hosts the game and serves as the MainActivityInterface through which views reach settings,
 * storage, the player and the overlay stack. onCreate applies the stored theme, fetches the
 * repository and save manager from the app's Guice injector, inflates the layout and applies the
 * stored full-screen flag. It then adds a GameContainerView at index 0 of main_layout, loads the
 * player's current game into it, and starts an update check. Theme and full-screen changes are
 * written to AppSettings, and a theme change recreates the activity so onCreate applies it again.
 */
package com.fenvaria.unblock;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.b12n.android.AppLog;
import com.b12n.android.B12nActivity;
import com.b12n.android.OverlayStack;
import com.b12n.common.util.AppVersion;
import com.fenvaria.mammoth.model.UpdateResponse;
import com.fenvaria.unblock.game.core.GameInfo;
import com.fenvaria.unblock.game.repo.GameRepository;
import com.fenvaria.unblock.game.view.GameContainerView;
import com.fenvaria.unblock.util.concurrent.DefaultThreadPool;
import com.google.inject.Injector;

/**
 * The one screen: the game container under an overlay stack, for the one local player.
 */
public class MainActivity extends B12nActivity implements MainActivityInterface {
    /**
     * Field initializers run when the activity object is constructed, before onCreate, so the
     * injector is looked up that early.
     */
    private final Injector injector = App.getInstance().getInjector();
    private final AppSettings appSettings = injector.getInstance(AppSettings.class);
    /**
     * This fixed id is used for both getCurrentGame and getPlayerInfo, so both refer to the same
     * player.
     */
    private final PlayerInfo playerInfo = new PlayerInfo("local");
    private GameRepository gameRepository;
    private SaveDataManager saveDataManager;
    private OverlayStack overlayStack;
    private GameContainerView gameContainerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before any view is created.
        setTheme(appSettings.getTheme().getResid());
        super.onCreate(savedInstanceState);
        gameRepository = injector.getInstance(GameRepository.class);
        saveDataManager = injector.getInstance(SaveDataManager.class);
        setContentView(R.layout.activity_main);
        // findViewById only finds views after setContentView has inflated the layout, so this call
        // must come after it.
        overlayStack = findViewById(R.id.overlay_stack);
        // Applies the stored flag to the window, and also writes the same value back to settings.
        setFullScreen(appSettings.isFullScreen());

        gameContainerView = new GameContainerView(this, this);
        ((ViewGroup) findViewById(R.id.main_layout)).addView(gameContainerView, 0);
        gameContainerView.setGameInfo(saveDataManager.getCurrentGame(playerInfo));
        checkForUpdates();
    }

    @Override
    public void onBackPressed() {
        // The overlay stack gets the back press first. The default handling runs only when the
        // stack reports that it did not take the press.
        if (!overlayStack.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Asks the update service off the main thread and tells the player of a newer version; no
     * answer or an error only leaves a log line.
     */
    protected void checkForUpdates() {
        // Resolved on the calling thread before the task is queued, and declared final so the
        // anonymous Runnable can capture it.
        final ServiceClient serviceClient = injector.getInstance(ServiceClient.class);
        injector.getInstance(DefaultThreadPool.class).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final UpdateResponse response = serviceClient.checkForUpdates();
                    // Reads this package's versionName. A NameNotFoundException here, like any
                    // other failure in this block, ends up in the catch below.
                    final AppVersion ownVersion = AppVersion.fromString(
                            getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                    // Only a service version that compares greater than the installed one shows a
                    // message, so an equal or older version stays silent.
                    if (AppVersion.COMPARATOR.compare(AppVersion.fromString(response.getVersionName()), ownVersion) > 0) {
                        // A Toast has to be shown from the UI thread, so the message is posted
                        // there from the pool thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this,
                                        "Unblock It " + response.getVersionName() + " is available",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Catching Exception keeps every failure inside the task, so the only trace is
                    // a warning in the log.
                    AppLog.w("Update check failed", e);
                }
            }
        });
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public OverlayStack getOverlayStack() {
        return overlayStack;
    }

    @Override
    public GameRepository getGameRepository() {
        return gameRepository;
    }

    @Override
    public SaveDataManager getSaveDataManager() {
        return saveDataManager;
    }

    @Override
    public AppSettings getAppSettings() {
        return appSettings;
    }

    @Override
    public PlayerInfo getPlayerInfo() {
        return playerInfo;
    }

    @Override
    public void setGameInfo(GameInfo gameInfo) {
        overlayStack.popAllAbove(null);
        gameContainerView.setGameInfo(gameInfo);
    }

    @Override
    public UnblockTheme getCurrentTheme() {
        return appSettings.getTheme();
    }

    @Override
    public void switchTheme() {
        // Flips between LIGHT and DARK; any theme other than LIGHT becomes LIGHT.
        appSettings.setTheme(getCurrentTheme() == UnblockTheme.LIGHT ? UnblockTheme.DARK : UnblockTheme.LIGHT);
        // recreate runs onCreate again, where setTheme reads the value saved just above; views
        // that are already built would not pick up a new theme.
        recreate();
    }

    @Override
    public boolean isFullScreen() {
        return appSettings.isFullScreen();
    }

    @Override
    public void setFullScreen(boolean fullScreen) {
        appSettings.setFullScreen(fullScreen);
        // The setting is saved before this branch, whichever way it goes; FLAG_FULLSCREEN is then
        // added or cleared to match it.
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
