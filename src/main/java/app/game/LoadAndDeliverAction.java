package app.game;

import com.google.firebase.database.DataSnapshot;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class LoadAndDeliverAction implements Function0 {
  public final Function1 callback;
  public final DataSnapshot source;
  public final int mode;

  public LoadAndDeliverAction(Function1 callback1, DataSnapshot source1, int mode) {
    this.mode = mode;
    this.callback = callback1;
    this.source = source1;
  }

  @Override
  public final Object invoke() {
    int mode = this.mode;
    Object obj;
    switch (mode) {
      case 0:
        // Mode 0 converts a non-null value to an int-keyed map and delivers an empty map for null.
        // Other modes pass the raw value through, null included.
        Object object = this.source.getValue();
        if (object != null) {
          obj = LevelHelper.toIntKeyMap(object);
        } else {
          obj = MapsKt.emptyMap();
        }
        this.callback.invoke(obj);
        return Unit.INSTANCE;

      default:
        obj = this.source.getValue();
        this.callback.invoke(obj);
        return Unit.INSTANCE;
    }
  }
}
