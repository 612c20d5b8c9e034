// Decompiled third-party library code (androidx emoji2, lifecycle, appcompat, profileinstaller, AppMetrica, Firebase Realtime Database) that R8 merged into app.core.MultiAdapter; not compiled: those libraries are not part of the build and nothing in the app calls these members.
package app.core

import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.widget.ActionMenuView
import androidx.emoji2.text.a_2
import androidx.emoji2.text.h_2
import androidx.emoji2.text.j_2
import androidx.lifecycle.N_2
import androidx.lifecycle.Q_2
import androidx.lifecycle.U
import androidx.profileinstaller.ProfileInstallReceiver
import callbacks.FilterDelegate
import changes.Change
import com.yandex.metrica.e
import com.yandex.metrica.impl.interact.CellularNetworkInfo
import com.yandex.metrica.impl.ob.Zj
import com.yandex.metrica.impl.ob.ak
import com.yandex.metrica.impl.ob.uj
import concurrent.AtomicRef
import database.ChildChangeAccumulator
import database.CompoundWrite
import database.DeferredTask
import database.Path
import filter.CompleteChildSource
import filter.NodeFilter
import loader.LoaderCallback
import popup.ActivityHolder
import popup.DispatchCallback
import popup.MenuCallback
import popup.MenuHolder
import menu.MenuInfo
import menu.MenuItemEntry
import popup.ViewHolder
import snapshot.ChildKey
import snapshot.ChildTree
import snapshot.IndexedNode
import snapshot.QueryIndex
import storage.ProfileStore
import support.IndexProvider
import support.Preconditions2
import viewmodel.CreationExtras
import viewmodel.ViewModelInitializer
import widget.DispatchHolder
import widget.MenuBridge
import widget.ToolbarHolder
import java.io.Serializable
import java.util.ConcurrentModificationException
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Every override casts the single delegate field to the type that method needs, so a delegate of
 * another type throws ClassCastException.
 */
