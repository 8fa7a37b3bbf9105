/*
 * A text view that draws one block of the game board and moves it by changing its FrameLayout
 * margins. It keeps the block's data (its index and available commands), and index 0 gets the
 * target-block background. Layout params go through an overload that records the latest requested
 * params as the target and can delay applying them until a later UI-thread pass. animateTo slides
 * the margins from where they are now to a board position that the dimension supplier turns into
 * view coordinates, replacing any animation already running.
 */
package com.fenvaria.unblock.game.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.b12n.android.SimpleValueAnimator;
import com.b12n.common.util.Func;
import com.b12n.common.util.Vector2d;
import com.fenvaria.unblock.R;
import com.fenvaria.unblock.game.core.Command;
import com.fenvaria.unblock.game.core.Position;
import com.google.common.collect.ImmutableList;

import lombok.Builder;
import lombok.Getter;

public class GameBlockView extends AppCompatTextView {

    private final GameView.DimensionSupplier dimensionSupplier;
    private GameBlockViewData gameBlockViewData = null;
    /**
     * The most recently requested params, whether or not they have been applied yet.
     */
    private FrameLayout.LayoutParams targetLayoutParams = null;
    /**
     * Non-null only while an animation runs; isAnimating reports on this field.
     */
    private ValueAnimator animator = null;

    public GameBlockView(Context context, GameView.DimensionSupplier dimensionSupplier) {
        super(context);
        this.dimensionSupplier = dimensionSupplier;
        // Fixed padding of 10 pixels on every side, not scaled for screen density.
        setPadding(10, 10, 10, 10);
        setBackgroundResource(R.drawable.game_block);
    }

    public GameBlockViewData getGameBlockViewData() {
        return gameBlockViewData;
    }

    public FrameLayout.LayoutParams getTargetLayoutParams() {
        return targetLayoutParams;
    }

    public void setGameBlockViewData(GameBlockViewData gameBlockViewData) {
        this.gameBlockViewData = gameBlockViewData;
        // The target block uses its own drawable; every other index uses the plain block drawable.
        setBackgroundResource(gameBlockViewData.getBlockIndex() == 0
                ? R.drawable.game_block_target
                : R.drawable.game_block);
    }

    /**
     * Every call records the params as the target; forceUpdate only decides whether they are
     * applied now or later.
     */
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams, boolean forceUpdate) {
        this.targetLayoutParams = (FrameLayout.LayoutParams) layoutParams;
        if (forceUpdate) {
            // Applied later on the UI thread, using the most recent target params at that time.
            post(new Runnable() {
                @Override
                public void run() {
                    GameBlockView.super.setLayoutParams(targetLayoutParams);
                }
            });
        } else {
            super.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // The platform setter goes through the overload, so the target is recorded even for
        // ordinary layout changes.
        setLayoutParams(layoutParams, false);
    }

    public void animateTo(Position position, int duration, final Func<Boolean, Void> onCompleteCallback) {
        animateTo(dimensionSupplier.getViewXY(position), duration, onCompleteCallback);
    }

    public void animateTo(final Vector2d targetXY, int duration, final Func<Boolean, Void> onCompleteCallback) {
        // A new animation replaces the old one; after this, the old listener's onUpdate sees that
        // it is no longer current and ignores its frames.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        // The animation starts from the current margins, so a block redirected in the middle of a
        // move continues from where it is; this same params object is changed and applied again on
        // every frame.
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        final double startX = layoutParams.leftMargin;
        final double startY = layoutParams.topMargin;

        animator = SimpleValueAnimator.create(duration, new SimpleValueAnimator.SimpleValueAnimationListener() {

            @Override
            public void onUpdate(ValueAnimator animation, double progress) {
                // Frames from an animation that has been replaced are dropped, so two animators
                // never write to the margins at once.
                if (animator != animation) {
                    return;
                }

                // Linear interpolation: a start of 0, a target of 200 and progress 0.25 give 50,
                // and the int cast below cuts off any fraction.
                final double x = (startX * (1 - progress)) + (targetXY.getX() * progress);
                final double y = (startY * (1 - progress)) + (targetXY.getY() * progress);
                layoutParams.leftMargin = (int) x;
                layoutParams.topMargin = (int) y;
                // Goes through the non-forced path, which applies the params at once and keeps the
                // target in step with the visible position.
                setLayoutParams(layoutParams);
            }

            @Override
            public void onComplete(ValueAnimator animation, boolean cancelled) {
                // Cleared only if no newer animation has replaced this one. The callback still
                // runs either way, with the cancelled flag passed through.
                if (GameBlockView.this.animator == animation) {
                    GameBlockView.this.animator = null;
                }
                if (onCompleteCallback != null) {
                    onCompleteCallback.call(cancelled);
                }
            }

        });

        animator.start();
    }

    public boolean isAnimating() {
        return animator != null;
    }

    @Getter
    @Builder
    public static class GameBlockViewData {

        /**
         * Index of the block this view shows; 0 marks the target block.
         */
        private final int blockIndex;
        /**
         * Commands the block can take, kept with the view for use by whoever holds it.
         */
        private final ImmutableList<Command> availableCommands;

    }

}
