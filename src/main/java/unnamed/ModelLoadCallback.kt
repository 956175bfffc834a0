/*
 * Runs when a model file finishes downloading and turns it into a Model. The file is parsed into
 * named float tensors and their names are rewritten through Model.b. Then, for each handler in
 * slaves, a rule file is handed to ModelDownloadCallback along with that Model. If any step fails,
 * loading stops without notifying any handler. CrashShieldHandler skips work for classes it flags
 * as crashing and receives the Throwables those steps raise.
 */
package unnamed

import com.facebook.appevents.internal.FileDownloadTask
import com.facebook.appevents.ml.MTensor
import com.facebook.appevents.ml.Model
import com.facebook.appevents.ml.ModelManager
import com.facebook.appevents.ml.Utils
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import org.json.JSONObject

class ModelLoadCallback(
    val slaves: List<ModelManager.TaskHandler>
) : FileDownloadTask.Callback {
    override fun onComplete(file: File) {
        var model: Model? = null
        val weights = loadWeights(file)
        if (weights != null) {
            val renamedWeights = HashMap<String, MTensor>()
            // The rename map is null when Model is flagged as crashing or when reading Model.b
            // throws.
            val renameRules: Map<String, String>? = if (CrashShieldHandler.isObjectCrashing(Model::class.java)) {
                null
            } else {
                try {
                    Model.b
                } catch (e: Throwable) {
                    CrashShieldHandler.handleThrowable(e, Model::class.java)
                    null
                }
            }
            var success = true
            for ((key, value) in weights) {
                var rule = key
                // Keys missing from the map keep their name. A key mapped to null aborts the whole
                // load, so no Model is built. If two keys end up with the same name, only one
                // tensor is kept.
                if (renameRules!!.containsKey(key)) {
                    val renameRule = renameRules[key]
                    if (renameRule == null) {
                        success = false
                        break
                    }
                    rule = renameRule
                }
                renamedWeights[rule] = value
            }
            if (success) {
                // An exception from the Model constructor ends the load silently.
                model = try {
                    Model(renamedWeights)
                } catch (e: Exception) {
                    null
                }
                if (model != null) {
                    for (handler in slaves) {

                        val version = handler.d
                        val useCase = handler.a
                        val assetUri = handler.c
                        // For example, a = X and d = 2 gives the file name X_2_rule in the ML
                        // directory.
                        val ruleUri = "${useCase}_${version}_rule"
                        val downloadTask = ModelDownloadCallback(
                            handler,
                            model!!
                        )
                        val ruleFile = File(Utils.getMlDir(), ruleUri)
                        // An existing rule file, or a handler with no URI, goes straight to
                        // ModelDownloadCallback. Otherwise the file is downloaded first, with the
                        // same callback.
                        if (assetUri == null || ruleFile.exists()) {
                            downloadTask.onComplete(ruleFile)
                        } else {
                            FileDownloadTask(
                                assetUri,
                                ruleFile,
                                downloadTask
                            ).execute()
                        }
                    }
                }
            }
        }
    }
    private fun loadWeights(file: File): HashMap<String, MTensor>? {
        if (CrashShieldHandler.isObjectCrashing(Utils::class.java)) {
            return null
        }
        try {
            try {
                val fis = FileInputStream(file)
                val size = fis.available()
                val dis = DataInputStream(fis)
                val buffer = ByteArray(size)
                dis.readFully(buffer)
                dis.close()
                var pos = 0
                // The file holds a 4-byte little-endian header length, then that many bytes of
                // JSON mapping names to shape arrays, then raw little-endian floats. Any length
                // check that fails returns null.
                if (size - pos < 4) {
                    return null
                }
                val buf = ByteBuffer.wrap(buffer, pos, 4)
                buf.order(ByteOrder.LITTLE_ENDIAN)
                val jsonSize = buf.int
                pos += 4
                if (size - pos < jsonSize) {
                    return null
                }
                val jsonStr = String(buffer, pos, jsonSize)
                val json = JSONObject(jsonStr)
                pos += jsonSize

                val keys = json.names()
                val numKeys = keys.length()
                val sortedKeys = Array<String>(numKeys) { i -> keys.getString(i) }

                // Tensors are read in sorted key order, so the file must store them in that order.
                if (numKeys > 1) {
                    Arrays.sort(sortedKeys)
                }

                val weights = HashMap<String, MTensor>()
                for (key in sortedKeys) {
                    val shapeJson = json.getJSONArray(key)
                    val total = shapeJson.length()

                    val shape = IntArray(total) { shapeJson.getInt(it) }

                    // For example, shape [2, 3] gives 6 floats, which is 24 bytes. An empty shape
                    // folds to 1 float.
                    val shapeSize = shape.fold(1) { n, s -> n * s }
                    val tensorSize = shapeSize * 4
                    // A tensor running past the end returns null. Bytes left after the last tensor
                    // are ignored.
                    if (size - pos < tensorSize) {
                        return null
                    }

                    val tensorBuffer = ByteBuffer.wrap(buffer, pos, tensorSize)
                    tensorBuffer.order(ByteOrder.LITTLE_ENDIAN)
                    val data = MTensor(shape)
                    tensorBuffer.asFloatBuffer().get(data.data, 0, shapeSize)
                    weights[key] = data

                    pos += tensorSize
                }

                return weights
            } catch (ex: Exception) {
                return null
            }
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, Utils::class.java)
            return null
        }
    }
}
