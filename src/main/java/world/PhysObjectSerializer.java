package world;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import n2.c0_2;
import physics.SoftDeform;
import physics.SoftDeformSerializer;

/**
 * Serializer for PhysObject with 14 elements. Indices 0-3, 6 and 7 are required. The rest may be
 * absent and then take defaults in the PhysObject decoding constructor.
 */
public final class PhysObjectSerializer implements n2.z_2
{
   public static final PhysObjectSerializer INSTANCE = new PhysObjectSerializer();
   public static final n2.S_2 descriptor;

   @Override
   public final KSerializer[] typeParametersSerializers()
   {
      return n2.P_2.b;
   }

   @Override
   public final KSerializer[] childSerializers()
   {
      KSerializer[] serializers = PhysObject.fieldSerializers;
      n2.q_2 doubleSerializer = n2.q_2.a;
      KSerializer materialSerializer = p0.b_2.E(serializers[4]);
      KSerializer radiusSerializer = p0.b_2.E(doubleSerializer);
      n2.f_2 booleanSerializer = n2.f_2.a;
      KSerializer extrasSerializer = p0.b_2.E(o2.l_2.a);
      KSerializer shapeSerializer = p0.b_2.E(SoftDeformSerializer.instance);
      KSerializer densitySerializer = p0.b_2.E(doubleSerializer);
      KSerializer frictionSerializer = p0.b_2.E(doubleSerializer);
      KSerializer gravityEnabledSerializer = p0.b_2.E(booleanSerializer);
      // Entries must stay in element index order. The doubles at 5, 10 and 11 and the boolean at
      // 13 go through p0.b_2.E. The plain booleanSerializer at 6 and 12 does not.
      return new KSerializer[]{n2.K_2.a, VelocitySerializer.INSTANCE, doubleSerializer, c0_2.a, materialSerializer, radiusSerializer, booleanSerializer, o2.u_2.a, extrasSerializer, shapeSerializer, densitySerializer, frictionSerializer, booleanSerializer, gravityEnabledSerializer};
   }

   static
   {
      // These element names are the keys written out. Renaming them changes the format. Reordering
      // the j calls also shifts every index used in deserialize and serialize.
      n2.S_2 desc =
         new n2.S_2("com.physplay.physim.common.WorldSerializer.PhysObjectSer", INSTANCE, 14);
      desc.j("1Dxp", false);
      desc.j("2Dxp", false);
      desc.j("3Dxp", false);
      desc.j("4Dxp", false);
      desc.j("5Dxp", true);
      desc.j("r", true);
      desc.j("7Dxp", false);
      desc.j("8Dxp", false);
      desc.j("9Dxp", true);
      desc.j("10Dxp", true);
      desc.j("11Dxp", true);
      desc.j("12Dxp", true);
      desc.j("13Dxp", true);
      desc.j("isGravityEnabled", true);
      descriptor = desc;
   }

