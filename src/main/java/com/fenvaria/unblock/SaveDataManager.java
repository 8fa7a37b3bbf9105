/*
 * Tracks each player's puzzle progress and the game currently in play, loading both from JSON
 * files in app-private storage and writing them back. All players' progress is read once in the
 * constructor and then changed in memory. Every change to completion stats rewrites the whole save
 * file. The current game is read lazily on first request, and a computed default replaces it when
 * the stored id is not available. The navigation methods walk the repository's game order,
 * wrapping back to the start, to pick the next game or a set to offer.
 */
package com.fenvaria.unblock;

import android.content.Context;

import com.b12n.android.AppLog;
import com.b12n.common.util.Maps;
import com.b12n.common.util.Provider;
import com.fenvaria.unblock.game.core.GameInfo;
import com.fenvaria.unblock.game.repo.Difficulty;
import com.fenvaria.unblock.game.repo.GameId;
import com.fenvaria.unblock.game.repo.GameRepository;
import com.fenvaria.unblock.game.repo.GameSetInfo;
import com.fenvaria.unblock.save.GameCompletionStats;
import com.fenvaria.unblock.save.PlayerData;
import com.fenvaria.unblock.save.SaveData;
import com.fenvaria.unblock.util.JsonFileLoader;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton scope matters because saveData and currentGame are cached in memory, so two instances
 * would each write their own copy over the same files.
 */
@Singleton
public class SaveDataManager {
    private static final String SAVE_FILE = "save.json";
    private static final String CURRENT_GAME_FILE = "current_game.json";

    private final GameRepository gameRepository;
    private final JsonFileLoader jsonFileLoader;
    private final Gson gson;
    /**
     * Single in-memory copy of every player's progress; methods change it in place and persist it
     * whole through save.
     */
    private final SaveData saveData;
    /**
     * Null means not yet loaded (or cleared); getCurrentGame fills it on demand.
     */
    private GameInfo currentGame = null;

    @Inject
    public SaveDataManager(GameRepository gameRepository,
                           JsonFileLoader jsonFileLoader,
                           Gson gson) {
        this.gameRepository = gameRepository;
        this.jsonFileLoader = jsonFileLoader;
        this.gson = gson;
        // A new empty SaveData is passed as the default for the load.
        this.saveData = jsonFileLoader.loadFile(SAVE_FILE, SaveData.class, new SaveData());
    }

    public void onPlayerChanged(PlayerInfo oldPlayer, PlayerInfo newPlayer) {}

    public GameInfo getCurrentGame(PlayerInfo currentPlayer) {
        // After setCurrentGame(null) the cache is empty again, so the next call rereads the
        // now-empty file.
        if (currentGame == null) {
            Provider<GameInfo> defaultValueProvider = new Provider<GameInfo>() {
                @Override
                public GameInfo get() {
                    GameInfo game;
                    try {
                        // Starting from A-0 makes the search begin with whatever the repository
                        // orders after it.
                        GameId currentGameId = getNextAvailableAndUncompletedGame(currentPlayer, new GameId("A", 0));
                        game = new GameInfo().setId(currentGameId.getId());
                    } catch (NoMoreGameException ex) {
                        // Used when every game is completed or unavailable.
                        game = new GameInfo().setId("A-1");
                    }
                    return game;
                }
            };
            currentGame = jsonFileLoader.loadFile(CURRENT_GAME_FILE, GameInfo.class, defaultValueProvider);
            // A stored id that is no longer available is swapped for the default, but the swap is
            // not written back to disk here.
            if (!gameRepository.isGameAvailable(currentGame.getId())) {
                currentGame = defaultValueProvider.get();
            }
        }
        return currentGame;
    }

    public void setCurrentGame(GameInfo currentGame) {
        this.currentGame = currentGame;
        if (currentGame == null) {
            // Clearing writes an empty file rather than deleting it.
            saveBytes(new byte[0], CURRENT_GAME_FILE);
        } else {
            save(currentGame, CURRENT_GAME_FILE);
        }
    }

    public void onGameCompleted(PlayerInfo playerInfo, String gameId, int turns, boolean hintUsed) {
        onGameCompleted(playerInfo, new GameId(gameId), turns, hintUsed);
    }

    public void onGameCompleted(PlayerInfo playerInfo, GameId gameId, int turns, boolean hintUsed) {
        PlayerData playerData = getPlayerData(playerInfo);
        if (playerData.getCompletedGames() == null) {
            playerData.setCompletedGames(new HashMap<String, GameCompletionStats>());
        }
        GameCompletionStats existingStats = playerData.getCompletedGames().get(gameId.getId());
        if (existingStats == null) {
            GameCompletionStats newStats = new GameCompletionStats()
                    .setTurns(turns)
                    .setHintUsed(hintUsed);
            playerData.getCompletedGames().put(gameId.getId(), newStats);
        } else {
            // Keeps the best record: fewest turns, and hintUsed stays true only if every
            // completion used a hint. For example, stored 12 turns with a hint plus a new 15 turns
            // without gives 12 turns, hintUsed false.
            existingStats.setTurns(Math.min(turns, existingStats.getTurns()));
            existingStats.setHintUsed(hintUsed && existingStats.isHintUsed());
        }
        // Persist changes
        save(saveData, SAVE_FILE);
    }

    public GameCompletionStats getGameCompletionStats(PlayerInfo playerInfo, String gameId) {
        return getGameCompletionStats(playerInfo, new GameId(gameId));
    }

