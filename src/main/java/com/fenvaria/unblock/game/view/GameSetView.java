/*
 * Renders one page of the game selection pager: a set's title, previous and next arrows, a grid of
 * sixteen game buttons and panels for downloading the set. The constructor wires the arrows to the
 * pager callback, gives each button the GameId of its slot and draws each button's state from save
 * data. invalidateData reads that state and the download status again. When the set is not
 * available, the download panel sits over the grid until the download button starts a download.
 * After that, updateDownloadProgress keeps reading progress from the game repository and updating
 * the bar.
 */
package com.fenvaria.unblock.game.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.b12n.common.util.Func;
import com.fenvaria.unblock.MainActivityInterface;
import com.fenvaria.unblock.R;
import com.fenvaria.unblock.game.core.GameInfo;
import com.fenvaria.unblock.game.repo.GameId;
import com.fenvaria.unblock.game.repo.GameSetInfo;
import com.fenvaria.unblock.save.GameCompletionStats;
import com.google.common.collect.ImmutableList;

public class GameSetView extends FrameLayout {
    private final MainActivityInterface mainActivityInterface;
    private final GameSetInfo gameSetInfo;
    private final GameId currentGameId;
    private final FrameLayout downloadPanel;
    private final FrameLayout downloadProgressPanel;
    private final ProgressBar progressBar;
    private final ImmutableList<GameSelectionButton> gameSelectionButtons;

    public GameSetInfo getGameSetInfo() {
        return gameSetInfo;
    }

