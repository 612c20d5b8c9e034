// Not compiled: dead library pieces (no caller in the app) that R8 had merged into Helpers; they are decompiled
// copies of library internals the build does not have (Firebase is not served at all). Moved here verbatim, in
// their original order: the instance part (androidx concurrent-futures AbstractResolvableFuture AtomicHelper,
// androidx.core TypefaceCompatBaseImpl, an RTDB child/node pair) and, from the companion: appcompat drawable
// lookup, kotlin (primitive class mapping, progression last element, isWhitespace, checkRadix,
// checkRangeIndexes, char equals, annotationClass), Guava-style checks, RTDB (hardAssert, JsonMapper, Path
// join/split, NodeSizeEstimator), Apache LangUtils hash/equals, okhttp (StatusLine.parse, toCanonicalHost and
// IPv6 decoding, Handshake.get), okio checkOffsetAndCount, emoji2 DefaultEmojiCompatConfig, coroutines
// startCoroutineCancellable.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util3

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.Drawable

import androidx.appcompat.widget.ResourceManagerInternal
import androidx.core.content.res.FontResourcesParserCompat
import androidx.core.graphics.TypefaceCompatUtil
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import androidx.core.util.Preconditions
import androidx.emoji2.text.FontRequestEmojiCompatConfig

import com.google.firebase.database.snapshot.BooleanNode
import com.google.firebase.database.snapshot.ChildrenNode
import com.google.firebase.database.snapshot.DoubleNode
import com.google.firebase.database.snapshot.LeafNode
import com.google.firebase.database.snapshot.LongNode
import com.google.firebase.database.snapshot.Node
import com.google.firebase.database.snapshot.StringNode

import okhttp3.CipherSuite
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.TlsVersion
import okhttp3.internal.http.StatusLine
import okhttp3.internal.immutableListOf
import okhttp3.internal.parseHexDigit
import okio.Buffer

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONStringer

import java.io.File
import java.io.IOException
import java.net.IDN
import java.net.InetAddress
import java.net.ProtocolException
import java.security.cert.Certificate
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession

import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Abstract base that pairs a companion of static helpers with instance operations supplied by
 * subclasses; createFromResourcesFontFile and findBestInfo are the only instance methods with a
 * body, and subclasses may override both.
 */
abstract class Helpers {

    constructor() {
        ConcurrentHashMap<Any, Any>()
    }

    constructor(variant: Int)

