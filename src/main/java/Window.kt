/*
 * Opens an undecorated, transparent, always-on-top GLFW window with an OpenGL context and a NanoVG
 * context, and drives a per-frame draw loop around a caller's callback. The calls must run in
 * order: init, then renderLoop until the window is asked to close, then cleanup. GLFW callbacks
 * keep cursor, framebuffer size and content scale current. The loop uses these values to size each
 * NanoVG frame. When drawMetrics is set, it also draws frame, CPU and GPU time graphs, with GPU
 * times read from a ring of five timer queries.
 */
import java.nio.FloatBuffer
import java.nio.IntBuffer

import org.lwjgl.BufferUtils
import org.lwjgl.BufferUtils.zeroBuffer
import org.lwjgl.demo.nanovg.Demo
import org.lwjgl.glfw.Callbacks.glfwFreeCallbacks
import org.lwjgl.glfw.GLFW.*
import org.lwjgl.glfw.GLFWErrorCallback
import org.lwjgl.nanovg.NanoVG.*
import org.lwjgl.nanovg.NanoVGGL3.*
import org.lwjgl.opengl.ARBTimerQuery.*
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL.createCapabilities
import org.lwjgl.opengl.GL15.*
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil.NULL

/**
 * Pass `0` for [width] and [height] to use the size of the primary monitor's video mode
 */
class Window(private val width: Int = 0, private val height: Int = 0, private val title: String = "My Window", private val drawMetrics: Boolean = false) {
    /**
     * Both handles stay 0 until init sets them, and cleanup passes them back to GLFW and NanoVG.
     */
    private var windowHandle: Long = 0L
    private var vgHandle: Long = 0L

    private var cursorX: Double = 0.0
    private var cursorY: Double = 0.0
    /**
     * The size is in pixels and is replaced by the resize callback. renderLoop uses it for the
     * viewport and Main passes it to the demo.
     */
    var framebufferWidth = 0
        private set
    var framebufferHeight = 0
        private set
    /**
     * Divides the pixel size into the logical size that NanoVG frames use.
     */
    private var contentScaleX: Float = 0f
    private var contentScaleY: Float = 0f

    fun init(callback: (Long) -> Unit): Window {
        GLFWErrorCallback.createPrint(System.err).set()

        if (!glfwInit())
            throw IllegalStateException("Unable to initialize GLFW")

        setHints()

        // Throws NullPointerException if GLFW returns no video mode for the primary monitor.
        val vidmode = glfwGetVideoMode(glfwGetPrimaryMonitor())!!

        windowHandle = glfwCreateWindow(
            if (width == 0) vidmode.width() else width,
            if (height == 0) vidmode.height() else height,
            title,
            NULL, NULL
        )

        if (windowHandle == NULL)
            throw RuntimeException("Failed to create the GLFW window")

        glfwSetCursorPosCallback(windowHandle){ _, xpos, ypos ->
            cursorX = xpos
            cursorY = ypos
        }

        glfwSetFramebufferSizeCallback(windowHandle){ _, w, h ->
            framebufferWidth = w
            framebufferHeight = h
        }

        glfwSetWindowContentScaleCallback(windowHandle){ _, xscale, yscale ->
            contentScaleX = xscale
            contentScaleY = yscale
        }

        // The callbacks only fire on change, so the starting size and scale are read once here.
        MemoryStack.stackPush().use { stack ->
            val pWidth: IntBuffer = stack.mallocInt(1) // int*
            val pHeight: IntBuffer = stack.mallocInt(1) // int*

            val pXScale: FloatBuffer = stack.mallocFloat(1)
            val pYScale: FloatBuffer = stack.mallocFloat(1)

            // Get the pixel dimensions of the window
            glfwGetFramebufferSize(windowHandle, pWidth, pHeight)

            framebufferWidth = pWidth.get(0)
            framebufferHeight = pHeight.get(0)

            glfwGetWindowContentScale(windowHandle, pXScale, pYScale)

            contentScaleX = pXScale.get(0)
            contentScaleY = pYScale.get(0)

        } // the stack frame is popped automatically

        // Make the OpenGL context current
        glfwMakeContextCurrent(windowHandle)
        // Enable v-sync
        glfwSwapInterval(1)
        // Make the window visible
        glfwShowWindow(windowHandle)

        // Loads GL functions for the context made current above. nvgCreate depends on them, so the
        // order is required.
        createCapabilities()
        vgHandle = nvgCreate(0)
        if (vgHandle == NULL)
            throw RuntimeException("Could not init nanovg.")

        // Runs after both contexts exist, so the caller can create NanoVG fonts and images with
        // the handle.
        callback(vgHandle)

        return this
    }

    /**
     * Holds five query names used as a ring. cur counts queries started, ret counts results read,
     * and each count modulo 5 picks the slot.
     */
    class GPUtimer {
        var supported: Boolean = false
        var cur : Int = 0
        var ret : Int = 0
        var queries = BufferUtils.createIntBuffer(5)
    }

    private val timer = GPUtimer()

    fun initGPUTimer(timer: GPUtimer) {
        // When ARB_timer_query is missing, start and stop return without touching GL.
        timer.supported = GL.getCapabilities().GL_ARB_timer_query
        timer.cur = 0
        timer.ret = 0
        zeroBuffer(timer.queries)
        if (timer.supported) {
            glGenQueries(timer.queries)
        }
    }

