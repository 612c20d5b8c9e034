/*
 * Adapts results for a level session before handing them to callback. Mode 0 takes a Firebase
 * DataSnapshot and passes it through host.postOnMain inside a LoadAndDeliverAction. Mode 1 takes a
 * pair of a setup list and a result map and passes the level serialized by the session to callback
 * as a string.
 */
package app.game;

import com.google.firebase.database.DataSnapshot;
import com.solderio.global.LevelSession;
import java.util.List;
import java.util.Map;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ResultCallback implements Function1 {
  public final LevelSession game;
  public final Function1 callback;
  public final int mode;

  /**
   * Argument order chooses the mode: the session first gives mode 0, and the callback first gives
   * mode 1.
   */
  public ResultCallback(LevelSession levelSession, Function1 callback1) {
    this.mode = 0;
    this.game = levelSession;
    this.callback = callback1;
  }

  public ResultCallback(Function1 callback1, LevelSession levelSession) {
    this.mode = 1;
    this.callback = callback1;
    this.game = levelSession;
  }

  @Override
  public final Object invoke(Object obj) {
    switch (this.mode) {
      case 0:
        DataSnapshot source = (DataSnapshot)obj;
        // Only the snapshot is forwarded here. Its value is read later, when the posted action
        // runs, and a null value is delivered as an empty map.
        this.game.host.postOnMain(new LoadAndDeliverAction(this.callback, source, 0));
        return Unit.INSTANCE;

      default:
        Pair level = (Pair)obj;
        // The pair must hold a List first and a Map second, or the casts throw ClassCastException.
        List setupList = (List) (level.getFirst());
        Map resultMap = (Map) (level.getSecond());
        String string =
                this.game.serializeLevel(setupList, resultMap);
        this.callback.invoke(string);
        return Unit.INSTANCE;
    }
  }
}
