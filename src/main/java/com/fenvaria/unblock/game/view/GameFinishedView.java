/*
 * Overlay shown when a puzzle is solved, offering either the next puzzle or, when none is left, a
 * way to pick more. The next button runs the listener the caller passes in. For any status other
 * than MORE_GAMES_AVAILABLE, the message changes and the next button is hidden. Only
 * MORE_GAMES_DOWNLOADABLE reveals the download button, which opens game selection at the first
 * game of the player's default set for the current difficulty.
 */
package com.fenvaria.unblock.game.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.b12n.android.AppLog;
import com.fenvaria.unblock.MainActivityInterface;
import com.fenvaria.unblock.R;
import com.fenvaria.unblock.game.repo.Difficulty;
import com.fenvaria.unblock.game.repo.GameId;

public class GameFinishedView extends FrameLayout {
    public enum Status { MORE_GAMES_AVAILABLE, MORE_GAMES_DOWNLOADABLE, ALL_GAMES_COMPLETED }

    public GameFinishedView(Context context, final MainActivityInterface mainActivityInterface, final Difficulty currentDifficulty, OnClickListener onClickListener, Status status) {
        super(context);

        inflate(context, R.layout.game_finished, this);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swallow clicks so they do not reach the views below.
            }
        });

        Button nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(onClickListener);

        Button downloadButton = findViewById(R.id.download_button);
        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default set is looked up at click time, using the current player and the
                // difficulty passed to the constructor.
                String defaultGameSet = mainActivityInterface.getSaveDataManager()
                        .getDefaultSetByDifficulty(
                                mainActivityInterface.getPlayerInfo(),
                                currentDifficulty);
                AppLog.i("Open GameSelectionView");
                // Position 1 is the first game of that set.
                mainActivityInterface.getOverlayStack().push(
                        new GameSelectionView(GameFinishedView.this.getContext(), mainActivityInterface,
                                new GameId(defaultGameSet, 1)));
            }
        });

        TextView messageLabel = findViewById(R.id.message_label);
        if (status != Status.MORE_GAMES_AVAILABLE) {
            messageLabel.setText("YOU HAVE SOLVED\nALL PUZZLES!");
            nextButton.setVisibility(View.GONE);
            if (status == Status.MORE_GAMES_DOWNLOADABLE) {
                downloadButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
