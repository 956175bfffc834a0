/*
 * Turns a CompositionModel back into a CompositionAPI.Doc and, through toJsonDoc, into JSON using
 * the config Gson from Helper. createDoc rebuilds the author, the preview and result data, and the
 * social counters. It then adds one template step per CompositionStep, with that step's web data
 * and contents. Text steps are appended last, after all template steps.
 */
package com.velvador.photostudio.models;

import android.content.Context;
import android.text.TextUtils;

import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.fragments.ResultWebProcessingFragment;
import com.velvador.photostudio.models.gson.Helper;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class CompositionModelToDoc {

    static public String toJsonDoc(Context context, CompositionModel composition) {
        return Helper.getConfigGson().toJson(createDoc(context, composition));
    }

    static public CompositionAPI.Doc createDoc(Context context, CompositionModel composition) {
        CompositionAPI.Doc doc = new CompositionAPI.Doc();
        doc.id = composition.id;

        // A user object is always attached, even without a valid author, in which case it carries
        // uid -1 and null names.
        doc.user = new CompositionAPI.User();
        // The single social item goes into the field that matches its type; an item of any other
        // type is dropped.
        if (composition.userSocialItem != null) {
            doc.user.social = new CompositionAPI.Social();
            if (composition.userSocialItem.getType() == CompositionAPI.SocialItem.Type.FB) {
                doc.user.social.fb = composition.userSocialItem;
            } else if (composition.userSocialItem.getType() == CompositionAPI.SocialItem.Type.IG) {
                doc.user.social.ig = composition.userSocialItem;
            } else if (composition.userSocialItem.getType() == CompositionAPI.SocialItem.Type.GOOGLE) {
                doc.user.social.gl = composition.userSocialItem;
            }
        }
        doc.user.shortPrintName = composition.userName;
        doc.user.profilePicture = composition.userProfilePicture;
        doc.user.shareUrl = composition.userShareUrl;
        doc.user.communityEffects = composition.userCommunityEffects;
        doc.user.uid = composition.userUid;

        doc.contentPreview = new CompositionAPI.Content();
        doc.contentPreview.url = composition.originalUrl;
        // Only the aspect ratio is kept in the model, so the size is rebuilt from it.
        doc.contentPreview.originalSize = CompositionAPI.Size.create(composition.originalAspect);

        // The Doc's resultUrl is filled from the model's preview field.
        doc.resultUrl = composition.preview;
        doc.resultSize = CompositionAPI.Size.create(composition.resultAspect);
        doc.resultPreviewVideoUrl = composition.resultPreviewVideoUrl;
        doc.resultVideoUrl = composition.resultVideoUrl;
        doc.likes = composition.likes;
        // The me block is only created when at least one flag is set; otherwise doc.me stays null.
        if (composition.meLiked || composition.meOwner || composition.meBookmarked) {
            doc.me = new CompositionAPI.Me();
            doc.me.liked = composition.meLiked;
            doc.me.isOwner = composition.meOwner;
            doc.me.bookmarked = composition.meBookmarked;
        }
        doc.shareUrl = composition.docShareUrl;
        doc.childrenUrl = composition.childrenUrl;
        doc.description = composition.description;
        doc.amountChildren = composition.amountChildren;
        doc.amountComments = composition.amountComments;
        doc.steps = new ArrayList<>(composition.templateModels.size());
        for (CompositionStep templateModel : composition.templateModels) {
            CompositionAPI.Step step = new CompositionAPI.Step();
            step.type = CompositionAPI.Step.Type.template;
            step.id = templateModel.id;
            // Web data that createDoc reads from outOptions; properties are attached only when it
            // is non-empty.
            final String webData = ResultWebProcessingFragment.getWebData(templateModel.outOptions);
            if (!TextUtils.isEmpty(webData)) {
                step.properties = new CompositionAPI.Properties();
                step.properties.webData = webData;
            }
            final ArrayList<CropNRotateModel> modelContent = templateModel.contents;
            if (!UtilsCommon.isEmpty(modelContent)) {
                final CompositionAPI.Content[] contents = new CompositionAPI.Content[modelContent.size()];
                for (int i = 0; i < modelContent.size(); ++i) {
                    final CropNRotateModel model = modelContent.get(i);
                    final boolean isResult = model.isResult();
                    final CompositionAPI.Content content = new CompositionAPI.Content();
                    // A result entry stands for the previous step's output, so it carries no url
                    // or crop, only fixed set to true.
                    if (!isResult) {
                        content.originalUrl = model.uriPair.remote.uri.toString();
                        // The crop is left null when the step has no crop.
                        content.crop = model.cropNRotate.hasCrop() ? UtilsCommon.convertCropRect(model.cropNRotate.cropRect) : null;
                        content.aspect = model.cropNRotate.aspect;
                        content.flip = model.cropNRotate.flip;
                        content.rotation = model.cropNRotate.rotateDegrees;
                        content.fixed = model.isFixed();
                    } else {
                        content.fixed = true;
                    }
                    contents[i] = content;
                }
                // The first step with contents supplies doc.content. A later step keeps its
                // contents as intermediateContent only when it has more than one item, so a later
                // step whose only entry is the previous result records none.
                if (UtilsCommon.isEmptyArray(doc.content)) {
                    doc.content = contents;
                } else if (contents.length > 1) {
                    step.intermediateContent = contents;
                }
            }
            doc.steps.add(step);
        }
        // Text steps are appended after all template steps so that they follow them in order.
        if (composition.hasTextModels()) {
            CompositionAPI.NewDoc.addTextSteps(context, composition.textModels, doc.steps);
        }
        return doc;
    }

}
