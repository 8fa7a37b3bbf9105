/*
 * Wraps ValueAnimator so a listener sees progress as a fraction from 0 to 1 and one completion
 * call that says whether the animation was cancelled.
 */
package com.b12n.android;

import android.animation.Animator;
import android.animation.ValueAnimator;

public final class SimpleValueAnimator {
	public interface SimpleValueAnimationListener {
		void onUpdate(ValueAnimator valueAnimator, double percentComplete);
		void onComplete(ValueAnimator valueAnimator, boolean cancelled);
	}

	public static ValueAnimator create(final int ms, final SimpleValueAnimationListener listener) {
		// The animated value runs from 0 to ms over ms milliseconds, so dividing by ms gives the
		// fraction.
		final ValueAnimator valueAnimator = ValueAnimator.ofInt(0, ms);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator v) {
				final int value = (Integer) v.getAnimatedValue();
				// Worked example: a value of 125 with ms 250 gives 0.5.
				final double pctComplete = (double)value/ms; // Linear
				listener.onUpdate(valueAnimator, pctComplete);
			}
		});
		valueAnimator.addListener(new Animator.AnimatorListener() {
			// Each animator gets its own listener, so this flag belongs to one animator. Android
			// calls onAnimationCancel before onAnimationEnd, so a cancelled run reports true.
			private boolean cancelled = false;
			@Override
			public void onAnimationCancel(Animator animation) {
				this.cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				listener.onComplete(valueAnimator, cancelled);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				/* do nothing */
			}

			@Override
			public void onAnimationStart(Animator animation) {
				this.cancelled = false;
			}
		});
		valueAnimator.setDuration(ms);
		return valueAnimator;
	}

	private SimpleValueAnimator() {
		/* don't instantiate me bro */
	}
}
