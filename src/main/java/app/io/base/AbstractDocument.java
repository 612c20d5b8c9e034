/*
 * Declares an abstract, Cloneable Document that leaves indexed section and item access, plus
 * header and footer setters, to subclasses.
 */
package app.io.base;

import H2.j_2;
import H2.l_2;

public abstract class AbstractDocument implements Document,
                                                  Cloneable
{
   
   public abstract int getSectionCount();
   
   public abstract j_2 getSection(int index);
   
   public abstract void setHeader(j_2 header);
   
   public abstract int getItemCount();
   
   public abstract l_2 getItem(int index);
   
   public abstract void setFooter(l_2 footer);
}
