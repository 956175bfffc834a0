package unnamed;

import com.velvador.photostudio.fragments.ResultProgressFragment;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.KtUtils;

import java.util.List;

public final class ResultProgressTemplateCallback implements KtUtils.OnPostExecute {
    public final ResultProgressFragment fragment;

    public ResultProgressTemplateCallback(ResultProgressFragment proxy) {
        fragment = proxy;
    }

    @Override
    public final void onPostExecute(Object o) {
        List<TemplateModel> models = (List<TemplateModel>) o;
        ResultProgressFragment proxy = fragment;

        if (models != null) {
            for (TemplateModel model : models) {
                // A template is queued only if it is neither used nor already queued, so
                // duplicates within one result are dropped too.
                if (!proxy.usedTemplates.contains(model) && !proxy.queuedTemplates.contains(model)) {
                    proxy.queuedTemplates.add(model);
                }
            }

            // Runs once per non-null result, even when nothing new was queued.
            proxy.refreshTemplates();
        }
    }
}