    companion object {

        @JvmStatic
        fun getDrawable(context: Context, resId: Int): Drawable? {
            // Resolves the id through the shared instance returned by
            // ResourceManagerInternal.get(), so every caller goes through the same manager; the
            // result is null when that lookup produces no drawable.
            return ResourceManagerInternal.get().getDrawable(context, resId)
        }

        // Maps a primitive Java class to its boxed wrapper and returns any other class unchanged.
        // For example, Int::class backed by the primitive int yields java.lang.Integer, while
        // String::class comes back as String. The cast throws ClassCastException for a KClass that
        // is not a ClassBasedDeclarationContainer.
        @JvmStatic
        fun javaObjectTypeOf(kClass: KClass<*>): Class<*> {
            var jClass: Class<*> = (kClass as ClassBasedDeclarationContainer).jClass
            if (!jClass.isPrimitive) {
                return jClass
            }
            // The nine names cover every Java primitive type, void included, so a primitive class
            // always leaves this when with its wrapper.
            when (jClass.name) {
                "double" -> jClass = Double::class.javaObjectType
                "int" -> jClass = Int::class.javaObjectType
                "byte" -> jClass = Byte::class.javaObjectType
                "char" -> jClass = Char::class.javaObjectType
                "long" -> jClass = Long::class.javaObjectType
                "void" -> jClass = Void::class.javaObjectType
                "boolean" -> jClass = Boolean::class.javaObjectType
                "float" -> jClass = Float::class.javaObjectType
                "short" -> jClass = Short::class.javaObjectType
            }
            return jClass
        }

        // Inverse of javaObjectTypeOf: a primitive class is returned as is, a wrapper is mapped to
        // its primitive, and any other class, such as String, gives null.
        @JvmStatic
        fun javaPrimitiveTypeOf(kClass: KClass<*>): Class<*>? {
            val jClass: Class<*> = (kClass as ClassBasedDeclarationContainer).jClass
            if (jClass.isPrimitive) {
                return jClass
            }
            return when (jClass.name) {
                "java.lang.Integer" -> Int::class.javaPrimitiveType
                "java.lang.Float" -> Float::class.javaPrimitiveType
                "java.lang.Short" -> Short::class.javaPrimitiveType
                "java.lang.Character" -> Char::class.javaPrimitiveType
                "java.lang.Boolean" -> Boolean::class.javaPrimitiveType
                "java.lang.Byte" -> Byte::class.javaPrimitiveType
                "java.lang.Long" -> Long::class.javaPrimitiveType
                "java.lang.Void" -> Void.TYPE
                "java.lang.Double" -> Double::class.javaPrimitiveType
                else -> null
            }
        }

        // Returns the last value reached from start by repeated steps that does not pass end, or
        // end itself when the range is empty. Kotlin's % keeps the dividend's sign, so each
        // remainder is shifted into 0 until step before it is used. Example, step 3 from 0 to 10:
        // endMod 1, startMod 0, diff 1, result 9 (0, 3, 6, 9). Because diff is (end - start) mod
        // step, the result never falls below start, so the subtraction cannot overflow.
        @JvmStatic
        fun progressionLastElement(start: Int, end: Int, step: Int): Int {
            if (step > 0) {
                if (start < end) {
                    val endRem = end % step
                    val endMod = if (endRem < 0) endRem + step else endRem
                    val startRem = start % step
                    val diff = (endMod - (if (startRem < 0) startRem + step else startRem)) % step
                    return end - (if (diff < 0) diff + step else diff)
                }
            } else {
                // Reached only when step is not positive, so this test is true exactly for step
                // zero, which is rejected.
                if (step >= 0) {
                    throw IllegalArgumentException("Step is zero.")
                }
                // Mirror image for a descending range. Example, step -3 from 10 to 0: negStep 3,
                // startMod 1, end remainder 0, diff 1, result 1 (10, 7, 4, 1).
                if (start > end) {
                    val negStep = -step
                    val startRem = start % negStep
                    val startMod = if (startRem < 0) startRem + negStep else startRem
                    val endRem = end % negStep
                    val diff = (startMod - (if (endRem < 0) endRem + negStep else endRem)) % negStep
                    return (if (diff < 0) diff + negStep else diff) + end
                }
            }
            return end
        }

        // Blocks until the future completes and ignores interrupts while waiting. Each
        // InterruptedException is recorded and get() is retried; the finally block then sets the
        // thread's interrupt flag again, so the caller still sees the interruption whether a value
        // comes back or an ExecutionException escapes.
        @JvmStatic
        @Throws(ExecutionException::class)
        fun <V> getUninterruptibly(future: Future<V>): V {
            var interrupted = false
            try {
                while (true) {
                    try {
                        return future.get()
                    } catch (exception: InterruptedException) {
                        interrupted = true
                    }
                }
            } finally {
                if (interrupted) Thread.currentThread().interrupt()
            }
        }

        // The message is formatted only when the condition fails, so a passing check pays nothing
        // for its arguments. AssertionError is an Error, so handlers that only catch Exception let
        // it pass.
        @JvmStatic
        fun hardAssert(condition: Boolean, format: String, vararg args: Any?) {
            if (!condition) {
                throw AssertionError("hardAssert failed: " + format.format(*args))
            }
        }

        @JvmStatic
        fun hashStep(hash: Int, value: Int): Int {
            // One step of a multiply-by-37 accumulation; overflow wraps silently. Example:
            // hashStep(17, 5) = 17 * 37 + 5 = 634.
            return hash * 37 + value
        }

        @JvmStatic
        fun hashWith(hash: Int, value: Any?): Int {
            // A null value contributes 0, so hashWith(17, null) = 629.
            return hashStep(hash, value?.hashCode() ?: 0)
        }

        @JvmStatic
        fun isWhitespace(c: Char): Boolean = Character.isWhitespace(c) || Character.isSpaceChar(c)

        // Parses "HTTP/1.0", "HTTP/1.1" or "ICY" status lines; ICY lines keep the HTTP_1_0
        // protocol. For "HTTP/1.1 200 OK" the minor digit at index 7 is 1, index 8 is the space,
        // codeStart is 9, code "200" comes from indexes 9 to 11, index 12 must be a space, and the
        // message is "OK". Any other shape throws ProtocolException.
        @JvmStatic
        @Throws(ProtocolException::class)
        fun parseStatusLine(statusLine: String): StatusLine {
            val codeStart: Int
            var protocol = Protocol.HTTP_1_0
            if (statusLine.startsWith("HTTP/1.")) {
                codeStart = 9
                // Checked before index 8 is read; the prefix alone only guarantees seven
                // characters.
                if (statusLine.length < 9 || statusLine[8] != ' ') {
                    throw ProtocolException("Unexpected status line: $statusLine")
                }
                val httpMinorVersion = statusLine[7] - '0'
                // Only minor versions 0 and 1 pass, so "HTTP/1.2 200 OK" is rejected.
                if (httpMinorVersion != 0) {
                    if (httpMinorVersion != 1) {
                        throw ProtocolException("Unexpected status line: $statusLine")
                    }
                    protocol = Protocol.HTTP_1_1
                }
            } else {
                if (!statusLine.startsWith("ICY ")) {
                    throw ProtocolException("Unexpected status line: $statusLine")
                }
                codeStart = 4
            }

            // Three characters must follow the prefix for the status code.
            if (statusLine.length < codeStart + 3) {
                throw ProtocolException("Unexpected status line: $statusLine")
            }

            val code: Int
            try {
                code = statusLine.substring(codeStart, codeStart + 3).toInt()
            } catch (_: NumberFormatException) {
                throw ProtocolException("Unexpected status line: $statusLine")
            }

            var message = ""
            // The message is optional: "HTTP/1.1 200" gives an empty message, but "HTTP/1.1 200x"
            // throws because the character after the code must be a space.
            if (statusLine.length > codeStart + 3) {
                if (statusLine[codeStart + 3] != ' ') {
                    throw ProtocolException("Unexpected status line: $statusLine")
                }
                message = statusLine.substring(codeStart + 4)
            }

            return StatusLine(protocol, code, message)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun parseJsonMap(json: String): HashMap<String, Any?> {
            // Nested objects and arrays become maps and lists through jsonToMap and fromJson; a
            // parse error is rethrown as IOException, so callers handle a single checked type.
            try {
                return jsonToMap(JSONObject(json))
            } catch (e: JSONException) {
                throw IOException(e)
            }
        }

        // Joins parts with "/" and no leading slash, so ["a", "b"] gives "a/b"; an empty list
        // gives "/". Together with splitPath, a round trip drops leading, trailing and doubled
        // slashes.
        @JvmStatic
        fun joinPath(paths: List<String>): String {
            if (paths.isEmpty()) {
                return "/"
            }

            return StringBuilder().also { pathBuilder ->
                var isFirst = true
                for (pathPart in paths) {
                    if (!isFirst) {
                        pathBuilder.append("/")
                    }
                    pathBuilder.append(pathPart)
                    isFirst = false
                }
            }.toString()
        }

        // The key is checked first, so when both are null the message reports the null key.
        @JvmStatic
        fun checkEntryNotNull(key: Any?, value: Any?) {
            if (key == null) {
                throw NullPointerException("null key in entry: null=$value")
            }
            if (value == null) {
                throw NullPointerException("null value in entry: $key=null")
            }
        }

        @JvmStatic
        fun checkNonnegative(value: Int, name: String) {
            // Zero is allowed; require throws IllegalArgumentException for anything below it.
            require(value >= 0) { "$name cannot be negative but was: $value" }
        }

        @JvmStatic
        fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
            // OR-ing offset and byteCount sets the sign bit if either is negative, so one test
            // covers both. Comparing size - offset with byteCount avoids the overflow offset +
            // byteCount could hit. Example: size 10, offset 4 accepts byteCount 6 and rejects 7.
            if ((offset or byteCount) < 0 || offset > size || size - offset < byteCount) {
                throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
            }
        }

        @JvmStatic
        fun checkRadix(radix: Int) {
            // 36 is the ten digits plus the 26 Latin letters, the largest radix whose digits these
            // characters can represent.
            if (radix !in 2..36) {
                throw IllegalArgumentException("radix $radix was not in valid range ${2..36}")
            }
        }

        // Bounds are checked before order, so fromIndex -1 gives IndexOutOfBoundsException even
        // when it is also after toIndex; fromIndex 3 with toIndex 2 and size 5 gives
        // IllegalArgumentException. Equal indexes are accepted as an empty range.
        @JvmStatic
        fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
            if (fromIndex < 0 || toIndex > size) {
                throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
            }
            if (fromIndex > toIndex) {
                throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
            }
        }

