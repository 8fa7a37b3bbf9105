/*
 * Names the game bundles: BUILT_IN ships inside the app, while the others are downloaded
 * expansions.
 */
package com.fenvaria.unblock.game.repo;

public enum GameBundle {
  BUILT_IN,
  EASY_EXPANSION_1,
  EASY_EXPANSION_2,
  EASY_EXPANSION_3,
  EASY_EXPANSION_4,
  EASY_EXPANSION_5,
  NORMAL_EXPANSION_1,
  NORMAL_EXPANSION_2,
  NORMAL_EXPANSION_3,
  NORMAL_EXPANSION_4,
  NORMAL_EXPANSION_5,
  HARD_EXPANSION_1,
  HARD_EXPANSION_2
}
