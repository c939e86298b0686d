package com.evneza.train.beauty

import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBilateralBlurFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter

/**
 * 实时美颜滤镜引擎（基于 GPUImage）
 *
 * 使用方式：
 *
 *   val engine = BeautyFilterEngine(glSurfaceView)
 *   engine.init()
 *
 *   // 每次收到相机帧：
 *   engine.onFrame(bitmap)
 *
 *   // 更新美颜参数（例如 SeekBar 变化时）：
 *   engine.applyConfig(BeautyFilterEngine.Config(smooth = 60, whiten = 40, rosy = 20, sharpen = 10))
 */
class BeautyFilterEngine(private val glSurfaceView: GLSurfaceView) {

    data class Config(
        val smooth: Int  = 60,   // 磨皮强度  0-100
        val whiten: Int  = 40,   // 美白强度  0-100
        val rosy:   Int  = 20,   // 红润强度  0-100
        val sharpen: Int = 10    // 锐化强度  0-100
    )

    private val gpuImage    = GPUImage(glSurfaceView.context)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val initialized = AtomicBoolean(false)
    private var currentConfig = Config()

    /** 初始化，绑定 GLSurfaceView 并应用当前参数 */
    fun init() {
        gpuImage.setGLSurfaceView(glSurfaceView)
        /**
         * Set before applyConfig, which otherwise only stores the config and returns.
         */
        initialized.set(true)
        applyConfig(currentConfig)
    }

    /**
     * 应用美颜参数（未初始化时仅保存参数）
     */
    fun applyConfig(config: Config) {
        currentConfig = config
        // Before init the config is only kept; init applies it, so settings chosen earlier are not
        // lost.
        if (!initialized.get()) return

        // A fresh group replaces the whole chain on every call; filters run in the order added, so
        // blur comes before sharpening.
        val group = GPUImageFilterGroup()

        // 1. 磨皮 —— 双边模糊（保边平滑）
        //    强度值 0-100 映射到颜色距离归一化系数 26-1：系数越小，越不保边，磨得越平
        val smoothFactor = 26f - config.smooth / 4f
        // The default smooth of 60 gives a factor of 11.
        group.addFilter(GPUImageBilateralBlurFilter(smoothFactor))

        // 2. 美白 —— 亮度提亮
        //    强度值 0-100 映射到 -0.1~0.4
        val brightnessVal = (config.whiten / 200f) - 0.1f
        group.addFilter(GPUImageBrightnessFilter().also { it.setBrightness(brightnessVal) })

        // 3. 饱和度 —— 随美白强度调整饱和度（辅助美白）
        val saturationBoost = 0.8f + config.whiten / 250f  // 0.8~1.2
        // The default whiten of 40 gives 0.8 + 0.16 = 0.96, and a brightness of 0.1 above.
        group.addFilter(GPUImageSaturationFilter().also { it.setSaturation(saturationBoost) })

        // 4. 红润 —— 增强红色通道
        val redBoost = 1.0f + config.rosy / 200f
        // Rosy 0-100 maps to 1.0-1.5; the default of 20 gives 1.1.
        group.addFilter(GPUImageRGBFilter().also { it.setRed(redBoost) })

        // 5. 锐化 —— 轻度锐化恢复清晰度
        val sharpenVal = config.sharpen / 100f
        group.addFilter(GPUImageSharpenFilter().also { it.setSharpness(sharpenVal) })

        gpuImage.setFilter(group)
    }

    /**
     * 向 GPU 上传新帧（内部切到主线程）
     */
    fun onFrame(bitmap: Bitmap) {
        if (!initialized.get()) return
        // The flag is checked again when setImage runs on the main looper, so a frame posted just
        // before release() is dropped.
        mainHandler.post {
            if (initialized.get()) gpuImage.setImage(bitmap)
        }
    }

    /** 释放资源 */
    fun release() {
        initialized.set(false)
        // Any exception from deleteImage is swallowed.
        try { gpuImage.deleteImage() } catch (_: Exception) {}
    }
}
