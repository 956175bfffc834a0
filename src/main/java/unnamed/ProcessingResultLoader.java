/*
 * On invoke, runs ResultInfo.applyLastResult and turns the outcome into StatedData: OK with the
 * returned event, or ERROR with the caught Throwable and null data. Nothing is thrown out of
 * invoke.
 */
package unnamed;

import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.livedata.StatedData;
import com.velvador.photostudio.models.ResultInfo;

import kotlin.jvm.functions.Function0;

/** Applies the last processing result and wraps the outcome in {@link StatedData}. */
public final class ProcessingResultLoader implements Function0<StatedData<ProcessingResultEvent>> {

    public final ResultInfo resultInfo;

    public ProcessingResultLoader(ResultInfo resultInfo) {
        this.resultInfo = resultInfo;
    }

    @Override
    public final StatedData<ProcessingResultEvent> invoke() {
        ResultInfo resultInfo = this.resultInfo;

        ProcessingResultEvent data;
        StatedData<ProcessingResultEvent> event;
        try {
            data = resultInfo.applyLastResult();
            event = new StatedData<>(StatedData.State.OK, data, null, null, null);
        } catch (Throwable e) {
            // Because the catch takes Throwable, errors such as OutOfMemoryError also end up as an
            // ERROR state instead of propagating.
            event = new StatedData<>(StatedData.State.ERROR, null, e, null, null);
        }
        return event;
    }
}
