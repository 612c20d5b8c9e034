package physics;

/**
 * Holds seven coefficients. The serializer omits any coefficient equal to 1.0 on output.
 */
public final class ConfigOverrides {
    public final double vibrCountForFreezeChangeCoef;
    public final double vibrAngFricChangeCoef;
    public final double threadRotFricChangeCoef;
    public final double threadRotFricChangeGroupOnlyCoef;
    public final double vibrFrictionChangeCoef;
    public final double reduceDistForceAppendAbsChangeCoef;
    public final double gravityChangeCoef;
    public static final ConfigOverridesCompanion Companion;
    public ConfigOverrides() {
        super();
        this.vibrCountForFreezeChangeCoef = 1.0;
        this.vibrAngFricChangeCoef = 1.0;
        this.threadRotFricChangeCoef = 1.0;
        this.threadRotFricChangeGroupOnlyCoef = 10.0;
        this.vibrFrictionChangeCoef = 1.0;
        this.reduceDistForceAppendAbsChangeCoef = 1.0;
        this.gravityChangeCoef = 1.0;
    }

    /**
     * Bit 1 << i of seen says whether the i-th coefficient was decoded. A clear bit sets that
     * coefficient to 1.0 whatever argument was passed. For example, seen = 64 keeps only
     * gravityChangeCoef and sets the other six to 1.0.
     */
    public ConfigOverrides(int seen, double vibrCountForFreezeChangeCoef,
                           double vibrAngFricChangeCoef, double threadRotFricChangeCoef,
                           double threadRotFricChangeGroupOnlyCoef, double vibrFrictionChangeCoef,
                           double reduceDistForceAppendAbsChangeCoef, double gravityChangeCoef) {
        super();
        if ((seen & 1) == 0) {
            this.vibrCountForFreezeChangeCoef = 1.0;
        } else {
            this.vibrCountForFreezeChangeCoef = vibrCountForFreezeChangeCoef;
        }

        if ((seen & 2) == 0) {
            this.vibrAngFricChangeCoef = 1.0;
        } else {
            this.vibrAngFricChangeCoef = vibrAngFricChangeCoef;
        }

        if ((seen & 4) == 0) {
            this.threadRotFricChangeCoef = 1.0;
        } else {
            this.threadRotFricChangeCoef = threadRotFricChangeCoef;
        }

        if ((seen & 8) == 0) {
            this.threadRotFricChangeGroupOnlyCoef = 1.0;
        } else {
            this.threadRotFricChangeGroupOnlyCoef = threadRotFricChangeGroupOnlyCoef;
        }

        if ((seen & 16) == 0) {
            this.vibrFrictionChangeCoef = 1.0;
        } else {
            this.vibrFrictionChangeCoef = vibrFrictionChangeCoef;
        }

        if ((seen & 32) == 0) {
            this.reduceDistForceAppendAbsChangeCoef = 1.0;
        } else {
            this.reduceDistForceAppendAbsChangeCoef = reduceDistForceAppendAbsChangeCoef;
        }

        if ((seen & 64) == 0) {
            this.gravityChangeCoef = 1.0;
        } else {
            this.gravityChangeCoef = gravityChangeCoef;
        }
    }
    static {
        Companion = new ConfigOverridesCompanion();
    }
}
