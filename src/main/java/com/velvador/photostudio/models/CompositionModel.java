/*
 * Holds a multi-step composition: an ordered list of CompositionStep template steps, optional text
 * steps kept as Bundles, and the social data shown with it, such as author, likes, bookmarks,
 * comments, share links and a description whose '#' tags are parsed on demand. An instance is
 * built in one of four ways: from a CompositionAPI.Doc (the main constructor), from a raw list of
 * steps through create (which first wraps them in a temporary Doc), as a field copy of another
 * instance, or from a Parcel. Step-level questions such as step ids, web processing, variant
 * selection and maximum photos are answered by scanning templateModels in order. writeToParcel and
 * the Parcel constructor must keep exactly the same field order.
 */
package com.velvador.photostudio.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.fragments.ResultWebProcessingFragment;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.hashtaghelper.HashTagHelper;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class CompositionModel extends TemplateModel {

    /**
     * Default for noAdPosition, used by the two shorter constructors.
     */
    public static final int UNKNOWN_NO_AD_POSITION = -1;

    /**
     * Ordered steps of the composition; the Doc constructor throws when the Doc has none, so every
     * instance built from a Doc has at least one step.
     */
    public final ArrayList<CompositionStep> templateModels;
    /**
     * Text steps as Bundles; hasTextModels guards them before CompositionModelToDoc appends them
     * as text steps.
     */
    public final ArrayList<Bundle> textModels;
    public int likes;
    public boolean meLiked;
    public boolean meOwner;
    public boolean meBookmarked;
    /**
     * Author id, or -1 when the Doc had no valid user; isUserValid treats any value not above 0 as
     * no author.
     */
    public final int userUid;
    public final String userName;
    public final String userProfilePicture;
    public final String userShareUrl;
    public final String docShareUrl;
    public final String childrenUrl;
    public String description;
    public int amountChildren;
    public int amountComments;
    public final CompositionAPI.SocialItem userSocialItem;
    public final boolean userCommunityEffects;
    /**
     * Never set by the constructors from a Doc, so it starts false; it is still copied and
     * parceled like the other fields.
     */
    public boolean outdated;
    public final String source;
    public final String tag;
    /**
     * Passed in by the caller rather than read from the Doc; UNKNOWN_NO_AD_POSITION when not
     * known.
     */
    public final int noAdPosition;
    public final String resultVideoUrl;
    public final boolean isCelebMode;
    public final String celebModeQuery;
    /**
     * Lazy cache for getDescriptionTags, cleared by setDescription; it is neither parceled nor
     * copied, so each new instance rebuilds it on first use. Assigning description directly leaves
     * this cache unchanged.
     */
    private ArrayList<CompositionAPI.Tag> descriptionTags;

    /**
     * Uses no tag, UNKNOWN_NO_AD_POSITION, and celeb mode off.
     */
    public CompositionModel(Context context, CompositionAPI.Doc doc,
                            String source) {
        this(context, doc, source, null, UNKNOWN_NO_AD_POSITION);
    }

    public CompositionModel(Context context, CompositionAPI.Doc doc,
                            String source, String tag, int noAdPosition) {
        // Same as the main constructor with celeb mode off and no celeb query.
        this(context, doc, source, tag, noAdPosition, false, null);
    }

    public CompositionModel(Context context, CompositionAPI.Doc doc,
                            String source, String tag, int noAdPosition,
                            boolean isCelebMode, String celebModeQuery) {
        // Maps the Doc onto the TemplateModel base; when contentPreview is missing, the original
        // url becomes null and the original aspect becomes 1.0.
        super(doc.id, doc.getName(context), doc.faceDetection,
                doc.getMaxPhotosChoose(),
                doc.getNonFixedContentInfo().asp,
                doc.animated, doc.isPro, doc.resultUrl, Long.toString(doc.id),
                0, doc.resultType, false, doc.tutorial, doc.lowestVersion, doc.getNonFixedContentInfo().iws,
                doc.contentPreview != null ? doc.contentPreview.url : null,
                doc.contentPreview != null ? doc.contentPreview.getOriginalAspect() : 1.0F,
                doc.resultUrl, doc.getResultAspect(),
                doc.resultPreviewVideoUrl,
                null,
                1.0F,
                null,
                false,
                new TemplateFlags(
                        doc.hairDetection,
                        doc.figureDetection,
                        doc.clothesDetection,
                        doc.animalDetection,
                        doc.catDetection,
                        doc.dogDetection,
                        doc.hasSound,
                        doc.isSkyChanger,
                        doc.backgroundReplacement,
                        doc.embeddedWatermark,
                        doc.isUn,
                        false,
                        doc.neuroPortrait,
                        false,
                        doc.variants,
                        doc.disablePostprocessing,
                        doc.disableConstructor,
                        doc.hideMask,
                        false,
                        false,
                        doc.getNonFixedContentInfo().isOrigAsp
                ), null);
        // The check can only come after super, which Java requires to run first; callers get an
        // IllegalArgumentException instead of a model with no steps.
        if (!doc.hasTemplateModels()){
            throw new IllegalArgumentException("Empty doc.templateModels");
        }
        this.source = source;
        this.tag = tag;
        // A new list, so later changes to the Doc's list do not reach this model, though the step
        // objects themselves are shared.
        templateModels = new ArrayList<>(doc.getTemplateModels());
        textModels = doc.getTextModels(context);
        resultVideoUrl = doc.resultVideoUrl;

        likes = doc.likes;
        meLiked = doc.isMeLiked();
        meOwner = doc.isMeOwner();
        meBookmarked = doc.isMeBookmarked();
        // Every author field depends on isUserValid; without a valid user they fall back to null,
        // false or -1.
        userName = doc.isUserValid() ? doc.user.getShortPrintName() : null;
        userProfilePicture = doc.isUserValid() ? doc.user.profilePicture : null;
        userShareUrl = doc.isUserValid() ? doc.user.shareUrl : null;
        userSocialItem = doc.isUserValid() ? doc.user.getValidSocialItem() : null;
        userCommunityEffects = doc.isUserValid() && doc.user.communityEffects;
        userUid = doc.isUserValid() ? doc.user.uid : -1;
        docShareUrl = doc.shareUrl;
        childrenUrl = doc.childrenUrl;
        description = doc.description;
        amountChildren = doc.amountChildren;
        amountComments = doc.amountComments;

        this.noAdPosition = noAdPosition;
        this.isCelebMode = isCelebMode;
        this.celebModeQuery = celebModeQuery;
    }

    /**
     * Builds a temporary Doc around the given steps and passes it to the short constructor. Null
     * entries are skipped. Each kept step is joined at the count of steps kept so far, so indices
     * stay contiguous: for [A, null, B], A joins at 0 and B at 1. Returns null instead of throwing
     * when no non-null step remains.
     */
    public static CompositionModel create(Context context, int compositionId, ArrayList<CompositionStep> srcTemplateModels, String source) {
        CompositionAPI.Doc doc = new CompositionAPI.Doc();
        doc.id = compositionId;

        final ArrayList<CompositionStep> templateModels = new ArrayList<>();
        for (CompositionStep templateModel : srcTemplateModels) {
            if (templateModel == null) continue;
            doc.joinTemplate(templateModel, templateModels.size());
            // Result entries are swapped for the shared RESULT_STUB_MODEL, while other contents
            // are reused as the same objects.
            final ArrayList<CropNRotateModel> contents = new ArrayList<>(templateModel.contents.size());
            for (CropNRotateModel cropNRotateModelSrc : templateModel.contents) {
                if (cropNRotateModelSrc.isResult()) {
                    contents.add(CropNRotateModel.RESULT_STUB_MODEL);
                } else {
                    contents.add(cropNRotateModelSrc);
                }
            }
            final CompositionStep cs = new CompositionStep(templateModel, contents);
            // A new CompositionStep starts with an empty outOptions, so the source step's web data
            // must be copied across here or it is lost; CompositionModelToDoc later reads it back
            // from outOptions.
            ResultWebProcessingFragment.putWebData(cs.outOptions, ResultWebProcessingFragment.getWebData(templateModel.outOptions));
            templateModels.add(cs);
        }
        if (UtilsCommon.isEmpty(templateModels)) return null;
        doc.setTemplateModels(templateModels);
        return new CompositionModel(context, doc, source);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The loader is passed only to
     * super, while the lists and the social item use their own element classes' loaders.
     */
    private CompositionModel(Parcel in, ClassLoader loader) {
        super(in, loader);
        templateModels = UtilsCommon.readArrayList(in, CompositionStep.class.getClassLoader());
        textModels = UtilsCommon.readArrayList(in, Bundle.class.getClassLoader());
        likes = in.readInt();
        meLiked = UtilsCommon.readBoolean(in);
        meOwner = UtilsCommon.readBoolean(in);
        meBookmarked = UtilsCommon.readBoolean(in);
        userUid = in.readInt();
        userName = in.readString();
        userProfilePicture = in.readString();
        userShareUrl = in.readString();
        docShareUrl = in.readString();
        childrenUrl = in.readString();
        description = in.readString();
        amountChildren = in.readInt();
        amountComments = in.readInt();
        userSocialItem = in.readParcelable(CompositionAPI.SocialItem.class.getClassLoader());
        userCommunityEffects = UtilsCommon.readBoolean(in);
        outdated = UtilsCommon.readBoolean(in);
        source = in.readString();
        tag = in.readString();
        noAdPosition = in.readInt();
        resultVideoUrl = in.readString();
        isCelebMode = UtilsCommon.readBoolean(in);
        celebModeQuery = in.readString();
    }

    /**
     * sync data change's from src
     */
    public CompositionModel(CompositionModel src) {
        // Copies every field from src. templateModels, textModels and userSocialItem are the same
        // objects as in src, so a change to a step through either instance is seen by both.
        super(src.id, src.title, src.faceDetection, src.maxPhotos, src.aspects,
                src.animated, false, src.preview,
                src.legacyId, src.apiType,
                src.resultType, src.isNew, src.tutorial, src.version, src.iws,
                src.originalUrl, src.originalAspect, src.resultUrl, src.resultAspect,
                src.resultPreviewVideoUrl, src.thumbnailUrl, src.thumbnailAspect, src.processingUrl,
                src.isWebTabDefault, src.flags,
                src.extraParams);
        templateModels = src.templateModels;
        textModels = src.textModels;
        likes = src.likes;
        meLiked = src.meLiked;
        meOwner = src.meOwner;
        meBookmarked = src.meBookmarked;
        userUid = src.userUid;
        userName = src.userName;
        userProfilePicture = src.userProfilePicture;
        userShareUrl = src.userShareUrl;
        docShareUrl = src.docShareUrl;
        childrenUrl = src.childrenUrl;
        description = src.description;
        amountChildren = src.amountChildren;
        amountComments = src.amountComments;
        userSocialItem = src.userSocialItem;
        userCommunityEffects = src.userCommunityEffects;
        outdated = src.outdated;
        source = src.source;
        tag = src.tag;
        noAdPosition = src.noAdPosition;
        resultVideoUrl = src.resultVideoUrl;
        isCelebMode = src.isCelebMode;
        celebModeQuery = src.celebModeQuery;
    }

    /**
     * Linear scan that matches the step's id, not its list position.
     */
    @Override
    public boolean hasStepId(int stepId) {
        for (CompositionStep stepModel : templateModels) {
            if (stepModel.id == stepId) return true;
        }
        return false;
    }

    public boolean hasTextModels() {
        return !UtilsCommon.isEmpty(textModels);
    }

    /**
     * True only for a positive uid, so both the -1 fallback and 0 count as no author.
     */
    public boolean isUserValid() {
        return userUid > 0;
    }

    /**
     * True as soon as any one step contains web processing.
     */
    @Override
    public boolean containsWebProcessing() {
        for (TemplateModel templateModel : templateModels) {
            if (templateModel.containsWebProcessing()) return true;
        }
        return false;
    }

    /**
     * An index outside templateModels is silently ignored. The same stepIndex is passed on to the
     * chosen step's own setSelectedVariant.
     */
    @Override
    public void setSelectedVariant(int stepIndex, ProcessingVariantSelection selection) {
        if (!Utils.isValidListIndex(templateModels, stepIndex)) return;
        templateModels.get(stepIndex).setSelectedVariant(stepIndex, selection);
    }

    /**
     * With an author, the analytic id is the numeric id as text; otherwise the Doc helper builds
     * an anonymous name from the id.
     */
    @Override
    public String getAnalyticId() {
        return isUserValid() ? Long.toString(id) : CompositionAPI.Doc.createAnonAnalyticName(id);
    }

    /**
     * Celeb mode forces the IWS tab to be the default, whatever the base class says.
     */
    @Override
    public boolean isIWSTabDefault() {
        return super.isIWSTabDefault() || isCelebMode();
    }

    /**
     * In celeb mode only index 0 is replaced with "celebs"; every other index, and every index
     * outside celeb mode, comes from the base class.
     */
    @Override
    public String getIWS(int index) {
        return isCelebMode() && index == 0 ? "celebs" : super.getIWS(index);
    }

    private boolean isCelebMode() {
        return isCelebMode;
    }

    @Override
    public String getCelebModeQuery() {
        return celebModeQuery;
    }

    /**
     * Clears the cache before storing the text, so the next getDescriptionTags call parses the new
     * description.
     */
    public void setDescription(String description) {
        descriptionTags = null;
        this.description = description;
    }

    /**
     * Parses the description once and caches the result. The same list instance is returned on
     * every call until setDescription is called, so a caller that edits it also edits the cache.
     * Tags keep the order of their first appearance, and a repeated tag is kept only once, because
     * the LinkedHashSet collapses duplicates. A null or empty description gives an empty list.
     */
    public ArrayList<CompositionAPI.Tag> getDescriptionTags() {
        if (descriptionTags == null) {
            descriptionTags = new ArrayList<>();
            final String text = description;
            final LinkedHashSet<String> hashTags = new LinkedHashSet<>();
            if (!TextUtils.isEmpty(text)) {
                // collect the unique '#' tags of the description in order of appearance
                int index = 0;
                // The scan stops one character before the end because a tag needs at least one
                // character after '#'; for "abc#", the final '#' is never examined and no tag is
                // produced.
                while (index < text.length() - 1) {
                    final int next = index + 1;
                    if (text.charAt(index) == '#' && text.length() > next
                            && !HashTagHelper.isSeparator(text.charAt(next))) {
                        // findTagEnd gives both the exclusive end of the tag text, which starts
                        // just after '#', and the position where scanning resumes; continue skips
                        // the one-character step below.
                        index = HashTagHelper.findTagEnd(text, index);
                        hashTags.add(text.subSequence(next, index).toString());
                        continue;
                    }
                    index = next;
                }
            }
            for (String tag : hashTags) {
                CompositionAPI.Tag t = new CompositionAPI.Tag();
                t.term = tag;
                descriptionTags.add(t);
            }
        }
        return descriptionTags;
    }

    /**
     * Returns the largest maxPhotos over all steps, for example 3 for steps allowing 1, 3 and 2
     * photos, or 0 if the list is empty.
     */
    public int getMaxStepPhotos() {
        int ret = 0;
        for (CompositionStep compositionStep : templateModels) {
            ret = Math.max(ret, compositionStep.maxPhotos);
        }
        return ret;
    }

    /**
     * Each boolean is written with writeBoolean when supported, otherwise as 1 or 0;
     * UtilsCommon.readBoolean in the Parcel constructor has to make the same choice, and every
     * field must stay in the same order as there.
     */
    @Override
    public void writeToParcel(final Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        UtilsCommon.writeList(parcel, templateModels, flags);
        UtilsCommon.writeList(parcel, textModels, flags);
        parcel.writeInt(likes);
        if (UtilsCommon.supportsParcelBoolean()) parcel.writeBoolean(meLiked); else parcel.writeInt(meLiked ? 1 : 0);
        if (UtilsCommon.supportsParcelBoolean()) parcel.writeBoolean(meOwner); else parcel.writeInt(meOwner ? 1 : 0);
        if (UtilsCommon.supportsParcelBoolean()) parcel.writeBoolean(meBookmarked); else parcel.writeInt(meBookmarked ? 1 : 0);
        parcel.writeInt(userUid);
        parcel.writeString(userName);
        parcel.writeString(userProfilePicture);
        parcel.writeString(userShareUrl);
        parcel.writeString(docShareUrl);
        parcel.writeString(childrenUrl);
        parcel.writeString(description);
        parcel.writeInt(amountChildren);
        parcel.writeInt(amountComments);
        parcel.writeParcelable(userSocialItem, flags);
        if (UtilsCommon.supportsParcelBoolean()) parcel.writeBoolean(userCommunityEffects); else parcel.writeInt(userCommunityEffects ? 1 : 0);
        if (UtilsCommon.supportsParcelBoolean()) parcel.writeBoolean(outdated); else parcel.writeInt(outdated ? 1 : 0);
        parcel.writeString(source);
        parcel.writeString(tag);
        parcel.writeInt(noAdPosition);
        parcel.writeString(resultVideoUrl);
        if (UtilsCommon.supportsParcelBoolean()) parcel.writeBoolean(isCelebMode); else parcel.writeInt(isCelebMode ? 1 : 0);
        parcel.writeString(celebModeQuery);
    }

    /**
     * When no loader is given, this class's own loader is used before calling the Parcel
     * constructor.
     */
    public static final ClassLoaderCreator<CompositionModel> CREATOR = new ClassLoaderCreator<CompositionModel>() {
        @Override
        public CompositionModel createFromParcel(Parcel parcel) {
            return createFromParcel(parcel, null);
        }

        @Override
        public CompositionModel createFromParcel(Parcel parcel, ClassLoader loader) {
            if (loader == null) loader = CompositionModel.class.getClassLoader();
            return new CompositionModel(parcel, loader);
        }

        @Override
        public CompositionModel[] newArray(int size) {
            return new CompositionModel[size];
        }
    };

}
