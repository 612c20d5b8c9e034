/*
 * Encodes and decodes ObjGroup as a three-element structure: a required type string, a required
 * objsIds list and an optional, nullable configOverrides. The static descriptor fixes element
 * names, indices and optionality, and childSerializers, deserialize and serialize all address
 * elements by those same positions. Decoding accepts elements in whatever order the decoder
 * reports, records the indices that arrived in a bit mask and hands that mask to the ObjGroup
 * constructor. Encoding always writes the two required elements and writes the optional one only
 * under the condition described at its write.
 */
package world;

import java.util.List;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import kotlinx.serialization.internal.StringSerializer;

import physics.ConfigOverrides;
import physics.ConfigOverridesSerializer;

public final class ObjGroupSerializer implements GeneratedSerializer
{
   /**
    * INSTANCE is initialized before the static block below runs, so the descriptor receives a
    * non-null owning serializer.
    */
   public static final ObjGroupSerializer INSTANCE = new ObjGroupSerializer();
   public static final PluginGeneratedSerialDescriptor descriptor;

   static
   {
      PluginGeneratedSerialDescriptor desc =
         new PluginGeneratedSerialDescriptor("com.physplay.physim.common.WorldSerializer.ObjGroupSer", INSTANCE, 3);
      // The order of these calls sets the indices 0, 1 and 2 used everywhere below, and the
      // boolean marks optionality, so only configOverrides may be absent.
      desc.addElement("type", false);
      desc.addElement("objsIds", false);
      desc.addElement("configOverrides", true);
      descriptor = desc;
   }

   @Override
   public final KSerializer[] childSerializers()
   {
      // The objsIds serializer comes from slot 1 of ObjGroup.fieldSerializers, the same slot that
      // deserialize and serialize use.
      KSerializer serializer = ObjGroup.fieldSerializers[1];
      KSerializer serializer_ = BuiltinSerializersKt.getNullable(ConfigOverridesSerializer.instance);
      // Entries must follow element index order. Only configOverrides, at index 2, goes through
      // getNullable.
      return new KSerializer[]{StringSerializer.INSTANCE, serializer, serializer_};
   }

   @Override
   public final Object deserialize(Decoder decoder)
   {
      PluginGeneratedSerialDescriptor desc = descriptor;
      CompositeDecoder de = decoder.beginStructure(desc);
      KSerializer[] serializers = ObjGroup.fieldSerializers;
      String type = null;
      boolean loop = true;
      // Each decoded index ORs in 1, 2 or 4. For example, reading type and objsIds but not
      // configOverrides leaves bits at 3.
      int bits = 0;
      List objsIds = null;
      ConfigOverrides configOverrides = null;

      while (loop)
      {
         // A return of -1 means no elements remain, and any index outside 0..2 ends decoding with
         // UnknownFieldException.
         int index_ = de.decodeElementIndex(desc);
         switch (index_)
         {
            case -1:
               loop = false;
               break;
            case 0:
               type = de.decodeStringElement(desc, 0);
               bits |= 1;
               break;
            case 1:
               objsIds = (List)de.decodeSerializableElement(desc, 1, serializers[1], objsIds);
               bits |= 2;
               break;
            case 2:
               configOverrides = (ConfigOverrides)de.decodeNullableSerializableElement(desc, 2, ConfigOverridesSerializer.instance, configOverrides);
               bits |= 4;
               break;
            default:
               throw new UnknownFieldException(index_);
         }
      }

      de.endStructure(desc);
      // Passes the presence mask, not only the values, to the ObjGroup constructor.
      return new ObjGroup(bits, type, objsIds, configOverrides);
   }

   @Override
   public final void serialize(Encoder encoder, Object value)
   {
      ObjGroup value_ = (ObjGroup)value;
      PluginGeneratedSerialDescriptor desc = descriptor;
      CompositeEncoder en = encoder.beginStructure(desc);
      // type and objsIds are required in the descriptor, so they are written unconditionally.
      en.encodeStringElement(desc, 0, value_.type);
      en.encodeSerializableElement(desc, 1, ObjGroup.fieldSerializers[1], value_.objsIds);
      boolean should_ = en.shouldEncodeElementDefault(desc, 2);
      ConfigOverrides configOverrides = value_.configOverrides;
      // configOverrides is left out when it is null, unless en.shouldEncodeElementDefault() returns true.
      if (should_ || configOverrides != null)
      {
         en.encodeNullableSerializableElement(desc, 2, ConfigOverridesSerializer.instance, configOverrides);
      }

      en.endStructure(desc);
   }

   @Override
   public final SerialDescriptor getDescriptor()
   {
      return descriptor;
   }

   @Override
   public final KSerializer[] typeParametersSerializers()
   {
      return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
   }
}
