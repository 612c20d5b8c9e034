/*
 * Serializable scene model holding a header, a version, physics objects, a JSON config array,
 * object groups and a map of string keys to JSON elements. The serializers array holds collection
 * serializers by element position, with null where none is kept. The deserializing constructor
 * requires the objects and the config and fills in defaults for the rest. A scene built directly
 * always has version 2, while a decoded scene without a version gets 1.
 */
package world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.LinkedHashMapSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementSerializer;

public final class Scene {
    public static final SceneCompanion Companion = new SceneCompanion();
    public static final KSerializer[] serializers;
    public final WorldView header;
    public final int version;
    public final List<PhysObject> objects;
    public final JsonArray config;
    public final List<ObjGroup> links;
    public final Map<String, JsonElement> properties;

    static {
        ArrayListSerializer objectsSerializer = new ArrayListSerializer(PhysObjectSerializer.INSTANCE);
        ArrayListSerializer linksSerializer = new ArrayListSerializer(ObjGroupSerializer.INSTANCE);
        StringSerializer keySerializer = StringSerializer.INSTANCE;
        JsonElementSerializer valueSerializer = JsonElementSerializer.INSTANCE;
        // Element positions run 0 header, 1 version, 2 objects, 3 config, 4 links, 5 properties.
        // This order matches the constructor's bitmask bits 0x1 through 0x20.
        serializers = new KSerializer[]{null, null, objectsSerializer, null, linksSerializer, new LinkedHashMapSerializer(keySerializer, valueSerializer)};
    }

    // Used by the deserializer; seen is the bitmask of the decoded fields.
    public Scene(int seen, WorldView header, int version, List objects, JsonArray config, List links, Map properties) {
        // 0xC is bits 2 and 3, the objects and the config. For example, seen 0xC gives a null
        // header, version 1, empty links and null properties, while seen 0x8 throws.
        if ((seen & 0xC) != 0xC) {
            PluginExceptionsKt.throwMissingFieldException(seen, 0xC, SceneSerializer.descriptor);
            throw null;
        }
        if ((seen & 0x1) == 0x0) {
            this.header = null;
        } else {
            this.header = header;
        }
        if ((seen & 0x2) == 0x0) {
            // A decoded scene without a version reads as 1, unlike the 2 set by the other
            // constructor.
            this.version = 0x1;
        } else {
            this.version = version;
        }
        this.objects = objects;
        this.config = config;
        if ((seen & 0x10) == 0x0) {
            // When links is missing, it becomes the empty list, not null.
            this.links = CollectionsKt.emptyList();
        } else {
            this.links = links;
        }
        if ((seen & 0x20) == 0x0) {
            // A missing properties map stays null, unlike links.
            this.properties = null;
        } else {
            this.properties = properties;
        }
    }

    /**
     * Stores the given references as they are and fixes the version at 2.
     */
    public Scene(WorldView header, List objects, JsonArray config,
                 List links, Map properties) {
        this.header = header;
        this.version = 0x2;
        this.objects = objects;
        this.config = config;
        this.links = links;
        this.properties = properties;
    }

    /** The class's serializer, as Kotlin callers name it. */
    @SuppressWarnings("unchecked")
    public static kotlinx.serialization.KSerializer<Scene> serializer() {
        return Companion.serializer();
    }
}
