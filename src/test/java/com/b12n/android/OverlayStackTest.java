/*
 * Checks OverlayStack with a minimal Panel overlay that counts back presses. Pushes slide an
 * overlay in from the right edge, and popAllAbove slides out every overlay above the one given, or
 * all of them for null. Back presses reach only the top overlay. The second test lays the stack
 * out at a rotated size while one overlay is leaving. It checks that the leaving overlay is
 * removed at once and the others take the new width. slide() advances the main looper 400 ms,
 * which the tests take as long enough for a slide to finish.
 */
package com.b12n.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OverlayStackTest {

	static class Panel extends FrameLayout implements Overlay {
		int backs;

		Panel(Context context) {
			super(context);
		}

		@Override
		public boolean onBackPressed(OverlayStack overlayStack) {
			// Counts the press and reports it handled, so the stack's onBackPressed returns true
			// while this panel is on top.
			backs++;
			return true;
		}
	}

	private static void slide() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static int left(View view) {
		return ((FrameLayout.LayoutParams)view.getLayoutParams()).leftMargin;
	}

	@Test
	public void pushSlidesInAndPopAllAboveSlidesOut() {
		Context context = RuntimeEnvironment.getApplication();
		OverlayStack stack = new OverlayStack(context);
		// Gives the stack its 480 by 800 size; the slide-in start position below is taken from
		// that width.
		stack.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		stack.layout(0, 0, 480, 800);
		assertFalse(stack.onBackPressed());

		Panel first = new Panel(context);
		Panel second = new Panel(context);
		stack.push(first);
		stack.push(second);
		// Straight after its push, the overlay's left margin equals the stack width, 480, putting
		// it just off the right edge; after the slide it is 0.
		assertEquals(480, left(second));
		slide();
		assertEquals(0, left(first));
		assertEquals(0, left(second));

		// Back goes to the top overlay only.
		assertTrue(stack.onBackPressed());
		assertEquals(1, second.backs);
		assertEquals(0, first.backs);

		stack.popAllAbove(first);
		slide();
		assertEquals(1, stack.getChildCount());
		assertSame(first, stack.getCurrentOverlay());
		assertTrue(stack.onBackPressed());
		assertEquals(1, first.backs);

		stack.push(second);
		slide();
		stack.popAllAbove(null);
		slide();
		assertEquals(0, stack.getChildCount());
		assertFalse(stack.onBackPressed());

		// Popped while still sliding in: both leave.
		stack.push(first);
		stack.push(second);
		stack.popAllAbove(null);
		slide();
		assertEquals(0, stack.getChildCount());
	}

	@Test
	public void aNewSizeReachesEveryOverlayWhileOneSlidesOut() {
		Context context = RuntimeEnvironment.getApplication();
		OverlayStack stack = new OverlayStack(context);
		stack.layout(0, 0, 480, 800);
		Panel first = new Panel(context);
		Panel second = new Panel(context);
		Panel third = new Panel(context);
		stack.push(first);
		stack.push(second);
		slide();
		stack.popAllAbove(first);
		stack.push(third);

		// On rotation the departing overlay goes at once and the others take the new size.
		stack.layout(0, 0, 800, 480);
		assertEquals(2, stack.getChildCount());
		assertSame(third, stack.getCurrentOverlay());
		assertEquals(800, third.getLayoutParams().width);
		assertEquals(0, left(third));
		slide();
		assertEquals(0, left(third));
		assertEquals(800, first.getLayoutParams().width);
	}
}