        // Scalars are written directly: null as the literal null, strings quoted and escaped by
        // JSONObject.quote, booleans as literals. Maps, collections and other values go through
        // writeJson into a JSONStringer, and any JSONException becomes IOException.
        @JvmStatic
        @Throws(IOException::class)
        fun toJsonString(o: Any?): String {
            if (o == null) {
                return "null"
            } else if (o is String) {
                return JSONObject.quote(o)
            } else if (o is Number) {
                try {
                    // numberToString rejects NaN and infinite values with a JSONException, which
                    // surfaces here as IOException.
                    return JSONObject.numberToString(o)
                } catch (e: JSONException) {
                    throw IOException("Could not serialize number", e)
                }
            } else if (o is Boolean) {
                return if (o) "true" else "false"
            }
            try {
                val stringer = JSONStringer()
                writeJson(o, stringer)
                return stringer.toString()
            } catch (e: JSONException) {
                throw IOException("Failed to serialize JSON", e)
            }
        }

        // Writes one value recursively: maps become objects in their iteration order, collections
        // become arrays, and anything else is passed to stringer.value. Map keys are cast to
        // String, so a map with other key types throws ClassCastException partway through the
        // output.
        @JvmStatic
        @Throws(JSONException::class)
        fun writeJson(o: Any?, stringer: JSONStringer) {
            if (o is Map<*, *>) {
                stringer.`object`()
                for ((key, value) in o) {
                    stringer.key(key as String)
                    writeJson(value, stringer)
                }
                stringer.endObject()
            } else if (o is Collection<*>) {
                stringer.array()
                for (value in o) {
                    writeJson(value, stringer)
                }
                stringer.endArray()
            } else {
                stringer.value(o)
            }
        }

