package com.melbera.me.fragments

import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import com.melbera.me.R
import com.melbera.me.model.Palette
import com.melbera.me.screens.colormatch.base.BaseColormatchFragment
import com.melbera.me.views.ViewfinderOverlayView

/**
 * The colour match: the viewfinder in the swatch's colour (the activity intent's extra) over the
 * picture given as the intent's data, else over the camera preview.
 */
@Suppress("DEPRECATION")
class ColormatchFragment : BaseColormatchFragment(R.layout.colormatch_fragment), SurfaceHolder.Callback {
    private var camera: Camera? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val intent = requireActivity().intent
        Palette.SwatchSerializer.deserialize(intent.getStringExtra(Palette.Swatch::class.java.name))?.let {
            view.findViewById<ViewfinderOverlayView>(R.id.viewfinder).setSource(it.color, Palette.Source(it), false)
        }
        val preview = view.findViewById<SurfaceView>(R.id.camera_preview)
        if (intent.data != null) {
            preview.visibility = View.GONE
            view.findViewById<ImageView>(R.id.colormatch_picture).setImageURI(intent.data)
        } else {
            preview.holder.addCallback(this)
        }
    }

    /**
     * The preview starts once its surface exists; without a back camera there is none.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        camera = Camera.open()?.apply {
            setPreviewDisplay(holder)
            startPreview()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.release()
        camera = null
    }

    companion object {
        @JvmStatic
        fun newInstance() = ColormatchFragment()
    }
}
