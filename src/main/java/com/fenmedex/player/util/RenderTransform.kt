package com.fenmedex.player.util

/** How the content is turned and scaled on the glass, from the envelope's `screen` block. */
data class RenderTransform(val rotationDegrees: Int, val scale: Float) {
    companion object {
        /** A null [orientation] means 0°, a null [scalePct] means 100%. */
        fun from(orientation: Int?, scalePct: Int?): RenderTransform =
            RenderTransform((orientation ?: 0).mod(360), (scalePct ?: 100) / 100f)
    }
}
