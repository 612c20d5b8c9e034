/*
 * Immutable value that pairs a level's JSON text with a flag marking it as the initial state;
 * equality and hashing cover both fields.
 */
package app.game;

public final class LevelJson {
    public final String json;
    public final boolean isInitial;

    public LevelJson(String str, boolean z) {
        this.json = str;
        this.isInitial = z;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LevelJson)) {
            return false;
        }
        LevelJson levelJson = (LevelJson) other;
        return this.json.equals(levelJson.json) && this.isInitial == levelJson.isInitial;
    }

    @Override
    public final int hashCode() {
        // Hashes as 31 times the text's hash plus the flag's hash, the same two fields that equals
        // compares.
        return Boolean.hashCode(this.isInitial) + (this.json.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "LevelJson(json=" + this.json + ", isInitial=" + this.isInitial + ")";
    }
}
