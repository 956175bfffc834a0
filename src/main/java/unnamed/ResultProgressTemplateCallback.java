package unnamed;

import com.velvador.photostudio.fragments.ResultProgressFragment;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.KtUtils;

import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

public final class ResultProgressTemplateCallback implements KtUtils.OnPostExecute {
    public final ResultProgressFragment fragment;

    public ResultProgressTemplateCallback(ResultProgressFragment proxy) {
        fragment = proxy;
    }

    @Override
    public final void onResult(Object o) {
        List<TemplateModel> models = (List<TemplateModel>) o;
        ResultProgressFragment proxy = fragment;

        if (models != null) {
            boolean added = false;
            for (TemplateModel model : models) {
                // A template is queued only if it is neither on screen nor already queued, so
                // duplicates within one result are dropped too.
                if (model != proxy.leftTemplate && model != proxy.rightTemplate
                        && !proxy.pendingTemplates.contains(model)) {
                    proxy.pendingTemplates.add(model);
                    added = true;
                }
            }

            // Only new templates can fill a missing pair; without any, asking again would only
            // repeat the same load.
            if (added && !UtilsCommon.isFragmentDead(proxy)) {
                proxy.showNextPair();
            }
        }
    }
}
