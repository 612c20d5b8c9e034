/*
 * User actions in a level, each tagged with a distinct one-character code; LevelBehaviour records
 * stopSimul in the snapshot history.
 */
package com.solderio.global;

public enum SimulCommand {
    moveFromLib('L'),
    moveBackToLib('U'),
    moveInLib('K'),
    moveInWorld('M'),
    rotate('R'),
    startSimul('S'),
    blocked('.'),
    openList('O'),
    stopSimul('X');

    public final char code;

    SimulCommand(char c) {
        this.code = c;
    }
}
