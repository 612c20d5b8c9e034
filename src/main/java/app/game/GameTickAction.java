/*
 * Runs deferred steps for entering and refreshing a level as Kotlin Function0 callbacks that
 * return Unit, with the step chosen by kind. Kind 1 gathers pack names from the level's images and
 * from the categories of the solids' materials. It starts a pack load for each, passing a kind-0
 * action as the callback. It then stamps the session start time, refreshes targets, narrows the
 * camera's world view when the level's height exceeds its width, and refreshes the level.
 */
package app.game;

import app.motion.Simulator;
import com.solderio.LevelInfo;
import com.solderio.PImage;
import com.solderio.global.LevelSession;
import com.solderio.global.ViewTransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import physics.Solid;
import world.WorldView;

/**
 * Kind 0 reloads the level. Kind 1 loads packs, then sets up the session and view (LevelProgress
 * runs it as a level is entered). Any other kind treats owner as the Simulator and clears its
 * dialogs.
 */
public final class GameTickAction implements Function0 {
    public final int kind;
    public final Object owner;

    public GameTickAction(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                {
                    // Kinds 0 and 1 require owner to be the MainGameActivityHelper.
                    LevelSession level = ((MainGameActivityHelper) this.owner).screen;
                    level.refresh();
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    MainGameActivityHelper game = (MainGameActivityHelper) this.owner;
                    LevelInfo levelInfo = game.screen.levelInfo;
                    Iterable images = (Iterable) levelInfo.getImages();
                    // collectionSizeOrDefault sets the list's capacity to the image collection's
                    // size, or to 10 when it isn't a Collection.
                    ArrayList imageNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(images, 10));
                    for (PImage image : (Iterable<PImage>) images) {
                        imageNames.add(image.getName());
                    }
                    Iterable items = (Iterable) game.screen.getSimulation().scheduler.getItems();
                    ArrayList categories = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
                    for (Solid item : (Iterable<Solid>) items) {
                        // Material names are split on ":" and only the first segment is collected
                        // as a category. Categories can repeat.
                        List parts = Arrays.asList(item.getMaterial().name.split(":"));
                        String category = (String) CollectionsKt.firstOrNull(parts);
                        String name = (String) CollectionsKt.getOrNull(parts, 2);
                        categories.add(category);
                    }
                    List allNames = CollectionsKt.plus(imageNames, categories);
                    // The level's background, which the level list loads with its images.
                    String lastItem = levelInfo.getBackgroundId();
                    // Splits the background id like a material name, so "wood:x:y" yields category
                    // "wood"; a null id yields an empty list and no category.
                    List result = lastItem != null ? Arrays.asList(lastItem.split(":")) : CollectionsKt.emptyList();
                    String lastCategory = (String) CollectionsKt.firstOrNull(result);
                    String lastName = (String) CollectionsKt.getOrNull(result, 2);
                    // Kotlin's minus drops only the first occurrence of the background's category,
                    // so names [a, b, a] with background "a:x" leave [b, a]. Each remaining entry,
                    // repeats included, gets its own loadPack call whose callback refreshes the
                    // level.
                    Iterator iterator = (lastCategory != null ? CollectionsKt.minus(allNames, lastCategory) : allNames).iterator();
                    while (iterator.hasNext()) {
                        game.loadPack((String) iterator.next(), new GameTickAction(game, 0));
                    }
                    LevelSession session = game.session;
                    session.setStartTime(System.currentTimeMillis());
                    LevelSession level = game.screen;
                    level.refreshTargets();
                    float height = level.baseHeight;
                    float width = level.zoom;
                    // The view is rebuilt only when baseHeight exceeds zoom, and its width is
                    // multiplied by (zoom / baseHeight) / 1.2. For example, zoom 1080 and
                    // baseHeight 1920 give a ratio of 0.5625, so a width of 10 becomes 4.6875,
                    // with x0 and y0 kept.
                    if (height > width) {
                        ViewTransform viewState = level.cameraSettings;
                        double proportion = (float) viewState.worldView.width / (1.2 / (width / height));
                        WorldView original = viewState.worldView;
                        level.cameraSettings = ViewTransform.withWorldView(viewState,
                                new WorldView(proportion, original.x0, original.y0));
                    }
                    level.refresh();
                    return Unit.INSTANCE;
                }
            default:
                {
                    // Passing null to both setters empties the HUD items and UI controls of the
                    // simulator's game.
                    Simulator world = (Simulator) this.owner;
                    world.getGame().setHudItems(null);
                    world.getGame().setUiControls(null);
                    return Unit.INSTANCE;
                }
        }
    }
}
