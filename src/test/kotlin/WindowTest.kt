/*
 * Tests drive Window through init, renderLoop and cleanup on a real GLFW/OpenGL context, with Demo
 * supplying the scene, the font and the graphs. Each test builds a window, runs a few frames with
 * runFrames, then reads pixels with drawnIn or checks GLFW state, and ends with cleanup. Pixel
 * reads happen after the loop returns but before cleanup, while the context is still current.
 */
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.lwjgl.BufferUtils
import org.lwjgl.demo.nanovg.Demo
import org.lwjgl.glfw.GLFW.*
import org.lwjgl.opengl.GL11.*

/** Runs under Xvfb with Mesa's software OpenGL, as the README says. */
class WindowTest {
    /** Runs [frames] frames of the render loop, then asks the window to close, as a user's close does. */
    private fun runFrames(win: Window, frames: Int, draw: (Long, Float) -> Unit = { _, _ -> }) {
        var n = 0
        win.renderLoop { vg, dt ->
            draw(vg, dt)
            // Setting the close flag on the chosen frame is what makes renderLoop return. frames
            // must be at least 1, because with 0 the counter runs past it and never matches.
            if (++n == frames) glfwSetWindowShouldClose(glfwGetCurrentContext(), true)
        }
    }

    /**
     * Whether the last frame has anything but the clear colour in the rectangle, from the top left; Mesa's
     * software OpenGL keeps it in the back buffer after the swap.
     */
    private fun drawnIn(win: Window, x: Int, y: Int, w: Int, h: Int): Boolean {
        val pixels = BufferUtils.createByteBuffer(w * h * 4)
        // OpenGL counts rows from the bottom, so y is flipped. For example, a 480-high framebuffer
        // with y 5 and h 35 reads rows 440 to 474.
        glReadPixels(x, win.framebufferHeight - y - h, w, h, GL_RGBA, GL_UNSIGNED_BYTE, pixels)
        // Only the red, green and blue bytes are checked and alpha is skipped, so any pixel with a
        // nonzero colour channel counts as drawn.
        return (0 until w * h).any { i -> (0..2).any { pixels.get(i * 4 + it) != 0.toByte() } }
    }

    @Test
    fun `the overlay covers the monitor, draws the demo scene and frees everything on close`() {
        val demoData = Demo.DemoData()
        val win = Window(drawMetrics = true).init {
            // A result of -1 means the font failed to load. Throwing here makes init fail instead
            // of rendering text without a font.
            if (Demo.loadDemoData(it, demoData) == -1)
                throw RuntimeException()
        }
        val handle = glfwGetCurrentContext()
        val mode = glfwGetVideoMode(glfwGetPrimaryMonitor())!!
        // With no size given, the window matches the primary monitor's video mode.
        assertEquals(mode.width() to mode.height(), win.framebufferWidth to win.framebufferHeight)
        assertEquals("My Window", glfwGetWindowTitle(handle))
        for (attrib in listOf(GLFW_VISIBLE, GLFW_FLOATING, GLFW_MOUSE_PASSTHROUGH))
            assertEquals(GLFW_TRUE, glfwGetWindowAttrib(handle, attrib))
        for (attrib in listOf(GLFW_DECORATED, GLFW_FOCUSED))
            assertEquals(GLFW_FALSE, glfwGetWindowAttrib(handle, attrib))

        runFrames(win, 3) { vg, dt ->
            Demo.renderDemo(vg, 0f, 0f, win.framebufferWidth, win.framebufferHeight, dt, false, demoData)
        }
        assertEquals(GL_NO_ERROR, glGetError())
        // The centre pixel lies inside the rounded rectangle that renderDemo draws from 25% to 75%
        // of each side.
        assertTrue(drawnIn(win, win.framebufferWidth / 2, win.framebufferHeight / 2, 1, 1))

        win.cleanup { Demo.freeDemoData(it, demoData) }
        // Swapping in null returns the previous callback, so null here shows that cleanup already
        // removed GLFW's error callback.
        assertNull(glfwSetErrorCallback(null))
    }

