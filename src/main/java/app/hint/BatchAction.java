/*
 * A no-argument callback whose work depends on kind. A nonzero kind invalidates the DiskImageCache
 * held as the first element of each Pair in items. Kind 0 keeps only the OvalButton entries of
 * items and refreshes each one's label from the current level state. Both branches return Unit.
 */
package app.hint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function0;

import kotlin.Pair;
import kotlin.Unit;

import app.imagecache.DiskImageCache;

import com.solderio.global.LevelProgress;

public final class BatchAction implements Function0 {
   public final List items;
   public final int kind;

   public BatchAction(List items, int kind) {
      this.kind = kind;
      this.items = items;
   }

   @Override
   public Object invoke() {
      int kindValue = this.kind;
      Object result;
      Iterator iterator;
      // Any nonzero kind takes this branch, and every element of items must then be a Pair whose
      // first value is a DiskImageCache, or the casts fail.
      if (kindValue != 0) {
         iterator = this.items.iterator();

         while (iterator.hasNext()) {
            ((DiskImageCache)((Pair)iterator.next()).getFirst()).invalidate();
         }

         result = Unit.INSTANCE;
      } else {
         Iterable source = (Iterable)this.items;
         Collection buttons = new ArrayList();
         iterator = source.iterator();

         // Elements that are not OvalButton are skipped silently, so a mixed list is allowed in
         // this branch.
         while (iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof OvalButton) {
               buttons.add(item);
            }
         }

         iterator = buttons.iterator();

         while (iterator.hasNext()) {
            MenuUtils.updateLabel(LevelProgress.currentLevelState(), (OvalButton)iterator.next());
         }

         result = Unit.INSTANCE;
      }

      return result;
   }
}
