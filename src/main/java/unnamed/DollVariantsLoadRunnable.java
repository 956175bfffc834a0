package unnamed;

import com.velvador.photostudio.doll.DollProcessor;
import com.velvador.photostudio.doll.DollResourcesState;
import com.velvador.photostudio.doll.DollViewModel;
import com.velvador.photostudio.models.config.Settings;

import java.io.InterruptedIOException;

/**
 * Makes the previews of a style's variants that are not cached yet, then publishes all the
 * style's variants to the variant chooser. An interrupt (a newer load) ends it quietly.
 */
public final class DollVariantsLoadRunnable implements Runnable {
    public final DollViewModel viewModel;
    public final Settings.Doll.Style style;

    public DollVariantsLoadRunnable(DollViewModel viewModel, Settings.Doll.Style style) {
        this.viewModel = viewModel;
        this.style = style;
    }

    @Override
    public void run() {
        try {
            DollProcessor.processTemplateCombos(viewModel.appContext, viewModel.cropModels,
                    DollProcessor.collectPreviewComboIds(style, viewModel.styleCache), viewModel.styleCache, null);
            viewModel.variantListState.postValue(
                    DollResourcesState.success(DollProcessor.createVariantResources(style, viewModel.styleCache)));
        } catch (InterruptedException | InterruptedIOException ignored) {
            // A newer load replaced this one.
        } catch (Throwable e) {
            e.printStackTrace();
            viewModel.variantListState.postValue(DollResourcesState.error(e));
        }
    }
}
