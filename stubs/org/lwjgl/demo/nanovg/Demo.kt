// Stand-in for LWJGL's NanoVG demo (org.lwjgl.demo.nanovg.Demo), which no registry serves. Written from this
// project's callers with only what they call: it loads the font, draws a plain scene in place of the demo's,
// and keeps and draws the performance graphs.
package org.lwjgl.demo.nanovg

import java.nio.FloatBuffer

import org.lwjgl.BufferUtils
import org.lwjgl.nanovg.NVGColor
import org.lwjgl.nanovg.NanoVG.*
import org.lwjgl.system.MemoryStack

object Demo {
    private const val GRAPH_HISTORY_COUNT = 100

    /** What loadDemoData loads: the font the scene and the graphs write with. */
    class DemoData(val fontFile: String = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf") {
        var fontNormal = -1
    }

    /** A ring of the latest values; style 0 shows them as frames per second, style 1 as milliseconds. */
    class PerfGraph {
        var style = 0
        var name = ""
        val values = FloatArray(GRAPH_HISTORY_COUNT)
        var head = 0
    }

    /** Room for the GPU times that Window asks stopGPUTimer for. */
    val gpuTimes: FloatBuffer = BufferUtils.createFloatBuffer(3)

    /** Returns -1 when the font can't be loaded, 0 otherwise. */
    fun loadDemoData(vg: Long, data: DemoData): Int {
        data.fontNormal = nvgCreateFont(vg, "sans", data.fontFile)
        return if (data.fontNormal == -1) -1 else 0
    }

    /** The font is NanoVG's, freed by nvgDelete; nothing else is held. */
    fun freeDemoData(vg: Long, data: DemoData) {
        data.fontNormal = -1
    }

    fun renderDemo(vg: Long, mx: Float, my: Float, width: Int, height: Int, t: Float, blowup: Boolean, data: DemoData) {
        val w = width.toFloat()
        val h = height.toFloat()
        val scale = if (blowup) 2f else 1f
        MemoryStack.stackPush().use { stack ->
            val color = NVGColor.malloc(stack)

            nvgBeginPath(vg)
            nvgRoundedRect(vg, w * 0.25f, h * 0.25f, w * 0.5f * scale, h * 0.5f * scale, 12f)
            nvgFillColor(vg, rgba(40, 90, 160, 192, color))
            nvgFill(vg)

            nvgSave(vg)
            nvgTranslate(vg, w * 0.5f, h * 0.5f)
            nvgRotate(vg, t)
            nvgBeginPath(vg)
            nvgRect(vg, -h * 0.1f, -h * 0.1f, h * 0.2f, h * 0.2f)
            nvgFillColor(vg, rgba(255, 192, 0, 255, color))
            nvgFill(vg)
            nvgRestore(vg)

            nvgBeginPath(vg)
            nvgCircle(vg, mx, my, 20f * scale)
            nvgFillColor(vg, rgba(220, 60, 60, 192, color))
            nvgFill(vg)

            nvgFontFaceId(vg, data.fontNormal)
            nvgFontSize(vg, 32f * scale)
            nvgTextAlign(vg, NVG_ALIGN_CENTER or NVG_ALIGN_MIDDLE)
            nvgFillColor(vg, rgba(255, 255, 255, 255, color))
            nvgText(vg, w * 0.5f, h * 0.25f + 32f, "NanoVG")
        }
    }

    fun initGraph(fps: PerfGraph, style: Int, name: String) {
        fps.style = style
        fps.name = name
        fps.values.fill(0f)
        fps.head = 0
    }

    fun updateGraph(fps: PerfGraph, frameTime: Float) {
        fps.head = (fps.head + 1) % GRAPH_HISTORY_COUNT
        fps.values[fps.head] = frameTime
    }

    fun renderGraph(vg: Long, x: Float, y: Float, fps: PerfGraph) {
        val w = 200f
        val h = 35f
        val avg = fps.values.average().toFloat()
        MemoryStack.stackPush().use { stack ->
            val color = NVGColor.malloc(stack)

            nvgBeginPath(vg)
            nvgRect(vg, x, y, w, h)
            nvgFillColor(vg, rgba(0, 0, 0, 128, color))
            nvgFill(vg)

            // Oldest value first; 80 frames per second or 20 ms fill the box.
            nvgBeginPath(vg)
            nvgMoveTo(vg, x, y + h)
            for (i in 0 until GRAPH_HISTORY_COUNT) {
                val v = fps.values[(fps.head + 1 + i) % GRAPH_HISTORY_COUNT]
                val f = if (fps.style == 0) (if (v > 0f) 1f / v else 0f) / 80f else v * 1000f / 20f
                nvgLineTo(vg, x + i * w / (GRAPH_HISTORY_COUNT - 1), y + h - f.coerceAtMost(1f) * h)
            }
            nvgLineTo(vg, x + w, y + h)
            nvgFillColor(vg, rgba(255, 192, 0, 128, color))
            nvgFill(vg)

            nvgFontFace(vg, "sans")
            nvgFontSize(vg, 14f)
            nvgTextAlign(vg, NVG_ALIGN_LEFT or NVG_ALIGN_TOP)
            nvgFillColor(vg, rgba(240, 240, 240, 192, color))
            nvgText(vg, x + 3f, y + 1f, fps.name)

            nvgFontSize(vg, 18f)
            nvgTextAlign(vg, NVG_ALIGN_RIGHT or NVG_ALIGN_TOP)
            nvgFillColor(vg, rgba(240, 240, 240, 255, color))
            nvgText(vg, x + w - 3f, y + 1f, if (fps.style == 0) "%.2f FPS".format(1f / avg) else "%.2f ms".format(avg * 1000f))
        }
    }

    private fun rgba(r: Int, g: Int, b: Int, a: Int, color: NVGColor): NVGColor =
        nvgRGBA(r.toByte(), g.toByte(), b.toByte(), a.toByte(), color)
}
