/*
 * Abstract Document base that adds no members of its own.
 */
package app.io.base;

public abstract class SimpleDocument implements Document
{
}