    @Test
    fun `a failed start throws before the render loop`() {
        val demoData = Demo.DemoData("/nonexistent/font.ttf")
        val win = Window()
        assertThrows(RuntimeException::class.java) {
            win.init {
                if (Demo.loadDemoData(it, demoData) == -1)
                    throw RuntimeException()
            }
        }
        // cleanup still has to run after a failed init.
        win.cleanup { }

        // Forcing the Cocoa platform makes GLFW initialisation fail on this host.
        glfwInitHint(GLFW_PLATFORM, GLFW_PLATFORM_COCOA)
        assertEquals("Unable to initialize GLFW", assertThrows(IllegalStateException::class.java) { Window().init { } }.message)
        // GLFW's headless platform has no OpenGL without OSMesa, which is not installed.
        glfwInitHint(GLFW_PLATFORM, GLFW_PLATFORM_NULL)
        assertEquals("Failed to create the GLFW window", assertThrows(RuntimeException::class.java) { Window().init { } }.message)
        // The platform hint is reset and GLFW terminated so later tests start from an
        // uninitialised library.
        glfwInitHint(GLFW_PLATFORM, GLFW_ANY_PLATFORM)
        glfwTerminate()
        glfwSetErrorCallback(null)?.free()
    }

    @Test
    fun `the performance graphs are drawn at the top only with drawMetrics`() {
        for (drawMetrics in listOf(true, false)) {
            val demoData = Demo.DemoData()
            val win = Window(640, 480, drawMetrics = drawMetrics).init { Demo.loadDemoData(it, demoData) }
            runFrames(win, 3)
            // Three 200-by-35 boxes start at x 5, 210 and 415, each 205 apart. All three must be
            // drawn exactly when drawMetrics is true.
            assertEquals(List(3) { drawMetrics }, listOf(5, 210, 415).map { drawnIn(win, it, 5, 200, 35) })
            win.cleanup { Demo.freeDemoData(it, demoData) }
        }
    }

    @Test
    fun `each frame's GPU time is measured in seconds without GL errors`() {
        val win = Window(320, 240).init { }
        // Seeding -1 shows that the loop wrote a fresh value, since the check needs a result
        // between 0 and 1 second.
        Demo.gpuTimes.put(0, -1f)
        runFrames(win, 10) { _, _ -> assertEquals(GL_NO_ERROR, glGetError()) }
        assertEquals(GL_NO_ERROR, glGetError())
        assertTrue(Demo.gpuTimes.get(0) > 0f && Demo.gpuTimes.get(0) < 1f, "GPU time ${Demo.gpuTimes.get(0)} s")

        // A timer without ARB_timer_query begins and ends no query.
        val unsupported = Window.GPUtimer()
        win.startGPUTimer(unsupported)
        // A timer that began no query gives 0 from stopGPUTimer.
        assertEquals(0, win.stopGPUTimer(unsupported, Demo.gpuTimes, 3))
        assertEquals(GL_NO_ERROR, glGetError())
        win.cleanup { }
    }

    @Test
    fun `a window keeps its framebuffer size current and hands every callback the live NanoVG handle`() {
        var initVg = 0L
        val win = Window(320, 240, "Test window", false).init { initVg = it }
        assertNotEquals(0L, initVg)
        assertEquals(320 to 240, win.framebufferWidth to win.framebufferHeight)
        assertEquals("Test window", glfwGetWindowTitle(glfwGetCurrentContext()))

        var frame = 0
        runFrames(win, 30) { vg, dt ->
            assertEquals(initVg, vg)
            assertTrue(dt >= 0f && dt < 1f, "dt $dt s")
            if (frame++ == 0)
                // Only the first frame resizes. The later frames give the size change time to
                // reach framebufferWidth and framebufferHeight.
                glfwSetWindowSize(glfwGetCurrentContext(), 400, 300)
        }
        assertEquals(400 to 300, win.framebufferWidth to win.framebufferHeight)

        var cleanupVg = 0L
        var contextAlive = false
        win.cleanup {
            cleanupVg = it
            contextAlive = glfwGetCurrentContext() != 0L
        }
        // The cleanup callback gets the same NanoVG handle as init, while the context is still
        // current, so NanoVG resources can be freed there.
        assertEquals(initVg, cleanupVg)
        assertTrue(contextAlive)
    }
}