    public GameSetView(
            final Context context, final View parentView,
            final MainActivityInterface mainActivityInterface,
            final GameSetInfo gameSetInfo,
            final int position,
            int size,
            final GameId currentGameId,
            final Func<Integer, Void> pageSetter) {
        super(context);
        this.mainActivityInterface = mainActivityInterface;
        this.gameSetInfo = gameSetInfo;
        this.currentGameId = currentGameId;

        inflate(context, R.layout.game_set_view, this);
        downloadPanel = findViewById(R.id.download_panel);
        downloadProgressPanel = findViewById(R.id.download_progress_panel);
        progressBar = findViewById(R.id.progress_bar);
        ((TextView)findViewById(R.id.set_name_label)).setText(
                "Set " + gameSetInfo.getName());
        ImageButton prevSetButton = findViewById(R.id.prev_set_button);
        // The first page hides the previous arrow and the last page hides the next arrow, so with
        // a single set both are hidden. INVISIBLE, unlike GONE, keeps their space in the layout.
        prevSetButton.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        prevSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An invisible button gets no clicks, so on the first and last pages these
                // callbacks never receive a position outside the pager.
                pageSetter.call(position - 1);
            }
        });
        ImageButton nextSetButton = findViewById(R.id.next_set_button);
        nextSetButton.setVisibility(position == size - 1 ? View.INVISIBLE : View.VISIBLE);
        nextSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageSetter.call(position + 1);
            }
        });

        // Order matters: index i in this list is game number i + 1 of the set.
        ImmutableList.Builder<GameSelectionButton> builder = ImmutableList.builder();
        builder
                .add(findViewById(R.id.game_selection_button_1))
                .add(findViewById(R.id.game_selection_button_2))
                .add(findViewById(R.id.game_selection_button_3))
                .add(findViewById(R.id.game_selection_button_4))
                .add(findViewById(R.id.game_selection_button_5))
                .add(findViewById(R.id.game_selection_button_6))
                .add(findViewById(R.id.game_selection_button_7))
                .add(findViewById(R.id.game_selection_button_8))
                .add(findViewById(R.id.game_selection_button_9))
                .add(findViewById(R.id.game_selection_button_10))
                .add(findViewById(R.id.game_selection_button_11))
                .add(findViewById(R.id.game_selection_button_12))
                .add(findViewById(R.id.game_selection_button_13))
                .add(findViewById(R.id.game_selection_button_14))
                .add(findViewById(R.id.game_selection_button_15))
                .add(findViewById(R.id.game_selection_button_16));
        gameSelectionButtons = builder.build();
        for (int i = 0; i < gameSelectionButtons.size(); i++) {
            GameSelectionButton button = gameSelectionButtons.get(i);
            // Game numbers are 1-based: the first button gets game 1 and the sixteenth gets game
            // 16.
            final GameId gameId = new GameId(gameSetInfo.getName(), i + 1);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Choosing a button only hands the game's id to the activity interface.
                    mainActivityInterface.setGameInfo(new GameInfo().setId(gameId.getId()));
                }
            });
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press marks the game solved, or unsolved again.
                    ((GameSelectionView) parentView).toggleGameCompleteness(gameId.getPositionInSet());
                    return true;
                }
            });
        }

        // Draws the buttons once at construction. invalidateData repeats this after save data
        // changes.
        updateGameSelectionButtons();

        // Swallows clicks so they don't reach the buttons underneath.
        View.OnClickListener consumeEventListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        };
        downloadPanel.setOnClickListener(consumeEventListener);
        downloadProgressPanel.setOnClickListener(consumeEventListener);

        findViewById(R.id.download_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panels swap at once and polling begins. updateDownloadProgress then decides,
                // from the repository's progress, which panel stays.
                mainActivityInterface.getGameRepository().initiateGameSetDownload(gameSetInfo.getName());
                downloadPanel.setVisibility(GONE);
                downloadProgressPanel.setVisibility(VISIBLE);
                updateDownloadProgress();
            }
        });

        initDownloadPanels();
    }

    public void invalidateData() {
        updateGameSelectionButtons();
        initDownloadPanels();
    }

    protected void updateGameSelectionButtons() {
        for (int i = 0; i < gameSelectionButtons.size(); i++) {
            GameSelectionButton button = gameSelectionButtons.get(i);
            final GameId gameId = new GameId(gameSetInfo.getName(), i + 1);
            // Makes one save data lookup per button, so a refresh costs sixteen lookups.
            GameCompletionStats gameCompletionStats = mainActivityInterface
                    .getSaveDataManager().getGameCompletionStats(
                            mainActivityInterface.getPlayerInfo(), gameId);
            // A game with stored stats gets position 0 and its hint flag. A game without stats
            // shows its 1-based number and no hint; for example, slot index 4 with no stats shows
            // 5.
            if (gameCompletionStats != null) {
                button.setPositionInSet(0);
                button.setHintUsed(gameCompletionStats.isHintUsed());
            } else {
                button.setPositionInSet(i + 1);
                button.setHintUsed(false);
            }
            // Marks the button for the game this selection screen was opened from.
            button.setCurrent(currentGameId.equals(gameId));
        }
    }

    protected void initDownloadPanels() {
        // For a set that is not available, progress -1 shows the download panel. Any other value
        // shows the progress panel and resumes polling, so a page rebuilt during a download picks
        // the bar up again.
        if (!mainActivityInterface.getGameRepository().isGameSetAvailable(gameSetInfo.getName())) {
            int progress = mainActivityInterface.getGameRepository().getGameSetDownloadProgress(gameSetInfo.getName());
            if (progress == -1) {
                downloadPanel.setVisibility(VISIBLE);
            } else {
                downloadProgressPanel.setVisibility(VISIBLE);
                updateDownloadProgress();
            }
        } else {
            downloadPanel.setVisibility(GONE);
            downloadProgressPanel.setVisibility(GONE);
        }
    }

    // Polls the download progress every 100 ms until it fails or finishes.
    protected void updateDownloadProgress() {
        int progress = mainActivityInterface.getGameRepository().getGameSetDownloadProgress(gameSetInfo.getName());
        // Progress -1 brings the download panel back so the download can be started again. 100
        // only hides the progress panel. Any other value updates the bar and schedules another
        // read on the main thread.
        if (progress == -1) {
            downloadProgressPanel.setVisibility(GONE);
            downloadPanel.setVisibility(VISIBLE);
        } else if (progress == 100) {
            downloadProgressPanel.setVisibility(GONE);
        } else {
            progressBar.setProgress(progress);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateDownloadProgress();
                }
            }, 100);
        }
    }
}
