/*
 * Per-game completion record, serialized by Gson under the short keys "t" for turns and "h" for
 * hint use.
 */
package com.fenvaria.unblock.save;

import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GameCompletionStats {
    @SerializedName("t")
    private int turns = 0;
    @SerializedName("h")
    private boolean hintUsed = false;
}
