/*
 * Shows the loading screen layout as an overlay whose onBackPressed returns false without popping
 * anything.
 */
package com.fenvaria.unblock.game.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.b12n.android.Overlay;
import com.b12n.android.OverlayStack;
import com.fenvaria.unblock.R;

public class LoadingView extends FrameLayout implements Overlay {
    public LoadingView(Context context) {
        super(context);
        inflate(context, R.layout.loading_screen, this);
    }

    @Override
    public boolean onBackPressed(OverlayStack overlayStack) {
        // Unlike the other overlays here, it leaves the stack untouched.
        return false;
    }
}
