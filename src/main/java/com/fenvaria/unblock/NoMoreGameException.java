package com.fenvaria.unblock;

import lombok.Getter;

/**
 * No available game is left unsolved; some unsolved games may still wait for download.
 */
@Getter
public class NoMoreGameException extends Exception {
    private final boolean moreGamesAvailableForDownload;

    public NoMoreGameException(boolean moreGamesAvailableForDownload) {
        this.moreGamesAvailableForDownload = moreGamesAvailableForDownload;
    }
}