        // Finds the first content provider that answers the emoji-font action and whose
        // application flags pass the bit test, reads that package's signatures, and wraps them in
        // a FontRequest for an EmojiCompat config. Returns null when no provider qualifies or the
        // package lookup fails.
        @JvmStatic
        fun createEmojiConfig(context: Context): FontRequestEmojiCompatConfig? {
            // Look up a system content provider for the emoji font
            val packageManager = context.packageManager
            // Throws with this message if the context has no package manager, before any query
            // runs.
            Preconditions.checkNotNull(packageManager, "Package manager required to locate emoji font provider")
            val emojiProviderIntent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
            var emojiProviderInfo: ProviderInfo? = null

            // Providers are examined in the order the query returns them; the first that passes
            // wins and the loop stops.
            for (resolveInfo in packageManager.queryIntentContentProviders(emojiProviderIntent, 0)) {
                val providerInfo = resolveInfo.providerInfo ?: continue
                val applicationInfo = providerInfo.applicationInfo
                // Entries without application info are skipped like non-matching ones.
                if (applicationInfo != null && (applicationInfo.flags and 1) == 1) {
                    emojiProviderInfo = providerInfo
                    break
                }
            }

            val fontRequest: FontRequest? = if (emojiProviderInfo != null) {
                try {
                    val authority = emojiProviderInfo.authority
                    val packageName = emojiProviderInfo.packageName
                    val signatures = packageManager.getPackageInfo(packageName, 64).signatures
                    val signatureList = ArrayList<ByteArray>()
                    for (signature in signatures!!) {
                        signatureList.add(signature.toByteArray())
                    }
                    // listOf wraps the package's signatures into a single certificate set, so the
                    // request names one group made of all of them.
                    FontRequest(authority, packageName, "emojicompat-emoji-font", listOf(signatureList))
                } catch (e: PackageManager.NameNotFoundException) {
                    // A failed package lookup is logged, and the method then returns null instead
                    // of throwing.
                    Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                    null
                }
            } else {
                null
            }
            return if (fontRequest != null) FontRequestEmojiCompatConfig(context, fontRequest) else null
        }

        // Starts block as a coroutine on receiver with completion as its continuation. The
        // unintercepted coroutine is wrapped with the context's interceptor and resumed once with
        // Unit, and resumeCancellableWith checks for cancellation before the body runs. If
        // creation or dispatch throws, completion is resumed with that failure and the exception
        // is rethrown, so both completion and the caller see it.
        @JvmStatic
        @OptIn(InternalCoroutinesApi::class)
        fun <T> startCancellable(
            block: suspend AbstractCoroutine<T>.() -> T,
            receiver: AbstractCoroutine<T>,
            completion: AbstractCoroutine<T>
        ) {
            try {
                val continuation = block.createCoroutineUnintercepted(receiver, completion).intercepted()
                continuation.resumeCancellableWith(Result.success(Unit))
            } catch (e: Throwable) {
                completion.resumeWith(Result.failure(e))
                throw e
            }
        }

        // Splits on "/" and keeps only non-empty segments. Example: "/a//b/" splits to ["", "a",
        // "", "b", ""], dropLastWhile removes the trailing empty string, and the loop skips the
        // other two, giving ["a", "b"]; "" and "/" both give an empty list.
        @JvmStatic
        fun splitPath(path: String): ArrayList<String> {
            val parts = ArrayList<String>()
            val segments = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()

            var i = 0
            while (i < segments.size) {
                if (segments[i].isNotEmpty()) {
                    parts.add(segments[i])
                }
                i++
            }

            return parts
        }

