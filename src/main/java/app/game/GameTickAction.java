package app.game;

import com.solderio.LevelInfo;
import com.solderio.PImage;
import com.solderio.global.LevelScreen;
import com.solderio.global.ViewState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import base.Done;
import collections.Lists;
import collections.Sizes;
import functions.Func0;
import geom.Viewport;
import items.Item;
import session.Session;
import sim.World;
import text.Strings;

/**
 * Kind 0 reloads the level. Kind 1 loads packs, then sets up the session and view. Any other kind
 * treats owner as a World and clears its dialogs.
 */
public final class GameTickAction implements Func0 {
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
                    // Kinds 0 and 1 require owner to be a GameBroadcastReceiver whose target is a
                    // MainGameActivityHelper.
                    LevelScreen level = ((MainGameActivityHelper) ((GameBroadcastReceiver) this.owner).target).screen;
                    level.reload();
                    return Done.VALUE;
                }
            case 1:
                {
                    GameBroadcastReceiver receiver = (GameBroadcastReceiver) this.owner;
                    MainGameActivityHelper game = (MainGameActivityHelper) receiver.target;
                    LevelInfo levelInfo = game.screen.levelInfo;
                    Iterable images = (Iterable) levelInfo.m;
                    ArrayList imageNames = new ArrayList<>(Sizes.sizeOrDefault(images, 10));
                    for (PImage image : (Iterable<PImage>) images) {
                        imageNames.add(image.a);
                    }
                    Iterable items = (Iterable) game.screen.world().engine.items();
                    ArrayList categories = new ArrayList<>(Sizes.sizeOrDefault(items, 10));
                    for (Item item : (Iterable<Item>) items) {
                        // Item ids are split on ":" and only the first segment is collected as a
                        // category. Categories can repeat.
                        List parts = Strings.split(item.info().id, new String[]{":"});
                        String category = (String) Lists.firstOrNull(parts);
                        String name = (String) Lists.getOrNull(2, parts);
                        categories.add(category);
                    }
                    ArrayList allNames = Lists.concat(imageNames, categories);
                    String lastItem = game.screen.lastItem;
                    List result = Strings.split(lastItem, new String[]{":"});
                    String lastCategory = (String) Lists.firstOrNull(result);
                    String lastName = (String) Lists.getOrNull(2, result);
                    // Every collected name except lastCategory is loaded. When lastCategory is
                    // null, all names are loaded.
                    Iterator iterator = (lastCategory != null ? Lists.minus(allNames, lastCategory) : allNames).iterator();
                    while (iterator.hasNext()) {
                        // Each load carries a kind 0 callback, so the level reloads per requested
                        // pack, repeats included.
                        game.loadPack((String) iterator.next(), new GameTickAction(receiver, 0));
                    }
                    Session session = game.session;
                    session.startTime = System.currentTimeMillis();
                    LevelScreen level = game.screen;
                    level.initViewState();
                    float height = level.height;
                    float width = level.width;
                    // This runs only in portrait. The zoom is divided by 1.2 / (width/height). For
                    // example, 1000x2000 gives a divisor of 2.4, so zoom 1.2 becomes 0.5.
                    if (height > width) {
                        ViewState viewState = level.viewState;
                        double proportion = (float) viewState.viewport.zoom / (1.2 / (width / height));
                        Viewport original = viewState.viewport;
                        level.viewState = ViewState.copyWith(viewState,
                                new Viewport(proportion, original.centerX, original.centerY));
                    }
                    // The reload runs after the viewport is replaced.
                    level.reload();
                    return Done.VALUE;
                }
            default:
                {
                    World world = (World) this.owner;
                    LevelScreen.dismissAll(world.screen());
                    world.screen().showDialog(null);
                    return Done.VALUE;
                }
        }
    }
}
