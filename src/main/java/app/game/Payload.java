package app.game;

/**
 * Base type with no members. NonEmptyItems extends it, and MultiModeAction filters objects by that
 * subtype.
 */
public abstract class Payload {
}
