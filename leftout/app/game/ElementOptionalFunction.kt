// Not compiled: the dead library piece R8 had merged into ElementOptionalFunction: the "else" kind is
// kotlinx.serialization-json's JsonElementMarker.readIfAbsent (decompiled; p2.l_2 is JsonElementMarker,
// its field b is isUnmarkedNull). Nothing in the app builds that kind. Moved here verbatim: the two imports
// and the branch.
import kotlinx.serialization.descriptors.SerialDescriptor
import p2.l_2

        else -> {
            val desc = p1 as SerialDescriptor
            val idx = (p2 as Number).toInt()
            val decoder = receiver as l_2
            // True only for a required element whose descriptor satisfies f(). The result is also
            // stored on the decoder.
            val optional = !desc.isElementOptional(idx) && desc.getElementDescriptor(idx).f()
            decoder.b = optional
            optional
        }
