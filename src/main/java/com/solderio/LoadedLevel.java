/*
 * Immutable holder for one loaded level: the parsed main scene, the library entries in file order,
 * and the resolved level info.
 */
package com.solderio;

import content.SampleBuffer;

import world.LevelData;

public final class LoadedLevel {
    public final SampleBuffer entities;
    public final LevelInfo levelInfo;
    public final LevelData scene;

    public LoadedLevel(LevelData levelData, SampleBuffer sampleBuffer, LevelInfo levelInfo) {
        this.scene = levelData;
        this.entities = sampleBuffer;
        this.levelInfo = levelInfo;
    }
}
