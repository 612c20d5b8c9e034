/*
 * Turns a level's JSON text into a LoadedLevel. The text is decoded into a LevelSer, and its main
 * scene is parsed through a MultiAdapter. Each objects-library entry becomes either a joint
 * payload or a list of bodies. The level info is taken from the document or built from its target
 * area. Decoding and scene parsing share one codec, Json.Default, set up once in the static block.
 */
package com.solderio;

import app.core.MultiAdapter;
import app.scene.NodeFactory;
import content.SampleBuffer;
import app.game.NonEmptyItems;
import app.game.Payload;
import world.LevelData;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;

public final class LevelLoader {
    public static final Json json;
    public static final MultiAdapter jsonConverter;

    static {
        // The same codec backs direct decoding and the MultiAdapter, so library joints and scenes
        // are read with one configuration.
        Json jsonCodec = Json.Default;
        json = jsonCodec;
        jsonConverter = new MultiAdapter(jsonCodec);
    }

    /**
     * The caller's newUtils is used only for the main scene; each library entry gets its own fresh
     * NodeFactory.
     */
    public static LoadedLevel loadLevel(String str, NodeFactory newUtils) {
        LevelData levelData;
        Object item;
        LevelInfo resolvedInfo;
        KSerializer serializer = LevelSerializer.LevelSer.Companion.serializer();
        LevelSerializer.LevelSer levelSerializer = (LevelSerializer.LevelSer) json.decodeFromString(serializer, str);
        JsonElement jsonElement = levelSerializer.json;
        levelData = jsonConverter.parseScene(jsonElement, newUtils);
        Iterable list = (Iterable) levelSerializer.objectsLibrary.items;
        // Presized to the library's size, or 10 when it is not a collection. Output order matches
        // library order, so entry i of the SampleBuffer comes from library entry i.
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        Iterator it = list.iterator();
        while (true) {
            boolean hasNext = it.hasNext();
            if (!hasNext) {
                break;
            }
            // getJsonObject throws when an entry is not a JSON object, which aborts the whole
            // load.
            JsonElement jsonElement2 = (JsonElement) it.next();
            // Library entries with a "type" key are joints, the rest are plain objects
            boolean containsKey = JsonElementKt.getJsonObject(jsonElement2).containsKey("type");
            if (containsKey) {
                Json jsonCodec = json;
                item = (Payload) jsonCodec.decodeFromJsonElement(JointLibObj.Companion.serializer(), jsonElement2);
            } else {
                MultiAdapter converter = jsonConverter;
                // A fresh NodeFactory per entry keeps library objects from sharing factory state
                // with the main scene or with each other; only the parsed bodies are kept.
                NonEmptyItems nonEmptyItems = new NonEmptyItems(converter.parseScene(jsonElement2, new NodeFactory()).bodies);
                item = nonEmptyItems;
            }
            arrayList2.add(item);
        }
        SampleBuffer sampleBuffer = new SampleBuffer(arrayList2);
        LevelInfo levelInfo = levelSerializer.levelInfo;
        // When the document has no levelInfo, one is built from targetArea alone.
        if (levelInfo != null) {
            resolvedInfo = levelInfo;
        } else {
            LevelInfo levelInfo2 = new LevelInfo(levelSerializer.targetArea);
            resolvedInfo = levelInfo2;
        }
        LoadedLevel loadedLevel = new LoadedLevel(levelData, sampleBuffer, resolvedInfo);
        return loadedLevel;
    }

    /**
     * Convenience entry point that passes a new NodeFactory, so the main scene also starts from
     * fresh factory state.
     */
    public static LoadedLevel loadLevelWithDefaults(String str) {
        NodeFactory newUtils = new NodeFactory();
        LoadedLevel levelResult = LevelLoader.loadLevel(str, newUtils);
        return levelResult;
    }
}
