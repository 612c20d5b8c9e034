// Not compiled: the serialization glue R8 had merged into DebugActionTask as its "else" kind: the
// kotlinx.serialization compiler plugin's lazily built SealedClassSerializer for a sealed class
// world.ShapeSpec (subclasses Sphere, ByWidth), which is in no source of the app; nothing builds that
// kind. Moved here verbatim, with the imports it used; the kind now returns Unit.
import app.serial.SealedSerializer
import kotlinx.serialization.KSerializer
import world.ByWidth
import world.ByWidthSerializer
import world.ShapeSpec
import world.Sphere
import world.SphereSerializer
import kotlin.reflect.KClass

                // The subclass and serializer arrays pair by index, so Sphere and ByWidth must
                // stay in the same order as their serializers.
                SealedSerializer(
                    ShapeSpec::class,
                    arrayOf<KClass<*>>(Sphere::class, ByWidth::class),
                    arrayOf<KSerializer<*>>(SphereSerializer, ByWidthSerializer),
                    arrayOf<Annotation>()
                )

// Kind 16 (first-commit text): the lazily drawn "wall" texture. Nothing in the program builds this
// kind and its painter app.misc.PaintAction (kind 4) has no source anywhere, so it is kept here too.
import app.misc.PaintAction
import com.solderio.global.BitmapHelper
import com.solderio.global.Texture

            16 -> {
                val painter = PaintAction(4)
                val bitmap = BitmapHelper.drawTexture(100.0f, 100.0f, "wall", painter)
                Texture(bitmap, 1.0f)
            }
