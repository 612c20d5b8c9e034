/*
 * Immutable float screen position with value equality; each add returns a new position.
 */
package com.solderio.global;

public final class VPos {
    public final float x;
    public final float y;

    public VPos(float f, float f2) {
        this.x = f;
        this.y = f2;
    }

    public final VPos add(float f, float f2) {
        return new VPos(this.x + f, this.y + f2);
    }

    public final VPos add(float f) {
        return new VPos(this.x + f, this.y + f);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VPos)) {
            return false;
        }
        VPos vPos = (VPos) obj;
        // Float.compare makes NaN equal to NaN and 0.0 differ from -0.0, matching hashCode.
        return Float.compare(this.x, vPos.x) == 0 && Float.compare(this.y, vPos.y) == 0;
    }

    public final int hashCode() {
        // Equals 31 times the hash of x plus the hash of y, consistent with equals.
        return Float.hashCode(this.y) + (Float.hashCode(this.x) * 31);
    }

    public final String toString() {
        return "VPos(x=" + this.x + ", y=" + this.y + ")";
    }
}