        // Parses host[start, limit) as an IPv6 literal into 16 bytes, or returns null if it is
        // malformed. b is the next byte to fill, compress the byte index just after a "::", and
        // groupOffset where the current group's digits begin. Groups are written in order, and a
        // "::" tail is shifted to the end at the finish. Example "1::2": 0x0001 fills bytes 0-1,
        // "::" moves b to 4 with compress 4, 0x0002 fills bytes 4-5, and the final copy moves it
        // to bytes 14-15.
        @JvmStatic
        fun decodeIpv6(start: Int, limit: Int, host: String): InetAddress? {
            val address = ByteArray(16)
            var b = 0
            var compress = -1
            var groupOffset = -1

            var i = start
            while (i < limit) {
                // Sixteen bytes are already full while text remains, so there are too many groups.
                if (b == 16) {
                    return null
                }
                val afterColons = i + 2
                // The bound check comes first, so "::" is matched only when both colons lie inside
                // the range.
                if (afterColons <= limit && host.startsWith("::", i)) {
                    // Only one "::" compression is allowed
                    if (compress != -1) {
                        return null
                    }
                    // Advancing b here makes "::" stand for at least one zero group; "::1"
                    // therefore puts 1 at bytes 2-3 before the shift.
                    b += 2
                    compress = b
                    // A trailing "::", as in "1::", ends parsing with nothing after it.
                    if (afterColons == limit) {
                        break
                    }
                    groupOffset = afterColons
                } else {
                    // After the first group each group must be preceded by one ':', which is
                    // skipped; the very first group needs none.
                    if (b != 0) {
                        if (!host.startsWith(":", i)) {
                            if (host.startsWith(".", i)) {
                                // Rewind to the previous group and read it as an embedded IPv4 address
                                var dot = b - 2
                                val ipv4Start = dot
                                var pos = groupOffset
                                while (pos < limit) {
                                    if (dot == 16) {
                                        return null
                                    }
                                    if (dot != ipv4Start) {
                                        if (host[pos] != '.') {
                                            return null
                                        }
                                        pos++
                                    }
                                    var value = 0
                                    var end = pos
                                    while (end < limit) {
                                        val c = host[end]
                                        if (c < '0' || c > '9') {
                                            break
                                        }
                                        // Leading zeros are refused: "01" fails, while a lone "0"
                                        // passes.
                                        if (value == 0 && pos != end) {
                                            return null
                                        }
                                        value = value * 10 + (c - '0')
                                        if (value > 255) {
                                            return null
                                        }
                                        end++
                                    }
                                    if (end - pos == 0) {
                                        return null
                                    }
                                    address[dot] = value.toByte()
                                    dot++
                                    pos = end
                                }
                                // Exactly four octets must be read, which moves dot from b - 2 to
                                // b + 2; fewer or more fall through to null.
                                if (dot == b + 2) {
                                    b += 2
                                    break
                                }
                            }
                            return null
                        }
                        i++
                    }
                    groupOffset = i
                }
                var value = 0
                i = groupOffset
                while (i < limit) {
                    val hexDigit = host[i].parseHexDigit()
                    if (hexDigit == -1) {
                        break
                    }
                    value = (value shl 4) + hexDigit
                    i++
                }
                val groupLength = i - groupOffset
                // Each group needs one to four hex digits, so "12345" is rejected.
                if (groupLength == 0 || groupLength > 4) {
                    return null
                }
                // Each group is stored big-endian, high byte first.
                address[b] = (value ushr 8 and 0xff).toByte()
                address[b + 1] = (value and 0xff).toByte()
                b += 2
            }

            // Without "::" all 16 bytes must have been given. Otherwise the bytes after compress
            // move to the end and the gap is zeroed: for "1::2", tail 2 is copied to bytes 14-15
            // and bytes 4-13 are cleared.
            if (b != 16) {
                if (compress == -1) {
                    return null
                }
                val tail = b - compress
                System.arraycopy(address, compress, address, 16 - tail, tail)
                Arrays.fill(address, compress, 16 - b + compress, 0.toByte())
            }

            // getByAddress only wraps the bytes and does no lookup; for an IPv4-mapped address it
            // returns a four-byte Inet4Address, which canonicalHost handles.
            return InetAddress.getByAddress(address)
        }

