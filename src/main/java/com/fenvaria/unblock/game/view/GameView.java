/*
 * Displays and runs one sliding-block puzzle: the board is a square as wide as the view is tall,
 * with an exit strip to its right. Each block is a child GameBlockView placed by pixel margins
 * derived from its grid position. Initialization waits until the activity interface, a layout size
 * and a GameInfo are all known. It then builds the children, loading the solved-state group on a
 * background thread unless it is cached for the same id. A single touch pointer drags one block.
 * On release the block snaps to a cell, flings to the end of its range, or exits and completes the
 * puzzle. Each resulting Command updates the Game, the saved GameInfo and every block view's
 * index.
 */
package com.fenvaria.unblock.game.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;

import com.b12n.android.AppLog;
import com.b12n.android.Pixels;
import com.b12n.common.util.Func;
import com.b12n.common.util.Lists;
import com.b12n.common.util.Pair;
import com.b12n.common.util.Vector2d;
import com.fenvaria.unblock.MainActivityInterface;
import com.fenvaria.unblock.NoMoreGameException;
import com.fenvaria.unblock.R;
import com.fenvaria.unblock.game.core.Block;
import com.fenvaria.unblock.game.core.Command;
import com.fenvaria.unblock.game.core.Direction;
import com.fenvaria.unblock.game.core.Game;
import com.fenvaria.unblock.game.core.GameInfo;
import com.fenvaria.unblock.game.core.GameState;
import com.fenvaria.unblock.game.core.Position;
import com.fenvaria.unblock.game.core.SolvedGameStateGroup;
import com.fenvaria.unblock.game.core.SolvedGameStateMetadata;
import com.fenvaria.unblock.game.repo.Difficulty;
import com.fenvaria.unblock.game.repo.GameId;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Also listens to its own touch events (set in the constructor). Block views are found among the
 * children by type, so the exit area and the finished view are skipped wherever blocks are
 * scanned.
 */
public class GameView extends FrameLayout implements View.OnTouchListener {

  /**
   * Converted to pixels per second in the constructor by multiplying by densityDpi, so a 420 dpi
   * screen needs more than 840 px/s.
   */
  private static final int MIN_FLING_VELOCITY_IN_INCH_PER_SEC = 2;
  /**
   * Minimum travel along the block's own axis, in dp, before a fast release counts as a fling
   * rather than a snap.
   */
  private static final int MIN_DISTANCE_FOR_FLING_DP = 30;

  /**
   * Set by setGameInfo and by a size change after a completed setup, and cleared at the start of
   * tryInitialize. It starts true so the first complete set of inputs triggers a build.
   */
  private boolean initializationRequested = true;
  /**
   * Stays false from the start of tryInitialize until continueInitialization has built every
   * child, so touches and hints are ignored in between.
   */
  private boolean initializationCompleted = false;
  /**
   * Incremented for each initialization; the background load and the fling and hint animation
   * callbacks capture it and do nothing once it has moved on, so work for an older board never
   * touches a newer one.
   */
  private long initializationRequestId = 0;
  private MainActivityInterface mainActivityInterface = null;

  /**
   * Stay -1 until the first onLayout; tryInitialize refuses to run while either is -1.
   */
  private int lastKnownWidth = -1;
  private int lastKnownHeight = -1;
  /**
   * Pixels per grid cell, NaN until continueInitialization derives it from the height, so every
   * pixel/grid conversion before then yields NaN.
   */
  private double cellSize = Double.NaN;

  private GameInfo gameInfo = null;

  /**
   * Cache of the last loaded group, paired with the game id it was loaded for; both are written
   * together on the UI thread, and a matching id lets tryInitialize skip the background load.
   */
  private SolvedGameStateGroup solvedGameStateGroup = null;
  private String solvedGameStateGroupGameId = null;

  private int blockCount = -1;

  /**
   * The one pointer being tracked; INVALID_POINTER_ID means no drag is in progress, and showHint
   * also uses it as an idle check.
   */
  private int activePointerId = MotionEvent.INVALID_POINTER_ID;
  private GameBlockView activeGameBlockView = null;

  /**
   * Where the active pointer went down. Moves add the total pointer offset since then to the
   * block's grid origin instead of accumulating small steps.
   */
  private float lastDownX = 0, lastDownY = 0;
  /**
   * Obtained on a valid down, fed every event from onTouch, and recycled when the gesture ends or
   * is rejected.
   */
  private VelocityTracker velocityTracker = null;

