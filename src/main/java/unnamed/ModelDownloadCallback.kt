/*
 * When the file download completes, stores the model and the downloaded file on the task handler
 * as g and f, then runs its h if present.
 */
package unnamed

import com.facebook.appevents.internal.FileDownloadTask
import com.facebook.appevents.ml.Model
import com.facebook.appevents.ml.ModelManager
import java.io.File

class ModelDownloadCallback(
    private val taskHandler: ModelManager.TaskHandler,
    private val model: Model
) : FileDownloadTask.Callback {
    override fun onComplete(file: File) {
        taskHandler.g = model
        taskHandler.f = file
        taskHandler.h?.run()
    }
}
