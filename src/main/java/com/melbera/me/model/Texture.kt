package com.melbera.me.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.Gson
import com.melbera.me.R

/**
 * Fabric textures laid over a swatch. Each texture is a small drawable with transparency, tiled
 * over the swatch colour.
 */
object Texture {
    /**
     * textureName is the drawable's resource name, which, unlike its id, stays the same from one
     * build to the next, so a saved fabric can be read back.
     */
    data class Fabric(val name: String, val textureName: String)

    object FabricSerializer {
        @JvmStatic
        fun toJSON(fabric: Fabric): String = Gson().toJson(fabric)

        @JvmStatic
        fun fromJSON(json: String): Fabric = Gson().fromJson(json, Fabric::class.java)
    }

    object FabricBuilder {
        @JvmStatic
        fun createBitmap(context: Context, fabric: Fabric): Bitmap = BitmapFactory.decodeResource(
            context.resources,
            context.resources.getIdentifier(fabric.textureName, "drawable", context.packageName)
        )
    }

    /**
     * The fabrics named by R.array.fabric_names, each with the texture at the same place in
     * R.array.fabric_textures.
     */
    class Fabrics(context: Context) {
        private val fabrics: Array<Fabric>

        init {
            val res = context.resources
            val textures = res.obtainTypedArray(R.array.fabric_textures)
            fabrics = res.getStringArray(R.array.fabric_names).mapIndexed { i, name ->
                Fabric(name, res.getResourceEntryName(textures.getResourceId(i, 0)))
            }.toTypedArray()
            textures.recycle()
        }

        fun asArray(): Array<Fabric> = fabrics
    }
}
