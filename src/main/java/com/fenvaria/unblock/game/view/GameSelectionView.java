/*
 * Shows a full-screen overlay for picking a puzzle: three difficulty tabs with a sliding indicator
 * above a pager of game sets for the chosen difficulty. The constructor fills a per-difficulty map
 * of the set to open, inflates the layout, wires the buttons and builds the pager. setDifficulty
 * slides the indicator and rebuilds the pager, while onLayout snaps the indicator to the current
 * width. Each rebuild creates a fresh ViewPager whose ViewPagerAdaptor records the GameSetView it
 * built for each set, and the getters and updateAllGameSetViews reach it through the pager, the
 * container's single child. Page selection writes back into the same map, so returning to a tab
 * reopens the set last viewed.
 */
package com.fenvaria.unblock.game.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.b12n.android.Overlay;
import com.b12n.android.OverlayStack;
import com.b12n.android.SimpleValueAnimator;
import com.b12n.common.util.Consumer;
import com.b12n.common.util.Func;
import com.fenvaria.unblock.MainActivityInterface;
import com.fenvaria.unblock.R;
import com.fenvaria.unblock.game.repo.Difficulty;
import com.fenvaria.unblock.game.repo.GameId;
import com.fenvaria.unblock.game.repo.GameRepository;
import com.fenvaria.unblock.game.repo.GameSetInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameSelectionView extends FrameLayout implements Overlay {
    private final FrameLayout viewPagerParent;
    private final FrameLayout tabIndicator;
    /**
     * The running indicator slide, or null. onLayout and setDifficulty both cancel it, so two
     * animations never fight over the same layout params.
     */
    private ValueAnimator tabIndicatorAnimator = null;
    /**
     * View width from the last changed layout, and -1 until the first one. The indicator's width
     * and offsets are thirds of it.
     */
    private int lastKnownWidth = -1;
    /**
     * Tab currently shown. It starts as the difficulty of currentGameId.
     */
    private Difficulty difficulty;
    /**
     * Set name that each difficulty's pager opens on. It is kept in memory only: it is filled in
     * the constructor and updated as pages are selected, and nothing here writes it back to save
     * data.
     */
    private final Map<Difficulty, String> defaultSetByDifficulty;
    /**
     * Package-private so the consumers in this package can reach the save data manager and player
     * info.
     */
    final MainActivityInterface mainActivityInterface;
    private final GameId currentGameId;

    public GameSelectionView(Context context, MainActivityInterface mainActivityInterface, GameId currentGameId) {
        super(context);
        this.mainActivityInterface = mainActivityInterface;
        this.currentGameId = currentGameId;
        difficulty = mainActivityInterface.getGameRepository().getGameDifficulty(currentGameId);
        defaultSetByDifficulty = new HashMap<>();
        // The current difficulty opens on the current game's set. The others fall back to what the
        // save data manager reports for the player.
        for (Difficulty d : Difficulty.values()) {
            defaultSetByDifficulty.put(d, d == difficulty
                    ? currentGameId.getSetName()
                    : mainActivityInterface.getSaveDataManager().getDefaultSetByDifficulty(
                            mainActivityInterface.getPlayerInfo(), d));
        }

        // Inflation must come before the findViewById lookups below, and populateViewPager runs
        // last because it needs viewPagerParent.
        inflate(context, R.layout.game_selection, this);
        viewPagerParent = findViewById(R.id.view_pager_parent);
        tabIndicator = findViewById(R.id.tab_indicator);

        findViewById(R.id.back_to_puzzle_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Makes the same call as onBackPressed, so this button and the back key leave the
                // overlay the same way.
                mainActivityInterface.getOverlayStack().popAllAbove(GameSelectionView.this, true);
            }
        });

        // The tab buttons only route to setDifficulty, which ignores a tap on the tab already
        // shown.
        findViewById(R.id.difficulty_easy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDifficulty(Difficulty.EASY);
            }
        });
        findViewById(R.id.difficulty_normal_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDifficulty(Difficulty.NORMAL);
            }
        });
        findViewById(R.id.difficulty_hard_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDifficulty(Difficulty.HARD);
            }
        });

        populateViewPager();
        // Focus brings key events here (see dispatchKeyEvent); addView passes it up once attached.
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public GameSelectionView(Context context, MainActivityInterface mainActivityInterface, String currentGameId) {
        this(context, mainActivityInterface, new GameId(currentGameId));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a changed layout updates the width and snaps the indicator. Any slide in progress
        // is cancelled because its target was computed from the old width. Example: a width of 900
        // and a difficulty index of 2 give an indicator 300 wide at left margin 600.
        if (changed) {
            lastKnownWidth = right - left;
            if (tabIndicatorAnimator != null) {
                tabIndicatorAnimator.cancel();
                tabIndicatorAnimator = null;
            }
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tabIndicator.getLayoutParams();
            layoutParams.width = (int) ((float) lastKnownWidth / 3);
            layoutParams.leftMargin = (int) ((float) lastKnownWidth / 3 * difficulty.getIndex());
            tabIndicator.setLayoutParams(layoutParams);
        }
    }

    protected void setDifficulty(Difficulty difficulty) {
        // Returning early keeps the existing pager, and with it the page in view, when the active
        // tab is tapped again.
        if (this.difficulty == difficulty) {
            return;
        }
        this.difficulty = difficulty;
        // Because the old slide is cancelled first, the new one starts from wherever the
        // interrupted one left the margin.
        if (tabIndicatorAnimator != null) {
            tabIndicatorAnimator.cancel();
            tabIndicatorAnimator = null;
        }

        final FrameLayout.LayoutParams tabIndicatorLayoutParams = (FrameLayout.LayoutParams) tabIndicator.getLayoutParams();
        final int currentX = tabIndicatorLayoutParams.leftMargin;
        // Uses the same formula as onLayout, based on lastKnownWidth, so a later layout change
        // lands on the same spot.
        final int targetX = (int) ((float) lastKnownWidth / 3 * difficulty.getIndex());

        tabIndicatorAnimator = SimpleValueAnimator.create(250,
                new SimpleValueAnimator.SimpleValueAnimationListener(){
                    @Override
                    public void onUpdate(ValueAnimator animation, double percentage) {
                        // Blends the start and end margins linearly: going from 0 to 600, a
                        // percentage of 0.25 gives 150.
                        tabIndicatorLayoutParams.leftMargin = (int) (currentX * (1.0 - percentage) + targetX * percentage);
                        tabIndicator.setLayoutParams(tabIndicatorLayoutParams);
                    }

                    @Override
                    public void onComplete(ValueAnimator animation, boolean isCancelled) {
                        // Clears the field so onLayout and the next setDifficulty find no
                        // animation to cancel.
                        tabIndicatorAnimator = null;
                    }
                });
        tabIndicatorAnimator.start();

        // The pager is rebuilt for the new difficulty right away, while the indicator is still
        // sliding.
        populateViewPager();
    }

    @Override
    public boolean onBackPressed(OverlayStack overlayStack) {
        overlayStack.popAllAbove(this, true);
        return true;
    }

    protected void populateViewPager() {
        final List<GameSetInfo> gameSetInfoList = mainActivityInterface.getGameRepository().getGameSetsByDifficulty(difficulty);
        // Each call makes a new pager and adapter, so a difficulty's pages are built fresh rather
        // than reused.
        ViewPager viewPager = new ViewPager(getContext());
        viewPager.setAdapter(new ViewPagerAdaptor(gameSetInfoList, viewPager));
        String defaultSetName = defaultSetByDifficulty.get(difficulty);
        // Looks up the remembered set by name. If none matches, the pager stays on its first page.
        for (int i = 0; i < gameSetInfoList.size(); i++) {
            if (gameSetInfoList.get(i).getName().equals(defaultSetName)) {
                viewPager.setCurrentItem(i);
                break;
            }
        }
        // The listener is added after the initial setCurrentItem, so only later page changes write
        // into defaultSetByDifficulty. It reads the difficulty field when it is called, and that
        // value matches this pager because setDifficulty replaces the pager whenever the field
        // changes.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                defaultSetByDifficulty.put(difficulty, gameSetInfoList.get(position).getName());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Drops the previous pager so viewPagerParent always holds exactly one child, which the
        // methods below read at index 0.
        viewPagerParent.removeAllViews();
        viewPagerParent.addView(viewPager, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume up marks every game of the set on screen solved, volume down unsolved.
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return event.getAction() != KeyEvent.ACTION_DOWN || applyToAllGamesInCurrentSet(keyCode == KeyEvent.KEYCODE_VOLUME_UP
                    ? new GameCompletedConsumer(this) : new ClearCompletionStatsConsumer(this));
        }
        return super.dispatchKeyEvent(event);
    }

    protected GameSetView getCurrentGameSetView() {
        // Null before any pager is added. The adapter's slot can also be null when that page has
        // not been instantiated or has been destroyed.
        ViewPager viewPager = (ViewPager) viewPagerParent.getChildAt(0);
        if (viewPager == null) {
            return null;
        }
        ViewPagerAdaptor adapter = (ViewPagerAdaptor)viewPager.getAdapter();
        return adapter.getGameSetView(viewPager.getCurrentItem());
    }

    protected GameSetInfo getCurrentGameSetInfo() {
        GameSetView currentGameSetView = getCurrentGameSetView();
        if (currentGameSetView == null) {
            return null;
        }
        return currentGameSetView.getGameSetInfo();
    }

    protected void updateAllGameSetViews() {
        ViewPager viewPager = (ViewPager) viewPagerParent.getChildAt(0);
        if (viewPager == null) {
            return;
        }
        ViewPagerAdaptor adapter = (ViewPagerAdaptor)viewPager.getAdapter();
        // Only pages the adapter currently holds are refreshed. Other pages read fresh data when
        // they are next instantiated, because the GameSetView constructor draws its buttons from
        // save data.
        adapter.updateAllGameSetViews();
    }

    /**
     * Applies consumer to the 16 games of the set on screen and redraws the pages; false when no
     * set is on screen.
     */
    protected boolean applyToAllGamesInCurrentSet(Consumer<GameId> consumer) {
        GameSetInfo gameSetInfo = getCurrentGameSetInfo();
        if (gameSetInfo == null) {
            return false;
        }
        for (int i = 1; i <= GameRepository.GAMES_PER_SET; i++) {
            consumer.consume(new GameId(gameSetInfo.getName(), i));
        }
        updateAllGameSetViews();
        return true;
    }

    /**
     * Marks game positionInSet (1-based) of the set on screen solved, or unsolved if it already is.
     */
    protected void toggleGameCompleteness(int positionInSet) {
        GameSetInfo gameSetInfo = getCurrentGameSetInfo();
        if (gameSetInfo == null) {
            return;
        }
        GameId gameId = new GameId(gameSetInfo.getName(), positionInSet);
        (mainActivityInterface.getSaveDataManager().isGameCompleted(mainActivityInterface.getPlayerInfo(), gameId)
                ? new ClearCompletionStatsConsumer(this) : new GameCompletedConsumer(this)).consume(gameId);
        updateAllGameSetViews();
    }

    /**
     * Pager adapter over one difficulty's sets. It builds a GameSetView for each page on demand
     * and records it by position so the outer view can find the page on screen.
     */
    protected class ViewPagerAdaptor extends PagerAdapter {
        private final List<GameSetInfo> gameSetInfoList;
        private final ViewPager viewPager;
        /**
         * One slot per set, null while that page's view does not exist.
         */
        private final List<GameSetView> gameSetViews;

        public ViewPagerAdaptor(List<GameSetInfo> gameSetInfoList, ViewPager viewPager) {
            this.gameSetInfoList = gameSetInfoList;
            this.viewPager = viewPager;
            this.gameSetViews = new ArrayList<>(gameSetInfoList.size());
            // Filled with nulls because ArrayList.set, used in instantiateItem, needs the index to
            // exist already.
            for (int i = 0; i < gameSetInfoList.size(); i++) {
                this.gameSetViews.add(null);
            }
        }

        public GameSetView getGameSetView(int position) {
            return this.gameSetViews.get(position);
        }

        public void updateAllGameSetViews() {
            for (GameSetView gameSetView : gameSetViews) {
                if (gameSetView != null) {
                    gameSetView.invalidateData();
                }
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The callback passed last lets the page's previous and next buttons move this pager
            // to another position.
            GameSetView gameSetView = new GameSetView(GameSelectionView.this.getContext(),
                    GameSelectionView.this,
                    GameSelectionView.this.mainActivityInterface,
                    this.gameSetInfoList.get(position), position,
                    this.gameSetInfoList.size(),
                    GameSelectionView.this.currentGameId,
                    new Func<Integer, Void>() {
                        @Override
                        public Void call(Integer position) {
                            viewPager.setCurrentItem(position);
                            return null;
                        }
                    });
            container.addView(gameSetView);
            // Recording the view lets getGameSetView and updateAllGameSetViews reach it.
            // destroyItem clears the slot again.
            this.gameSetViews.set(position, gameSetView);
            return gameSetView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            this.gameSetViews.set(position, null);
        }

        @Override
        public int getCount() {
            return this.gameSetInfoList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each item is the page view itself, so comparing identity is enough.
            return view == object;
        }
    }
}
