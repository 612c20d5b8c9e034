/*
 * Builds the in-game side menu for a session: a column of buttons placed at offsets from a top
 * value, plus a column of short-labelled debug entries. getItems chooses a list on each call. It
 * returns nothing when CloseUtils.isDisabled, and the buttons plus debug labels in test mode
 * before the host is ready. Otherwise it returns the buttons alone, with the music toggle appended
 * when a tracked file existed at construction and the activity helper is enabled. Every list is
 * built once in the constructor; only hasExtraItems can change afterwards.
 */
package app.hint;

import com.solderio.global.IconResource;
import com.solderio.global.LevelSession;
import app.game.GameUtils;
import app.game.DebugActionTask;
import app.game.GameStep;
import app.game.StartupTask;
import app.game.MainGameActivityHelper;
import app.game.PuzzleAction;
import app.serial.support.CloseUtils;
import util.AppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import kotlin.collections.CollectionsKt;

public final class MenuScreen {
   public final LevelSession game;
   public final MusicToggleButton soundToggle;
   public final List baseItems;
   public final List visibleItems;
   public final SoundButton pauseToggle;
   public final NineSquareButton helpButton;
   public final LevelButton levelButton;
   public final HintButton leftButton;
   public final HintButton rightButton;
   public final List extraItems;
   public boolean hasExtraItems;

   public MenuScreen(LevelSession game, boolean showThirdHint) {
      this.game = game;
      float top;
      // Example: without the third hint, top 0.34 puts sound, pause, help, left and right at 0.28,
      // 0.34, 0.40, 0.49 and 0.56, and the level button at 0.63. With it, top 0.3 gives 0.24 to
      // 0.52, the third hint at 0.59 and the level button at 0.66.
      if (showThirdHint) {
         top = 0.3F;
      } else {
         top = 0.34F;
      }

      this.soundToggle = new MusicToggleButton(game, top - 0.06F);
      this.pauseToggle = new SoundButton(game, top + 0.0F, 0.03F, true, false);
      this.helpButton = new NineSquareButton(game, top + 0.06F);
      this.leftButton = new HintButton(game, top + 0.15F, 0.03F, IconResource.ICON_LEFT, -0.15F);
      this.rightButton = new HintButton(game, top + 0.22F, 0.033F, IconResource.ICON_RIGHT, 1);
      // The third hint button is always built but enters the lists only when showThirdHint is
      // true; without it, the level button takes its 0.29 offset.
      HintButton thirdButton = new HintButton(game, top + 0.29F, 0.044F, IconResource.ICON_THIRD, 2);
      float levelOffset;
      if (showThirdHint) {
         levelOffset = 0.36F;
      } else {
         levelOffset = 0.29F;
      }

      this.levelButton = new LevelButton(game, top + levelOffset, 0.044F, IconResource.ICON_LEVEL, true);
      List buttons = CollectionsKt.listOf(
         new AnimatedItem[]{this.pauseToggle, this.leftButton, this.helpButton, this.rightButton, this.levelButton}
      );
      HintButton optionalButton;
      if (showThirdHint) {
         optionalButton = thirdButton;
      } else {
         optionalButton = null;
      }

      List base;
      if (optionalButton != null) {
         base = CollectionsKt.plus((Collection) buttons, optionalButton);
      } else {
         base = buttons;
      }

      this.baseItems = base;
      // Reads the shared registry; the value is not used here.
      LinkedHashMap registry = GameUtils.localeCache;
      MainGameActivityHelper host = game.host;
      // 21 labels spaced 0.04 apart from 0.12 to 0.92, each paired with its own task object.
      LabelNode[] labels = new LabelNode[]{
         new LabelNode("P", 0.12F, game, new PuzzleAction(game, 13)),
         new LabelNode("D", 0.16F, game, new DebugActionTask(5)),
         new LabelNode("T", 0.19999999F, game, new StartupTask(host, 7)),
         new LabelNode("M", 0.23999998F, game, new PuzzleAction(game, 12)),
         new LabelNode("A", 0.27999997F, game, new GameStep(game, host, 0)),
         new LabelNode("W", 0.31999996F, game, new GameStep(host, game, 1)),
         new LabelNode("+", 0.35999995F, game, new GameStep(game, host, 2)),
         new LabelNode("Pau", 0.39999995F, game, new StartupTask(host, 8)),
         new LabelNode("Loc", 0.43999994F, game, new GameStep(host, game, 3)),
         new LabelNode("H", 0.47999993F, game, new StartupTask(host, 9)),
         new LabelNode("Img", 0.5199999F, game, new StartupTask(host, 12)),
         new LabelNode("Rev", 0.55999994F, game, new DebugActionTask(7)),
         new LabelNode("Clr", 0.59999996F, game, new DebugActionTask(8)),
         new LabelNode("DlDr", 0.64F, game, new DebugActionTask(9)),
         new LabelNode("Rate", 0.68F, game, new GameStep(host, game, 5)),
         new LabelNode("Rat2", 0.72F, game, new GameStep(host, game, 6)),
         new LabelNode("AuSo", 0.76000005F, game, new PuzzleAction(game, 21)),
         new LabelNode("Lev", 0.8000001F, game, new DebugActionTask(10)),
         new LabelNode("Ad", 0.8400001F, game, new StartupTask(host, 6)),
         new LabelNode("Shk", 0.8800001F, game, new DebugActionTask(4)),
         new LabelNode("LOb", 0.92000014F, game, new PuzzleAction(game, 11))
      };
      List labelList = CollectionsKt.listOf(labels);
      this.extraItems = labelList;
      // The debug labels appear only in this list, which getItems returns in test mode before the
      // host is ready.
      this.visibleItems = CollectionsKt.plus((Collection) base, (Iterable) labelList);
      // Checked once here; a later change to the file is seen only if hasExtraItems is reassigned.
      this.hasExtraItems = AppUtils.trackFile(host.activity, 1).exists();
   }

   public final List getItems() {
      // When disabled, getItems returns an empty list whatever the test-mode state.
      if (CloseUtils.isDisabled) {
         return CollectionsKt.emptyList();
      } else {
         MainGameActivityHelper host = this.game.host;
         List items;
         if (host.testMode && !host.ready) {
            items = this.visibleItems;
         } else {
            items = this.baseItems;
         }

         MusicToggleButton toggle = null;
         // The sound toggle is in none of the stored lists; it is appended on each call, so it
         // always comes last.
         if (this.hasExtraItems) {
            if (host.activityHelper.enabled) {
               toggle = this.soundToggle;
            }
         }

         return toggle != null ? CollectionsKt.plus((Collection) items, toggle) : items;
      }
   }
}
