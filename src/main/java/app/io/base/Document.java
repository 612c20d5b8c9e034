/*
 * Interface that joins the j_2 and l_2 types under one name.
 */
package app.io.base;

import H2.j_2;
import H2.l_2;

public interface Document extends j_2, l_2
{
}
