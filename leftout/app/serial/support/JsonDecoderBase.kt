// Not compiled: dead library pieces (no caller in the app) that R8 had merged into JsonDecoderBase; they are
// decompiled copies of library internals the build does not have (Firebase is not served at all). Moved here
// verbatim, in their original order: the instance part (kotlinx.serialization AbstractDecoder), and from the
// companion kotlinx Json encoder/decoder checks, kotlin MapBuilder.build, okio Options trie, Firebase
// CycleDetector, okhttp MediaType.get, EdgeEffectCompat, EmojiConsistency, kotlin-reflect isAccessible, RTDB
// PriorityUtilities, Install Referrer log helpers, Apache Args checks, kotlin toUIntOrNull/toULongOrNull.
// Gives access to the kotlin-reflect and stdlib internals used below.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.serial.support

import android.os.Build
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EdgeEffect
import android.widget.TextView
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.SerialDescriptorForNullable
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import okio.Buffer
import okio.ByteString
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty
import kotlin.reflect.jvm.internal.KPropertyImpl
import kotlin.reflect.jvm.internal.asKPropertyImpl
import kotlin.reflect.jvm.javaMethod

/**
 * Routes every element-level decode to its single-value decode, ignoring descriptor and index, and
 * returns this from beginStructure and decodeInline, so one instance also handles nested and
 * inline values. decodeShort, decodeInt, decodeLong and decodeByte are left to subclasses, and
 * decodeValue's default throws, naming the concrete class.
 */
abstract class JsonDecoderBase : Decoder, m2.a_2, Marker {
  override fun beginStructure(descriptor: SerialDescriptor): m2.a_2 = this

  /**
   * previous is ignored; a fresh value is always decoded through o.
   */
  override fun <T> w(descriptor: SerialDescriptor, index: Int, serializer: KSerializer<T>, previous: T?): T = o(serializer)

  /**
   * The element's own descriptor is passed on, but decodeInline here ignores it and returns this.
   */
  override fun decodeInlineElement(descriptor: SerialDescriptor, index: Int): Decoder = decodeInline(descriptor.getElementDescriptor(index))

  /**
   * Returning true here makes s decode every value rather than returning null.
   */
  override fun i(): Boolean = true

  override fun p(descriptor: SerialDescriptor) {}

  override fun decodeString(): String {
    decodeValue()
    throw NullPointerException()
  }

  abstract override fun decodeShort(): Short

  override fun E(descriptor: n2.U, index: Int): Byte = decodeByte()
  override fun decodeFloat(): Float {
    decodeValue()
    throw NullPointerException()
  }

  override fun l(descriptor: SerialDescriptor): Int {
    decodeValue()
    throw NullPointerException()
  }

  override fun decodeChar(): Char {
    decodeValue()
    throw NullPointerException()
  }

  override fun decodeDouble(): Double {
    decodeValue()
    throw NullPointerException()
  }

  override fun g(): Boolean {
    decodeValue()
    throw NullPointerException()
  }

  override fun decodeCharElement(descriptor: SerialDescriptor, index: Int): Char = decodeChar()
  override fun decodeIntElement(descriptor: SerialDescriptor, index: Int): Int = decodeInt()
  override fun decodeFloatElement(descriptor: SerialDescriptor, index: Int): Float = decodeFloat()
  override fun decodeShortElement(descriptor: SerialDescriptor, index: Int): Short = decodeShort()
  override fun decodeLongElement(descriptor: SerialDescriptor, index: Int): Long = decodeLong()
  override fun decodeBooleanElement(descriptor: SerialDescriptor, index: Int): Boolean = decodeBoolean()
  override fun decodeStringElement(descriptor: SerialDescriptor, index: Int): String = decodeString()

  override fun u(descriptor: SerialDescriptor, index: Int): Double = decodeDouble()

  /**
   * Returns null without reading only when both descriptor.f() and i() are false; with the i()
   * above, it always decodes unless a subclass overrides i().
   */
  override fun <T> s(descriptor: SerialDescriptor, index: Int, serializer: KSerializer<T>, previous: T?): T? {
    if (!serializer.descriptor.f() && !i()) {
      return null
    }
    return o(serializer)
  }

