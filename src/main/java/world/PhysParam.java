/*
 * Lists tunable physics constants, each a single mutable double with its starting value. Enum
 * constants exist once per process, so writing value changes the setting for every reader.
 * Switch-like entries such as gravityEnabled start at 1.0 (on) or 0.0 (off) and are read through
 * isEnabled.
 */
package world;

public enum PhysParam {
    /**
     * Whole-number settings such as maxSimpleIter (3.0) and forceCalcMaxIter (1800.0) are kept as
     * doubles like the rest.
     */
    worldAccel(0.0d),
    worldVelocFadeCoefX(0.01d),
    worldVelocLimitX(0.7d),
    worldVelocLimitY(0.7d),
    worldVelocFadeCoefY(0.01d),
    isFreezeEnabled(1.0d),
    vibrationTouchHist(100.0d),
    vibrationDetectionHist(60.0d),
    finishRedCoef(0.5d),
    forcesDrawSize(0.0d),
    underwaterEnabled(0.0d),
    underwaterDensity(1000.0d),
    underwaterElasticityReduceCoef(0.5d),
    underwaterMoveResistCoef(1.0E-6d),
    massRatioForCmplxCycle(5.0d),
    speedMassRatioForCmplxCycle(25.0d),
    collisionMaxAge(5.0d),
    useComplexForceCalc(0.0d),
    complexForceCalcMaxForceCoef(50.0d),
    maxUnsync(0.3d),
    maxSimpleIter(3.0d),
    collisionSpeed(0.2d),
    bigCollisionSpeed(0.6d),
    forceCalcSetAge(10.0d),
    deformCoef(700000.0d),
    deformQuadCoef(120.0d),
    deformQuadOff(0.15d),
    deformCoefFadeOut(0.75d),
    gravityEnabled(1.0d),
    jointBendingForceMomCoef(771604938271605.0d),
    jointBendingForceMomaFadeOutCoef(0.8d),
    jointSpringCoef(50.0d),
    vibrDetectEnabled(1.0d),
    vibrFriction(3.0E-5d),
    vibrCountForFreeze(5.0d),
    jointAutoVectorAgeLimit(10.0d),
    jointAutoVectorAlwaysOn(0.0d),
    jointForceRelChange(1.0E-4d),
    jointSpringCondFriction(15.0d),
    jointSpringFrictionCoef(1.0E-4d),
    jointSpringFadeOutCoef(0.15d),
    jointBreakDistanceLimit(3000.0d),
    jointBreakForceLimit(10000.0d),
    jointBreakPulloutLimit(10000.0d),
    jointForceLimit(0.5d),
    resetForces(0.0d),
    elasticityEnabled(1.0d),
    elasticityStrainCoef(0.12d),
    elasticityEnerDissasCoef(0.084d),
    elasticityDissasEnerAbsMin(0.1d),
    elasticityLossesCoef(1.0d),
    elasticitySoftCoef(1.0E-9d),
    forceCalcMaxGrowthCoef(256.0d),
    forceCalcSmallAccel(9.6d),
    forceCalcAbsChangeMin(0.1d),
    forceCalcRelChangeMin(1.0E-4d),
    forceCalcMaxIter(1800.0d),
    forceCalcEnerStalledChangeRelLim(1.0E-4d),
    forceCalcEnerStalledChangeAbsLim(1.0E-4d),
    incByDepthMaxRel(0.01d),
    incByDepthMaxDepth(30.0d),
    incByDepthMaxByAccel(1.0d),
    incByDepthMinAbs(3.0d),
    frictionThreadRotation(1.0E-5d),
    frictionInTouchCoef(0.3d),
    frictionAngCoef(0.001d),
    frictionRollResistCoef(0.01d),
    frictionReduceSpeedCoef(3.0E-8d),
    speedCompCoef(1.0d);

    /**
     * Not final, so entries can change at runtime, and nothing here restores the declared starting
     * values.
     */
    public double value;

    PhysParam(double value) {
        this.value = value;
    }

    // switch-like parameters count as on when set to exactly 1.0
    public final boolean isEnabled() {
        // Uses exact equality, so values like 0.5 or 2.0 read as off.
        return this.value == 1.0d;
    }
}
