/*
 * Builds the doll style list and the layout as a Runnable and posts both, plus an overall state,
 * into the view model's LiveData. run first gathers combo ids from the styles, the selected
 * variant map and the style cache. When there are any combos, they are processed into the shared
 * style cache before the style resources are created. The layout is then processed with the same
 * cache and the view model's layout cache. An interruption ends the run without posting anything,
 * while any other failure is posted as error states; after posting, the view model processes
 * missing layouts.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

import com.velvador.photostudio.doll.DollProcessor;
import com.velvador.photostudio.doll.DollResourcesState;
import com.velvador.photostudio.doll.DollStyleResources;
import com.velvador.photostudio.doll.DollViewModel;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DollResourcesLoader implements Runnable {

    @NonNull
    public final DollViewModel viewModel;
    @NonNull
    public final Settings.Doll.Layout layout;

    public DollResourcesLoader(@NonNull DollViewModel viewModel, @NonNull Settings.Doll.Layout layout) {
        this.viewModel = viewModel;
        this.layout = layout;
    }

    @Override
    public void run() {
        final DollViewModel viewModel = this.viewModel;
        final Settings.Doll.Layout layout = this.layout;

        DollResourcesState dollStateStyles;
        DollResourcesState dollStateLayout;
        try {
            // Combo ids are collected here only to choose a branch. processStylesAndCombos
            // collects them again itself before it processes them.
            final Set<Integer> combos =
                    DollProcessor.collectComboIds(viewModel.styles, viewModel.selectedVariantMap, viewModel.styleCache);
            // With no combos, style resources are built straight from the cache. Otherwise the
            // combos are processed first, so createStyleResources sees their results in
            // styleCache.
            final ArrayList<DollStyleResources> dollStyles = UtilsCommon.isEmpty(combos)
                    ? DollProcessor.createStyleResources(
                    viewModel.styles, viewModel.selectedVariantMap, viewModel.styleCache)
                    : DollResourcesLoader.processStylesAndCombos(viewModel);

            dollStateStyles = DollResourcesState.success(dollStyles);
            // Runs only after the style step succeeds. If layout processing throws, the catch
            // below overwrites both states with the same error, so a successful style list is not
            // posted.
            dollStateLayout = DollResourcesState.success(DollProcessor.processLayout(
                    viewModel.appContext,
                    viewModel.cropModels,
                    viewModel.selectedVariant,
                    layout,
                    viewModel.styleCache,
                    viewModel.getLayoutCache(),
                    null
            ));
        } catch (InterruptedException | InterruptedIOException ignored) {
            // An interruption returns without posting any state, preloading a preview or
            // processing missing layouts, so observers keep their previous values.
            return;
        } catch (Throwable e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();

            // Both states carry the same Throwable, so style observers and layout observers each
            // see the failure.
            dollStateStyles = DollResourcesState.error(e);
            dollStateLayout = DollResourcesState.error(e);
        }

        // Reached on both the success path and the error path.
        final Settings.Doll.Style selectedStyle = viewModel.getSelectedStyle();
        selectedStyle.preloadLayoutPreview(viewModel.appContext);

        viewModel.styleListState.postValue(dollStateStyles);
        viewModel.layoutState.postValue(dollStateLayout);
        // The catch sets both states together, so checking only the style status gives ERROR
        // exactly when any step above threw.
        viewModel.state.postValue(dollStateStyles.status == DollResourcesState.Status.ERROR
                ? DollViewModel.State.ERROR : DollViewModel.State.OK);

        // Called last, after all three values have been posted.
        viewModel.processMissingLayouts();
    }

    /**
     * Processes template combos into styleCache, which is shared with the view model, then builds
     * the style resources from that cache. Whatever DollProcessor throws propagates to run.
     */
    @NonNull
    private static ArrayList<DollStyleResources> processStylesAndCombos(@NonNull DollViewModel viewModel)
            throws Throwable {
        final Context context = viewModel.appContext;
        final List<Settings.Doll.Style> styles = viewModel.styles;
        final ConcurrentHashMap<Integer, Integer> selectedVariantMap = viewModel.selectedVariantMap;
        final CropNRotateModel[] cropModels = viewModel.cropModels;
        final ConcurrentHashMap<Integer, ProcessingResultEvent> styleCache = viewModel.styleCache;

        final Set<Integer> combos = DollProcessor.collectComboIds(styles, selectedVariantMap, styleCache);
        if (!UtilsCommon.isEmpty(combos)) {
            DollProcessor.processTemplateCombos(context, cropModels, combos, styleCache, null);
        }

        return DollProcessor.createStyleResources(styles, selectedVariantMap, styleCache);
    }
}
