/*
 * Runs the fullscreen landscape screen that shows the projected video and owns the Session. Two
 * things must both happen before the session starts: the first layout wider than tall, which
 * creates Geometry and sizes the SurfaceView, and surfaceCreated. startSession is called from both
 * and goes ahead only on the later one. Touches on the root go to the session, and resuming
 * regains video focus. The session's end callback or a lost surface finishes the activity, and
 * destruction stops the session and the server.
 */
package io.github.vallevio.aanext.headunit

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import io.github.vallevio.aanext.PhoneScreen
import io.github.vallevio.aanext.R

import java.net.ConnectException

// The fullscreen display side: a SurfaceView whose size is fixed once the
// first landscape layout is known, then handed to the session.
class HeadUnitActivity : Activity(), SurfaceHolder.Callback {
  private lateinit var root: FrameLayout
  private lateinit var video: SurfaceView
  private var session: Session? = null
  private var geometry: Geometry? = null
  private var surfaceReady = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      window.attributes =
        window.attributes.apply {
          layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
    if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
      != PackageManager.PERMISSION_GRANTED
    ) {
      // The result is not awaited here. MicSource checks the permission itself and its start
      // returns false while the permission is still missing.
      requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 1)
    }
    video =
      SurfaceView(this).apply {
        holder.addCallback(this@HeadUnitActivity)
      }
    root =
      FrameLayout(this).apply {
        setBackgroundColor(Color.BLACK)
        addView(video, FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        // Returns true to consume every touch, and passes the root's size as the screen size the
        // session maps from.
        setOnTouchListener { _, event ->
          session?.touch(event, width, height)
          true
        }
        // The geometry is taken from the first landscape layout.
        addOnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
          sizeVideo(r - l, b - t)
        }
      }
    setContentView(root)
    hideSystemBars()
  }

  private fun sizeVideo(width: Int, height: Int) {
    // Portrait layouts are ignored. Once geometry is set, later layouts, rotations included, no
    // longer change it.
    if (geometry != null || width <= height) return
    val g = Geometry(width, height, resources.displayMetrics.densityDpi)
    geometry = g
    // The surface buffer stays 1280x720 whatever the view size, so the view scales the picture.
    // The view may be larger than the screen and is centred, so its overflow is cropped evenly.
    video.holder.setFixedSize(g.videoWidth, g.videoHeight)
    // Posted so the view's size change runs after the current layout pass rather than inside the
    // layout listener.
    root.post {
      video.layoutParams =
        FrameLayout.LayoutParams(g.viewWidth, g.viewHeight, Gravity.CENTER)
      startSession()
    }
  }

  private fun startSession() {
    val g = geometry ?: return
    if (session != null || !surfaceReady) return
    session =
      Session(applicationContext, g, video.holder.surface) { error ->
        runOnUiThread {
          // A null error means a normal end, so the activity finishes without a toast. A refused
          // connection gets its own message.
          if (error != null && !isFinishing) {
            Toast.makeText(
              this,
              if (error is ConnectException) R.string.headunit_unreachable
              else R.string.headunit_ended,
              Toast.LENGTH_LONG,
            ).show()
          }
          finish()
        }
      }.also { it.start() }
  }

  override fun surfaceCreated(holder: SurfaceHolder) {
    surfaceReady = true
    startSession()
  }

  override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

  override fun surfaceDestroyed(holder: SurfaceHolder) {
    surfaceReady = false
    if (session != null) {
      finish()
    }
  }

  override fun onResume() {
    super.onResume()
    hideSystemBars()
    session?.gainVideoFocus()
  }

  override fun onDestroy() {
    session?.stop()
    PhoneScreen.stopServer()
    super.onDestroy()
  }

  private fun hideSystemBars() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(false)
      window.insetsController?.apply {
        hide(WindowInsets.Type.systemBars())
        systemBarsBehavior =
          WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      }
    } else {
      @Suppress("DEPRECATION")
      window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_FULLSCREEN or
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
  }
}
