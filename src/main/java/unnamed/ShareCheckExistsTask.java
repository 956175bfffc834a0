package unnamed;

import com.velvador.photostudio.utils.web.WebShareProcessor;

import java.io.File;

import kotlin.jvm.functions.Function0;

/** Background check before a web share: true when the downloaded result file is still there. */
public final class ShareCheckExistsTask implements Function0<Boolean> {
    public final WebShareProcessor processor;

    public ShareCheckExistsTask(WebShareProcessor processor) {
        this.processor = processor;
    }

    @Override
    public Boolean invoke() {
        File file = processor.remoteResultFile;
        return file != null && file.isFile();
    }
}
