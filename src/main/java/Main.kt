/*
 * Runs the NanoVG demo in an overlay window with performance graphs: loads demo data once, renders
 * it every frame, then frees it.
 */
import org.lwjgl.demo.nanovg.Demo

fun main() {
    val demoData = Demo.DemoData()

    val win = Window(drawMetrics= true).init {
        if (Demo.loadDemoData(it, demoData) == -1)
            throw RuntimeException()
    }

    win.renderLoop { vg, dt ->
        Demo.renderDemo(vg, 0f, 0f, win.framebufferWidth, win.framebufferHeight, dt, false, demoData)
    }
    win.cleanup {
        Demo.freeDemoData(it, demoData)
    }
}