        // Normalizes a host. Text with ':' is decoded as IPv6, with or without brackets, and
        // rewritten in compressed lowercase form; an IPv4-mapped result comes back in dotted form.
        // Other text is converted with IDN to ASCII, lowercased, and rejected if it holds control,
        // non-ASCII or listed delimiter characters. Any failure returns null.
        @JvmStatic
        fun canonicalHost(host: String): String? {
            if (host.contains(":")) {
                // The host is an IPv6 address, possibly in brackets
                val inetAddress = if (host.startsWith("[") && host.endsWith("]")) {
                    decodeIpv6(1, host.length - 1, host)
                } else {
                    decodeIpv6(0, host.length, host)
                }
                if (inetAddress != null) {
                    val address = inetAddress.address
                    if (address.size == 16) {
                        // Find the longest sequence of zeroes in the address.
                        var longest = 0
                        var compress = -1
                        var i = 0
                        // Scans each run of zero groups and remembers the first longest one of at
                        // least two groups (4 bytes). Because the comparison is strict, in
                        // "2001:db8:0:0:1:0:0:1" the first run wins, giving "2001:db8::1:0:0:1"; a
                        // single zero group stays "0".
                        while (i < address.size) {
                            var j = i
                            while (j < 16 && address[j].toInt() == 0 && address[j + 1].toInt() == 0) {
                                j += 2
                            }
                            val count = j - i
                            if (count > longest && count >= 4) {
                                compress = i
                                longest = count
                            }
                            i = j + 2
                        }
                        // Emit each 16-bit value, replacing the longest sequence of zeroes with "::".
                        val buffer = Buffer()
                        i = 0
                        while (i < address.size) {
                            // At the run's start only one ':' is written; the next group's
                            // separator supplies the second. A run reaching the end adds the
                            // second itself, so "1:0:0:0:0:0:0:0" becomes "1::".
                            if (i == compress) {
                                buffer.writeByte(':'.code)
                                i += longest
                                if (i == 16) {
                                    buffer.writeByte(':'.code)
                                }
                            } else {
                                if (i > 0) buffer.writeByte(':'.code)
                                val group = (address[i].toInt() and 0xff) shl 8 or (address[i + 1].toInt() and 0xff)
                                // Writes the group in hex without leading zeros, so 0x0db8 becomes
                                // "db8".
                                buffer.writeHexadecimalUnsignedLong(group.toLong())
                                i += 2
                            }
                        }
                        return buffer.readUtf8()
                    }
                    // Any decoded address is either 16 or 4 bytes, so other sizes count as an
                    // assertion failure.
                    if (address.size != 4) {
                        throw AssertionError("Invalid IPv6 address: '$host'")
                    }
                    return inetAddress.hostAddress
                }
            } else {
                try {
                    // Locale.US keeps lowercasing independent of the device locale, where rules
                    // such as Turkish dotless i would alter ASCII letters.
                    val result = IDN.toASCII(host).lowercase(Locale.US)
                    if (result.isNotEmpty()) {
                        for (c in result) {
                            // Every character must be printable ASCII and not one of the listed
                            // delimiters.
                            if (c <= '\u001f' || c >= '\u007f' || " #%/:?@[\\]".indexOf(c) != -1) {
                                return null
                            }
                        }
                        return result
                    }
                } catch (_: IllegalArgumentException) {
                }
            }
            // Reached for an undecodable IPv6 literal, an empty IDN result, or a name that IDN
            // rejects.
            return null
        }

        // Exact matches pass at once. With ignoreCase, uppercase forms are compared, then the
        // lowercase forms of those uppercase values, which catches characters whose uppercase
        // mappings differ but whose lowercase ones agree.
        @JvmStatic
        fun charEquals(expectedChar: Char, c: Char, ignoreCase: Boolean): Boolean {
            if (expectedChar == c) {
                return true
            }
            if (!ignoreCase) {
                return false
            }
            val upperExpected = expectedChar.uppercaseChar()
            val upperActual = c.uppercaseChar()
            return upperExpected == upperActual || upperExpected.lowercaseChar() == upperActual.lowercaseChar()
        }

        @JvmStatic
        fun objectsEqual(expected: Any?, actual: Any?) = expected?.equals(actual) ?: (actual == null)

        // Estimates a leaf's size: 8 for double and long nodes, 4 for booleans, string length plus
        // 2 for strings; any other leaf type throws. A priority adds 24 plus the priority leaf's
        // own estimate. Example: "abc" with no priority gives 5; with a long priority that has
        // none, 8 + 5 + 24 = 37.
        @JvmStatic
        fun leafSize(node: LeafNode<*>): Long {
            var leafNodeOverhead = 8L
            if (node !is DoubleNode && node !is LongNode) {
                if (node is BooleanNode) {
                    leafNodeOverhead = 4L
                } else {
                    if (node !is StringNode) {
                        throw IllegalArgumentException("Unknown leaf node type: ${node.javaClass}")
                    }
                    leafNodeOverhead = (node.value as String).length + 2L
                }
            }

            if (node.priority.isEmpty()) {
                return leafNodeOverhead
            }
            return leafSize(node.priority as LeafNode<*>) + (leafNodeOverhead + 24L)
        }

