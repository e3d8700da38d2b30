// Stand-in for sherpa-onnx's offline TTS (a neural voice engine in native code, served by no
// registry). It checks the model files the way the engine needs them and fails when they are
// missing; otherwise it "speaks" a plain tone whose length follows the text and the speed, and
// saves it as a 16-bit PCM WAV. No voice is modelled.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

data class OfflineTtsConfig(
    val modelDir: String,
    val modelName: String,
    val acousticModelName: String,
    val vocoder: String,
    val voices: String,
    val lexicon: String,
    val dataDir: String,
    val dictDir: String,
    val ruleFsts: String,
    val ruleFars: String,
)

fun getOfflineTtsConfig(
    modelDir: String,
    modelName: String,
    acousticModelName: String,
    vocoder: String,
    voices: String,
    lexicon: String,
    dataDir: String,
    dictDir: String,
    ruleFsts: String,
    ruleFars: String,
): OfflineTtsConfig = OfflineTtsConfig(
    modelDir, modelName, acousticModelName, vocoder, voices, lexicon, dataDir, dictDir, ruleFsts, ruleFars
)

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int) {
    fun save(filename: String): Boolean = try {
        val data = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (s in samples) data.putShort((s.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort())
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(sampleRate)
            .putInt(sampleRate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.capacity())
        FileOutputStream(filename).use { it.write(header.array()); it.write(data.array()) }
        true
    } catch (e: Exception) {
        false
    }
}

class OfflineTts(assetManager: AssetManager? = null, val config: OfflineTtsConfig) {
    private val sampleRate: Int

    init {
        val model = File(config.modelDir, config.modelName)
        require(model.isFile) { "Model file not found: $model" }
        if (config.voices.isNotEmpty()) {
            require(File(config.modelDir, config.voices).isFile) { "Voices file not found: ${config.voices}" }
        }
        sampleRate = if (config.voices.isNotEmpty()) 24000 else 22050
    }

    /** About 14 characters a second at speed 1.0; blank text gives no samples. */
    fun generate(text: String, sid: Int = 0, speed: Float = 1.0f): GeneratedAudio {
        val seconds = text.trim().length / (14.0 * speed)
        val n = (seconds * sampleRate).toInt()
        val pitch = 180.0 + 20.0 * (sid % 5)
        return GeneratedAudio(FloatArray(n) { (0.2 * sin(2 * PI * pitch * it / sampleRate)).toFloat() }, sampleRate)
    }

    fun free() {}
}