  private final Game game = new Game();
  /**
   * Pixel offset added to both coordinates of every cell in DimensionSupplier and subtracted again
   * in the reverse conversions.
   */
  private final int gapSize = getContext().getResources().getDimensionPixelSize(R.dimen.gameBlockGap);
  private final int exitAreaCornerRadius = getContext().getResources().getDimensionPixelSize(R.dimen.gameExitAreaCornerRadius);
  private final DimensionSupplier dimensionSupplier = new DimensionSupplier();

  private final float minFlingVelocity, minDistanceForFling;
  private final MediaPlayer mediaPlayer;

  public GameView(Context context) {
    this(context, null);
  }

  public GameView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GameView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // densityDpi is pixels per inch, so inches per second times dpi gives the pixel-per-second
    // threshold compared with VelocityTracker output.
    minFlingVelocity = (context.getResources().getDisplayMetrics().densityDpi) * MIN_FLING_VELOCITY_IN_INCH_PER_SEC;
    minDistanceForFling = Pixels.dp2px(MIN_DISTANCE_FOR_FLING_DP, context);
    setOnTouchListener(this);

    // Tick sound played by generateHapticFeedback when sound effects are enabled.
    mediaPlayer = MediaPlayer.create(getContext(), R.raw.effect_tick);
  }

  /**
   * Does not set initializationRequested itself; it relies on the flag still being pending from
   * construction or from setGameInfo.
   */
  public void setMainActivityInterface(MainActivityInterface mainActivityInterface) {
    this.mainActivityInterface = mainActivityInterface;
    tryInitialize();
  }

  public GameInfo getGameInfo() {
    return this.gameInfo;
  }

  /**
   * Always requests a rebuild, even for the same id; in that case the cached group is reused and
   * no loading overlay is shown.
   */
  public void setGameInfo(GameInfo gameInfo) {
    this.initializationRequested = true;
    this.gameInfo = gameInfo;
    tryInitialize();
  }

  // Called when the view is (re)laid out (including the first time) during which view width and height is available.
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Only a changed layout after a completed setup raises a new request; the size is recorded
    // either way, so a pending request can use it.
    super.onLayout(changed, l, t, r, b);
    this.lastKnownWidth = r - l;
    this.lastKnownHeight = b - t;
    if (!initializationRequested && changed) {
      AppLog.i("GameView dimension changed");
      this.initializationRequested = true;
    }
    tryInitialize();
  }

  /**
   * Whichever of the three inputs arrives last triggers the build. Every exit past the guard first
   * removes all children and drops any drag in progress, so no stale block view can receive
   * touches.
   */
  protected void tryInitialize() {
    if (!initializationRequested ||
        mainActivityInterface == null ||
        lastKnownWidth == -1 ||
        lastKnownHeight == -1 ||
        gameInfo == null)
      return;
    AppLog.i("Initializing GameView");

    removeAllViews();
    initializationRequested = false;
    initializationCompleted = false;
    activePointerId = MotionEvent.INVALID_POINTER_ID;
    activeGameBlockView = null;

    // Same game as the cached group, so the board is rebuilt synchronously under a fresh request
    // id.
    if (gameInfo.getId().equals(solvedGameStateGroupGameId)) {
      continueInitialization(++initializationRequestId);
      return;
    }

    // The overlay is removed in the UI-thread callback after continueInitialization, whether or
    // not that call was skipped as stale.
    LoadingView loadingView = new LoadingView(getContext());
    AppLog.i("Open LoadingView");
    mainActivityInterface.getOverlayStack().push(loadingView);

    // Captured before the thread starts; if another initialization increments the counter
    // meanwhile, continueInitialization ignores this result, although the cache still records it
    // under its own id.
    final long requestId = ++initializationRequestId;
    final String gameId = gameInfo.getId();
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        // Runs off the UI thread for the id taken above; both fields are written on the UI
        // thread, together, so a slower earlier load can't pair a group with another game's id.
        final SolvedGameStateGroup group = mainActivityInterface.getGameRepository().getGameById(gameId);
        mainActivityInterface.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            solvedGameStateGroup = group;
            solvedGameStateGroupGameId = gameId;
            continueInitialization(requestId);
            mainActivityInterface.getOverlayStack().popAllAbove(null);
          }
        });
      }
    });
    thread.start();
  }

  /**
   * Board dimensions come from the first entry of the group's sorted list. The cell size is fitted
   * to the view height, for example (1000 - 10) / 6 = 165 px for a 6-row board with a 10 px gap.
   */
  protected void continueInitialization(long requestId) {
    if (initializationRequestId != requestId) {
      AppLog.i("continueInitialization() skipped due to requestId mismatch");
      return;
    }

    int width = solvedGameStateGroup.getSortedGameStateListByMinTurnsToWin().get(0).getGameState().getWidth();
    int height = solvedGameStateGroup.getSortedGameStateListByMinTurnsToWin().get(0).getGameState().getHeight();
    cellSize = (lastKnownHeight-gapSize) / (double)height;

    // Saved state bytes take precedence; without them the last entry of the group's sorted list
    // becomes the starting state.
    GameState gameState = (gameInfo.getCurrentState() != null) ?
        new GameState(width, height, gameInfo.getCurrentState()) :
        Lists.getLast(solvedGameStateGroup.getSortedGameStateListByMinTurnsToWin()).getGameState();
    game.setGameState(gameState);
    blockCount = game.getCurrentState().getBlocks().size();

    // add exit area to view
    {
      // The strip starts at the board's right edge (x = view height) and fills the remaining
      // width. Vertically it covers block 0's row, widened by the corner radius above and below.
      // For example, cell 165, row 2, gap 10 and radius 20 give y = 310 and h = 215.
      int x = lastKnownHeight;
      int y = (int)(cellSize * game.getCurrentState().getPosition(0).getY() - exitAreaCornerRadius);
      int w = (lastKnownWidth - lastKnownHeight);
      int h = (int)(cellSize + gapSize + 2 * exitAreaCornerRadius);
      AppLog.i("exitArea (x,y,w,h)=(" + x + "," + y + "," + w + "," + h + ")");
      View exitArea = new View(getContext());
      exitArea.setBackgroundResource(R.drawable.game_exit_area);
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
      layoutParams.leftMargin = x;
      layoutParams.topMargin = y;
      // Added without params; the computed ones are applied in a post, after the view has been
      // attached.
      addView(exitArea);
      exitArea.post(new Runnable() {
        @Override
        public void run() {
          exitArea.setLayoutParams(layoutParams);
        }
      });
    }

    // Child order follows block index at build time, but lookups always go through the stored
    // index, which onCurrentGameStateChanged may later replace.
    for (int i=0; i<blockCount; i++) {
      Block block = game.getCurrentState().getBlock(i);
      Position position = game.getCurrentState().getPosition(i);
      double length = cellSize * block.size;
      Vector2d xy = dimensionSupplier.getViewXY(position);

      double blockWidth, blockHeight;
      // A block spans size cells along its direction and one cell across, so a horizontal size-2
      // block with cellSize 165 is 330 by 165 px.
      if (block.direction == Direction.HORIZONTAL) {
        blockWidth = length;
        blockHeight = cellSize;
      }
      else {
        blockWidth = cellSize;
        blockHeight = length;
      }

      GameBlockView gameBlockView = new GameBlockView(getContext(), dimensionSupplier);
      gameBlockView.setGameBlockViewData(
          GameBlockView.GameBlockViewData.builder()
              .blockIndex(i)
              .availableCommands(ImmutableList.copyOf(game.getAvailableMoves(i)))
              .build());
      gameBlockView.setMinimumWidth((int)blockWidth);
      gameBlockView.setMinimumHeight((int)blockHeight);
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)blockWidth, (int)blockHeight);
      layoutParams.leftMargin = xy.getXAsInt();
      layoutParams.topMargin = xy.getYAsInt();
      addView(gameBlockView);
      gameBlockView.setLayoutParams(layoutParams, true);
    }

    // The starting state is written back and saved immediately, so a fresh game is persisted
    // before the first move. The completed flag is set only after every child exists.
    gameInfo.setCurrentState(game.getCurrentState().getMap().getBytes());
    mainActivityInterface.getSaveDataManager().setCurrentGame(gameInfo);
    initializationCompleted = true;
    AppLog.i("Initialization completed");
  }

  /**
   * Consumes every event. The tracker gets each event in the finally block, after the handler, so
   * a down is recorded by the tracker it just obtained, while an up finds the tracker already
   * recycled and is added explicitly inside handleTouchUp instead.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    try {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: handleTouchDown(event); break;
        case MotionEvent.ACTION_MOVE: handleTouchMove(event); break;
        case MotionEvent.ACTION_POINTER_UP: // fall through
        case MotionEvent.ACTION_CANCEL: // fall through
        case MotionEvent.ACTION_UP: handleTouchUp(event); break;
        default: break;
      }
    } finally {
      if (velocityTracker != null) velocityTracker.addMovement(event);
    }
    return true;
  }

  /**
   * A down is ignored while the board is unbuilt, while any block animates, or while another
   * pointer already owns a drag; the first two cases also discard any tracked gesture.
   */
  protected void handleTouchDown(MotionEvent event) {
    if (!initializationCompleted) {
      AppLog.w("Skipping due to incomplete initialization");
      activePointerId = MotionEvent.INVALID_POINTER_ID;
      activeGameBlockView = null;
      recycleVelocityTracker();
      return;
    }

    if (isAnimating()) {
      AppLog.w("Skipping due to active animation");
      activePointerId = MotionEvent.INVALID_POINTER_ID;
      activeGameBlockView = null;
      recycleVelocityTracker();
      return;
    }

    // the current implementation handles one touch pointer at a time
    if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
      AppLog.w("Skipping for multi-touch");
      return;
    }

    // Flooring finds the cell containing the touch: x = 600 with gap 10 and cell 165 gives
    // floor(590 / 165) = 3. Points right of the board, such as the exit strip, fail the width
    // check.
    Position downPosition = getPositionFromViewXYFloored(event.getX(), event.getY());
    if (downPosition == null ||
        downPosition.getX() >= game.getCurrentState().getWidth() ||
        downPosition.getY() >= game.getCurrentState().getHeight()) {
      AppLog.w("Skipping due to OutOfBound");
      return;
    }
    AppLog.i("downPosition = " + downPosition);

    // An empty cell yields -1, which getGameBlockViewByBlockIndex maps to null, ending the gesture
    // here.
    int blockIndexAtDownPosition = game.getBlockIndexAtPosition(downPosition);
    AppLog.i("blockIndexAtDownPosition = " + blockIndexAtDownPosition);
    activeGameBlockView = getGameBlockViewByBlockIndex(blockIndexAtDownPosition);
    if (activeGameBlockView == null) {
      AppLog.w("Skipping due to null activeGameBlockView");
      // If blockIndexAtDownPosition == -1, activeGameBlockView must be null.
      // We trivially conclude activeGameBlockView is null iff blockIndexAtDownPosition == -1,
      // So we prove by contraposition: blockIndexAtDownPosition != -1 -> activeGameBlockView != null.

      // There could be a case where one of the GameBlockView was in the process of being
      // translated: it occupies a position p1 in the game but GameView treats it as a block
      // at position p2 where p1 != p2. However, even in this case, there will not be null
      // empty slots. It implies the moving block has not moved to that position, and therefore
      // will not be able to occupy that position as the previous occupier hasn't moved yet.
      activePointerId = MotionEvent.INVALID_POINTER_ID;
      recycleVelocityTracker();
      return;
    }

    // Only pointer 0 of the down event is tracked. The tracker is reused if a previous gesture
    // left one behind.
    activePointerId = event.getPointerId(0);
    lastDownX = event.getX();
    lastDownY = event.getY();

    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    } else {
      velocityTracker.clear();
    }
  }

  /**
   * Repositions the dragged block from its grid origin plus the pointer offset since down, clamped
   * to its movable range. For example, a horizontal block at column 1 (x 175) with range columns 0
   * to 3 (x 10 to 505), dragged +400 px, stops at 505.
   */
  protected void handleTouchMove(MotionEvent event) {
    if (activePointerId == MotionEvent.INVALID_POINTER_ID ||
        activeGameBlockView == null) return;

    // The tracked pointer may be absent from this event, such as a move carrying only other
    // pointers after ours lifted.
    int pointerIndex = event.findPointerIndex(activePointerId);
    if (pointerIndex == -1) return;

    float currentX = event.getX(pointerIndex);
    float currentY = event.getY(pointerIndex);
    GameState gs = game.getCurrentState();
    int blockIndex = activeGameBlockView.getGameBlockViewData().getBlockIndex();
    Position position = gs.getPosition(blockIndex);
    Vector2d translatedPosition = dimensionSupplier.getViewXY(position).add(currentX - lastDownX, currentY - lastDownY);
    FrameLayout.LayoutParams layoutParams = activeGameBlockView.getTargetLayoutParams();
    Vector2d currentViewXY = new Vector2d(layoutParams.leftMargin, layoutParams.topMargin);

    // Both ends of the range share the block's cross-axis coordinate, so max with A and min with B
    // keep the block on its own row or column.
    Pair<Vector2d, Vector2d> range = getGameBlockViewMovableRange(activeGameBlockView.getGameBlockViewData());
    Vector2d newXY = translatedPosition.max(range.getA()).min(range.getB());

    layoutParams.leftMargin = newXY.getXAsInt();
    layoutParams.topMargin = newXY.getYAsInt();
    activeGameBlockView.setLayoutParams(layoutParams);

    // Feedback fires only on the move that reaches an end. Once the block rests there, the stored
    // margins equal the clamped point and later moves stay silent.
    if (!currentViewXY.equals(newXY.floor()) &&
        (range.getA().equals(newXY) || range.getB().equals(newXY))) {
      AppLog.i("currentXY = " + currentViewXY);
      AppLog.i("newXY = " + newXY);
      AppLog.i("movableRange.getA() = " + range.getA());
      AppLog.i("movableRange.getB() = " + range.getB());
      generateHapticFeedback();
    }
  }

  /**
   * Ends a drag only for the up of the tracked pointer. The last move is applied first so the
   * release point counts, and the branches below then decide between exit, fling and snap.
   */
  protected void handleTouchUp(MotionEvent event) {
    if (activePointerId == MotionEvent.INVALID_POINTER_ID ||
        activeGameBlockView == null) return;

    int pointerIndex = event.getActionIndex();
    if (event.getPointerId(pointerIndex) != activePointerId) return;

    try {
      handleTouchMove(event);

      if (velocityTracker != null) velocityTracker.addMovement(event);

      GameState gs = game.getCurrentState();
      int blockIndex = activeGameBlockView.getGameBlockViewData().getBlockIndex();
      Direction direction = gs.getBlock(blockIndex).direction;
      Position originalPosition = gs.getPosition(blockIndex);
      Vector2d originalXY = dimensionSupplier.getViewXY(originalPosition);
      FrameLayout.LayoutParams layoutParams = activeGameBlockView.getTargetLayoutParams();
      Vector2d currentXY = new Vector2d(layoutParams.leftMargin, layoutParams.topMargin);

      double velocity = 0;
      boolean fling;
      if (velocityTracker != null) {
        // Units of 1000 give pixels per second, matching minFlingVelocity. Only the component
        // along the block's axis is used, so positive means right or down.
        velocityTracker.computeCurrentVelocity(1000);
        velocity = direction == Direction.HORIZONTAL ? velocityTracker.getXVelocity(activePointerId) : velocityTracker.getYVelocity(activePointerId);
        fling = Math.abs(velocity) > minFlingVelocity && Math.abs(projectOnAxis(currentXY, direction) - projectOnAxis(originalXY, direction)) > minDistanceForFling;
      } else {
        fling = false;
      }

      AppLog.i("fling = " + fling + ", velocity = " + velocity + ", minFlingVelocity = " + minFlingVelocity + ", direction = " + direction);

      // Block 0 leaves the board when the game is already in a winning state and its right edge
      // has been dragged past the board edge, or when it is flung rightwards.
      if (blockIndex == 0 &&
          game.isWinningCondition() &&
          (currentXY.getX() + layoutParams.width > lastKnownHeight || fling && velocity > 0)) {
        AppLog.i("Puzzle solved");

        // Animation time is the remaining distance to the view's right edge over the release
        // speed, capped at one second; for example, 300 px at 1500 px/s takes 200 ms.
        double exitTime = Math.abs((lastKnownWidth - currentXY.getX()) / velocity);
        activeGameBlockView.animateTo(
            new Vector2d(lastKnownWidth, currentXY.getY()),
            (int) Math.min(exitTime * 1000, 1000),
            null);

        // No command is executed for the exit. Completion is recorded with the turns and hint flag
        // accumulated so far, and the next game is looked up.
        mainActivityInterface.getSaveDataManager().onGameCompleted(
            mainActivityInterface.getPlayerInfo(),
            gameInfo.getId(),
            gameInfo.getTurns(),
            gameInfo.isHintUsed()
        );
        Difficulty completedGameDifficulty = mainActivityInterface.getGameRepository().getGameDifficulty(gameInfo.getId());

        try {
          GameId nextAvailableAndUncompletedGame = mainActivityInterface.getSaveDataManager().getNextAvailableAndUncompletedGame(
              mainActivityInterface.getPlayerInfo(),
              gameInfo.getId()
          );
          OnClickListener clickListener = new OnClickListener() {
            @Override public void onClick(View v) {
              mainActivityInterface.setGameInfo(new GameInfo().setId(nextAvailableAndUncompletedGame.getId()));
            }
          };
          GameFinishedView gameFinishedView = new GameFinishedView(
              getContext(),
              mainActivityInterface,
              completedGameDifficulty,
              clickListener,
              GameFinishedView.Status.MORE_GAMES_AVAILABLE
          );
          addView(gameFinishedView);
        } catch (NoMoreGameException e) {
          OnClickListener clickListener = new OnClickListener() {
            @Override public void onClick(View v) {
              throw new UnsupportedOperationException();
            }
          };
          GameFinishedView gameFinishedView = new GameFinishedView(
              getContext(),
              mainActivityInterface,
              completedGameDifficulty,
              clickListener,
              e.isMoreGamesAvailableForDownload() ?
                  GameFinishedView.Status.MORE_GAMES_DOWNLOADABLE : GameFinishedView.Status.ALL_GAMES_COMPLETED
          );
          addView(gameFinishedView);
        }
      } else if (fling) {
        // The block is sent to the end of its range in the direction of the velocity, over
        // distance divided by speed, capped at one second.
        Pair<Vector2d, Vector2d> range = getGameBlockViewMovableRange(activeGameBlockView.getGameBlockViewData());
        Vector2d newXY = velocity > 0 ? range.getB() : range.getA();
        double t = Math.abs(Math.abs(projectOnAxis(newXY, direction) - projectOnAxis(currentXY, direction)) / velocity);
        GameBlockView targetGameBlockView = activeGameBlockView;
        long id = initializationRequestId;
        targetGameBlockView.animateTo(
            newXY,
            (int)Math.min(t*1000, 1000),
            new Func<Boolean, Void>() {
              @Override
              public Void call(Boolean cancelled) {
                // The callback runs after the finally block has cleared the drag state, so it uses
                // values captured at release; it is ignored if the board has since been rebuilt.
                if (id != initializationRequestId) return null;
                layoutParams.leftMargin = newXY.getXAsInt();
                layoutParams.topMargin = newXY.getYAsInt();
                targetGameBlockView.setLayoutParams(layoutParams);
                // Rounding the final margins back to a cell gives the new grid position; the
                // signed difference along the block's axis becomes the command distance.
                Position newPosition = getPositionFromViewXYRounded(newXY.getX(), newXY.getY());
                int newXorY, oldXorY;
                if (direction == Direction.HORIZONTAL) {
                  newXorY = newPosition.getX();
                  oldXorY = originalPosition.getX();
                } else {
                  newXorY = newPosition.getY();
                  oldXorY = originalPosition.getY();
                }

                Command command = new Command(blockIndex, newXorY - oldXorY);
                executeCommand(command);
                return null;
              }
            }
        );
        // Returning here still runs the finally cleanup; the command is executed only when the
        // animation ends.
        return;
      }
      else {
        // Snaps to the nearest cell: x 270 with gap 10 and cell 165 gives round(260 / 165) = 2, so
        // the block settles at x 340 and moves one column if it started at 1.
        Position newPosition = getPositionFromViewXYRounded(currentXY.getX(), currentXY.getY());
        Vector2d newXY = dimensionSupplier.getViewXY(newPosition);
        layoutParams.leftMargin = newXY.getXAsInt();
        layoutParams.topMargin = newXY.getYAsInt();
        activeGameBlockView.setLayoutParams(layoutParams);

        int newXorY, oldXorY;
        if (direction == Direction.HORIZONTAL) {
          newXorY = newPosition.getX();
          oldXorY = originalPosition.getX();
        } else {
          newXorY = newPosition.getY();
          oldXorY = originalPosition.getY();
        }

        Command command = new Command(blockIndex, newXorY - oldXorY);
        executeCommand(command);
      }
    } finally {
      // Clean up
      activePointerId = MotionEvent.INVALID_POINTER_ID;
      activeGameBlockView = null;
      recycleVelocityTracker();
    }
  }

  /**
   * Animates the next move on the group's shortest path to a win, but only when the board is
   * built, not yet won, not animating and not being dragged.
   */
  public void showHint() {
    if (!initializationCompleted ||
        game.isWinningCondition() ||
        isAnimating() ||
        activePointerId != MotionEvent.INVALID_POINTER_ID || // in pointer down or pointer move
        activeGameBlockView != null) // in pointer move
      return;

    GameState currentGameState = game.getCurrentState();
    // The current state is looked up in the group's map to obtain its successor on the shortest
    // path to a win.
    GameState nextGameState = solvedGameStateGroup.getGameStateMap().get(currentGameState).getNextStateOnShortestPathToWin();
    Command commandToExecute = null;
    AppLog.i("blockIndexMap before command execution:\n" + game.getMapAsString());
    // Each candidate is executed from the same starting state, since the game is reset before
    // every try; the first command that produces the successor state is used.
    for (Command command : game.getAvailableMoves()) {
      game.setGameState(currentGameState);
      game.execute(command);
      if (game.getCurrentState().equals(nextGameState)) {
        commandToExecute = command;
        break;
      }
    }
    // Reaching here means no single available move leads to the successor state.
    if (commandToExecute == null) throw new IllegalStateException("Unable to find a command to get to the target game state");
    AppLog.i("nextGameState:\n" + nextGameState);
    AppLog.i("commandToExecute: " + commandToExecute);
    AppLog.i("blockIndexMap after command execution:\n" + game.getMapAsString());

    int blockIndex = commandToExecute.blockIndex;
    GameBlockView gameBlockView = getGameBlockViewByBlockIndex(blockIndex);
    Block block = currentGameState.getBlocks().get(blockIndex);
    Position position = currentGameState.getPositions().get(blockIndex);
    Position newPosition = position.next(block.direction, commandToExecute.distance);

    // The trial executions left the game in the successor state; resetting keeps the model
    // unchanged until the animation ends.
    game.setGameState(currentGameState); // required
    gameInfo.setHintUsed(true);
    long id = this.initializationRequestId;
    // When the animation ends the successor state is applied and counted as a turn, unless the
    // board was rebuilt in the meantime.
    gameBlockView.animateTo(newPosition, 1000, new Func<Boolean, Void>() {
      @Override
      public Void call(Boolean cancelled) {
        if (id == initializationRequestId) {
          game.setGameState(nextGameState);
          onCurrentGameStateChanged(null);
        }
        return null;
      }
    });
  }

  /**
   * A zero distance, such as a block released back on its own cell, is not a move: it costs no
   * turn and gives no feedback.
   */
  protected void executeCommand(Command command) {
    if (command.distance == 0) {
      AppLog.i("Command execution skipped: " + command);
      return;
    }

    AppLog.i("Executing command: " + command);
    // A text snapshot is taken before executing so that onCurrentGameStateChanged can log the
    // prior state if the views turn out inconsistent.
    String gameStateBeforeCommandExecution = "Game state before command execution:\n" + game.getCurrentState().toString() + "\nGame map before command execution:\n" + game.getMapAsString() + "\n";
    game.execute(command);
    onCurrentGameStateChanged(gameStateBeforeCommandExecution);
    generateHapticFeedback();
  }

  /**
   * Counts a turn and saves the new state. It then finds each block view's index again from the
   * cell under its target margins and refreshes its available moves; target margins are used so
   * that a view still animating counts at its destination.
   */
  protected void onCurrentGameStateChanged(String gameStateBeforeCommandExecution) {
    AppLog.i("onCurrentGameStateChanged()");
    gameInfo.setTurns(gameInfo.getTurns()+1);
    gameInfo.setCurrentState(game.getCurrentState().getMap().getBytes());
    mainActivityInterface.getSaveDataManager().setCurrentGame(gameInfo);

    List<String> logs = new ArrayList<String>(4 + getChildCount());
    logs.add("lastKnownWidth = " + lastKnownWidth);
    logs.add("lastKnownHeight = " + lastKnownHeight);
    logs.add("cellSize = " + cellSize);
    logs.add("gapSize = " + gapSize);

    for (int i=0; i<getChildCount(); i++) {
      View view = getChildAt(i);
      if (!(view instanceof GameBlockView))
        continue;

      GameBlockView gameBlockView = (GameBlockView)view;
      FrameLayout.LayoutParams layoutParams = gameBlockView.getTargetLayoutParams();
      int x = layoutParams.leftMargin;
      int y = layoutParams.topMargin;
      int w = layoutParams.width;
      int h = layoutParams.height;
      Position position = getPositionFromViewXYRounded(x, y);
      int newBlockIndex = game.getBlockIndexAtPosition(position);

      logs.add("GameBlockView " + i + ":"
              + "\n\tLayout params (x,y,w,h) = (" + x + "," + y + "," + w + "," + h + ")"
              + "\n\tPosition = " + position
              + "\n\tOriginal block index = " + gameBlockView.getGameBlockViewData().getBlockIndex()
              + "\n\tUpdated block index = " + newBlockIndex);
      // A block view over an empty cell means views and model disagree; all collected details are
      // logged before throwing.
      if (newBlockIndex == -1) {
        String error = "Invalid block index for block " + i + " (old block index = " + gameBlockView.getGameBlockViewData().getBlockIndex() + ")";
        AppLog.e(error);
        for (String log : logs) AppLog.e(log);
        AppLog.e("lastKnownWidth = " + lastKnownWidth);
        AppLog.e("lastKnownHeight = " + lastKnownHeight);
        AppLog.e("cellSize = " + cellSize);
        AppLog.e("gapSize = " + gapSize);
        if (gameStateBeforeCommandExecution != null) AppLog.e(gameStateBeforeCommandExecution);
        AppLog.e("Game state after command execution:\n" + game.getCurrentState().toString());
        AppLog.e("Game map after command execution:\n" + game.getMapAsString());
        throw new IllegalStateException(error);
      }

      gameBlockView.setGameBlockViewData(GameBlockView.GameBlockViewData.builder()
          .blockIndex(newBlockIndex)
          .availableCommands(ImmutableList.copyOf(game.getAvailableMoves(newBlockIndex)))
          .build());
    }
  }

  /**
   * Linear scan of the children for the first block view carrying this index; -1, the value for an
   * empty cell, maps to null without scanning.
   */
  protected GameBlockView getGameBlockViewByBlockIndex(int blockIndex) {
    if (blockIndex == -1) {
      return null;
    }

    for (int i=0; i<getChildCount(); i++) {
      View view = getChildAt(i);
      if (!(view instanceof GameBlockView))
        continue;

      GameBlockView gameBlockView = (GameBlockView)view;
      if (gameBlockView.getGameBlockViewData().getBlockIndex() == blockIndex) {
        return gameBlockView;
      }
    }

    return null;
  }

  /**
   * Floor suits hit testing, where any point inside a cell belongs to it.
   */
  protected Position getPositionFromViewXYFloored(double x, double y) {
    return Position.getPosition((int)Math.floor((x-gapSize) / cellSize), (int)Math.floor((y-gapSize) / cellSize));
  }

  /**
   * Rounding suits snapping a block's top-left margin to the nearest cell.
   */
  protected Position getPositionFromViewXYRounded(double x, double y) {
    return Position.getPosition((int)Math.round((x-gapSize) / cellSize), (int)Math.round((y-gapSize) / cellSize));
  }

  /**
   * The range runs from the furthest negative to the furthest positive available move, 0 when
   * there are none. For example, moves -1, +1 and +2 from column 1 give columns 0 and 3. For block
   * 0 in a winning state, the far end extends to the view's right edge, into the exit strip.
   */
  protected Pair<Vector2d, Vector2d> getGameBlockViewMovableRange(GameBlockView.GameBlockViewData gameBlockViewData) {
    int negativeDistance = 0;
    int positiveDistance = 0;
    if (!Lists.isNullOrEmpty(gameBlockViewData.getAvailableCommands())) {
      for (Command command : gameBlockViewData.getAvailableCommands())
        if (command.distance > positiveDistance) positiveDistance = command.distance;
        else if (command.distance < negativeDistance) negativeDistance = command.distance;
    }

    GameState currentGameState = game.getCurrentState();
    Block block = currentGameState.getBlock(gameBlockViewData.getBlockIndex());
    Position position = currentGameState.getPosition(gameBlockViewData.getBlockIndex());
    Position negativeMove = position.next(block.direction, negativeDistance);
    Position positiveMove = position.next(block.direction, positiveDistance);

    if (gameBlockViewData.getBlockIndex() == 0 && game.isWinningCondition()) {
      Vector2d xy = dimensionSupplier.getViewXY(negativeMove);
      return new Pair<Vector2d, Vector2d>().setA(xy).setB(new Vector2d(lastKnownWidth, xy.getY()));
    } else {
      return new Pair<Vector2d, Vector2d>()
          .setA(dimensionSupplier.getViewXY(negativeMove))
          .setB(dimensionSupplier.getViewXY(positiveMove));
    }
  }

  /**
   * True while any block view is animating; touches and hints wait until all have finished.
   */
  protected boolean isAnimating() {
    for (int j=0; j<getChildCount(); j++) {
      View boardView = getChildAt(j);
      if (boardView instanceof GameBlockView && ((GameBlockView) boardView).isAnimating())
        return true;
    }

    return false;
  }

  protected void recycleVelocityTracker() {
    if (velocityTracker != null) {
      velocityTracker.recycle();
      velocityTracker = null;
    }
  }

  /**
   * Called at drag limits and after each executed command. The settings are read on each call, so
   * changing them applies to the next tick.
   */
  protected void generateHapticFeedback() {
    // The tick sound plays when sound effects are enabled, and the device gives haptic feedback
    // when vibration is enabled in settings.
    if (mainActivityInterface.getAppSettings().isSoundEffectEnabled()) mediaPlayer.start();
    if (mainActivityInterface.getAppSettings().isVibrationEnabled()) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
  }

  /**
   * Picks the coordinate along the block's axis, for distance and velocity comparisons.
   */
  protected double projectOnAxis(Vector2d vector2d, Direction direction) {
    return direction == Direction.HORIZONTAL ? vector2d.getX() : vector2d.getY();
  }

  /**
   * As an inner class it reads cellSize and gapSize on every call, so block views holding it
   * follow a rebuild. Column 2 with cell 165 and gap 10 maps to x 340.
   */
  public class DimensionSupplier {
    public Vector2d getViewXY(Position position) {
      return new Vector2d(cellSize * position.getX() + gapSize, cellSize * position.getY() + gapSize);
    }
  }

  /**
   * Clears turns, hint flag and saved state, so the next initialization with this info starts from
   * the group's starting state instead of saved bytes.
   */
  protected void reset() {
    mainActivityInterface.setGameInfo(gameInfo.setTurns(0).setHintUsed(false).setCurrentState(null));
  }
}
