/*
 * Pairs an Android Bitmap with a float scale, exposed as Java fields.
 */
package com.solderio.global

import android.graphics.Bitmap

data class WallBitmap(@JvmField val bitmap: Bitmap, @JvmField val scale: Float)
