/*
 * An activity that builds an offline text-to-speech engine from a saved voice-model choice, copies
 * bundled asset folders into app-specific external storage, and turns text into WAV files. initTts
 * reads the choice from the "tts_settings" preferences, copies the voice_models and espeak-ng-data
 * assets, builds an OfflineTts config and creates the engine. A local INITIALIZE_TTS broadcast
 * leads to initTtsWithModel, which rebuilds the engine on an IO coroutine and broadcasts a flag
 * before and after the rebuild. synthesizeToWav creates the engine lazily through
 * isTtsInitialized, which stopAndReleaseTts clears after freeing the engine.
 */
package com.k2fsa.sherpa.onnx

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.pdfreader.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Log tag shared by every message in this file.
 */
const val TAG = "sherpa-onnx"

@Volatile
private var isReinitializingTts = false

/**
 * Guards only the config construction in initTtsWithModel; the other paths synchronize on the
 * activity instance instead.
 */
private val lock = Any()

class Main : AppCompatActivity() {

    // Set only by initTts or initTtsWithModel; synthesizeToWav catches the exception from reading
    // it before assignment and reports failure, and stopAndReleaseTts checks ::tts.isInitialized
    // first.
    private lateinit var tts: OfflineTts

    // Written from the IO coroutine in initTtsWithModel and read under synchronized(this)
    // elsewhere, so it is volatile rather than protected by a single lock.
    @Volatile
    private var isTtsInitialized = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.i(TAG, "Start to initialize TTS")
        // Runs on the main thread, so copying assets and loading the model block onCreate until
        // they finish.
        initTts(this)
        Log.i(TAG, "Finish initializing TTS")
    }

    private fun initTts(context: Context) {
        synchronized(this) {
            // The monitor is reentrant, so this nested lock succeeds when synthesizeToWav already
            // holds it; an initialized engine makes every later call return here.
            if (isTtsInitialized) return

            Log.i(TAG, "Initializing TTS...")
            // MainActivity의 로딩 다이얼로그 표시
            (context as? MainActivity)?.showLoadingDialog()
            
            // Registered before the preference check, so a broadcast can still load a model when
            // no model is saved.
            registerTtsBroadcastReceiver()

            try {
                val sharedPreferences = context.getSharedPreferences("tts_settings", Context.MODE_PRIVATE)
                val selectedVoiceModel = sharedPreferences.getString("selectedVoiceModel", null)

                // Null and empty are both skipped, leaving tts unassigned and isTtsInitialized
                // false, so the next synthesizeToWav tries again.
                if (selectedVoiceModel.isNullOrEmpty()) {
                    Log.w(TAG, "No voice model is saved. TTS initialization skipped.")
                    (context as? MainActivity)?.hideLoadingDialog()
                    return
                }

                // Keeps the text before the first colon, e.g. "abc:xyz" gives "abc"; a value with
                // no colon is used whole.
                val modelDir = selectedVoiceModel.substringBefore(":")

                // 상대 경로로 voice_models 폴더 지정
                val modelDirPath = "voice_models/$modelDir"

                // Default naming, e.g. modelDir "abc" gives "abc-medium.onnx" inside
                // voice_models/abc.
                var modelName = "$modelDir-medium.onnx"
                var acousticModelName = ""
                var voices = ""
                var dataDir = ""

                // Special settings for Kokoro model
                if (modelDir.startsWith("kokoro", ignoreCase = true)) {
                    modelName = "model.onnx"
                    voices = "voices.bin"
                    dataDir = "$modelDir/espeak-ng-data"
                }

                // Both trees are walked on every initialization; copyFile skips files that already
                // exist, so repeat runs copy only missing files.
                val voiceModelsDir = copyDataDir(context, "voice_models")
                Log.i(TAG, "Main.kt -- voiceModelsDir Directory: ${voiceModelsDir}")
                val espeakNgDir = copyDataDir(context, "espeak-ng-data")
                Log.i(TAG, "Main.kt -- espeak-ng-data Directory: ${espeakNgDir}")

                val modelBasePath = "${context.getExternalFilesDir(null)}/$modelDirPath"
                val config = getOfflineTtsConfig(
                    modelDir = modelBasePath,
                    modelName = modelName,
                    acousticModelName = acousticModelName,
                    vocoder = "",
                    voices = voices,
                    lexicon = "",
                    dataDir = espeakNgDir,
                    dictDir = "",
                    ruleFsts = "",
                    ruleFars = "",
                )

                tts = OfflineTts(null, config)
                // Set only after construction succeeds; an exception leaves the flag false so a
                // later call retries.
                isTtsInitialized = true
                // MainActivity의 로딩 다이얼로그 숨기기
                (context as? MainActivity)?.hideLoadingDialog()
                Log.i(TAG, "Main.kt -- TTS initialization completed.")
            } catch (e: Exception) {
                Log.e(TAG, "Main.kt -- Failed to initialize TTS", e)
                // 오류 발생 시에도 로딩 다이얼로그 숨기기
                (context as? MainActivity)?.hideLoadingDialog()
            }
        }
    }


    // Returns immediately and rebuilds on a background coroutine; modelDir is resolved against the
    // external files directory, and dataDir may be relative or absolute.
    private fun initTtsWithModel(modelDir: String, modelName: String, dataDir: String, context: Context) {
        if (isReinitializingTts) {
            Log.w(TAG, "TTS reinitialization already in progress. Skipping duplicate call.")
            return
        }

        // The same flag value goes out in a broadcast now and, reset to false, again in finally,
        // so listeners can track when a rebuild starts and ends.
        isReinitializingTts = true // Set flag at the start
        val intent = Intent("com.ttstools.voicepal.TTS_INITIALIZATION_FLAG")
        intent.putExtra("isReinitializingTts", isReinitializingTts)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

        // A standalone scope not tied to this activity's lifecycle, so destroying the activity
        // does not cancel the rebuild.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.i(TAG, "Reinitializing TTS with new model.")
                val voiceModelsDir = copyDataDir(context, "voice_models")
                Log.i(TAG, "Main.kt -- voiceModelsDir Directory: ${voiceModelsDir}")
                val espeakNgDir = copyDataDir(context, "espeak-ng-data")
                Log.i(TAG, "Main.kt -- espeak-ng-data Directory: ${espeakNgDir}")
                val modelBasePath = context.getExternalFilesDir(null).toString()
                val modelDirPath = "$modelBasePath/$modelDir"

                // Initialize model paths and settings
                var acousticModelName = ""
                var voices = ""

                // Only the last path segment is tested, e.g. "voice_models/kokoro-x" gives
                // "kokoro-x" and so uses voices.bin.
                if (modelDir.substringAfterLast("/").startsWith("kokoro", ignoreCase = true)) {
                    voices = "voices.bin"
                }

                // Relative data directories are resolved against the external files directory
                val dataDirPath = if (!dataDir.startsWith("/")) {
                    "$modelBasePath/$dataDir"
                } else {
                    dataDir
                }

                val config = synchronized(lock) {
                    getOfflineTtsConfig(
                        modelDir = modelDirPath,
                        modelName = modelName,
                        acousticModelName = acousticModelName,
                        vocoder = "",
                        voices = voices,
                        lexicon = "",
                        dataDir = dataDirPath,
                        dictDir = "",
                        ruleFsts = "",
                        ruleFars = "",
                    )
                }
                // Replaces the engine reference; synthesizeToWav calls after this assignment use
                // the new model.
                tts = OfflineTts(null, config)
                isTtsInitialized = true // 초기화 완료

                Log.i(TAG, "TTS reinitialization completed successfully.")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to reinitialize TTS", e)
                // The next synthesizeToWav initializes again from the saved voice model
                isTtsInitialized = false
            } finally {
                // Runs after both success and failure, so a failed rebuild still allows the next
                // request.
                isReinitializingTts = false // Reset flag after completion

                val intent = Intent("com.ttstools.voicepal.TTS_INITIALIZATION_FLAG")
                intent.putExtra("isReinitializingTts", isReinitializingTts)
                Log.i(TAG, "Broadcasting isReinitializingTts: $isReinitializingTts")
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
        }
    }

    // Registers on the activity's own LocalBroadcastManager; onDestroy unregisters the same
    // receiver.
    private fun registerTtsBroadcastReceiver() {
        val intentFilter = IntentFilter("com.ttstools.voicepal.INITIALIZE_TTS")
        LocalBroadcastManager.getInstance(this).registerReceiver(ttsBroadcastReceiver, intentFilter)
        Log.i(TAG, "TTS BroadcastReceiver registered.")
    }

    private val ttsBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "onReceive called: ${System.currentTimeMillis()} | Action: ${intent?.action}")
            if (intent == null) return

            when (intent.action) {
                "com.ttstools.voicepal.INITIALIZE_TTS" -> {
                    val modelDir = intent.getStringExtra("modelDir")
                    val modelName = intent.getStringExtra("modelName")
                    val dataDir = intent.getStringExtra("dataDir")

                    Log.i(TAG, "Broadcast received: INITIALIZE_TTS")
                    Log.i(TAG, "  Model Directory: $modelDir")
                    Log.i(TAG, "  Model Name: $modelName")
                    Log.i(TAG, "  Data Directory: $dataDir")
                    // All three extras must be present; if any is missing, only an error is
                    // logged.
                    if (modelDir != null && modelName != null && dataDir != null) {
                        initTtsWithModel(modelDir, modelName, dataDir, context!!)
                    } else {
                        Log.e(TAG, "Incomplete data received in broadcast.")
                    }
                }
                else -> {
                    Log.w(TAG, "Unknown action received: ${intent.action}")
                }
            }
        }
    }

    // Receives whether synthesis produced and saved audio, plus the requested output path.
    interface SynthesisListener {
        fun onSynthesisComplete(success: Boolean, filePath: String)
    }

    // Runs synchronously on the caller's thread; speechRate and sid go straight to generate, and
    // only the initialization check is locked.
    fun synthesizeToWav(
        context: Context,
        text: String,
        outputPath: String,
        speechRate: Float = 1.0f,
        sid: Int = 0,
        listener: SynthesisListener? = null
    ) {
        try {
            synchronized(this) {
                if (!isTtsInitialized) {
                    // If initTts finds no saved model, tts stays unassigned and the generate call
                    // below throws, which is reported as failure.
                    initTts(context)
                }
            }

            val audio = tts.generate(text, sid, speechRate)
            // Short-circuits, so empty samples skip save and no file is written.
            val success = audio.samples.isNotEmpty() && audio.save(outputPath)

            if (success) {
                Log.d(TAG, "Audio synthesized and saved to: $outputPath")
            } else {
                Log.e(TAG, "Audio synthesis failed for text: $text")
            }

            // 콜백 호출
            listener?.onSynthesisComplete(success, outputPath)
        } catch (e: Exception) {
            Log.e(TAG, "Error during synthesis", e)
            // 예외 발생 시에도 콜백 호출
            listener?.onSynthesisComplete(false, outputPath)
        }
    }


    /**
     * 지정된 assets 디렉토리를 외부 파일 디렉토리로 복사합니다.
     *
     * @param context Android Context 객체
     * @param dataDir assets의 하위 디렉토리 이름
     * @return 복사된 디렉토리의 경로
     */
    private fun copyDataDir(context: Context, dataDir: String): String {
        Log.i(TAG, "Copying data directory: $dataDir")

        // dataDir에 해당하는 데이터를 assets에서 복사
        copyAssets(context, dataDir)
        val targetPath = "${context.getExternalFilesDir(null)}/$dataDir"
        val folder = File(targetPath)

        // 폴더가 제대로 복사되었는지 확인
        if (folder.exists()) {
            Log.i(TAG, "Main.kt -- Data directory copied successfully to $folder")
        } else {
            Log.e(TAG, "Main.kt -- Data directory copy failed: $folder not found")
        }

        return targetPath
    }


    // AssetManager.list returns an empty array for a plain file, so an empty listing is treated as
    // a file and a non-empty one as a folder to recurse into.
    private fun copyAssets(context: Context, path: String) {
        try {
            val assets = context.assets.list(path) ?: arrayOf()

            // 이미 복사된 파일은 복사하지 않음; an existing folder is still walked, so files a broken
            // copy left out are copied
            val folderPath = "${context.getExternalFilesDir(null)}/$path"
            val folder = File(folderPath)

            // E.g. an already copied file "voice_models/abc/model.onnx" lists empty and exists, so
            // it returns here without opening the asset.
            if (folder.exists() && assets.isEmpty()) {
                Log.d(TAG, "Assets already copied: $path")
                return
            }

            // An empty asset folder or missing path also lands here; copyFile then fails to open
            // it and logs the error.
            if (assets.isEmpty()) {
                // 파일일 경우
                copyFile(context, path)
            } else {
                // 디렉토리일 경우 재귀적으로 복사
                folder.mkdirs()
                for (asset in assets) {
                    copyAssets(context, "$path/$asset")
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "Failed to copy assets: $path", e)
        }
    }


    private fun copyFile(context: Context, filename: String) {
        try {
            // 외부 저장소 경로 생성
            val outPath = "${context.getExternalFilesDir(null)}/$filename"
            val outFile = File(outPath)

            // 이미 파일이 존재하는 경우 스킵
            if (outFile.exists()) {
                Log.d(TAG, "File already exists: $filename")
                return
            }

            // assets에서 외부 저장소로 파일 복사; written under a temporary name and renamed when
            // complete, so an interrupted copy never leaves a truncated file under the real name
            val partFile = File("$outPath.part")
            context.assets.open(filename).use { inputStream ->
                FileOutputStream(partFile).use { outputStream ->
                    val buffer = ByteArray(1024)
                    var bytesRead: Int
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                    }
                }
            }
            // renameTo reports failure by returning false; the IOException thrown here is caught
            // below and only logged.
            if (!partFile.renameTo(outFile)) {
                throw IOException("Failed to rename ${partFile.name} to ${outFile.name}")
            }

            Log.i(TAG, "Copied file: $filename to $outPath")
        } catch (ex: Exception) {
            Log.e(TAG, "Failed to copy file: $filename", ex)
        }
    }

    // Frees the native engine under the same lock as initialization, so it cannot run while
    // initTts or the check in synthesizeToWav holds the lock.
    fun stopAndReleaseTts() {
        synchronized(this) {
            if (::tts.isInitialized) {
                try {
                    Log.i(TAG, "Stopping and releasing TTS.")
                    tts.free()
                } catch (e: Exception) {
                    Log.e(TAG, "Error while stopping and releasing TTS", e)
                } finally {
                    // Cleared even when free throws, so the next synthesizeToWav builds a fresh
                    // engine.
                    isTtsInitialized = false
                    Log.i(TAG, "TTS released successfully.")
                }
            } else {
                Log.i(TAG, "TTS is not initialized. Nothing to release.")
            }
        }
    }



    fun stopAndCloseActivity() {
        // Releases the engine before finishing, so it is freed before the activity closes.
        stopAndReleaseTts()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration done in initTts so the receiver stops receiving INITIALIZE_TTS
        // once the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ttsBroadcastReceiver)
    }

}