class MultiAdapter : h_2, NodeFilter, U, IndexProvider, e, ToolbarHolder,
    MenuCallback, DispatchCallback, FilterDelegate, ak {

    /**
     * Type 13 gives a LinkedHashMap, 1 a ProfileStore, and any other value a HashSet.
     */
    constructor(type: Int) {
        delegate = when (type) {
            13  -> LinkedHashMap<Any?, Any?>()
            1   -> ProfileStore()
            else -> HashSet<Any?>()
        }
    }

    /**
     * Treats delegate as an array of initializers. Any whose modelClass equals k yields a new N_2;
     * none throws an IllegalArgumentException naming the class.
     */
    override fun n(k: Class<*>, l: CreationExtras): Q_2 {
        @Suppress("UNCHECKED_CAST")
        val delegateQ = delegate as Array<ViewModelInitializer>
        var model: N_2? = null
        for (initializer in delegateQ) {
            if (initializer.modelClass == k) {
                model = N_2()
            }
        }
        if (model == null) {
            throw IllegalArgumentException("No initializer set for given class " + k.name)
        }
        return model
    }

    override fun q(d: LoaderCallback) {
        val threadFactory = a_2("EmojiCompatInitializer")
        // At most one worker thread and an unbounded queue. Core threads may time out, so the
        // worker ends after 15 seconds idle.
        val threadPoolExecutor = ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, LinkedBlockingDeque(), threadFactory)
        threadPoolExecutor.allowCoreThreadTimeOut(true)
        threadPoolExecutor.execute(j_2(this, d, threadPoolExecutor, 0))
    }

    /**
     * Returns false for the holder's own menu. Otherwise m must be a MenuHolder, and the
     * callback's answer is returned, or false without a callback.
     */
    override fun onOpenSubMenu(m: ViewHolder): Boolean {
        val dh = delegate as DispatchHolder
        val res = if (m === dh.menu) false else {
            // Only a submenu is expected here
            (m as MenuHolder).item
            dh.callback?.onOpenSubMenu(m) ?: false
        }
        return res
    }

    override fun onItemHoverExit(m: ViewHolder, o: MenuItemEntry) {
        val ahCall = delegate as ActivityHolder
        // Removes only callbacks posted with m as the token, such as the one onItemHoverEnter
        // schedules.
        ahCall.handler.removeCallbacksAndMessages(m)
    }

    /**
     * Returns the click listener's result, or false when z is null.
     */
    override fun onMenuItemSelected(m: ViewHolder, item: MenuItem): Boolean {
        val amHandler = delegate as ActionMenuView
        return amHandler.z?.let { mb ->
            // Cannot smart-cast property outside its module; read once into val.
            val wrapper = mb as MenuBridge
            wrapper.owner.itemClickListener.onMenuItemClick(item)
        } ?: false
    }

    /**
     * For a submenu the whole root menu is closed with false before the callback hears of it.
     */
    override fun onCloseMenu(m: ViewHolder, z: Boolean) {
        if (m is MenuHolder) {
            m.parentMenu.rootMenu().close(false)
        }
        val dispatchH = delegate as DispatchHolder
        val mI = dispatchH.callback
        mI?.onCloseMenu(m, z)
    }

    override fun onMenuModeChange(m: ViewHolder) {
        val aMv: ActionMenuView = delegate as ActionMenuView
        aMv.u?.onMenuModeChange(m)
    }

    override fun onItemHoverEnter(m: ViewHolder, item: MenuItemEntry) {
        val toast: ActivityHolder = delegate as ActivityHolder
        // A null token removes every pending callback on the handler.
        toast.handler.removeCallbacksAndMessages(null)
        val entries = toast.showingMenus
        val si = entries.size
        var next = -1
        var cur: MenuInfo? = null
        for (i in 0 until si) {
            val e = entries[i] as MenuInfo

            if (m === e.menu) {
                next = i + 1
                break
            }
        }
        if (next == -1) {
            return
        }
        // The menu after m is passed on, or null when m is last: with entries [A, B], m = A gives
        // B and m = B gives null. When m is not listed, nothing is posted.
        if (next < entries.size)
            cur = entries[next] as MenuInfo

        val runnable = DeferredTask(this, cur, item, m, 1)
        val timeTask: Long = 200L + SystemClock.uptimeMillis()
        // Posts 200 ms ahead with m as the token, so onItemHoverExit(m) can cancel it.
        toast.handler.postAtTime(runnable, m, timeTask)
    }

    override fun a(zj: Zj) {
        val uj: uj? = zj.b()
        if (uj != null) {
            val networkType: String? = uj.m()
            val operator: String? = uj.n()
            val operatorId: Int? = uj.l()
            val countryId: Int? = uj.k()
            val cellId: Int? = uj.b()
            val lac: Int? = uj.e()
            val signalStrengh: Int? = uj.p()
            // country_code takes countryId and operator_id takes operatorId.
            val par: MutableMap<String?, String?> = HashMap<String?, String?>().apply {
                this.put("network_type", networkType)
                this.put("operator_name", operator)
                this.put("country_code", countryId?.toString())
                this.put("operator_id", operatorId?.toString())
                this.put("cell_id", cellId?.toString())
                this.put("lac", lac?.toString())
                this.put("signal_strength", signalStrengh?.toString())
            }

            val sb = StringBuilder()
            var pref = ""
            // Null and empty values are skipped and "&" comes only between pairs. HashMap order is
            // not fixed, so network_type "LTE" and operator_id 250 give those two pairs in either
            // order.
            par.forEach {
                if (!TextUtils.isEmpty(it.value)) {
                    sb.append(pref)
                    sb.append(it.key)
                    sb.append("=")
                    sb.append(it.value)
                    pref = "&"
                }
            }
            val res = sb.toString()
            val ws: CellularNetworkInfo = delegate as CellularNetworkInfo
            ws.a = res
         }
    }

    /**
     * An empty node is returned as is; otherwise only the priority changes, keeping the index and
     * indexed children.
     */
    override fun updatePriority(n: IndexedNode, node: ChildTree): IndexedNode {
        return if (n.node.isEmpty()) n else IndexedNode(n.node.updatePriority(node), n.index, n.indexedChildren)
    }

    /**
     * The index must be the same object as delegate. With an accumulator, code 1 is tracked for
     * old children missing from n, code 4 with the old node for children in both whose node
     * differs, and code 2 for children only in n. The result is n either way.
     */
    override fun updateFullNode(oldIndexed: IndexedNode, n: IndexedNode, alReg: ChildChangeAccumulator?): IndexedNode {
        val indexUsed = delegate as QueryIndex
        Preconditions2.hardAssert("Can't use IndexedNode that doesn't have filter's index", n.index === indexUsed)
        return if (alReg != null) {

            for (entry in oldIndexed.node) {
                if (!n.node.hasChild(entry.name))
                    alReg.trackChildChange(Change(1, IndexedNode.from(entry.node), entry.name, null))

            }

            if (!n.node.isLeafNode()) {
                for (entry in n.node) {
                    if (oldIndexed.node.hasChild(entry.name)) {
                        val oldChild = oldIndexed.node.getImmediateChild(entry.name)
                        if (oldChild != entry.node)
                            alReg.trackChildChange(Change(4, IndexedNode.from(entry.node), entry.name, IndexedNode.from(oldChild)))
                    } else
                        alReg.trackChildChange(Change(2, IndexedNode.from(entry.node), entry.name, null))

                }
            }
            n

        } else n
    }


    override fun updateChild(n: IndexedNode, c: ChildKey, t: ChildTree, f: Path, alReg: CompleteChildSource, a: ChildChangeAccumulator?): IndexedNode {
        val inIndex = delegate as QueryIndex
        Preconditions2.hardAssert("The index must match the filter", n.index === inIndex)
        // When the value at f under c already equals t's and emptiness matches, n returns
        // unchanged and nothing is tracked.
        return if (n.node.getImmediateChild(c).getChild(f).equals(t.getChild(f)) && n.node.getImmediateChild(c).isEmpty() == t.isEmpty())
            return n
        else {
            if (a != null) {
                // An empty t with no existing child is allowed only on a leaf node.
                if (t.isEmpty()) {
                    if (n.node.hasChild(c)) {
                        a.trackChildChange(Change(1, IndexedNode.from(n.node.getImmediateChild(c)), c, null))
                    } else {
                        Preconditions2.hardAssert("A child remove without an old child only makes sense on a leaf node",
                            n.node.isLeafNode())
                    }
                } else if (n.node.getImmediateChild(c).isEmpty()) {
                    a.trackChildChange(Change(2, IndexedNode.from(t), c, null))
                } else
                    a.trackChildChange(Change(4, IndexedNode.from(t), c,
                        IndexedNode.from(n.node.getImmediateChild(c))))
            }
            // A leaf with an empty t is returned as is; otherwise the child c is set to t.
            if (n.node.isLeafNode() && t.isEmpty())
                return n
            else
                return n.updateChild(c, t)
        }
    }

    /**
     * Adds branch at delegate's path joined with f to the CompoundWrite passed as leaf and returns
     * what addWrite gives back.
     */
    override fun visit(f: Path, branch: Any?, leaf: Any?): Any {
         val branchSettings = (branch as ChildTree)
        return (leaf as CompoundWrite).addWrite((delegate as Path).child(f), branchSettings)
    }

    override fun onResult(i: Int, message: Serializable?) {
        // Codes 9 and below 1 or above 11 give an empty label.
        val res = when (i) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }

        val full = res
        // Codes 6, 7 and 8 are logged as errors with message cast to Throwable, so a message of
        // another type throws; the rest go to debug. The code is then set on the receiver in
        // delegate either way.
        if (i == 7 || i == 8 || i == 6) {
            Log.e(TAG, full, message as Throwable?)
        } else {
            Log.d(TAG, full)
        }
        (delegate as ProfileInstallReceiver).setResultCode(i)
    }

    override fun onDiagnostic() {
        val message = "DIAGNOSTIC_PROFILE_IS_COMPRESSED"
        Log.d(TAG, message)
    }

    override fun getIndexedFilter(): MultiAdapter {
        return this
    }


    /**
     * Always false.
     */
    override fun filtersNodes(): Boolean {
        return false
    }

    override fun getIndex(): QueryIndex {
        return delegate as QueryIndex
    }
    
    /**
     * Swaps delegate only when it is the very object expected, compared by identity; otherwise
     * throws ConcurrentModificationException and leaves it unchanged.
     */
    fun checkAndSet(expected: AtomicRef, next: AtomicRef) {
        if (delegate as AtomicRef !== expected) {
            throw ConcurrentModificationException()
        }
        delegate = next
    }
    
    companion object {
        private const val TAG = "ProfileInstaller"

        /**
         * Volatile, so a write on one thread is seen by reads on others.
         */
        @JvmField
        @Volatile
        var instance: MultiAdapter? = null

    }
}
