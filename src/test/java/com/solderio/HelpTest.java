package com.solderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import app.game.HelpFlow;
import app.hint.AnimatedItem;
import app.hint.OvalButton;
import com.solderio.global.LevelSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = AppStart.Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest {
    @Test
    public void theHelpPagesAdvanceThroughTheDemoAndTheRunToDone() throws Exception {
        LevelSession session = AppStart.openTutorial().gameStore;
        // the first-start prompt's Help button opens page 0
        press(session.hudItems.get(0));
        assertEquals(0, session.progressTracker.value);
        // page 1: the demo drags the three library pieces onto the board, then Ok shows again
        press(okButton(session));
        for (int i = 0; i < 100 && okButton(session) == null; i++) {
            AppStart.idle(100);
        }
        assertEquals(1, session.progressTracker.value);
        assertTrue(session.worldObjects.libObjects.isEmpty());
        // page 2 plays the run with the three placed pieces; its win brings back the page's Ok,
        // not the level-complete screen
        press(okButton(session));
        for (int i = 0; i < 150 && okButton(session) == null; i++) {
            AppStart.idle(100);
        }
        assertEquals(2, session.progressTracker.value);
        assertFalse(session.editing);
        assertTrue(session.getSimulation().state.count > 0);
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("phys_error")));
        // the pages go on to the last one, whose button is Done; Done ends the help
        for (int page = 3; page <= 5; page++) {
            press(okButton(session));
            AppStart.idle(500);
            assertEquals(page, session.progressTracker.value);
        }
        OvalButton done = (OvalButton) session.hudItems.get(0);
        assertEquals("Done", done.text);
        press(done);
        AppStart.idle(500);
        assertEquals(null, session.progressTracker.value);
        assertEquals(Boolean.FALSE, session.host.getAppData().isPromptHelp());
    }

    @Test
    public void theJointsPageKeepsItsOkWhileTheDemoPlacesTheJoints() throws Exception {
        LevelSession session = AppStart.openTutorial().gameStore;
        session.progressTracker.setValue(3);
        HelpFlow.advanceHelpPage(session);
        // the three joints leave the library, then the page's run starts
        for (int i = 0; i < 100 && session.getSimulation().isPaused; i++) {
            AppStart.idle(100);
        }
        assertTrue(session.worldObjects.libObjects.isEmpty());
        assertFalse(session.getSimulation().isPaused);
        assertNotNull(okButton(session));
    }

    private static OvalButton okButton(LevelSession session) {
        for (Object item : session.hudItems) {
            if (item instanceof OvalButton && ((OvalButton) item).text.equals("Ok")) {
                return (OvalButton) item;
            }
        }
        return null;
    }

    /** A tap on the button, as the board's gestures hand it on (GestureHandler2). */
    private static void press(AnimatedItem button) {
        button.tap();
        button.release();
    }
}
