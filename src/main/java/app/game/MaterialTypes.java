/*
 * Builds a fixed registry of FontSpec materials once, during static initialization. Each entry
 * pairs a name with four numeric parameters. Every spec is appended to allMaterials in creation
 * order, and most are also exposed through a named static field.
 */
package app.game;

import physics.FontSpec;

import java.util.ArrayList;

/**
 * The six wood entries share identical parameters and differ only by name.
 */
public abstract class MaterialTypes {
    public static final ArrayList<FontSpec> allMaterials = new ArrayList<>();
    public static final FontSpec beech;
    public static final FontSpec cherry;
    public static final FontSpec granite;
    public static final FontSpec nylonRope;
    public static final FontSpec oak;
    public static final FontSpec pine2;
    public static final FontSpec pineWood;
    public static final FontSpec steel;
    public static final FontSpec walnut;

    static {
        // The order of the add calls fixes each spec's index in allMaterials, so pine wood is
        // index 0.
        FontSpec fontSpec = new FontSpec("pine wood", 450.0d, 4000000.0d, 8000.0d, 0.4d);
        allMaterials.add(fontSpec);
        pineWood = fontSpec;
        FontSpec fontSpec2 = new FontSpec("pine2", 450.0d, 4000000.0d, 8000.0d, 0.4d);
        allMaterials.add(fontSpec2);
        pine2 = fontSpec2;
        FontSpec fontSpec3 = new FontSpec("oak", 450.0d, 4000000.0d, 8000.0d, 0.4d);
        allMaterials.add(fontSpec3);
        oak = fontSpec3;
        FontSpec fontSpec4 = new FontSpec("walnut", 450.0d, 4000000.0d, 8000.0d, 0.4d);
        allMaterials.add(fontSpec4);
        walnut = fontSpec4;
        FontSpec fontSpec5 = new FontSpec("cherry", 450.0d, 4000000.0d, 8000.0d, 0.4d);
        allMaterials.add(fontSpec5);
        cherry = fontSpec5;
        FontSpec fontSpec6 = new FontSpec("beech", 450.0d, 4000000.0d, 8000.0d, 0.4d);
        allMaterials.add(fontSpec6);
        beech = fontSpec6;
        FontSpec fontSpec7 = new FontSpec("steel", 7800.0d, 2.0E8d, 250000.0d, 0.1d);
        allMaterials.add(fontSpec7);
        steel = fontSpec7;
        FontSpec fontSpec8 = new FontSpec("granite", 2600.0d, 4.0E7d, 15000.0d, 0.8d);
        allMaterials.add(fontSpec8);
        granite = fontSpec8;
        // The "light" and "rubber" specs can be reached only through allMaterials, because no
        // named field holds them.
        allMaterials.add(new FontSpec("light", 50.0d, 4000000.0d, 8000.0d, 0.4d));
        FontSpec fontSpec9 = new FontSpec("nylon rope", 800.0d, 2000000.0d, 40000.0d, 0.4d);
        allMaterials.add(fontSpec9);
        nylonRope = fontSpec9;
        allMaterials.add(new FontSpec("rubber", 1000.0d, 0.0034d, 5160.0d, 0.2d));
    }
}
