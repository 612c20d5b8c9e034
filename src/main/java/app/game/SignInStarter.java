/*
 * A Kotlin Function1 with two roles fixed by the constructor. Kind 0 handles a tap on an
 * OvalButton: it loads the button's level into its host, logs "signin_started1" and shows the
 * sign-in dialog text. It then fills the HUD with an icon label that runs a kind-0
 * GoogleSignInAction and an action button that runs a MultiModeAction. Kind 1 builds a ribbon
 * segment's transform in the given Matrix. It uses that segment's angle, its point or control
 * offset, the preceding segment lengths and the ribbon's curvature.
 */
package app.game;

import com.solderio.R;
import android.graphics.Matrix;

import app.hint.AnimSpec;
import app.hint.AnimatedItem;
import app.hint.ButtonFactory;
import app.hint.MenuUtils;
import app.hint.OvalButton;
import app.hint.SizeHolder;
import app.hint.TextEffects;
import com.solderio.global.GameUtils;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;

import java.util.List;

import app.render.RibbonRenderer;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.collections.ArraysKt;

public final class SignInStarter implements Function1 {
    public final int kind;
    public final Object target;
    public final int index;
    public final boolean signedIn;

    public SignInStarter(RibbonRenderer spring, int index, boolean signedIn) {
        this.kind = 1;
        this.target = spring;
        this.index = index;
        this.signedIn = signedIn;
    }

    public SignInStarter(LevelSession level, boolean signedIn, int index) {
        this.kind = 0;
        this.target = level;
        this.signedIn = signedIn;
        this.index = index;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                {
                    OvalButton widget = (OvalButton) value;
                    GameUtils.loadLevelInto(widget.scene.host, widget.scene.levelName(), 14);
                    LevelSession level = (LevelSession) this.target;
                    Analytics analytics = MainGameActivityHelper.eventLogger;
                    Pair[] params = new Pair[1];
                    boolean signedIn = this.signedIn;
                    String signedInText = String.valueOf(signedIn);
                    params[0] = new Pair("p1", signedInText);
                    analytics.logEventWithArgs("signin_started1", params);
                    level.setUiControls(TextEffects.createPanel(level, R.string.signin_dialog_text, MenuUtils.createSizeWithDefault(0.65), MenuUtils.createSpacing(0.6), 0.0F, 56));
                    AnimSpec buttonX = MenuUtils.createSizeWithDefault(0.77);
                    SizeHolder buttonY = MenuUtils.createSpacing(0.03);
                    GoogleSignInAction onReloadCallback = new GoogleSignInAction(level, signedIn);
                    level.hudItems = CollectionsKt.listOf(new AnimatedItem[]{
                            MenuUtils.createIconLabel(level, this.index, buttonX, buttonY, null, onReloadCallback, 120),
                            ButtonFactory.createActionButton(level, MenuUtils.createSizeWithDefault(0.9), MenuUtils.createSpacing(0.025), null, false, null,
                                    new MultiModeAction(level, signedIn), 28)});
                    return Unit.INSTANCE;
                }
            default:
                {
                    Matrix matrix = (Matrix) value;
                    RibbonRenderer spring = (RibbonRenderer) this.target;
                    float[] angles = spring.angles;
                    int index = this.index;
                    float angle = angles[index];
                    // Angles from -3π/4 to π/4, ends included, anchor the segment at its point,
                    // and other angles anchor it at its control offset. Angle 0 picks
                    // points[index], while π/2 picks controlOffsets[index].
                    if (-2.3561945F <= angle && angle <= 0.7853982F) {
                        VPos part = spring.points[index];
                        matrix.setTranslate(part.x, part.y);
                    } else {
                        VPos part = spring.controlOffsets[index];
                        matrix.setTranslate(part.x, part.y);
                    }
                    float[] currentAngles = spring.angles;
                    // Each pre-call applies before the ones already set. A drawn shape is
                    // therefore rotated by curvature first, then shifted along the ribbon, scaled,
                    // rotated by this angle, and finally placed by setTranslate. The angle is
                    // converted from radians to degrees here, so π/2 gives 90.
                    matrix.preRotate(currentAngles[index] / 3.1415927F * 180.0F);
                    if (this.signedIn) {
                        // The vertical factor is |cos(angle + π/4)|, so angle 0 gives about 0.707
                        // and angle π/4 about 0. The horizontal factor is segmentLength, or 1 when
                        // that is null.
                        float abs = Math.abs((float) Math.cos(currentAngles[index] + 0.7853982F));
                        Float thickness = spring.segmentLength;
                        matrix.preScale(thickness != null ? thickness.floatValue() : 1.0F, abs);
                    }
                    float[] lengths = spring.segmentLengths;
                    Float stretch = spring.segmentCount;
                    if (stretch != null) {
                        // The shift is the summed lengths of the segments before index, times
                        // -segmentCount / totalLength. For example, lengths [2, 3, 5] with index
                        // 2, segmentCount 4 and totalLength 10 give 5 × -4 / 10 = -2.
                        float factor = -stretch;
                        float sum = 0.0F;
                        // take returns the first index lengths, so index 0 sums nothing and shifts
                        // by zero.
                        for (Number number : (List<Number>) (List) ArraysKt.take(lengths, index)) {
                            sum += number.floatValue();
                        }
                        matrix.preTranslate(sum * factor / spring.totalLength, 0.0F);
                    } else {
                        float sum = 0.0F;
                        for (Number number : (List<Number>) (List) ArraysKt.take(lengths, index)) {
                            sum += number.floatValue();
                        }
                        // Without segmentCount the shift is just minus the sum, which is -5 for
                        // the same lengths.
                        matrix.preTranslate(-sum, 0.0F);
                    }
                    float rotation = spring.curvature;
                    if (rotation != 0.0F) {
                        matrix.preRotate(rotation);
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}