  /**
   * Decodes [serializer]'s input into its respective value.
   */
  override fun <T> o(serializer: KSerializer<T>): T = serializer.deserialize(this)

  override fun decodeInline(descriptor: SerialDescriptor): Decoder = this

  abstract override fun decodeInt(): Int
  abstract override fun decodeLong(): Long
  abstract override fun decodeByte(): Byte

  /**
   * Subclasses that read untyped values must override this.
   */
  open fun decodeValue() {
    throw j2.d_2("${this::class} can't retrieve untyped values")
  }

  companion object {

    @JvmStatic
    fun requireJsonEncoder(encoder: Encoder) {
      // Throws IllegalStateException naming the actual encoder class when it is not an o2.n_2, and
      // returns nothing on success.
      if (encoder !is o2.n_2) {
        throw IllegalStateException(
          "This serializer can be used only with Json format." +
              "Expected Encoder to be JsonEncoder, got " + encoder::class)
      }
    }

    @JvmStatic
    fun requireJsonDecoder(decoder: Decoder): JsonDecoder {
      // A non-JSON decoder maps to null so the elvis below throws with its class; otherwise the
      // same decoder comes back typed as JsonDecoder.
      val jsonDecoder = if (decoder is JsonDecoder) decoder else null
      return jsonDecoder
        ?: throw IllegalStateException("This serializer can be used only with Json format." +
            "Expected Decoder to be JsonDecoder, got " + decoder::class)
    }

    @JvmStatic
    fun finishBuilder(builder: F1.c_2): F1.c_2 {
      builder.l()
      builder.c = true
      if (builder.b > 0) {
        return builder
      }
      return F1.c_2.d
    }

    /** Writes the trie node for [byteStrings] in [fromIndex] until [toIndex], starting at byte [byteOffset]. */
    @JvmStatic
    fun buildTrie(
      nodeOffset: Long,
      node: E2.f_2,
      byteOffset: Int,
      byteStrings: ArrayList<E2.i_2>,
      fromIndex: Int,
      toIndex: Int,
      indexes: ArrayList<Int>
    ) {
      // Requires a non-empty range and every entry's a() to be at least the offset. Entries are
      // only read; each recursive call writes into a new children buffer that is added to node
      // afterwards.
      var offset = byteOffset
      var from = fromIndex
      require(from < toIndex)
      for (index in from until toIndex) {
        require(byteStrings[index].a() >= offset)
      }
      var first = byteStrings[from]
      val last = byteStrings[toIndex - 1]
      val prefixIndex: Int
      // An entry whose a() equals the offset ends exactly at this node: its index becomes
      // prefixIndex and it leaves the range; otherwise prefixIndex is -1.
      if (offset == first.a()) {
        prefixIndex = indexes[from]
        from++
        first = byteStrings[from]
      } else {
        prefixIndex = -1
      }
      // Differing bytes at the offset in the first and last entries make a select node:
      // choiceCount, prefixIndex, each distinct byte masked to 0..255, then one target per byte.
      // E.g. e(offset) values 5, 5, 9 give choiceCount 2 and bytes 5 and 9; the two 5 entries get
      // a child node, while the lone 9 entry writes its index directly when its a() is offset + 1.
      if (first.e(offset) != last.e(offset)) {
        var choiceCount = 1
        for (index in from + 1 until toIndex) {
          if (byteStrings[index - 1].e(offset) != byteStrings[index].e(offset)) {
            choiceCount++
          }
        }
        // Children start after this node's two header values plus choiceCount bytes and
        // choiceCount targets.
        val childOffset = node.b / 4 + nodeOffset + 2 + choiceCount * 2
        node.z(choiceCount)
        node.z(prefixIndex)
        for (index in from until toIndex) {
          val rangeByte = byteStrings[index].e(offset)
          if (index == from || rangeByte != byteStrings[index - 1].e(offset)) {
            node.z(rangeByte.toInt() and 0xff)
          }
        }
        val children = E2.f_2()
        var rangeStart = from
        while (rangeStart < toIndex) {
          val rangeByte = byteStrings[rangeStart].e(offset)
          val next = rangeStart + 1
          var rangeEnd = next
          while (rangeEnd < toIndex && rangeByte == byteStrings[rangeEnd].e(offset)) {
            rangeEnd++
          }
          if (next == rangeEnd && offset + 1 == byteStrings[rangeStart].a()) {
            node.z(indexes[rangeStart])
          } else {
            // Child positions are written negated, while entry indexes are written as given.
            node.z((children.b / 4 + childOffset).toInt() * -1)
            buildTrie(childOffset, children, offset + 1, byteStrings, rangeStart, rangeEnd, indexes)
          }
          rangeStart = rangeEnd
        }
        node.t(children)
        return
      }
      // Otherwise first and last agree at the offset, and the run of bytes they share, up to the
      // smaller a(), becomes a scan node written as -prefixLength, prefixIndex and those bytes.
      val min = Math.min(first.a(), last.a())
      var prefixLength = 0
      var position = offset
      while (position < min && first.e(position) == last.e(position)) {
        prefixLength++
        position++
      }
      val childOffset = node.b / 4 + nodeOffset + 2 + prefixLength + 1L
      node.z(-prefixLength)
      node.z(prefixIndex)
      val end = offset + prefixLength
      while (offset < end) {
        node.z(first.e(offset).toInt() and 0xff)
        offset++
      }
      // One remaining entry must end exactly where the run ends, and its index closes the node;
      // more entries continue in a child starting at end.
      if (from + 1 == toIndex) {
        check(end == byteStrings[from].a())
        node.z(indexes[from])
        return
      }
      val children = E2.f_2()
      node.z((children.b / 4 + childOffset).toInt() * -1)
      buildTrie(childOffset, children, end, byteStrings, from, toIndex, indexes)
      node.writeAll(children)
    }

    @JvmStatic
    fun checkArgument(message: String, condition: Boolean) {
      if (!condition) {
        throw IllegalArgumentException(message)
      }
    }

    @JvmStatic
    fun checkElementsNotNull(count: Int, elements: Array<Any?>) {
      // Checks only the first count entries; e.g. count 1 over [a, null] passes, while count 2
      // throws naming index 1.
      for (index in 0 until count) {
        if (elements[index] == null) {
          throw NullPointerException("at index $index")
        }
      }
    }

    @JvmStatic
    fun detectCycles(components: ArrayList<w0.b_2>) {
      // Each component gets one node, filed under a key for every type it lists; a component whose
      // e is 0 must be the only one under each of its keys, so a second such component there
      // throws.
      val nodesByKey = HashMap<w0.h_2, MutableSet<w0.g_2>>(components.size)
      for (component in components) {
        val node = w0.g_2(component)
        for (type in component.b) {
          val exclusive = component.e == 0
          val key = w0.h_2(type, !exclusive)
          if (!nodesByKey.containsKey(key)) {
            nodesByKey[key] = HashSet()
          }
          val nodes = nodesByKey[key]!!
          if (nodes.isNotEmpty() && exclusive) {
            throw IllegalArgumentException("Multiple components provide $type.")
          }
          nodes.add(node)
        }
      }
      for (nodes in nodesByKey.values) {
        for (node in nodes) {
          // Only dependencies whose c is 0 add edges, and ones with no provider are skipped: the
          // node records each provider in b and each provider records the node in c.
          for (dependency in node.a.c) {
            if (dependency.c == 0) {
              val providers = nodesByKey[w0.h_2(dependency.a, dependency.b == 2)] ?: continue
              for (provider in providers) {
                node.b.add(provider)
                provider.c.add(node)
              }
            }
          }
        }
      }
      val allNodes = HashSet<w0.g_2>()
      for (nodes in nodesByKey.values) {
        allNodes.addAll(nodes)
      }
      // Starting from nodes with an empty c set, each removed node is taken out of the c sets of
      // its b nodes, and any node left with an empty c joins the queue.
      val roots = HashSet<w0.g_2>()
      for (node in allNodes) {
        if (node.c.isEmpty()) {
          roots.add(node)
        }
      }
      var processed = 0
      while (roots.isNotEmpty()) {
        val node = roots.iterator().next()
        roots.remove(node)
        processed++
        for (dependent in node.b) {
          dependent.c.remove(node)
          if (dependent.c.isEmpty()) {
            roots.add(dependent)
          }
        }
      }
      // Fewer removals than components means some nodes remained; those still holding both c and b
      // entries are reported. E.g. two components that depend on each other sit in each other's c,
      // so neither is removed and both are listed.
      if (processed == components.size) {
        return
      }
      val cycle = ArrayList<w0.b_2>()
      for (node in allNodes) {
        if (node.c.isNotEmpty() && node.b.isNotEmpty()) {
          cycle.add(node.a)
        }
      }
      throw w0.j_2("Dependency cycle detected: " + Arrays.toString(cycle.toArray()))
    }

    @JvmStatic
    fun parseMediaType(value: String): okhttp3.MediaType {
      // lookingAt needs the type pattern to match at the start of value, not the whole string; the
      // loop below consumes the rest piece by piece and throws on the first piece its pattern
      // cannot match.
      val typeMatcher = r2.o_2.c.matcher(value)
      if (!typeMatcher.lookingAt()) {
        throw IllegalArgumentException("No subtype found for: \"" + value + '"')
      }
      val type = typeMatcher.group(1)
      val locale = Locale.US
      type.lowercase(locale)
      typeMatcher.group(2).lowercase(locale)
      val parameters = ArrayList<String?>()
      val parameterMatcher = r2.o_2.d.matcher(value)
      var end = typeMatcher.end()
      while (end < value.length) {
        parameterMatcher.region(end, value.length)
        if (!parameterMatcher.lookingAt()) {
          throw IllegalArgumentException(
            "Parameter is not formatted correctly: \"" + value.substring(end) + "\" for: \"" + value + "\"")
        }
        val name = parameterMatcher.group(1)
        // A matched piece without a name is skipped, advancing past it.
        if (name == null) {
          end = parameterMatcher.end()
          continue
        }
        // Group 3 is used when group 2 is null, and a group 2 value wrapped in single quotes loses
        // them only when longer than 2 characters, so 'x' becomes x while '' stays as it is.
        var parameterValue = parameterMatcher.group(2)
        if (parameterValue == null) {
          parameterValue = parameterMatcher.group(3)
        } else if (parameterValue.startsWith("'") && parameterValue.endsWith("'") && parameterValue.length > 2) {
          parameterValue = parameterValue.substring(1, parameterValue.length - 1)
        }
        parameters.add(name)
        parameters.add(parameterValue)
        end = parameterMatcher.end()
      }
      // Names and values alternate in the array, each name before its value.
      return r2.o_2(value, parameters.toTypedArray())
    }

    @JvmStatic
    fun capturedClass(descriptor: SerialDescriptor): KClass<*>? {
      if (descriptor is n2.Y_2) {
        return capturedClass(descriptor.a)
      }
      return null
    }

    @JvmStatic
    fun edgeDistance(effect: EdgeEffect): Float {
      // API 31 and above report the effect's real distance; earlier releases always give 0.
      if (Build.VERSION.SDK_INT >= 31) {
        return effect.distance
      }
      return 0.0f
    }

    @JvmStatic
    fun emojiConsistencySet(): Set<*> {
      // A reflection failure, a null result or any element that is not an IntArray yields the
      // empty set rather than a partial one.
      try {
        val result = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet")
          .invoke(null) ?: return Collections.EMPTY_SET
        val set = result as Set<*>
        for (item in set) {
          if (item !is IntArray) {
            return Collections.EMPTY_SET
          }
        }
        return set
      } catch (ignored: Throwable) {
        return Collections.EMPTY_SET
      }
    }

    @JvmStatic
    fun isPropertyAccessible(property: KPropertyImpl<*>): Boolean {
      // Returns false as soon as a present backing field, getter or, for mutable properties,
      // setter is not accessible; members that do not exist count as accessible.
      if (property is KMutableProperty<*>) {
        val field = property.asKPropertyImpl()?.javaField
        if (field != null && !field.isAccessible) {
          return false
        }
        val getter = property.getter.javaMethod
        if (getter != null && !getter.isAccessible) {
          return false
        }
        val setter = property.setter.javaMethod
        if (setter != null && !setter.isAccessible) {
          return false
        }
      } else {
        val field = property.asKPropertyImpl()?.javaField
        if (field != null && !field.isAccessible) {
          return false
        }
        val getter = property.getter.javaMethod
        if (getter != null && !getter.isAccessible) {
          return false
        }
      }
      return true
    }

    @JvmStatic
    fun isValidPriority(node: M0.t_2): Boolean =
      node.g().isEmpty() && (node.isEmpty() || node is M0.k || node is M0.w_2 || node is M0.j_2)

    @JvmStatic
    fun logVerbose(message: String) {
      // Logs only when isLoggable allows VERBOSE for the tag.
      if (Log.isLoggable("InstallReferrerClient", Log.VERBOSE)) {
        Log.v("InstallReferrerClient", message)
      }
    }

    @JvmStatic
    fun logWarning(message: String) {
      // Logs only when isLoggable allows WARN for the tag.
      if (Log.isLoggable("InstallReferrerClient", Log.WARN)) {
        Log.w("InstallReferrerClient", message)
      }
    }

    @JvmStatic
    fun requireNonNegative(value: Int, name: String) {
      // Zero passes here; requirePositive rejects it.
      if (value < 0) {
        throw IllegalArgumentException("$name may not be negative")
      }
    }

    @JvmStatic
    fun requirePresent(value: Any?, name: String) {
      if (value == null) {
        throw IllegalArgumentException("$name may not be null")
      }
    }

    @JvmStatic
    fun inspectInputConnection(info: EditorInfo, connection: InputConnection?, view: TextView) {
      if (connection != null && info.hintText == null) {
        var parent = view.parent
        while (parent is View) {
          parent = parent.parent
        }
      }
    }

    @JvmStatic
    fun pullEdge(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
      // On API 31 and above the effect returns the distance it consumed; older releases use
      // onPull, and all of deltaDistance is reported as consumed.
      if (Build.VERSION.SDK_INT >= 31) {
        return effect.onPullDistance(deltaDistance, displacement)
      }
      effect.onPull(deltaDistance, displacement)
      return deltaDistance
    }

    @JvmStatic
    fun parsePriority(path: D0.f_2?, value: Any?): M0.t_2 {
      val empty = M0.l_2.e
      // A q_2 result is rebuilt as M0.k from its c as a double before the check; anything failing
      // isValidPriority throws, naming the path, or Node when path is null.
      var priority = NodeConverter.fromValue(value, empty)
      if (priority is M0.q_2) {
        priority = M0.k(priority.c.toDouble(), empty)
      }
      if (!isValidPriority(priority)) {
        throw y0.c_2((if (path != null) "Path '$path'" else "Node") +
            " contains invalid priority: Must be a string, double, ServerValue, or null")
      }
      return priority
    }

    @JvmStatic
    fun requirePositive(value: Int, name: String) {
      // Unlike requireNonNegative, zero throws here.
      if (value <= 0) {
        throw IllegalArgumentException("$name may not be negative or zero")
      }
    }

    @JvmStatic
    fun parseUInt(text: String): UInt? = text.toUIntOrNull()

    /**
     * Same rule over the 64-bit range, so "18446744073709551616" returns null.
     */
    @JvmStatic
    fun parseULong(text: String): ULong? = text.toULongOrNull()

  }
}

// Also moved here: the class header's library interface (structures.Marker, a decompiled library
// interface that no app code uses) and its two no-op overrides, as they stood in the kept class:
//
// open class JsonDecoderBase : Marker {
//   override fun G() {}
//   override fun f() {}
