package world;

import kotlinx.serialization.KSerializer;

/**
 * Returns the shared ObjGroupSerializer instance as ObjGroup's serializer.
 */
public final class ObjGroupSerializerCompanion
{
   public final KSerializer serializer()
   {
      return ObjGroupSerializer.INSTANCE;
   }
}
