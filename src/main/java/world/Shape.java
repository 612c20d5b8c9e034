package world;

import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SealedClassSerializer;

public abstract sealed class Shape permits ByWidth, Sphere {
    public static final ShapeCompanion Companion;
    // Lazily created serializer, read through ShapeCompanion.
    public static final Object serializerLazy;

    static {
        Companion = new ShapeCompanion();
        // Created on first getValue through ShapeCompanion, not at class load. The subclass and
        // serializer arrays pair by index, so Sphere and ByWidth must stay in the same order as
        // their serializers.
        serializerLazy = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> new SealedClassSerializer("world.Shape",
                Reflection.getOrCreateKotlinClass(Shape.class),
                new KClass[]{Reflection.getOrCreateKotlinClass(Sphere.class), Reflection.getOrCreateKotlinClass(ByWidth.class)},
                new KSerializer[]{SphereSerializer.INSTANCE, ByWidthSerializer.INSTANCE}));
    }

}
