package app.cache;

/**
 * A database path used as a key: LevelHelper builds one per statistics bucket and compares two of
 * them to tell whether a count moved to another bucket. Equal when path and kind are equal.
 */
public final class CacheKey {
    public final String key;
    public final int kind;

    public CacheKey(String key, int kind) {
        this.key = key;
        this.kind = kind;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CacheKey)) {
            return false;
        }
        CacheKey that = (CacheKey) other;
        return this.kind == that.kind && this.key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return this.key.hashCode() * 31 + this.kind;
    }

    @Override
    public String toString() {
        return this.key;
    }
}
