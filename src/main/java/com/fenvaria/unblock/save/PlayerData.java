/*
 * Maps a string key to each completed game's stats; the map stays null until a setter assigns it.
 */
package com.fenvaria.unblock.save;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class PlayerData {
    private Map<String, GameCompletionStats> completedGames;
}
