/*
 * A Function0 bound to a LevelButton whose kind picks one of two actions. Kind 0 builds the
 * in-game menu; any other kind, such as the close button's kind 1, only hides the system UI. Kind
 * 0 clears the UI controls and adds a device-ID label in test mode. It then builds a title and
 * close button, adds optional consent, rate and drive buttons, and installs the list as the
 * session's HUD items. The owner's showLabel flag, stored consent and drive access decide which
 * optional buttons appear.
 */
package app.hint;

import com.solderio.R;
import com.solderio.DriveSyncKt;
import com.solderio.global.LevelSession;
import app.game.LevelHelper;
import app.game.MainGameActivityHelper;
import app.game.RankingRateUtils;
import app.game.SceneSelector;
import app.game.TutorialHandler;

import android.provider.Settings;
import android.view.View;

import java.util.Collection;
import java.util.List;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class MenuAction implements Function0 {
   public final int kind;
   public final LevelButton owner;

   public MenuAction(LevelButton owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final Object invoke() {
      Unit unit = Unit.INSTANCE;
      LevelButton button = this.owner;
      if (this.kind == 0) {
         LevelHelper.checkLastAttempts(button.game);
         LevelSession game = button.game;
         View decorView = game.host.activity.getWindow().getDecorView();
         // -4103 is the complement of 4102, so the AND clears the bits worth 2, 4 and 4096 and
         // keeps the other current visibility bits.
         decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & -4103);
         game.setUiControls(null);
         MainGameActivityHelper host = game.host;
         if (host.testMode) {
            // In test mode the device's Settings.Secure android_id is appended to the UI controls
            // as a label pair.
            String deviceId = Settings.Secure.getString(host.activity.getContentResolver(), "android_id");
            game.uiControls = CollectionsKt.plus((Collection) game.uiControls, TextEffects.createLabelPair(game, deviceId, MenuUtils.createSize(0.1), MenuUtils.createSizeWithDefault(0.9), MenuUtils.createSpacing(0.02)));
         }

         OvalButton title = MenuUtils.createPlainLabel(0.5F, R.string.menu_title, new SceneSelector(22), game);
         AnimSpec closeSize = MenuUtils.createSizeWithDefault(0.7);
         // The close button gets kind 1, which only calls hideSystemUi and leaves the HUD list
         // alone.
         MenuAction closeAction = new MenuAction(button, 1);
         // Mask 30 lets createActionButton fill the null size and horizontal specs and turn the
         // false frame flag into true.
         List buttons = CollectionsKt.listOf(new AnimatedItem[]{title, ButtonFactory.createActionButton(button.game, closeSize, null, null, false, null, closeAction, 30)});
         AnimSpec consentSize = MenuUtils.createSizeWithDefault(0.9);
         SizeHolder consentSpacing = MenuUtils.createSpacing(0.02);
         SceneSelector consentAction = new SceneSelector(23);
         // Mask 120 sets bits 8, 16 and 32, which createIconLabel reads: the default 0.5 height
         // replaces the null height, and the top and dismiss flags are both on.
         OvalButton consentButton = MenuUtils.createIconLabel(button.game, R.string.reset_consent, consentSize, consentSpacing, null, consentAction, 120);
         boolean showLabel = button.showLabel;
         // Consent reset is offered only when showLabel is set and consent has been given.
         if (!showLabel || !host.getAppData().isConsentGiven()) {
            consentButton = null;
         }

         if (consentButton != null) {
            buttons = CollectionsKt.plus((Collection) buttons, consentButton);
         }

         // The rate dialog is always built but kept only when showLabel is set and drive access is
         // not granted. That is the opposite drive condition from the drive button below.
         OvalButton rateButton = RankingRateUtils.buildRateDialog(game, false);
         if (showLabel) {
            if (DriveSyncKt.isDriveAccessGranted(host)) {
               rateButton = null;
            }
         } else {
            rateButton = null;
         }

         if (rateButton != null) {
            buttons = CollectionsKt.plus((Collection) buttons, rateButton);
         }

         EmptySerializer anchor = EmptySerializer.INSTANCE;
         AnimSpec driveHeight = MenuUtils.createSizeWithMode(0.95, anchor);
         SizeHolder driveSpacing = MenuUtils.createSpacing(0.015);
         AnimSpec driveWidth = MenuUtils.createSizeWithUnit(0.95, anchor);
         LevelSession session = button.game;
         OvalButton driveButton = MenuUtils.createIconLabel(session, R.string.drive_button, driveHeight, driveSpacing, driveWidth, new TutorialHandler(session, 11), 80);
         if (!showLabel || !DriveSyncKt.isDriveAccessGranted(host)) {
            driveButton = null;
         }

         // hudItems is replaced by a new list, not mutated: title, close, then whichever of
         // consent, rate and drive survived.
         game.hudItems = driveButton != null ? CollectionsKt.plus((Collection) buttons, driveButton) : buttons;
      } else {
         // Any kind other than 0 ends up here.
         button.game.host.hideSystemUi();
      }

      return unit;
   }
}
