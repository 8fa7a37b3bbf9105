/*
 * Grid cell for choosing a game, showing either its number or a check mark, plus an optional hint
 * icon. setCurrent swaps the background and text color and moves the shadow-sized padding from the
 * bottom to the top. For example, with 8 px padding and a 4 px shadow, a current cell gets top 12
 * and bottom 8, while other cells get top 8 and bottom 12.
 */
package com.fenvaria.unblock.game.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvaria.unblock.R;
import com.fenvaria.unblock.util.Themes;

public class GameSelectionButton extends FrameLayout {
    private final int paddingSize;
    private final int shadowSize;
    private final TextView gameNumberLabel;
    private final ImageView checkImage;

    public GameSelectionButton(Context context) {
        this(context, null);
    }

    public GameSelectionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameSelectionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paddingSize = context.getResources().getDimensionPixelSize(R.dimen.gameSelectionGridCellPadding);
        shadowSize = context.getResources().getDimensionPixelSize(R.dimen.gameSelectionGridCellShadow);

        inflate(context, R.layout.game_selection_button, this);
        setBackgroundResource(R.drawable.round_rect_game_selection_grid_cell);
        // Until setCurrent is called, the cell has no horizontal padding and the shadow space sits
        // at the bottom.
        setPadding(0, paddingSize, 0, paddingSize + shadowSize);

        this.gameNumberLabel = findViewById(R.id.game_number_label);
        this.checkImage = findViewById(R.id.check_image);
        checkImage.setVisibility(GONE);

    }

    public void setPositionInSet(int positionInSet) {
        // Position 0 shows the check image in place of a number; any other value is shown as its
        // decimal text.
        if (positionInSet == 0) {
            gameNumberLabel.setVisibility(GONE);
            checkImage.setVisibility(VISIBLE);
        } else {
            gameNumberLabel.setText(Integer.toString(positionInSet));
            gameNumberLabel.setVisibility(VISIBLE);
            checkImage.setVisibility(GONE);
        }
    }

    public void setCurrent(boolean current) {
        setBackgroundResource(current
                ? R.drawable.round_rect_game_selection_grid_cell_current
                : R.drawable.round_rect_game_selection_grid_cell);
        gameNumberLabel.setTextColor(Themes.getColor(getContext().getTheme(),
                current ? R.attr.gameSelectionGridCellForegroundCurrent : R.attr.gameSelectionGridCellForeground));
        setPadding(paddingSize, (current ? shadowSize : 0) + paddingSize, paddingSize, (!current ? shadowSize : 0) + paddingSize);
    }

    public void setHintUsed(boolean hintUsed) {
        // The hint image is looked up on each call instead of being kept in a field like the other
        // children.
        findViewById(R.id.hint_image).setVisibility(hintUsed ? VISIBLE : GONE);
    }

}
