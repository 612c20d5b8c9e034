/*
 * Encodes and decodes PhysObject as a 14-element structure whose indices match the presence bits
 * checked by PhysObject's decoding constructor. The static descriptor fixes names, index order and
 * which elements are optional, and childSerializers, deserialize and serialize all rely on that
 * same order. deserialize accepts elements in whatever order the decoder reports, records each
 * index as bit 1 << index and passes the mask to PhysObject. PhysObject rejects missing required
 * elements and gives defaults to absent optional ones. serialize always writes the six required
 * elements and writes each optional one only when the format asks for defaults or the value
 * differs from its default.
 */
package world;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.DoubleSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementSerializer;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonObjectSerializer;

import physics.SoftDeform;
import physics.SoftDeformSerializer;

public final class PhysObjectSerializer implements GeneratedSerializer
{
   /**
    * INSTANCE must be initialized before the static block below, which passes it to the
    * descriptor.
    */
   public static final PhysObjectSerializer INSTANCE = new PhysObjectSerializer();
   public static final PluginGeneratedSerialDescriptor descriptor;

   /**
    * PhysObject takes no type parameters, so this array is empty.
    */
   @Override
   public final KSerializer[] typeParametersSerializers()
   {
      return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
   }

   @Override
   public final KSerializer[] childSerializers()
   {
      // Slot 4 supplies material's serializer, which is wrapped as nullable here and used
      // unwrapped with the nullable decode and encode calls.
      KSerializer[] serializers = PhysObject.fieldSerializers;
      DoubleSerializer doubleSerializer = DoubleSerializer.INSTANCE;
      KSerializer materialSerializer = BuiltinSerializersKt.getNullable(serializers[4]);
      KSerializer radiusSerializer = BuiltinSerializersKt.getNullable(doubleSerializer);
      BooleanSerializer booleanSerializer = BooleanSerializer.INSTANCE;
      KSerializer extrasSerializer = BuiltinSerializersKt.getNullable(JsonElementSerializer.INSTANCE);
      KSerializer shapeSerializer = BuiltinSerializersKt.getNullable(SoftDeformSerializer.instance);
      KSerializer densitySerializer = BuiltinSerializersKt.getNullable(doubleSerializer);
      KSerializer frictionSerializer = BuiltinSerializersKt.getNullable(doubleSerializer);
      KSerializer gravityEnabledSerializer = BuiltinSerializersKt.getNullable(booleanSerializer);
      // Entries must stay in element index order. The doubles at 5, 10 and 11 and the boolean at
      // 13 go through getNullable. The plain booleanSerializer at 6 and 12 does not.
      return new KSerializer[]{LongSerializer.INSTANCE, VelocitySerializer.INSTANCE, doubleSerializer, StringSerializer.INSTANCE, materialSerializer, radiusSerializer, booleanSerializer, JsonObjectSerializer.INSTANCE, extrasSerializer, shapeSerializer, densitySerializer, frictionSerializer, booleanSerializer, gravityEnabledSerializer};
   }

   static
   {
      PluginGeneratedSerialDescriptor desc =
         new PluginGeneratedSerialDescriptor("com.physplay.physim.common.WorldSerializer.PhysObjectSer", INSTANCE, 14);
      // Names are used as given. The order of these calls defines indices 0 to 13, and the boolean
      // marks optionality, matching the 207 mask in PhysObject (indices 0 to 3, 6 and 7 required).
      desc.addElement("1Dxp", false);
      desc.addElement("2Dxp", false);
      desc.addElement("3Dxp", false);
      desc.addElement("4Dxp", false);
      desc.addElement("5Dxp", true);
      desc.addElement("r", true);
      desc.addElement("7Dxp", false);
      desc.addElement("8Dxp", false);
      desc.addElement("9Dxp", true);
      desc.addElement("10Dxp", true);
      desc.addElement("11Dxp", true);
      desc.addElement("12Dxp", true);
      desc.addElement("13Dxp", true);
      desc.addElement("isGravityEnabled", true);
      descriptor = desc;
   }

