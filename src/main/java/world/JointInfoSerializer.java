/*
 * Converts JointInfo to and from kotlinx.serialization formats as a three-element structure of one
 * long and two doubles, all required. deserialize accepts the elements in any order, marks each
 * one in a bitmask and leaves the presence check to JointInfo's constructor. serialize writes all
 * three in index order.
 */
package world;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.DoubleSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;

public final class JointInfoSerializer implements GeneratedSerializer {
    public static final JointInfoSerializer INSTANCE = new JointInfoSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        JointInfoSerializer jointInfoSerializer = INSTANCE;
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.physplay.physim.common.WorldSerializer.JointInfoSer", jointInfoSerializer, 3);
        // Index order here is the order childSerializers, serialize and deserialize assume: 0 is
        // objId, 1 is fromCenterLen and 2 is fromCenterAngle.
        pluginGeneratedSerialDescriptor.addElement("objId", false);
        pluginGeneratedSerialDescriptor.addElement("fromCenterLen", false);
        pluginGeneratedSerialDescriptor.addElement("fromCenterAngle", false);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        // One serializer per element, in index order: a long and two doubles.
        return new KSerializer[]{LongSerializer.INSTANCE, DoubleSerializer.INSTANCE, DoubleSerializer.INSTANCE};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        CompositeDecoder composite = decoder.beginStructure(pluginGeneratedSerialDescriptor);
        double fromCenterAngle = 0.0d;
        double fromCenterLen = 0.0d;
        long objId = 0;
        boolean running = true;
        int seen = 0;
        while (running) {
            int index = composite.decodeElementIndex(pluginGeneratedSerialDescriptor);
            if (index == -1) {
                running = false;
            } else if (index == 0) {
                objId = composite.decodeLongElement(pluginGeneratedSerialDescriptor, 0);
                seen |= 1;
            } else if (index == 1) {
                fromCenterLen = composite.decodeDoubleElement(pluginGeneratedSerialDescriptor, 1);
                seen |= 2;
            } else if (index != 2) {
                throw new UnknownFieldException(index);
            } else {
                fromCenterAngle = composite.decodeDoubleElement(pluginGeneratedSerialDescriptor, 2);
                seen |= 4;
            }
        }
        // endStructure runs before the constructor's presence check, so the whole structure is
        // consumed first.
        composite.endStructure(pluginGeneratedSerialDescriptor);
        return new JointInfo(seen, objId, fromCenterLen, fromCenterAngle);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        JointInfo jointInfo = (JointInfo) obj;
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        CompositeEncoder composite = encoder.beginStructure(pluginGeneratedSerialDescriptor);
        composite.encodeLongElement(pluginGeneratedSerialDescriptor, 0, jointInfo.objId);
        composite.encodeDoubleElement(pluginGeneratedSerialDescriptor, 1, jointInfo.fromCenterLen);
        composite.encodeDoubleElement(pluginGeneratedSerialDescriptor, 2, jointInfo.fromCenterAngle);
        composite.endStructure(pluginGeneratedSerialDescriptor);
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }
}
