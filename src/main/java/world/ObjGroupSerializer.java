package world;

import java.util.List;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import n2.c0_2;
import physics.ConfigOverrides;
import physics.ConfigOverridesSerializer;

/**
 * Serializer for ObjGroup with three elements: type (0), objsIds (1) and configOverrides (2). Only
 * configOverrides is marked optional in the descriptor.
 */
public final class ObjGroupSerializer implements n2.z_2
{
   public static final ObjGroupSerializer INSTANCE = new ObjGroupSerializer();
   public static final n2.S_2 descriptor;

   static
   {
      // The last argument is the element count and must equal the number of j calls below. The
      // order of those calls fixes each element's index.
      n2.S_2 desc =
         new n2.S_2("com.physplay.physim.common.WorldSerializer.ObjGroupSer", INSTANCE, 3);
      desc.j("type", false);
      desc.j("objsIds", false);
      desc.j("configOverrides", true);
      descriptor = desc;
   }

   @Override
   public final KSerializer[] childSerializers()
   {
      KSerializer serializer = ObjGroup.fieldSerializers[1];
      KSerializer serializer_ = p0.b_2.E(ConfigOverridesSerializer.instance);
      // Entries must follow element index order. Only configOverrides, at index 2, goes through
      // p0.b_2.E.
      return new KSerializer[]{c0_2.a, serializer, serializer_};
   }

   @Override
   public final Object deserialize(Decoder decoder)
   {
      n2.S_2 desc = descriptor;
      m2.a_2 de = decoder.a(desc);
      KSerializer[] serializers = ObjGroup.fieldSerializers;
      String type = null;
      boolean loop = true;
      int bits = 0;
      List objsIds = null;
      ConfigOverrides configOverrides = null;

      // Elements may arrive in any order, and each one sets bit 1 << index, so configOverrides
      // sets 4. The loop ends at -1, and any other unknown index throws.
      while (loop)
      {
         int index_ = de.m(desc);
         switch (index_)
         {
            case -1:
               loop = false;
               break;
            case 0:
               type = de.h(desc, 0);
               bits |= 1;
               break;
            case 1:
               objsIds = (List)de.w(desc, 1, serializers[1], objsIds);
               bits |= 2;
               break;
            case 2:
               configOverrides = (ConfigOverrides)de.s(desc, 2, ConfigOverridesSerializer.instance, configOverrides);
               bits |= 4;
               break;
            default:
               throw new j2.e(index_);
         }
      }

      de.p(desc);
      // The bit set goes to ObjGroup with the values so decoded elements can be told from absent
      // ones.
      return new ObjGroup(bits, type, objsIds, configOverrides);
   }

   @Override
   public final void serialize(Encoder encoder, Object value)
   {
      ObjGroup value_ = (ObjGroup)value;
      n2.S_2 desc = descriptor;
      m2.b_2 en = encoder.a(desc);
      en.C(desc, 0, value_.type);
      en.i(desc, 1, ObjGroup.fieldSerializers[1], value_.objsIds);
      boolean should_ = en.y();
      ConfigOverrides configOverrides = value_.configOverrides;
      // configOverrides is left out when it is null, unless en.y() returns true.
      if (should_ || configOverrides != null)
      {
         en.D(desc, 2, ConfigOverridesSerializer.instance, configOverrides);
      }

      en.f();
   }

   @Override
   public final SerialDescriptor getDescriptor()
   {
      return descriptor;
   }

   @Override
   public final KSerializer[] typeParametersSerializers()
   {
      return n2.P_2.b;
   }
}