   @Override
   public final Object deserialize(Decoder decoder) 
   {
      PluginGeneratedSerialDescriptor desc = descriptor;
      CompositeDecoder de = decoder.beginStructure(desc);
      KSerializer[] serializers = PhysObject.fieldSerializers;
      boolean loop = true;
      // Each case ORs in 1 << index. For example, decoding only the six required elements gives
      // 1+2+4+8+64+128 = 207, exactly the mask PhysObject requires.
      int bits = 0;
      // These starting values matter only when the element is absent, and then PhysObject either
      // rejects the object or substitutes its own default.
      long  time = 0L;
      Velocity position = null;
      double mass = 0.0D;
      String name = null;
      Shape material = null;
      Double radius = null;
      boolean sleeping = false;
      JsonObject properties = null;
      JsonElement extras = null;
      SoftDeform shape = null;
      Double density = null;
      Double friction = null;
      boolean flag = false;
      Boolean gravityEnabled = null;

      while (loop)
      {
         // A return of -1 means the structure has no more elements, and any index above 13 raises
         // UnknownFieldException.
         int index_ = de.decodeElementIndex(desc);
         switch (index_)
         {
            case -1:
               loop = false;
               break;
            case 0:
               time = de.decodeLongElement(desc, 0);
               bits |= 1;
               break;
            case 1:
               position = (Velocity)de.decodeSerializableElement(desc, 1, VelocitySerializer.INSTANCE, position);
               bits |= 2;
               break;
            case 2:
               mass = de.decodeDoubleElement(desc, 2);
               bits |= 4;
               break;
            case 3:
               name = de.decodeStringElement(desc, 3);
               bits |= 8;
               break;
            case 4:
               // Optional object elements use the nullable decode, so an explicit null in the
               // input still sets the bit and yields null.
               material = (Shape)de.decodeNullableSerializableElement(desc, 4, serializers[4], material);
               bits |= 16;
               break;
            case 5:
               radius = (Double)de.decodeNullableSerializableElement(desc, 5, DoubleSerializer.INSTANCE, radius);
               bits |= 32;
               break;
            case 6:
               sleeping = de.decodeBooleanElement(desc, 6);
               bits |= 64;
               break;
            case 7:
               properties = (JsonObject)de.decodeSerializableElement(desc, 7, JsonObjectSerializer.INSTANCE, properties);
               bits |= 128;
               break;
            case 8:
               extras = (JsonElement)de.decodeNullableSerializableElement(desc, 8, JsonElementSerializer.INSTANCE, extras);
               bits |= 256;
               break;
            case 9:
               shape = (SoftDeform)de.decodeNullableSerializableElement(desc, 9, SoftDeformSerializer.instance, shape);
               bits |= 512;
               break;
            case 10:
               density = (Double)de.decodeNullableSerializableElement(desc, 10, DoubleSerializer.INSTANCE, density);
               bits |= 1024;
               break;
            case 11:
               friction = (Double)de.decodeNullableSerializableElement(desc, 11, DoubleSerializer.INSTANCE, friction);
               bits |= 2048;
               break;
            case 12:
               // flag is decoded as a plain boolean although it is optional. When it is absent,
               // bit 4096 stays clear and PhysObject sets flag to true.
               flag = de.decodeBooleanElement(desc, 12);
               bits |= 4096;
               break;
            case 13:
               gravityEnabled = (Boolean)de.decodeNullableSerializableElement(desc, 13, BooleanSerializer.INSTANCE, gravityEnabled);
               bits |= 8192;
               break;
            default:
               throw new UnknownFieldException(index_);
         }
      }

      de.endStructure(desc);
      // PhysObject checks the mask, so a missing required element surfaces from its constructor
      // rather than from this loop.
      return new PhysObject(bits, time, position, mass, name, material, radius, sleeping, properties, extras, shape, density, friction, flag, gravityEnabled);
   }

   @Override
   public final void serialize(Encoder encoder, Object value)
   {
      PhysObject value_ = (PhysObject)value;
      PluginGeneratedSerialDescriptor desc = descriptor;
      CompositeEncoder en = encoder.beginStructure(desc);
      // Indices 0 to 3 are required, so they are written unconditionally, and so are 6 and 7
      // below.
      en.encodeLongElement(desc, 0, value_.time);
      en.encodeSerializableElement(desc, 1, VelocitySerializer.INSTANCE, value_.position);
      en.encodeDoubleElement(desc, 2, value_.mass);
      en.encodeStringElement(desc, 3, value_.name);
      // Each optional element below is written only when en.shouldEncodeElementDefault() returns
      // true or the value differs from its decoding default. Omitted values therefore read back
      // unchanged.
      boolean should_ = en.shouldEncodeElementDefault(desc, 4);
      Object fieldValue = value_.material;
      // For example, a null material with shouldEncodeElementDefault false writes nothing for
      // index 4, so decoding leaves bit 16 clear and material reads back as null.
      if (should_ || value_.material != null)
      {
         en.encodeNullableSerializableElement(desc, 4, PhysObject.fieldSerializers[4], fieldValue);
      }

      should_ = en.shouldEncodeElementDefault(desc, 5);
      fieldValue = value_.radius;
      if (should_ || value_.radius != null)
      {
         en.encodeNullableSerializableElement(desc, 5, DoubleSerializer.INSTANCE, (Double) fieldValue);
      }

      // The required sleeping and properties elements sit between the optional groups, which keeps
      // encoding in index order 6, 7.
      en.encodeBooleanElement(desc, 6, value_.sleeping);
      en.encodeSerializableElement(desc, 7, JsonObjectSerializer.INSTANCE, value_.properties);
      should_ = en.shouldEncodeElementDefault(desc, 8);
      fieldValue = value_.extras;
      if (should_ || value_.extras != null)
      {
         en.encodeNullableSerializableElement(desc, 8, JsonElementSerializer.INSTANCE,
              (JsonElement) fieldValue);
      }

      should_ = en.shouldEncodeElementDefault(desc, 9);
      fieldValue = value_.shape;
      if (should_ || value_.shape != null)
      {
         en.encodeNullableSerializableElement(desc, 9, SoftDeformSerializer.instance, fieldValue);
      }

      should_ = en.shouldEncodeElementDefault(desc, 10);
      fieldValue = value_.density;
      if (should_ || value_.density != null)
      {
         en.encodeNullableSerializableElement(desc, 10, DoubleSerializer.INSTANCE, (Double) fieldValue);
      }

      should_ = en.shouldEncodeElementDefault(desc, 11);
      fieldValue = value_.friction;
      if (should_ || value_.friction != null)
      {
         en.encodeNullableSerializableElement(desc, 11, DoubleSerializer.INSTANCE, (Double) fieldValue);
      }

      // Because flag decodes as true when absent, it is skipped when true rather than when null,
      // and flag = false is always written.
      should_ = en.shouldEncodeElementDefault(desc, 12);
      if (should_ || !value_.flag)
      {
         en.encodeBooleanElement(desc, 12, value_.flag);
      }

      should_ = en.shouldEncodeElementDefault(desc, 13);
      fieldValue = value_.gravityEnabled;
      if (should_ || value_.gravityEnabled != null)
      {
         en.encodeNullableSerializableElement(desc, 13, BooleanSerializer.INSTANCE, (Boolean) fieldValue);
      }

      en.endStructure(desc);
   }

   @Override
   public final SerialDescriptor getDescriptor()
   {
      return descriptor;
   }
}
