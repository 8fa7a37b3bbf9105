/*
 * Removes the stored completion stats of each game it is given for the current player. It uses the
 * save data manager reached through its GameSelectionView.
 */
package com.fenvaria.unblock.game.view;

import com.b12n.common.util.Consumer;
import com.fenvaria.unblock.game.repo.GameId;

class ClearCompletionStatsConsumer implements Consumer<GameId> {
    final GameSelectionView gameSelectionView;

    ClearCompletionStatsConsumer(GameSelectionView gameSelectionView) {
        this.gameSelectionView = gameSelectionView;
    }

    @Override
    public void consume(GameId gameId) {
        gameSelectionView.mainActivityInterface.getSaveDataManager().clearGameCompletionStats(
                gameSelectionView.mainActivityInterface.getPlayerInfo(), gameId);
    }
}
