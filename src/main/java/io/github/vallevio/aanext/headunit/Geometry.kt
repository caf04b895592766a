/*
 * Fits the fixed 1280x720 video to a screen by scaling it to cover the screen at 16:9. The cropped
 * part is reported as margins, and touch points are mapped from screen pixels to video pixels.
 */
package io.github.vallevio.aanext.headunit

import kotlin.math.roundToInt

// 1280x720 video shown in the smallest 16:9 view that covers the screen.
// The part of the picture cut off by the screen is reported to AA as margins,
// so AA keeps its UI inside the visible area.
class Geometry(screenWidth: Int, screenHeight: Int, densityDpi: Int) {
  private companion object {
    const val UI_SCALE = 0.75f
  }

  val videoWidth: Int
  val videoHeight: Int
  val viewWidth: Int
  val viewHeight: Int

  // Part of the video picture not visible on screen, in video pixels. Always even.
  val marginWidth: Int
  val marginHeight: Int
  val density: Int

  init {
    val width = 1280
    val height = 720
    videoWidth = width
    videoHeight = height
    // Example: a 2400x1080 screen counts as wider, so the view is 2400x1350. Only 1080*1280/2400 =
    // 576 video rows are visible, which gives marginHeight 144. and 1.inv() clears the low bit,
    // turning an odd 131 into 130.
    if (screenWidth * height >= screenHeight * width) {
      // Wider than 16:9: fill the width, crop top and bottom.
      viewWidth = screenWidth
      viewHeight = screenWidth * height / width
      marginWidth = 0
      marginHeight = (height - screenHeight * width / screenWidth) and 1.inv()
    } else {
      // Taller than 16:9: fill the height, crop the sides.
      viewHeight = screenHeight
      viewWidth = screenHeight * width / height
      marginHeight = 0
      marginWidth = (width - height * screenWidth / screenHeight) and 1.inv()
    }
    // Example: 420 dpi on that screen gives 420*0.75*1280/2400 = 168, then clamped to 120..480.
    density = (densityDpi * UI_SCALE * width / viewWidth).roundToInt().coerceIn(120, 480)
  }

  // Screen px -> video px.
  fun videoX(x: Float, screenWidth: Int): Int =
    ((x - (screenWidth - viewWidth) / 2f) * videoWidth / viewWidth - marginWidth / 2)
      .toInt().coerceIn(0, videoWidth - marginWidth - 1)

  /**
   * Example: on the 2400x1080 screen, y=540 gives (540+135)*720/1350 - 72 = 288, the middle of the
   * 576 visible rows.
   */
  fun videoY(y: Float, screenHeight: Int): Int =
    ((y - (screenHeight - viewHeight) / 2f) * videoHeight / viewHeight - marginHeight / 2)
      .toInt().coerceIn(0, videoHeight - marginHeight - 1)
}
