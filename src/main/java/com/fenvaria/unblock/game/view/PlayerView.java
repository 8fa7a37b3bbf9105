/*
 * Shows the player layout as an overlay. The back key pops the overlay stack through popAllAbove
 * with this view and reports true.
 */
package com.fenvaria.unblock.game.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.b12n.android.Overlay;
import com.b12n.android.OverlayStack;
import com.fenvaria.unblock.MainActivityInterface;
import com.fenvaria.unblock.R;

public class PlayerView extends FrameLayout implements Overlay {
    public PlayerView(Context context, MainActivityInterface mainActivityInterface) {
        super(context);
        inflate(getContext(), R.layout.player, this);
    }

    @Override
    public boolean onBackPressed(OverlayStack overlayStack) {
        overlayStack.popAllAbove(this, true);
        return true;
    }
}
