/*
 * Converts CoupleJoint to and from kotlinx.serialization formats as a structure of seven indexed
 * elements. The static descriptor fixes each element's index, key and optional flag, and
 * serialize, deserialize and CoupleJoint's bitmask constructor all rely on that same order.
 * Decoding collects elements in any order into locals and records each one in a bitmask. It then
 * hands both to the constructor, which enforces the two required ends and fills defaults. Encoding
 * always writes the ends and writes an optional element only when it differs from its default or
 * the format asks for defaults.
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
import physics.BendingResistance;
import physics.BendingResistanceSerializer;
import physics.JointBreakParams;
import physics.JointBreakParamsSerializer;
import physics.JointParams;
import physics.JointParamsSerializer;

public final class CoupleJointSerializer implements GeneratedSerializer {
    /**
     * INSTANCE is initialized before the static block runs, so the descriptor can take it as its
     * serializer.
     */
    public static final CoupleJointSerializer INSTANCE = new CoupleJointSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        CoupleJointSerializer coupleJointSerializer = INSTANCE;
        // The element count 7 must equal the number of addElement calls below, and their order
        // gives each element its index.
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.physplay.physim.common.WorldSerializer.CoupleJointSer", coupleJointSerializer, 7);
        // Elements 0 and 1 are required (false) and 2 to 6 optional. The key strings are what the
        // format writes, so renaming one stops data encoded under the old key from matching it.
        pluginGeneratedSerialDescriptor.addElement("37Dxp", false);
        pluginGeneratedSerialDescriptor.addElement("38Dxp", false);
        pluginGeneratedSerialDescriptor.addElement("42Dxp", true);
        pluginGeneratedSerialDescriptor.addElement("43Dxp", true);
        pluginGeneratedSerialDescriptor.addElement("39Dxp", true);
        pluginGeneratedSerialDescriptor.addElement("44Dxp", true);
        pluginGeneratedSerialDescriptor.addElement("params", true);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    /**
     * Entries follow element index. Those at 2, 4, 5 and 6 pass through getNullable, matching their
     * nullable decode calls, while 3 is a plain double.
     */
    @Override
    public final KSerializer[] childSerializers() {
        JointInfoSerializer jointInfoSerializer = JointInfoSerializer.INSTANCE;
        return new KSerializer[]{jointInfoSerializer, jointInfoSerializer, BuiltinSerializersKt.getNullable(JointBreakParamsSerializer.INSTANCE), DoubleSerializer.INSTANCE, BuiltinSerializersKt.getNullable(BendingResistanceSerializer.instance), BuiltinSerializersKt.getNullable(DoubleSerializer.INSTANCE), BuiltinSerializersKt.getNullable(JointParamsSerializer.instance)};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        CompositeDecoder composite = decoder.beginStructure(pluginGeneratedSerialDescriptor);
        boolean running = true;
        int seen = 0;
        JointInfo endA = null;
        JointInfo endB = null;
        JointBreakParams jointBreakParams = null;
        BendingResistance bendingResistance = null;
        Double ratio = null;
        JointParams jointParams = null;
        // Locals keep their defaults until their element arrives, and the constructor ignores any
        // local whose bit is unset.
        double bendingCoef = 0.0d;
        while (running) {
            int index = composite.decodeElementIndex(pluginGeneratedSerialDescriptor);
            switch (index) {
                case -1:
                    running = false;
                    continue;
                case 0:
                    // The current value is passed as the previous value, so if an element repeats
                    // in the input the element's serializer receives the earlier result.
                    endA = (JointInfo) composite.decodeSerializableElement(pluginGeneratedSerialDescriptor, 0, JointInfoSerializer.INSTANCE, endA);
                    seen |= 1;
                    continue;
                case 1:
                    endB = (JointInfo) composite.decodeSerializableElement(pluginGeneratedSerialDescriptor, 1, JointInfoSerializer.INSTANCE, endB);
                    seen |= 2;
                    continue;
                case 2:
                    jointBreakParams = (JointBreakParams) composite.decodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 2, JointBreakParamsSerializer.INSTANCE, jointBreakParams);
                    seen |= 4;
                    continue;
                case 3:
                    // Element 3 is a primitive double and cannot be null, unlike the nullable
                    // elements around it.
                    bendingCoef = composite.decodeDoubleElement(pluginGeneratedSerialDescriptor, 3);
                    seen |= 8;
                    continue;
                case 4:
                    bendingResistance = (BendingResistance) composite.decodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 4, BendingResistanceSerializer.instance, bendingResistance);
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
        // The structure is closed before construction, so a missing required end is reported only
        // after all input has been read.
        composite.endStructure(pluginGeneratedSerialDescriptor);
        return new CoupleJoint(seen, endA, endB, jointBreakParams, bendingCoef, bendingResistance, ratio, jointParams);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        CoupleJoint coupleJoint = (CoupleJoint) obj;
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        CompositeEncoder composite = encoder.beginStructure(pluginGeneratedSerialDescriptor);
        JointInfoSerializer jointInfoSerializer = JointInfoSerializer.INSTANCE;
        composite.encodeSerializableElement(pluginGeneratedSerialDescriptor, 0, jointInfoSerializer, coupleJoint.endA);
        composite.encodeSerializableElement(pluginGeneratedSerialDescriptor, 1, jointInfoSerializer, coupleJoint.endB);
        // An optional element is written when shouldEncodeElementDefault() returns true or its value
        // differs from the default. These defaults must match the ones CoupleJoint applies, or an
        // omitted element would decode to a different value.
        boolean encodeFixture = composite.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 2);
        JointBreakParams jointBreakParams = coupleJoint.fixture;
        if (encodeFixture || jointBreakParams != null) {
            // A null fixture is written as an explicit null only when the format requests
            // defaults.
            composite.encodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 2, JointBreakParamsSerializer.INSTANCE, jointBreakParams);
        }
        boolean encodeBendingCoef = composite.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 3);
        double bendingCoef = coupleJoint.bendingCoef;
        // Double.compare treats -0.0 and NaN as different from 0.0, so both are written and only a
        // positive zero is left out.
        if (encodeBendingCoef || Double.compare(bendingCoef, 0.0d) != 0) {
            composite.encodeDoubleElement(pluginGeneratedSerialDescriptor, 3, bendingCoef);
        }
        boolean encodeForm = composite.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 4);
        BendingResistance bendingResistance = coupleJoint.form;
        if (encodeForm || bendingResistance != null) {
            composite.encodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 4, BendingResistanceSerializer.instance, bendingResistance);
        }
        boolean encodeRatio = composite.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 5);
        Double ratio = coupleJoint.ratio;
        // Only null counts as the ratio's default, so a ratio of 0.0 is still written.
        if (encodeRatio || ratio != null) {
            composite.encodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 5, DoubleSerializer.INSTANCE, ratio);
        }
        boolean encodeParams = composite.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 6);
        JointParams jointParams = coupleJoint.params;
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
