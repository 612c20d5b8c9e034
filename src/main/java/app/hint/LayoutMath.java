/*
 * Vertical position, as a fraction of baseHeight, used by TriangleNode for its centre. A
 * level-supplied play-button height fraction goes through the camera transform; otherwise a
 * fallback near the bottom is used.
 */
package app.hint;

import com.solderio.global.LevelSession;
import com.solderio.global.ViewTransform;

import world.WorldView;

public final class LayoutMath {
   public static float computeRatio(LevelSession session) {
      Number fraction = session.levelInfo.getPlayButtonPosHeightFrac();
      if (fraction != null) {
         float heightFraction = fraction.floatValue();
         ViewTransform transform = session.cameraSettings;
         WorldView view = transform.worldView;
         // The fraction is measured along the view's width from y0 in world units, mapped to
         // screen y, then divided by baseHeight.
         return transform.toScreenY((float)view.y0 + (float)view.width * heightFraction) / session.baseHeight;
      } else {
         // Without a level-specific fraction, place it near the bottom edge.
         float margin = session.zoom / 2.05F;
         // Example: baseHeight 1000 and zoom 410 give margin 200, so (24 + 800) / 1000 = 0.824. A
         // negative remainder is clamped to 0.
         float remaining = session.baseHeight - margin;
         float clamped = remaining;
         if (remaining < 0.0F) {
            clamped = 0.0F;
         }

         return (margin * 0.12F + clamped) / session.baseHeight;
      }
   }
}