    public GameCompletionStats getGameCompletionStats(PlayerInfo playerInfo, GameId gameId) {
        PlayerData playerData = getPlayerData(playerInfo);
        // A missing map and a missing entry both read as not completed.
        if (playerData.getCompletedGames() == null) return null;
        return playerData.getCompletedGames().get(gameId.getId());
    }

    public boolean isGameCompleted(PlayerInfo playerInfo, String gameId) {
        return isGameCompleted(playerInfo, new GameId(gameId));
    }

    public boolean isGameCompleted(PlayerInfo playerInfo, GameId gameId) {
        return getGameCompletionStats(playerInfo, gameId) != null;
    }

    public void clearGameCompletionStats(PlayerInfo playerInfo, GameId gameId) {
        PlayerData playerData = getPlayerData(playerInfo);
        // With no map there is nothing to remove, so the method returns without writing the file.
        if (playerData.getCompletedGames() == null) return;
        playerData.getCompletedGames().remove(gameId.getId());
        // Persist changes
        save(saveData, SAVE_FILE);
    }

    public GameId getNextAvailableAndUncompletedGame(PlayerInfo playerInfo, String gameId) throws NoMoreGameException {
        return getNextAvailableAndUncompletedGame(playerInfo, new GameId(gameId));
    }

    /**
     * Scans forward from the game after gameId to the end of the order, then wraps from A-1 up to
     * gameId, returning the first uncompleted, available game. gameId itself is never a candidate.
     * The exception's flag tells whether some uncompleted game was skipped only for being
     * unavailable.
     */
    public GameId getNextAvailableAndUncompletedGame(PlayerInfo playerInfo, GameId gameId) throws NoMoreGameException {
        boolean unavailableGameFound = false;
        GameId nextGame = gameRepository.getNextGame(gameId);
        while (nextGame != null) {
            if (!isGameCompleted(playerInfo, nextGame)) {
                if (gameRepository.isGameAvailable(nextGame)) {
                    return nextGame;
                } else {
                    unavailableGameFound = true;
                }
            }
            nextGame = gameRepository.getNextGame(nextGame);
        }

        nextGame = new GameId("A", 1);
        // Stopping at gameId keeps the wrap from rescanning games the first loop already checked;
        // if gameId is never met, it runs until getNextGame returns null.
        while (nextGame != null && !nextGame.equals(gameId)) {
            if (!isGameCompleted(playerInfo, nextGame)) {
                if (gameRepository.isGameAvailable(nextGame)) {
                    return nextGame;
                } else {
                    unavailableGameFound = true;
                }
            }
            nextGame = gameRepository.getNextGame(nextGame);
        }

        throw new NoMoreGameException(unavailableGameFound);
    }

    public String getDefaultSetByDifficulty(PlayerInfo playerInfo, Difficulty difficulty) {
        List<GameSetInfo> gameSets = gameRepository.getGameSetsByDifficulty(difficulty);
        int emptyGameSetCount = 0;
        // Walks sets from last to first, counting untouched sets seen so far. A partly done set
        // wins at once. A finished set with an untouched set after it returns the set right after
        // it, which must be untouched. For example, with X finished and Y, Z untouched, Z and Y
        // raise the count to 2 and X returns Y.
        for (int i = gameSets.size() - 1; i >= 0; i--) {
            GameSetInfo gameSet = gameSets.get(i);
            int completedLevels = 0;
            for (int level = 1; level <= GameRepository.GAMES_PER_SET; level++) {
                GameId gameId = new GameId(gameSet.getName(), level);
                if (isGameCompleted(playerInfo, gameId)) {
                    completedLevels++;
                }
            }

            if (completedLevels > 0) {
                if (completedLevels < GameRepository.GAMES_PER_SET) {
                    return gameSet.getName(); // return this game set as it's partially complete
                } else {
                    if (emptyGameSetCount > 0) {
                        // return next game set as current is complete
                        return gameSets.get(i + 1).getName();
                    }
                }
            } else {
                ++emptyGameSetCount;
            }
        }
        // Otherwise fall back to the first game set
        return gameSets.get(0).getName();
    }

    // ****************************************************************************
    // INTERNALS
    // ****************************************************************************

    protected PlayerData getPlayerData(PlayerInfo playerInfo) {
        if (saveData.getPlayers() == null) {
            saveData.setPlayers(new HashMap<String, PlayerData>());
        }
        // Players are keyed by player id; a new PlayerData is built on every call whether or not
        // the player already has one.
        return Maps.computeIfAbsent(saveData.getPlayers(), playerInfo.getPlayerId(), new PlayerData());
    }

    protected void save(Object data, String fileName) {
        // Serializes with Gson and stores the JSON as UTF-8 bytes.
        saveBytes(gson.toJson(data).getBytes(StandardCharsets.UTF_8), fileName);
    }

    protected void saveBytes(byte[] bytes, String fileName) {
        // MODE_PRIVATE replaces any existing content, so each save overwrites the whole file.
        try (FileOutputStream outputStream = App.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE)) {
            outputStream.write(bytes);
        } catch (IOException ex) {
            AppLog.e("Failed writing save file", ex);
            // Rethrowing unchecked means callers such as onGameCompleted fail after their
            // in-memory change has already been made.
            throw new RuntimeException(ex);
        }
    }
}
