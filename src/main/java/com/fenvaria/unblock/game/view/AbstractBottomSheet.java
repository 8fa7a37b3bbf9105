/*
 * Base for bottom-sheet menus that can open one another and step back through the chain. Each
 * sheet is built with the list of sheets that led to it and keeps its own copy with itself
 * appended at the end. A back press dismisses the current sheet and shows the one before it in
 * that list. Subclasses supply a layout and wire it up in setupView, and the view is inflated with
 * the activity's current theme.
 */
package com.fenvaria.unblock.game.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.b12n.common.util.Objects;
import com.fenvaria.unblock.MainActivityInterface;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractBottomSheet extends BottomSheetDialogFragment {

    /**
     * Ordered chain from the first sheet up to this one; the last entry is always this sheet.
     */
    private final List<AbstractBottomSheet> menuStack;
    private final MainActivityInterface mainActivityInterface;

    public List<AbstractBottomSheet> getMenuStack() {
        return menuStack;
    }

    public MainActivityInterface getMainActivityInterface() {
        return mainActivityInterface;
    }

    protected AbstractBottomSheet(
            List<AbstractBottomSheet> menuStack,
            MainActivityInterface mainActivityInterface) {
        // Copying leaves the caller's list unchanged, and a null list counts as empty, which makes
        // this sheet the root.
        this.menuStack = new ArrayList<>(Objects.defaultIfNull(menuStack, Collections.<AbstractBottomSheet>emptyList()));
        // Adding this sheet last lets getPreviousSheet find its predecessor at size minus two.
        this.menuStack.add(this);
        this.mainActivityInterface = mainActivityInterface;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A sheet that the framework recreates, e.g. after a rotation, has lost its activity and
        // callbacks, so it closes.
        if (mainActivityInterface == null) {
            dismiss();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wraps the activity in the interface's current theme so the inflated layout uses that
        // theme rather than the fragment's default.
        final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(),
                mainActivityInterface.getCurrentTheme().getResid());
        final LayoutInflater themedInflater = inflater.cloneInContext(contextThemeWrapper);
        final View result = themedInflater.inflate(getViewResource(), container, false);
        setupView(result);
        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog's own back handling is replaced so that back goes through this sheet's
        // onBackPressed and can reopen the previous sheet.
        return new BottomSheetDialog(getContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                AbstractBottomSheet.this.onBackPressed();
            }
        };
    }

    /**
     * Needs a non-null mainActivityInterface, because it shows this sheet through that interface's
     * fragment manager.
     */
    public void show() {
        show(mainActivityInterface.getSupportFragmentManager(), getTag());
    }

    /**
     * The current sheet is closed before its predecessor is shown again; the root sheet has no
     * predecessor and simply closes.
     */
    protected void onBackPressed() {
        dismiss();
        final AbstractBottomSheet previousSheet = getPreviousSheet();
        if (previousSheet != null) {
            previousSheet.show();
        }
    }

    protected AbstractBottomSheet getPreviousSheet() {
        // For a chain [A, B, C] held by C this returns B; the root's chain holds only itself, so
        // the result is null.
        return menuStack.size() > 1 ? menuStack.get(menuStack.size() - 2) : null;
    }

    protected abstract int getViewResource();

    protected abstract void setupView(View view);

}
