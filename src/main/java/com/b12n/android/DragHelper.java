/*
 * ItemTouchHelper callback that reports each drag step to the contract, which is expected to
 * reorder its data. Long-press dragging is off, so a drag begins only when the caller starts one
 * through the ItemTouchHelper.
 */
package com.b12n.android;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * DragHelper class enables vertical dragging of RecyclerView items.
 * Adapters should implement the ActionCompletionContract.
 */
public class DragHelper extends ItemTouchHelper.Callback {

	public interface ActionCompletionContract {

		void onViewMoved(int oldPosition, int newPosition);

		void onViewSwiped(int position);

	}

	private ActionCompletionContract contract;

	public DragHelper(ActionCompletionContract contract) {
		this.contract = contract;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
		// Zero swipe flags mean items can be dragged up or down but cannot be swiped.
		final int swipeFlags = 0;
		return makeMovementFlags(dragFlags, swipeFlags);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
		// Called for each position swap during a drag, so the contract sees a series of
		// single-step moves, such as 2 to 3 and then 3 to 4. Returning true tells the helper the
		// move was applied.
		contract.onViewMoved(source.getAdapterPosition(), target.getAdapterPosition());
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		contract.onViewSwiped(viewHolder.getAdapterPosition());
	}

	@Override
	public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
		if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
			// Fades the item as it moves sideways: a 270 px offset on a 1080 px wide list gives 1
			// - 0.25 = 0.75.
			final float alpha = 1 - Math.abs(dX) / recyclerView.getWidth();
			viewHolder.itemView.setAlpha(alpha);
		}

		super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
	}
	@Override
	public boolean isLongPressDragEnabled() {
		// Drags must be started explicitly, for example by calling ItemTouchHelper.startDrag from
		// a drag handle's touch listener.
		return false;
	}

}
