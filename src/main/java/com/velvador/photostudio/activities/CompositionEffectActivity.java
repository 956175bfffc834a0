/*
 * Lists compositions made with one template's effect. The template arrives in the Intent and is
 * kept across recreation as saved state. Its id is handed to a FeedFragment of type EFFECT.
 */
package com.velvador.photostudio.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvador.photostudio.activities.portrait.CompositionEffectActivityPortrait;
import com.velvador.photostudio.fragments.FeedFragment;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudiopro.R;

import icepick.State;

public class CompositionEffectActivity extends ToolbarActivity {

    @State
    public TemplateModel mTemplateModel;

    public static Intent createIntent(Context context, TemplateModel templateModel) {
        final Intent intent = new Intent(context,
                Utils.shouldHoldPortrait(context)
                        ? CompositionEffectActivityPortrait.class
                        : CompositionEffectActivity.class);

        // The key "template" must match the one read in onCreate.
        intent.putExtra("template", templateModel);

        return intent;
    }

    @Override
    public void updateTitle() {
        showIconButton(R.drawable.ic_back);
        setToolbarTitle(R.string.mixes_combos_with_effect);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentBackgroundColor(R.attr.mainBgColor);

        Intent intent = getIntent();

        // The Intent is read only on first creation. After recreation, mTemplateModel already
        // holds the restored value.
        if (savedInstanceState == null) {
            mTemplateModel = intent.getParcelableExtra("template");
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The feed is added only when no fragment with its tag exists, so a restored feed is
        // reused.
        if (fragmentManager.findFragmentByTag(FeedFragment.TAG) == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // A null template would throw here. The id is set both on the fragment field and in
            // its arguments under "extra_legacy_id".
            long id = mTemplateModel.id;
            FeedFragment fragment = FeedFragment.newInstance(FeedFragment.FeedType.EFFECT, null);
            fragment.templateId = id;
            // The arguments come from FeedFragment.newInstance and are extended in place before
            // being set back.
            Bundle arguments = fragment.getArguments();
            arguments.putLong("extra_legacy_id", id);
            fragment.setArguments(arguments);
            transaction.replace(R.id.content_frame, fragment, FeedFragment.TAG);
            transaction.commit();
        }

        // This runs on every onCreate, so a recreation logs the list again, using the template's
        // legacyId.
        AnalyticsEvent.logCompositionList(this, FeedFragment.FeedType.EFFECT, mTemplateModel.legacyId);
    }
}