   @Override
   public final Object deserialize(Decoder decoder) 
   {
      n2.S_2 desc = descriptor;
      m2.a_2 de = decoder.a(desc);
      KSerializer[] serializers = PhysObject.fieldSerializers;
      boolean loop = true;
      int bits = 0;
      long  time = 0L;
      Velocity position = null;
      double mass = 0.0D;
      String name = null;
      Shape material = null;
      Double radius = null;
      boolean sleeping = false;
      kotlinx.serialization.json.c_2 properties = null;
      kotlinx.serialization.json.b_2 extras = null;
      SoftDeform shape = null;
      Double density = null;
      Double friction = null;
      boolean flag = false;
      Boolean gravityEnabled = null;

      // Each decoded index sets bit 1 << index, so gravityEnabled at 13 sets 8192 (0x2000).
      // PhysObject checks these bits, so a new element needs both a case here and a matching bit
      // there.
      while (loop)
      {
         // -1 ends decoding. Any index outside 0-13 throws with that index.
         int index_ = de.m(desc);
         switch (index_)
         {
            case -1:
               loop = false;
               break;
            case 0:
               time = de.n(desc, 0);
               bits |= 1;
               break;
            case 1:
               position = (Velocity)de.w(desc, 1, VelocitySerializer.INSTANCE, position);
               bits |= 2;
               break;
            case 2:
               mass = de.u(desc, 2);
               bits |= 4;
               break;
            case 3:
               name = de.h(desc, 3);
               bits |= 8;
               break;
            case 4:
               material = (Shape)de.s(desc, 4, serializers[4], material);
               bits |= 16;
               break;
            case 5:
               radius = (Double)de.s(desc, 5, n2.q_2.a, radius);
               bits |= 32;
               break;
            case 6:
               sleeping = de.d(desc, 6);
               bits |= 64;
               break;
            case 7:
               properties = (kotlinx.serialization.json.c_2)de.w(desc, 7, o2.u_2.a, properties);
               bits |= 128;
               break;
            case 8:
               extras = (kotlinx.serialization.json.b_2)de.s(desc, 8, o2.l_2.a, extras);
               bits |= 256;
               break;
            case 9:
               shape = (SoftDeform)de.s(desc, 9, SoftDeformSerializer.instance, shape);
               bits |= 512;
               break;
            case 10:
               density = (Double)de.s(desc, 10, n2.q_2.a, density);
               bits |= 1024;
               break;
            case 11:
               friction = (Double)de.s(desc, 11, n2.q_2.a, friction);
               bits |= 2048;
               break;
            case 12:
               flag = de.d(desc, 12);
               bits |= 4096;
               break;
            case 13:
               gravityEnabled = (Boolean)de.s(desc, 13, n2.f_2.a, gravityEnabled);
               bits |= 8192;
               break;
            default:
               throw new j2.e(index_);
         }
      }

      de.p(desc);
      return new PhysObject(bits, time, position, mass, name, material, radius, sleeping, properties, extras, shape, density, friction, flag, gravityEnabled);
   }

   @Override
   public final void serialize(Encoder encoder, Object value)
   {
      PhysObject value_ = (PhysObject)value;
      n2.S_2 desc = descriptor;
      m2.b_2 en = encoder.a(desc);
      en.z(desc, 0, value_.time);
      en.i(desc, 1, VelocitySerializer.INSTANCE, value_.position);
      en.v(desc, 2, value_.mass);
      en.C(desc, 3, value_.name);
      // Each optional element below is written only when en.y() returns true or the value differs
      // from its decoding default. Omitted values therefore read back unchanged.
      boolean should_ = en.y();
      Object fieldValue = value_.material;
      if (should_ || value_.material != null)
      {
         en.D(desc, 4, PhysObject.fieldSerializers[4], fieldValue);
      }

      should_ = en.y();
      fieldValue = value_.radius;
      if (should_ || value_.radius != null)
      {
         en.D(desc, 5, n2.q_2.a, fieldValue);
      }

      en.A(desc, 6, value_.sleeping);
      en.i(desc, 7, o2.u_2.a, value_.properties);
      should_ = en.y();
      fieldValue = value_.extras;
      if (should_ || value_.extras != null)
      {
         en.D(desc, 8, o2.l_2.a,
              fieldValue);
      }

      should_ = en.y();
      fieldValue = value_.shape;
      if (should_ || value_.shape != null)
      {
         en.D(desc, 9, SoftDeformSerializer.instance, fieldValue);
      }

      should_ = en.y();
      fieldValue = value_.density;
      if (should_ || value_.density != null)
      {
         en.D(desc, 10, n2.q_2.a, fieldValue);
      }

      should_ = en.y();
      fieldValue = value_.friction;
      if (should_ || value_.friction != null)
      {
         en.D(desc, 11, n2.q_2.a, fieldValue);
      }

      should_ = en.y();
      // flag decodes to true when absent, so it is skipped when true rather than when null like
      // the other optional elements.
      if (should_ || !value_.flag)
      {
         en.A(desc, 12, value_.flag);
      }

      should_ = en.y();
      fieldValue = value_.gravityEnabled;
      if (should_ || value_.gravityEnabled != null)
      {
         en.D(desc, 13, n2.f_2.a, fieldValue);
      }

      en.f();
   }

   @Override
   public final SerialDescriptor getDescriptor()
   {
      return descriptor;
   }
}