        // Estimates a node's size recursively: an empty node is 4, a leaf goes to leafSize, and a
        // children node costs 1 plus, per child, name length + 4 + the child's estimate. Example:
        // one child "ab" holding a boolean with no priority gives 1 + 2 + 4 + 4 = 11.
        @JvmStatic
        fun estimateSize(node: Node): Long {
            if (node.isEmpty()) return 4L
            if (node.isLeafNode()) {
                return leafSize(node as LeafNode<*>)
            }

            G0.o_2.b("Unexpected node type: ${node.javaClass}", node is ChildrenNode)

            var size = 1L
            for (child in node) {
                size = size + child.name.asString().length + 4L + estimateSize(child.node)
            }

            // A non-empty priority adds 12 plus the priority leaf's estimate.
            if (!node.priority.isEmpty()) {
                // Reference and size estimate of the priority
                return leafSize(node.priority as LeafNode<*>) + (size + 12L)
            }
            return size
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(value: Any?): Any? {
            // Converts org.json values to plain collections: objects become HashMaps, arrays
            // become lists in index order, JSONObject.NULL becomes null, and strings, numbers and
            // booleans come back unchanged.
            if (value is JSONObject) return jsonToMap(value)
            if (value is JSONArray) {
                val list: MutableList<Any?> = ArrayList(value.length())
                for (i in 0 until value.length()) {
                    list.add(fromJson(value[i]))
                }
                return list
            }
            return if (value == JSONObject.NULL) {
                null
            } else {
                value
            }
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun jsonToMap(json: JSONObject): HashMap<String, Any?> {
            // Sized from the key count; being a HashMap, it does not keep the JSON key order.
            val result: HashMap<String, Any?> = HashMap(json.length())
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                result[key] = fromJson(json[key])
            }
            return result
        }

        // Builds a Handshake from a finished session. A null cipher suite or protocol throws
        // IllegalStateException; the null-cipher suite names and protocol "NONE" throw
        // IOException. Peer certificates are copied now, an unverified peer gives an empty list,
        // and the lambda returns that list; null local certificates also give an empty list.
        @JvmStatic
        @Throws(IOException::class)
        fun handshakeOf(session: SSLSession): Handshake {
            val cipherSuiteString = session.cipherSuite
                ?: throw IllegalStateException("cipherSuite == null")
            if (cipherSuiteString == "TLS_NULL_WITH_NULL_NULL" || cipherSuiteString == "SSL_NULL_WITH_NULL_NULL") {
                throw IOException("cipherSuite == $cipherSuiteString")
            }
            val cipherSuite = CipherSuite.forJavaName(cipherSuiteString)
            val tlsVersionString = session.protocol
                ?: throw IllegalStateException("tlsVersion == null")
            if ("NONE" == tlsVersionString) throw IOException("tlsVersion == NONE")
            val tlsVersion = TlsVersion.forJavaName(tlsVersionString)

            val peerCertificatesCopy: List<Certificate> = try {
                val peerCertificates = session.peerCertificates
                if (peerCertificates != null) immutableListOf(*peerCertificates) else emptyList()
            } catch (e: SSLPeerUnverifiedException) {
                emptyList()
            }

            val localCertificates = session.localCertificates
            return Handshake(
                tlsVersion,
                cipherSuite,
                if (localCertificates != null) immutableListOf(*localCertificates) else emptyList()
            ) { peerCertificatesCopy }
        }

        // Returns the annotation's declared annotation type, not the runtime proxy class that
        // implements it.
        @JvmStatic
        fun annotationKClass(annotation: Annotation): KClass<out Annotation> = annotation.annotationClass

    }

    abstract fun child(key: M0.c_2): Helpers

    abstract fun node(): Node

    abstract fun casListeners(future: m.h_2<*>, expect: m.d_2?, update: m.d_2?): Boolean

    abstract fun casValue(future: m.h_2<*>, expect: Any?, update: Any?): Boolean

    abstract fun casWaiters(future: m.h_2<*>, expect: m.g_2?, update: m.g_2?): Boolean

    abstract fun putNext(waiter: m.g_2, newValue: m.g_2?)

    abstract fun putThread(waiter: m.g_2, newValue: Thread?)

    abstract fun createFromFontFamilyFilesResourceEntry(
        context: Context,
        entry: FontResourcesParserCompat.FontFamilyFilesResourceEntry,
        resources: Resources,
        style: Int
    ): Typeface?

    abstract fun createFromFontInfo(
        context: Context,
        fonts: Array<FontsContractCompat.FontInfo>,
        style: Int
    ): Typeface?

    open fun createFromResourcesFontFile(
        context: Context,
        resources: Resources,
        id: Int,
        path: String,
        style: Int
    ): Typeface? {
        // Without a temp file no font can be loaded, so the method gives null.
        val tmpFile: File = TypefaceCompatUtil.getTempFile(context) ?: return null
        try {
            if (!TypefaceCompatUtil.copyToFile(tmpFile, resources, id)) {
                return null
            }
            // Any RuntimeException while loading the file also yields null.
            return Typeface.createFromFile(tmpFile.path)
        } catch (e: RuntimeException) {
            return null
        } finally {
            // Runs on every path once the file exists, after the Typeface has been created from it
            // or has failed to load.
            tmpFile.delete()
        }
    }

    /**
     * Picks the font closest to the style: bit 1 selects weight 700 instead of 400, bit 2 selects
     * italic. Score is twice the weight difference plus 1 for an italic mismatch. Example, style
     * 3: a non-italic 700 scores 1, an italic 600 scores 200, so the first wins. Ties keep the
     * earlier font because the test is strict; an empty array gives null.
     */
    open fun findBestInfo(style: Int, fonts: Array<FontsContractCompat.FontInfo>): FontsContractCompat.FontInfo? {
        val targetWeight = if ((style and 1) == 0) 400 else 700
        val isTargetItalic = (style and 2) != 0
        var best: FontsContractCompat.FontInfo? = null
        var bestScore = Int.MAX_VALUE
        for (font in fonts) {
            // Weight distance counts double; a mismatched italic flag adds one
            val score = Math.abs(font.weight - targetWeight) * 2 + (if (font.isItalic == isTargetItalic) 0 else 1)
            if (best == null || bestScore > score) {
                best = font
                bestScore = score
            }
        }
        return best
    }
}

