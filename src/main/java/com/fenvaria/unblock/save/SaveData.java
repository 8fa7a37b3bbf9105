/*
 * Top-level save object mapping a string key to each player's data; null until set.
 */
package com.fenvaria.unblock.save;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SaveData {
    private Map<String, PlayerData> players;
}
