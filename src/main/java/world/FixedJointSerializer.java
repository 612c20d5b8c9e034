/*
 * Converts FixedJoint to and from kotlinx.serialization formats as a seven-element structure whose
 * first three elements, the end and the two offsets, are required. It follows the pattern of
 * CoupleJointSerializer: the static descriptor fixes indexes, keys and optional flags. deserialize
 * gathers elements in any order and records each one in a bitmask for FixedJoint's constructor,
 * which rejects missing required elements and fills defaults. serialize always writes required
 * elements and writes optional ones only when they differ from the default or the format asks for
 * defaults.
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
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import physics.JointBreakParams;
import physics.JointBreakParamsSerializer;
import physics.JointParams;
import physics.JointParamsSerializer;

public final class FixedJointSerializer implements GeneratedSerializer {
    /**
     * Initialized before the static block, which passes it to the descriptor.
     */
    public static final FixedJointSerializer INSTANCE = new FixedJointSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        FixedJointSerializer fixedJointSerializer = INSTANCE;
        // The count 7 must match the addElement calls below, and their order gives each element
        // its index.
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.physplay.physim.common.WorldSerializer.FixedJointSer", fixedJointSerializer, 7);
        // Elements 0 to 2 are required and 3 to 6 optional. The keys for the end, fixture, bending
        // coefficient and ratio are the same strings CoupleJointSerializer uses for its matching
        // fields.
        pluginGeneratedSerialDescriptor.addElement("37Dxp", false);
        pluginGeneratedSerialDescriptor.addElement("q", false);
        pluginGeneratedSerialDescriptor.addElement("z", false);
        pluginGeneratedSerialDescriptor.addElement("42Dxp", true);
        pluginGeneratedSerialDescriptor.addElement("43Dxp", true);
        pluginGeneratedSerialDescriptor.addElement("44Dxp", true);
        pluginGeneratedSerialDescriptor.addElement("params", true);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    /**
     * Entries follow element index. Those at 3, 5 and 6 pass through getNullable like their nullable
     * decode calls, while 4 stays a plain double.
     */
    @Override
    public final KSerializer[] childSerializers() {
        JointInfoSerializer jointInfoSerializer = JointInfoSerializer.INSTANCE;
        // One DoubleSerializer serves the offsets and the bending coefficient, and, wrapped as
        // nullable, the ratio.
        DoubleSerializer doubleSerializer = DoubleSerializer.INSTANCE;
        return new KSerializer[]{jointInfoSerializer, doubleSerializer, doubleSerializer, BuiltinSerializersKt.getNullable(JointBreakParamsSerializer.INSTANCE), doubleSerializer, BuiltinSerializersKt.getNullable(doubleSerializer), BuiltinSerializersKt.getNullable(JointParamsSerializer.instance)};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        CompositeDecoder composite = decoder.beginStructure(pluginGeneratedSerialDescriptor);
        boolean running = true;
        int seen = 0;
        // Until their element arrives the locals keep null or 0.0, and the constructor ignores any
        // local whose bit is unset, so an offset of 0.0 is still told apart from a missing one.
        Double ratio = null;
        double offsetY = 0.0d;
        double offsetX = 0.0d;
        JointBreakParams jointBreakParams = null;
        double bendingCoef = 0.0d;
        JointInfo endA = null;
        JointParams jointParams = null;
        while (running) {
            int index = composite.decodeElementIndex(pluginGeneratedSerialDescriptor);
            switch (index) {
                case -1:
                    running = false;
                    continue;
                case 0:
                    // The current value is passed back in as the previous value for the element's
                    // serializer.
                    endA = (JointInfo) composite.decodeSerializableElement(pluginGeneratedSerialDescriptor, 0, JointInfoSerializer.INSTANCE, endA);
                    seen |= 1;
                    continue;
                case 1:
                    // Offsets are plain doubles read directly, with no nullable wrapper.
                    offsetX = composite.decodeDoubleElement(pluginGeneratedSerialDescriptor, 1);
                    seen |= 2;
                    continue;
                case 2:
                    offsetY = composite.decodeDoubleElement(pluginGeneratedSerialDescriptor, 2);
                    seen |= 4;
                    continue;
                case 3:
                    jointBreakParams = (JointBreakParams) composite.decodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 3, JointBreakParamsSerializer.INSTANCE, jointBreakParams);
                    seen |= 8;
                    continue;
                case 4:
                    bendingCoef = composite.decodeDoubleElement(pluginGeneratedSerialDescriptor, 4);
                    seen |= 16;
                    continue;
                case 5:
                    ratio = (Double) composite.decodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 5, DoubleSerializer.INSTANCE, ratio);
                    seen |= 32;
                    continue;
                case 6:
                    jointParams = (JointParams) composite.decodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 6, JointParamsSerializer.instance, jointParams);
                    seen |= 64;
                    continue;
                default:
                    // Any index outside 0 to 6 throws UnknownFieldException.
                    throw new UnknownFieldException(index);
            }
        }
        // The structure is closed before the constructor checks the required bits.
        composite.endStructure(pluginGeneratedSerialDescriptor);
        return new FixedJoint(seen, endA, offsetX, offsetY, jointBreakParams, bendingCoef, ratio, jointParams);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        FixedJoint fixedJoint = (FixedJoint) obj;
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        CompositeEncoder composite = encoder.beginStructure(pluginGeneratedSerialDescriptor);
        composite.encodeSerializableElement(pluginGeneratedSerialDescriptor, 0, JointInfoSerializer.INSTANCE, fixedJoint.endA);
        composite.encodeDoubleElement(pluginGeneratedSerialDescriptor, 1, fixedJoint.offsetX);
        composite.encodeDoubleElement(pluginGeneratedSerialDescriptor, 2, fixedJoint.offsetY);
        // Optional elements are written when shouldEncodeElementDefault() is true or the value differs from null or 0.0.
        // Those defaults must stay in step with FixedJoint's constructor.
        boolean encodeFixture = composite.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 3);
        JointBreakParams jointBreakParams = fixedJoint.fixture;
        if (encodeFixture || jointBreakParams != null) {
            composite.encodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 3, JointBreakParamsSerializer.INSTANCE, jointBreakParams);
        }
        boolean encodeBendingCoef = composite.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 4);
        double bendingCoef = fixedJoint.bendingCoef;
        // Double.compare makes -0.0 and NaN differ from 0.0, so only a positive-zero bending
        // coefficient is left out.
        if (encodeBendingCoef || Double.compare(bendingCoef, 0.0d) != 0) {
            composite.encodeDoubleElement(pluginGeneratedSerialDescriptor, 4, bendingCoef);
        }
        boolean encodeRatio = composite.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 5);
        Double ratio = fixedJoint.ratio;
        // Only null counts as the ratio's default, so a ratio of 0.0 is written.
        if (encodeRatio || ratio != null) {
            composite.encodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 5, DoubleSerializer.INSTANCE, ratio);
        }
        boolean encodeParams = composite.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 6);
        JointParams jointParams = fixedJoint.params;
        if (encodeParams || jointParams != null) {
            composite.encodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 6, JointParamsSerializer.instance, jointParams);
        }
        composite.endStructure(pluginGeneratedSerialDescriptor);
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }
}