// Also moved here (lead's decision): three members of the Helpers companion that are app code but
// have no caller and are written against model types this program does not have (springs, motors
// and actuators of a physics.World, ForceState/LinkState/AnchorState/MotorState, loading.WorldChecks,
// game.Element/ActiveElement), so they cannot compile without inventing that model. Verbatim, as
// they stood in the companion:

import game.ActiveElement
import game.Element
import loading.RestoreException
import loading.WorldChecks
import physics.ActuatorForce
import physics.AnchorState
import physics.AnchoredSpring
import physics.Body
import physics.ForceState
import physics.LinkForce
import physics.LinkState
import physics.MotorForce
import physics.MotorState
import physics.World

        /**
         * Applies saved force states to a world; a null map does nothing. WorldChecks.prepare runs
         * first, then each saved id is looked up among all forces of every body, rebuilt for each
         * entry. An unknown id throws RestoreException listing the forces found, and a force of
         * none of the three handled kinds is left unchanged.
         */
        @JvmStatic
        fun restoreForces(world: World, states: Map<String, ForceState>?) {
            if (states != null) {
                WorldChecks.prepare(world)
                for ((id, state) in states) {
                    val forces = world.bodies.flatMap { body ->
                        body.constraints.flatMap { it.forces(body).asList() } + body.actuators.map { motor ->
                            if (motor.isDerived()) {
                                motor.source.resolve()
                                MotorForce(motor, motor.id, false)
                            } else {
                                motor.force
                            }
                        }
                    }
                    val force = forces.firstOrNull { it.id == id }
                        ?: throw RestoreException("restore, force $id not found among $forces")
                    // The saved state must be of the kind matching the force; LinkState restores
                    // spring length and, when present, the anchor of an AnchoredSpring.
                    if (force is LinkForce) {
                        val linkState = state as LinkState
                        val spring = force.spring
                        spring.setLength(linkState.length, false)
                        val anchorState = linkState.anchor
                        if (anchorState != null) {
                            val anchor = (spring as AnchoredSpring).anchor
                            anchor.x = anchorState.x
                            anchor.y = anchorState.y
                        }
                        continue
                    }
                    if (force is ActuatorForce) {
                        val motor = force.motor
                        // Both motor kinds reset weight to 1.0; an actuator then takes the saved
                        // vector's direction as its target.
                        motor.setWeight(1.0)
                        motor.setTarget((state as MotorState).vector.direction())
                        continue
                    }
                    if (force is MotorForce) {
                        val motor = force.motor
                        motor.setWeight(1.0)
                        motor.setValue((state as MotorState).vector.value)
                    }
                }
            }
        }

        @JvmStatic
        fun captureForces(bodies: List<Body>): Map<String, ForceState> {
            return bodies.map { body ->
                val links: Map<String, ForceState> = body.constraints
                    .filter { !it.isInactive() }
                    .flatMap { it.forces(body).asList() }
                    .filter { link -> link.bodies.all { bodies.contains(it) } }
                    .associateBy({ it.name }, { link ->
                        val spring = link.spring
                        LinkState(
                            spring.length,
                            if (spring is AnchoredSpring) {
                                val anchor = spring.anchor
                                AnchorState(anchor.x, anchor.y)
                            } else {
                                null
                            }
                        )
                    })

                val motors: List<Pair<String, ForceState>> = body.actuators.map { motor ->
                    val id = motor.id
                    // Resolves derived motors the same way restoreForces does, so both read
                    // equivalent forces.
                    val force = if (motor.isDerived()) {
                        motor.source.resolve()
                        MotorForce(motor, motor.id, false)
                    } else {
                        motor.force
                    }
                    id to MotorState(force.vector())
                }
                links + motors
            }.fold(emptyMap()) { acc, map -> acc + map }
        }

        @JvmStatic
        fun asActiveElement(element: Element): ActiveElement? = element as? ActiveElement

// Also moved here: the arrow part of Helpers.showMessage (inside the function, after
// `screen.invalidate()`): it points at the session's message box, which the session does not have
// (hub: no messageBox), with Labels.arrow, which nothing in app.hint draws. Verbatim:

            val messageBox = screen.messageBox
            /**
             * The box is read once into a local, so the check and the anchor use the same value;
             * without a box the arrow keeps its previous value.
             */
            if (messageBox != null) {
                val arrowY = Layout.ratioY(0.6)
                val arrowSize = Layout.textSize(0.06)
                // The arrow is built by Labels.arrow from the box's anchor, with its height and
                // size taken from Layout.
                arrow = Labels.arrow(screen, messageBox.anchor, arrowY, arrowSize)
            }

