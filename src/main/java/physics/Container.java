/*
 * Extends Bounded with a weight and a list of contained items.
 */
package physics;

import java.util.List;

public interface Container extends Bounded {

    double getWeight();
    List getItems();
}
