/*
 * Lets each view on an OverlayStack handle a back press itself.
 */
package com.b12n.android;

public interface Overlay {
	boolean onBackPressed(OverlayStack overlayStack);
}
