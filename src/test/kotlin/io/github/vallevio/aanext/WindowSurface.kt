package io.github.vallevio.aanext

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

/**
 * The window system's part of a SurfaceView, which Robolectric's holder leaves out: a surface to
 * draw on, created (and its callbacks told) when the view is attached. Registered in
 * robolectric.properties.
 */
@Implements(SurfaceView::class)
class WindowSurface : ShadowSurfaceView() {
    private val created: Surface by lazy { Surface(SurfaceTexture(0)) }
    private val withSurface: SurfaceHolder by lazy {
        object : SurfaceHolder by fakeSurfaceHolder {
            override fun getSurface(): Surface = created
        }
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = withSurface

    @Implementation
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(withSurface) }
    }
}
