/*
 * Immutable holder for one simulated object's values, read and written by PhysObjectSerializer by
 * element position. Time, position, mass, name, sleeping and properties are required, and the rest
 * are optional. The direct constructor always sets radius to null. The decoding constructor first
 * checks a presence mask and then fills absent optional fields with defaults.
 */
package world;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import physics.SoftDeform;

public final class PhysObject
{
   
   public final long time;
   public final Velocity position;
   public final double mass;
   public final String name;
   public final Shape material;
   public final Double radius;
   public final boolean sleeping;
   public final JsonObject properties;
   public final JsonElement extras;
   public final SoftDeform shape;
   public final Double density;
   public final Double friction;
   public final boolean flag;
   public final Boolean gravityEnabled;
   public static final PhysObjectSerializerCompanion Companion = new PhysObjectSerializerCompanion();
   
   /**
    * Per-element serializer table indexed by element position. Only slot 4, which serves material,
    * is filled, and PhysObjectSerializer reads that slot.
    */
   public static final KSerializer[] fieldSerializers = {null, null, null, null, Shape.Companion.serializer(),
                                                   null, null, null, null,
                                                   null, null, null, null, null
   };
   
   public PhysObject(long time, Velocity position, double mass, String name, Shape material, boolean sleeping, JsonObject properties, JsonElement extras, SoftDeform shape, Double density, Double friction, boolean flag, Boolean gravityEnabled)
   {
      this.time = time;
      this.position = position;
      this.mass = mass;
      this.name = name;
      this.material = material;
      this.radius = null;
      this.sleeping = sleeping;
      this.properties = properties;
      this.extras = extras;
      this.shape = shape;
      this.density = density;
      this.friction = friction;
      this.flag = flag;
      this.gravityEnabled = gravityEnabled;
   }

   // Deserialization constructor: "seen" holds one bit per decoded element.
   public PhysObject(
      int seen,
      long time,
      Velocity position,
      double mass,
      String name,
      Shape material,
      Double radius,
      boolean sleeping,
      JsonObject properties,
      JsonElement extras,
      SoftDeform shape,
      Double density,
      Double friction,
      boolean flag,
      Boolean gravityEnabled
   )
   {
      // 207 is 1+2+4+8+64+128, the bits for required elements 0 to 3, 6 and 7. For example, seen =
      // 206 has time missing, so construction fails here.
      if(207 != (seen & 207))
      {
         PluginExceptionsKt.throwMissingFieldException(seen, 207, PhysObjectSerializer.descriptor);
         // Not reached once the helper throws, but it shows the compiler that this path never
         // leaves the final fields unassigned.
         throw null;
      }
      else
      {
         this.time = time;
         this.position = position;
         this.mass = mass;
         this.name = name;
         // An absent optional element ignores its argument and takes a default. For example, seen
         // = 223 (207 | 16) keeps material but nulls radius, extras, shape, density, friction and
         // gravityEnabled, and sets flag to true.
         if ((seen & 16) == 0) {
            this.material = null;
         } else {
            this.material = material;
         }
         if ((seen & 32) == 0) {
            this.radius = null;
         } else {
            this.radius = radius;
         }
         this.sleeping = sleeping;
         this.properties = properties;
         if ((seen & 0x100) == 0) {
            this.extras = null;
         } else {
            this.extras = extras;
         }
         if ((seen & 0x200) == 0) {
            this.shape = null;
         } else {
            this.shape = shape;
         }
         if ((seen & 0x400) == 0) {
            this.density = null;
         } else {
            this.density = density;
         }
         if ((seen & 0x800) == 0) {
            this.friction = null;
         } else {
            this.friction = friction;
         }
         // flag is the optional element whose default is true rather than null.
         if ((seen & 0x1000) == 0) {
            this.flag = true;
         } else {
            this.flag = flag;
         }
         if ((seen & 0x2000) == 0) {
            this.gravityEnabled = null;
         } else {
            this.gravityEnabled = gravityEnabled;
         }
      }
   }
}
