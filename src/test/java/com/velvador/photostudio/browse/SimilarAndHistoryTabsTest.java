package com.velvador.photostudio.browse;

import static com.velvador.photostudio.activities.PhotoJobs.await;
import static com.velvador.photostudio.browse.BrowseTest.awaitIntent;
import static com.velvador.photostudio.browse.BrowseTest.awaitStarted;
import static com.velvador.photostudio.browse.BrowseTest.find;
import static com.velvador.photostudio.browse.BrowseTest.openFromDrawer;
import static com.velvador.photostudio.browse.BrowseTest.startMain;
import static com.velvador.photostudio.browse.BrowseTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.activities.SimilarResultActivity;
import com.velvador.photostudio.adapters.groups.PhotoChooserImageAdapter;
import com.velvador.photostudio.adapters.groups.TypedContentAdapter;
import com.velvador.photostudio.fragments.PhotoChooserImageFragment;
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.photostudio.fragments.SimilarFragment;
import com.velvador.photostudio.fragments.SimilarResultFragment;
import com.velvador.photostudio.models.DocModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.TypedContent;
import com.velvador.photostudio.utils.network.StandInServerRule;
import com.velvador.photostudiopro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/**
 * The similar and history tabs, which the stand-in's config puts in the main screen's drawer,
 * opened as a user taps them there, on a photo that the test puts in the media store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class, qualifiers = "w360dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimilarAndHistoryTabsTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private static final int ORANGE = 0xFFF08020;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        PhotoJobs.installMediaStore();
        PhotoJobs.putPhoto(app, "orange.png", 64, 48, ORANGE, ORANGE, ORANGE, ORANGE);
        // A device that has been up a while: the screens lock navigation for 5 s after a launch.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    }

    private static void pickTheOnlyPhoto(PhotoChooserPagerFragment pager) throws Exception {
        PhotoChooserImageFragment gallery = PhotoJobs.gallery(pager);
        PhotoJobs.idleUntil("the photo in the gallery", () -> gallery.groupAdapter != null
                && PhotoJobs.items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserImageAdapter.class).size() == 1);
        PhotoJobs.items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserImageAdapter.class).get(0).performClick();
    }

    /**
     * The similar tab's gallery pick goes through crop (behind the licence check) to the similar
     * results: the stand-in's docs, the one whose photo's colours are nearest the picked photo's
     * first (an orange photo finds the sunset before the newer, grey-blue mountain).
     */
    @Test
    public void theSimilarTabFindsTheDocsNearestThePickedPhoto() throws Exception {
        Activity tab = openFromDrawer(startMain(), "Similar", "MainTabActivity");
        PhotoJobs.screenshot(tab, "similar_tab");
        SimilarFragment similar = (SimilarFragment) ((FragmentActivity) tab).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        PhotoChooserPagerFragment pager = (PhotoChooserPagerFragment) similar.getChildFragmentManager().findFragmentByTag(PhotoChooserPagerFragment.TAG);
        pickTheOnlyPhoto(pager);
        Intent crop = PhotoJobs.startedBy(tab);
        assertEquals(SimilarFragment.similarModel.id, ((TemplateModel) crop.getParcelableExtra(TemplateModel.EXTRA)).id);

        SimilarResultActivity results = (SimilarResultActivity) PhotoJobs.openResult(crop);
        SimilarResultFragment shown = (SimilarResultFragment) results.getSupportFragmentManager().findFragmentByTag(SimilarResultFragment.logTag);
        PhotoJobs.idleUntil("the similar docs' pictures", () -> shown.recyclerView.getChildCount() == 2
                && ((TypedContentAdapter.FxDocItemHolder) shown.recyclerView.getChildViewHolder(shown.recyclerView.getChildAt(0))).enabled
                && ((TypedContentAdapter.FxDocItemHolder) shown.recyclerView.getChildViewHolder(shown.recyclerView.getChildAt(1))).enabled);
        // The host draws no frames between shots, so the list's fade-in would stay at its first.
        shown.recyclerView.setLayoutAnimation(null);
        PhotoJobs.screenshot(results, "similar_results");
        List<TypedContent> docs = shown.resultEvent.similarContents;
        assertEquals(2, docs.size());
        assertEquals("#sample Negative", ((DocModel) docs.get(0)).doc.description);
        assertEquals("#sample Night sky", ((DocModel) docs.get(1)).doc.description);
    }

    /**
     * After the user has opened two effects from the main screen and processed a photo with each,
     * the history tab lists both, and a tap on one opens the photo chooser with that effect.
     */
    @Test
    public void historyListsTheTwoProcessedEffectsAndATapOpensOne() throws Exception {
        MainActivity main = startMain();
        for (String effect : new String[] {"Negative", "Night sky"}) {
            await("the effect's cell", () -> find(main.findViewById(R.id.content_frame), effect) != null);
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
            tap(main.findViewById(R.id.content_frame), effect);
            NewPhotoChooserActivity chooser = (NewPhotoChooserActivity) awaitStarted(main, "PhotoChooserActivity");
            PhotoJobs.idleUntil("the gallery pager", () -> chooser.findPagerFragment() != null
                    && chooser.findPagerFragment().getPageAdapter() != null);
            pickTheOnlyPhoto(chooser.findPagerFragment());
            PhotoJobs.processToResult(PhotoJobs.startedBy(chooser), 0xFF000000 | ~ORANGE);
        }

        Activity history = openFromDrawer(main, "History", "MainTabActivity");
        View list = history.findViewById(R.id.content_frame);
        await("the two effects", () -> find(list, "Negative") != null && find(list, "Night sky") != null);
        assertFalse(history.findViewById(R.id.empty).isShown());
        PhotoJobs.screenshot(history, "history_tab");
        tap(list, "Night sky");
        Intent chooser = awaitIntent(history, "PhotoChooserActivity");
        assertEquals(102, ((TemplateModel) chooser.getParcelableExtra(TemplateModel.EXTRA)).id);
    }
}
