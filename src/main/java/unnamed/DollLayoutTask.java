/*
 * Builds the resources for one doll layout and publishes the outcome to the view model's
 * layoutState, wrapping any thrown error as an error state. Interruption ends the task silently
 * with nothing posted. The result is posted, and missing layouts processed, only if this layout is
 * still the selected one, so a task for an earlier selection cannot overwrite the current state.
 */
package unnamed;

import com.velvador.photostudio.doll.DollProcessor;
import com.velvador.photostudio.doll.DollResourcesState;
import com.velvador.photostudio.doll.DollViewModel;
import com.velvador.photostudio.models.config.Settings;

import java.io.InterruptedIOException;
import java.util.Objects;

public final class DollLayoutTask implements Runnable {
    public final DollViewModel viewModel;
    public final Settings.Doll.Layout layout;

    public DollLayoutTask(DollViewModel viewModel, Settings.Doll.Layout layout) {
        this.viewModel = viewModel;
        this.layout = layout;
    }

    @Override
    public final void run() {
        DollViewModel viewModel = this.viewModel;
        Settings.Doll.Layout layout = this.layout;
        Objects.requireNonNull(viewModel);
        DollResourcesState state;
        try {
            state = DollResourcesState.success(DollProcessor.processLayout(viewModel.appContext, viewModel.cropModels,
                    viewModel.selectedVariant, layout, viewModel.styleCache, viewModel.getLayoutCache(), null));
        } catch (InterruptedException | InterruptedIOException e) {
            // Interruption is treated as cancellation: no error state is posted and the style
            // preview is not preloaded.
            return;
        } catch (Throwable e) {
            e.printStackTrace();
            state = DollResourcesState.error(e);
        }
        // Runs after both success and error, even when the layout has since been deselected.
        viewModel.getSelectedStyle().preloadLayoutPreview(viewModel.appContext);
        // Publish only if the layout is still the selected one
        if (viewModel.getSelectedLayout() == layout) {
            // postValue may be called from any thread; observers receive the value on the main
            // thread.
            viewModel.layoutState.postValue(state);
            viewModel.processMissingLayouts();
        }
    }
}