    fun startGPUTimer(timer: GPUtimer) {
        if (!timer.supported) return
        // For example, cur 7 uses slot 2.
        glBeginQuery(GL_TIME_ELAPSED, timer.queries.get(timer.cur % 5))
        ++timer.cur
    }

    fun stopGPUTimer(timer: GPUtimer, times: FloatBuffer, maxTimes: Int): Int {
        var n = 0
        if (!timer.supported) return 0
        glEndQuery(GL_TIME_ELAPSED)
        MemoryStack.stackPush().use { stack ->
            val available = stack.ints(GL_TRUE)
            // Reads finished results oldest first and stops at the first query whose result is not
            // yet available.
            while (available[0] != GL_FALSE && timer.ret <= timer.cur) {
                glGetQueryObjectiv(timer.queries.get(timer.ret % 5), GL_QUERY_RESULT_AVAILABLE, available)
                if (available[0] != GL_FALSE) {
                    var timeElapsed = stack.mallocLong(1)
                    // The result is in nanoseconds. For example, 2,000,000 ns becomes 0.002 s.
                    glGetQueryObjectui64v(timer.queries.get(timer.ret % 5), GL_QUERY_RESULT, timeElapsed)
                    ++timer.ret
                    // Results past maxTimes still advance ret, so they are dropped rather than
                    // kept for later.
                    if (n < maxTimes) {
                        times.put(n, (timeElapsed[0] * 1e-9).toFloat())
                        n++
                    }
                } else
                    break
            }
        }
        return n
    }

    private fun setHints() {
        // Configure GLFW
        glfwDefaultWindowHints() // optional, the current window hints are already the default

        // The window is shown in init only after the context is set up.
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE) // the window will stay hidden after creation
        glfwWindowHint(GLFW_RESIZABLE, GLFW_TRUE) // the window will be resizable
        // The hints below make a transparent, frameless, floating overlay that lets mouse input
        // pass through and does not take focus.
        glfwWindowHint(GLFW_TRANSPARENT_FRAMEBUFFER, GLFW_TRUE)
        glfwWindowHint(GLFW_MOUSE_PASSTHROUGH, GLFW_TRUE)
        glfwWindowHint(GLFW_FOCUSED, GLFW_FALSE)
        glfwWindowHint(GLFW_FOCUS_ON_SHOW, GLFW_FALSE)
        glfwWindowHint(GLFW_FLOATING, GLFW_TRUE)
        glfwWindowHint(GLFW_DECORATED, GLFW_FALSE)
    }

    fun renderLoop(callback: (Long, Float) -> Unit) {
        val fps = Demo.PerfGraph()
        val cpuGraph = Demo.PerfGraph()
        val gpuGraph = Demo.PerfGraph()
        Demo.initGraph(fps, 0, "Frame time")
        Demo.initGraph(cpuGraph, 1, "CPU Time")
        Demo.initGraph(gpuGraph, 1, "GPU Time")

        initGPUTimer(timer)

        // Resets the clock so the first dt is measured from here.
        glfwSetTime(0.0)
        var prevt = glfwGetTime()

        while (!glfwWindowShouldClose(windowHandle)) {
            var t : Double
            var dt : Double

            t = glfwGetTime()
            dt = t - prevt
            prevt = t

            Demo.updateGraph(fps, dt.toFloat())
            startGPUTimer(timer)

            // For example, a 2880x1800 framebuffer at scale 2 gives a 1440x900 frame with pxRatio
            // 2.
            val width = (framebufferWidth / contentScaleX).toInt()
            val height = (framebufferHeight / contentScaleY).toInt()
            val pxRatio = java.lang.Float.max(contentScaleX, contentScaleY)

            glViewport(0, 0, framebufferWidth, framebufferHeight)

            glClear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)

            nvgBeginFrame(vgHandle, width.toFloat(), height.toFloat(), pxRatio)

            if (drawMetrics) {
                Demo.renderGraph(vgHandle, 5f, 5f, fps)
                Demo.renderGraph(vgHandle, 210f, 5f, cpuGraph)
                if (timer.supported)
                    Demo.renderGraph(vgHandle, 415f, 5f, gpuGraph)
            }

            callback(vgHandle, dt.toFloat())

            nvgEndFrame(vgHandle)

            // Measures from frame start through nvgEndFrame, before the buffer swap.
            val cpuTime = glfwGetTime() - t

            Demo.updateGraph(cpuGraph, cpuTime.toFloat())

            // We may get multiple results.
            val n = stopGPUTimer(timer, Demo.gpuTimes, 3)
            for (i in 0 until n)
                Demo.updateGraph(gpuGraph, Demo.gpuTimes.get(i))

            glfwSwapBuffers(windowHandle)
            // Callbacks run here, so size changes apply to the next frame.
            glfwPollEvents()
        }
    }

    fun cleanup(cleanup: (Long) -> Unit) {
        // Runs before nvgDelete so the caller can still free NanoVG resources through the handle.
        cleanup(vgHandle)
        nvgDelete(vgHandle)
        // Free the window callbacks and destroy the window
        glfwFreeCallbacks(windowHandle)
        glfwDestroyWindow(windowHandle)

        // Terminate GLFW and free the error callback
        glfwTerminate()
        // Returns the callback set in init so it can be freed. The !! throws if none was set.
        glfwSetErrorCallback(null)!!.free()
    }
}
