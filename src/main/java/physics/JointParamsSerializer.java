/*
 * Converts JointParams to and from kotlinx.serialization formats as a structure of nine optional
 * elements. The static descriptor fixes each element's name and index, and childSerializers lists
 * their serializers by the same index. deserialize reads elements in any order until the decoder
 * reports the end. serialize writes an element only when it differs from its default or the format
 * asks for defaults. Element indices tie all four parts together, so adding or moving an element
 * means changing each of them.
 */
package physics;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.DoubleSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import kotlinx.serialization.builtins.BuiltinSerializersKt;

public final class JointParamsSerializer implements GeneratedSerializer {
    /**
     * Declared before the static block so it is already assigned when the descriptor is built with
     * it; Java runs static initializers in textual order.
     */
    public static final JointParamsSerializer instance = new JointParamsSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        // The count 9 must match the addElement calls below and the cases in deserialize.
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.physplay.physim.phys.types.JointParams", instance, 9);
        // The true argument marks each element optional, so input may omit any of them. The names
        // are the keys in encoded data, so a renamed element no longer matches data written under
        // the old name.
        pluginGeneratedSerialDescriptor.addElement("42Dxp", true);
        pluginGeneratedSerialDescriptor.addElement("43Dxp", true);
        pluginGeneratedSerialDescriptor.addElement("39Dxp", true);
        pluginGeneratedSerialDescriptor.addElement("44Dxp", true);
        pluginGeneratedSerialDescriptor.addElement("13Dxp", true);
        pluginGeneratedSerialDescriptor.addElement("49dxp", true);
        pluginGeneratedSerialDescriptor.addElement("50dxp", true);
        pluginGeneratedSerialDescriptor.addElement("frictionCoef", true);
        pluginGeneratedSerialDescriptor.addElement("glue", true);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        // Index order: 0 nullable break params, 1 double, 2 nullable bending resistance, 3
        // nullable double, 4 to 6 boolean, 7 double, 8 nullable glue.
        KSerializer nullableSerializer = BuiltinSerializersKt.getNullable(JointBreakParamsSerializer.INSTANCE);
        DoubleSerializer doubleSerializer = DoubleSerializer.INSTANCE;
        KSerializer nullableSerializer2 = BuiltinSerializersKt.getNullable(BendingResistanceSerializer.instance);
        KSerializer nullableSerializer3 = BuiltinSerializersKt.getNullable(doubleSerializer);
        KSerializer nullableSerializer4 = BuiltinSerializersKt.getNullable(GlueSerializer.INSTANCE);
        BooleanSerializer booleanSerializer = BooleanSerializer.INSTANCE;
        return new KSerializer[]{nullableSerializer, doubleSerializer, nullableSerializer2, nullableSerializer3, booleanSerializer, booleanSerializer, booleanSerializer, doubleSerializer, nullableSerializer4};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        CompositeDecoder beginStructure = decoder.beginStructure(pluginGeneratedSerialDescriptor);
        Glue glue = null;
        // Bit i is set once element i has been read, so input holding only elements 1 and 7 gives
        // 2 | 128 = 130.
        int mask = 0;
        // Elements absent from the input keep these starting values; the mask tells them apart
        // from values actually read.
        boolean purgeOnCrash = false;
        boolean optional = false;
        boolean weakened = false;
        JointBreakParams jointBreakParams = null;
        BendingResistance bendingResistance = null;
        Double damping = null;
        double springCoef = 0.0d;
        double frictionCoef = 0.0d;
        boolean decoding = true;
        while (decoding) {
            // Returns -1 once the structure is exhausted. An index outside 0 to 8 reaches the
            // default case and throws UnknownFieldException.
            int decodeElementIndex = beginStructure.decodeElementIndex(pluginGeneratedSerialDescriptor);
            switch (decodeElementIndex) {
                case -1:
                    decoding = false;
                    continue;
                case 0:
                    // The value read so far is passed as the previous value, so a repeated element
                    // is decoded against it.
                    jointBreakParams = (JointBreakParams) beginStructure.decodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 0, JointBreakParamsSerializer.INSTANCE, jointBreakParams);
                    mask |= 1;
                    continue;
                case 1:
                    springCoef = beginStructure.decodeDoubleElement(pluginGeneratedSerialDescriptor, 1);
                    mask |= 2;
                    continue;
                case 2:
                    bendingResistance = (BendingResistance) beginStructure.decodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 2, BendingResistanceSerializer.instance, bendingResistance);
                    mask |= 4;
                    continue;
                case 3:
                    damping = (Double) beginStructure.decodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 3, DoubleSerializer.INSTANCE, damping);
                    mask |= 8;
                    continue;
                case 4:
                    purgeOnCrash = beginStructure.decodeBooleanElement(pluginGeneratedSerialDescriptor, 4);
                    mask |= 16;
                    continue;
                case 5:
                    optional = beginStructure.decodeBooleanElement(pluginGeneratedSerialDescriptor, 5);
                    mask |= 32;
                    continue;
                case 6:
                    weakened = beginStructure.decodeBooleanElement(pluginGeneratedSerialDescriptor, 6);
                    mask |= 64;
                    continue;
                case 7:
                    frictionCoef = beginStructure.decodeDoubleElement(pluginGeneratedSerialDescriptor, 7);
                    mask |= 128;
                    continue;
                case 8:
                    glue = (Glue) beginStructure.decodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 8, GlueSerializer.INSTANCE, glue);
                    mask |= 256;
                    continue;
                default:
                    throw new UnknownFieldException(decodeElementIndex);
            }
        }
        // Ends the structure only after the loop has seen -1.
        beginStructure.endStructure(pluginGeneratedSerialDescriptor);
        // The mask goes first, then the values in element order.
        return new JointParams(mask, jointBreakParams, springCoef, bendingResistance, damping, purgeOnCrash, optional, weakened, frictionCoef, glue);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        JointParams jointParams = (JointParams) obj;
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        CompositeEncoder beginStructure = encoder.beginStructure(pluginGeneratedSerialDescriptor);
        JointParams.Companion companion = JointParams.Companion;
        // Each element is written when shouldEncodeElementDefault says defaults are wanted or when
        // the value differs from its default. The defaults are null for elements 0, 2, 3 and 8, 0
        // for element 1, false for elements 4 to 6, and 1.0 for element 7.
        if (beginStructure.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 0) || jointParams.breakParams != null) {
            beginStructure.encodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 0, JointBreakParamsSerializer.INSTANCE, jointParams.breakParams);
        }
        // Double.compare treats -0.0 as different from 0.0 and NaN as different from anything, so
        // both are written.
        if (beginStructure.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 1) || Double.compare(jointParams.distance, 0.0d) != 0) {
            beginStructure.encodeDoubleElement(pluginGeneratedSerialDescriptor, 1, jointParams.distance);
        }
        if (beginStructure.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 2) || jointParams.bendingResistance != null) {
            beginStructure.encodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 2, BendingResistanceSerializer.instance, jointParams.bendingResistance);
        }
        if (beginStructure.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 3) || jointParams.springCoef != null) {
            beginStructure.encodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 3, DoubleSerializer.INSTANCE, jointParams.springCoef);
        }
        // Booleans are written only when true, unless defaults are wanted.
        if (beginStructure.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 4) || jointParams.isTouchable) {
            beginStructure.encodeBooleanElement(pluginGeneratedSerialDescriptor, 4, jointParams.isTouchable);
        }
        if (beginStructure.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 5) || jointParams.isLib) {
            beginStructure.encodeBooleanElement(pluginGeneratedSerialDescriptor, 5, jointParams.isLib);
        }
        if (beginStructure.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 6) || jointParams.isFixedDistance) {
            beginStructure.encodeBooleanElement(pluginGeneratedSerialDescriptor, 6, jointParams.isFixedDistance);
        }
        // A coefficient of exactly 1.0 is left out unless defaults are wanted, while 0.5 is
        // written.
        if (beginStructure.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 7) || Double.compare(jointParams.frictionCoef, 1.0d) != 0) {
            beginStructure.encodeDoubleElement(pluginGeneratedSerialDescriptor, 7, jointParams.frictionCoef);
        }
        if (beginStructure.shouldEncodeElementDefault(pluginGeneratedSerialDescriptor, 8) || jointParams.glue != null) {
            beginStructure.encodeNullableSerializableElement(pluginGeneratedSerialDescriptor, 8, GlueSerializer.INSTANCE, jointParams.glue);
        }
        beginStructure.endStructure(pluginGeneratedSerialDescriptor);
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        // JointParams has no type parameters.
        return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
    }
}
