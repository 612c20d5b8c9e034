/*
 * Contract for objects that expose a list of points and a list of contacts.
 */
package physics;

import java.util.ArrayList;
import java.util.List;

public interface ContactSource {
    List getPoints();

    ArrayList getContacts();
}
