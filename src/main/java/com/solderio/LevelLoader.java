package com.solderio;

import actions.ImageReadyAction;
import codec.JsonCodec;
import codec.JsonHelper;
import collect.SizeUtils;
import config.JsonSetup;
import content.NewUtils;
import content.SampleBuffer;
import convert.JsonConverter;
import app.game.NonEmptyItems;
import app.game.Payload;
import world.LevelData;

import java.util.ArrayList;
import java.util.Iterator;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.json.JsonElement;

/**
 * Turns a level JSON string into a LoadedLevel: the scene, the objects library as entities, and
 * the level info.
 */
public final class LevelLoader {
    public static final JsonCodec json;
    public static final JsonConverter jsonConverter;

    static {
        // json must exist before jsonConverter, which wraps the same codec instance.
        JsonCodec jsonCodec = JsonSetup.create(new ImageReadyAction(5));
        json = jsonCodec;
        jsonConverter = new JsonConverter(jsonCodec);
    }

    /**
     * The caller's newUtils is used only for the main scene; each library entry gets its own fresh
     * NewUtils.
     */
    public static LoadedLevel loadLevel(String str, NewUtils newUtils) {
        LevelData levelData;
        Object item;
        LevelInfo resolvedInfo;
        KSerializer serializer = LevelSerializer$LevelSer.Companion.serializer();
        LevelSerializer$LevelSer levelSerializer = (LevelSerializer$LevelSer) json.decodeString(str, serializer);
        JsonElement jsonElement = levelSerializer.json;
        levelData = jsonConverter.decodeDocument(jsonElement, newUtils);
        Iterable list = (Iterable) levelSerializer.objectsLibrary.items;
        // Entities keep the order of the library items; an empty library gives an empty
        // SampleBuffer.
        ArrayList arrayList2 = new ArrayList(SizeUtils.sizeOr(list, 10));
        Iterator it = list.iterator();
        while (true) {
            boolean hasNext = it.hasNext();
            if (!hasNext) {
                break;
            }
            JsonElement jsonElement2 = (JsonElement) it.next();
            // Library entries with a "type" key are joints, the rest are plain objects
            boolean containsKey = JsonHelper.toObject(jsonElement2).containsKey("type");
            if (containsKey) {
                JsonCodec jsonCodec = json;
                item = (Payload) jsonCodec.decodeElement(JointLibObj.Companion.serializer(), jsonElement2);
            } else {
                JsonConverter converter = jsonConverter;
                // Plain library objects keep only the decoded content, wrapped as NonEmptyItems.
                NonEmptyItems nonEmptyItems = new NonEmptyItems(converter.decodeDocument(jsonElement2, new NewUtils()).content);
                item = nonEmptyItems;
            }
            arrayList2.add(item);
        }
        SampleBuffer sampleBuffer = new SampleBuffer(arrayList2);
        LevelInfo levelInfo = levelSerializer.levelInfo;
        // With no stored levelInfo, one is built from targetArea alone.
        if (levelInfo != null) {
            resolvedInfo = levelInfo;
        } else {
            LevelInfo levelInfo2 = new LevelInfo(levelSerializer.targetArea);
            resolvedInfo = levelInfo2;
        }
        LoadedLevel loadedLevel = new LoadedLevel(levelData, sampleBuffer, resolvedInfo);
        return loadedLevel;
    }

    public static LoadedLevel loadLevelWithDefaults(String str) {
        NewUtils newUtils = new NewUtils();
        LoadedLevel levelResult = LevelLoader.loadLevel(str, newUtils);
        return levelResult;
    }
}
