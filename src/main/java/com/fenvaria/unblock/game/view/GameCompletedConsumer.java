/*
 * Marks each game it is given as completed in the save data for the current player. It reaches the
 * save data manager through the GameSelectionView it holds.
 */
package com.fenvaria.unblock.game.view;

import com.b12n.common.util.Consumer;
import com.fenvaria.unblock.game.repo.GameId;

class GameCompletedConsumer implements Consumer<GameId> {
    final GameSelectionView gameSelectionView;

    GameCompletedConsumer(GameSelectionView gameSelectionView) {
        this.gameSelectionView = gameSelectionView;
    }

    @Override
    public void consume(GameId gameId) {
        // Passes Integer.MAX_VALUE and true as the last two arguments.
        gameSelectionView.mainActivityInterface.getSaveDataManager().onGameCompleted(
                gameSelectionView.mainActivityInterface.getPlayerInfo(),
                gameId, Integer.MAX_VALUE, true);
    }
}
