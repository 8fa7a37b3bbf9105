/*
 * Keeps overlay views as full-size children of a FrameLayout: the last child is the top one and
 * receives back presses. push adds a child at an off-screen margin and slides it to the origin.
 * popAllAbove slides out or removes children from the top down to a given view. Each slide's
 * animator is recorded per view, so onLayout can cancel slides when the size changes and reset
 * every child to the new size.
 */
package com.b12n.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.b12n.common.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class OverlayStack extends FrameLayout {
	/**
	 * Each direction gives the margins at which an overlay sits fully off-screen. NONE gives the
	 * origin, so a push with it does not move and a pop with it slides zero distance.
	 */
	public enum GlideDirection {
		NONE {
			@Override
			public Pair<Integer, Integer> getOffScreenPosition(int lastKnownWidth, int lastKnownHeight) {
				return new Pair<Integer, Integer>().setA(0).setB(0);
			}
		},
		
		HORIZONTAL {
			@Override
			public Pair<Integer, Integer> getOffScreenPosition(int lastKnownWidth, int lastKnownHeight) {
				return new Pair<Integer, Integer>().setA(lastKnownWidth).setB(0);
			}			
		},
		
		VERTICAL {
			@Override
			public Pair<Integer, Integer> getOffScreenPosition(int lastKnownWidth, int lastKnownHeight) {
				return new Pair<Integer, Integer>().setA(0).setB(lastKnownHeight);
			}			
		};
		
		public abstract Pair<Integer, Integer> getOffScreenPosition(int lastKnownWidth, int lastKnownHeight);
	}

	/**
	 * Length in milliseconds of every slide.
	 */
	private static final int DURATION = 250;

	/**
	 * Size from the last layout, in pixels. Both start at -1, so the first onLayout always counts
	 * as a change.
	 */
	private int lastKnownWidth = -1;
	private int lastKnownHeight = -1;
	/**
	 * Per overlay, slot A holds the slide-in and slot B the slide-out. A slot is null when there
	 * is no slide or it ended normally; push always creates the entry.
	 */
	private final Map<View, Pair<ValueAnimator, ValueAnimator>> animators = new HashMap<>();

	public OverlayStack(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OverlayStack(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OverlayStack(Context context) {
		this(context, null);
	}

	public <T extends View & Overlay> void push(final T overlay) {
		push(overlay, GlideDirection.HORIZONTAL);
	}

	public <T extends View & Overlay> void push(final T overlay, final GlideDirection glideDirection) {
		// A click listener makes the overlay clickable, so taps on it are consumed instead of
		// reaching the views beneath.
		if (!overlay.hasOnClickListeners()) {
			overlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {}
			});
		}

		// With HORIZONTAL on a 1080-pixel-wide stack this is (1080, 0), just past the right edge.
		final Pair<Integer, Integer> startPosition = glideDirection.getOffScreenPosition(lastKnownWidth, lastKnownHeight);

		addView(overlay, newFrameLayoutParams(
			startPosition.getA(), startPosition.getB(),
			lastKnownWidth, lastKnownHeight
		));

		// The slide-in ends at the origin and needs no completion callback.
		if (glideDirection != GlideDirection.NONE) {
			final Pair<Integer, Integer> endPosition = new Pair<Integer, Integer>().setA(0).setB(0);

			animators.put(overlay, new Pair<ValueAnimator, ValueAnimator>().setA(
				glide(overlay, startPosition, endPosition, null)
			));
		} else {
			// An empty pair still registers the overlay, so pop and layout find an entry for it.
			animators.put(overlay, new Pair<ValueAnimator, ValueAnimator>());
		}
	}

	public void popAllAbove(View overlay) {
		popAllAbove(overlay, false);
	}

	public void popAllAbove(View overlay, boolean inclusive) {
		popAllAbove(overlay, inclusive, GlideDirection.HORIZONTAL);
	}

	/**
	 * Walks children from the top down and stops at overlay, removing overlay too only when
	 * inclusive is true. If overlay is not a child, every child is popped.
	 */
	public void popAllAbove(View overlay, boolean inclusive, GlideDirection glideDirection) {
		boolean glide = true;

		for (int i = getChildCount() - 1; i >= 0; i--) {
			final View view = getChildAt(i);

			final boolean lastPop = (overlay == view);

			if (lastPop && !inclusive) {
				break;
			}

			if (glide) {
				Pair<ValueAnimator, ValueAnimator> animation = animators.get(view);
				// Stops a running slide-in so it does not fight the slide-out. Cancelling slot A
				// runs no callback.
				if (animation.getA() != null) animation.getA().cancel();

				// The slide-out starts from the current margins, which may be partway through a
				// slide-in.
				final FrameLayout.LayoutParams startLp = (FrameLayout.LayoutParams)view.getLayoutParams();
				final Pair<Integer, Integer> startPosition = new Pair<Integer, Integer>()
					.setA(startLp.leftMargin)
					.setB(startLp.topMargin);
				
				final Pair<Integer, Integer> endPosition = glideDirection.getOffScreenPosition(lastKnownWidth, lastKnownHeight);

				// The view leaves the hierarchy and the map only when its slide-out ends or is
				// cancelled.
				animators.get(view).setB(
					glide(view, startPosition, endPosition, new Runnable() {
						@Override
						public void run() {
							removeView(view);
							animators.remove(view);
						}
					})
				);

				// After a view that sat at the origin starts sliding out, the views beneath are
				// removed at once without sliding. A view caught mid-slide leaves glide on for the
				// next view down.
				glide = !(startPosition.equals(new Pair<Integer, Integer>().setA(0).setB(0)));
			} else {
				removeViewAt(i);
				animators.remove(view);
			}

			if (lastPop) {
				break;
			}
		}
	}

	public View getCurrentOverlay() {
		if (getChildCount() == 0) {
			return null;
		}

		return getChildAt(getChildCount() - 1);
	}

	public boolean onBackPressed() {
		// Children that do not implement Overlay make this cast throw.
		Overlay curOverlay = (Overlay)getCurrentOverlay();
		if (curOverlay != null) {
			return curOverlay.onBackPressed(this);
		}
		return false;
	}

	/**
	 * On a size change with children present, every child is reset to the origin at the new full
	 * size and all of its slides are cancelled. super is skipped because the new params bring
	 * another pass. Cancelling a slide-out runs its callback, which removes that view.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l;
		final int height = b - t;

		boolean callSuper = false;

		if (lastKnownWidth != width || lastKnownHeight != height) {
			lastKnownWidth = width;
			lastKnownHeight = height;
			if (getChildCount() > 0) {
				// new layout params on the children request another layout pass. The walk goes
				// from the top down, as a cancelled slide-out removes its child.
				for (int i = getChildCount() - 1; i >= 0; i--) {
					final View child = getChildAt(i);

					child.setLayoutParams(newFrameLayoutParams(
						0, 0,
						width, height
					));

					Pair<ValueAnimator, ValueAnimator> pair = animators.get(child);
					if (pair.getA() != null) {
						pair.getA().cancel();
					}
					if (pair.getB() != null) {
						pair.getB().cancel();
					}
				}
			} else {
				callSuper = true;
			}
		} else {
			callSuper = true;
		}

		if (callSuper) {
			super.onLayout(changed, l, t, r, b);
		}
	}

	/**
	 * Starts an animator that moves the view's margins from from to to over DURATION, and returns
	 * it. completionCallback runs whether the slide ends or is cancelled.
	 */
	protected ValueAnimator glide(final View overlay, final Pair<Integer, Integer> from, final Pair<Integer, Integer> to, final Runnable completionCallback) {
		final int dX = to.getA() - from.getA();
		final int dY = to.getB() - from.getB();

		final ValueAnimator animation = SimpleValueAnimator.create(DURATION, new SimpleValueAnimator.SimpleValueAnimationListener() {
			@Override
			public void onUpdate(ValueAnimator valueAnimator, double pct) {
				// Covers pct of the distance: from (1080, 0) to (0, 0) at pct 0.5 gives x = 540.
				final int newX = (int)(from.getA() + dX * pct);
				final int newY = (int)(from.getB() + dY * pct);
				overlay.setLayoutParams(newFrameLayoutParams(newX, newY, lastKnownWidth, lastKnownHeight));
			}

			@Override
			public void onComplete(ValueAnimator valueAnimator, boolean cancelled) {
				// A cancelled slide leaves the view where it stopped and leaves its map slot set.
				if (cancelled) {
					if (completionCallback != null) {
						completionCallback.run();
					}
					
					return;
				} 
				
				try {
					// Places the view exactly at the target and clears this animator from its
					// slot, so later cancels skip it.
					overlay.setLayoutParams(newFrameLayoutParams(to.getA(), to.getB(), lastKnownWidth, lastKnownHeight));
					final Pair<ValueAnimator, ValueAnimator> pair = animators.get(overlay);
					if (pair != null) {
						if (pair.getA() == valueAnimator) {
							pair.setA(null);
						} else if (pair.getB() == valueAnimator) {
							pair.setB(null);
						}
					}
				} finally {
					// Runs even if the layout update throws, so a popped view is still removed.
					if (completionCallback != null) {
						completionCallback.run();
					}
				}
			}
		});

		animation.start();

		return animation;
	}

	/**
	 * Position is carried in the left and top margins. Before the first layout, width and height
	 * are -1, which LayoutParams reads as MATCH_PARENT.
	 */
	protected FrameLayout.LayoutParams newFrameLayoutParams(int left, int top, int width, int height) {
		final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
		lp.leftMargin = left;
		lp.topMargin = top;
		return lp;
	}
}
