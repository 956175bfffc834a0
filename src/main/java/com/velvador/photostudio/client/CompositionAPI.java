/*
 * Declares the Retrofit service for the social feed backend, together with the data classes its
 * calls return or send. Each endpoint returns a Call for docs, feeds, users, comments, activities,
 * search, push tokens or auth. Relative paths resolve against the client's base URL, and @Url or
 * absolute paths override it. Doc is the central model: it holds content, steps and per-viewer
 * flags, and Doc.getCompositionStep turns a step back into a local CompositionStep. NewDoc builds
 * the outgoing payload from local CompositionSteps and text-sticker bundles. Several derived
 * values are cached lazily on first read; setTemplateModels is the only method that clears its
 * cache.
 */
package com.velvador.photostudio.client;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.velvador.photostudio.fragments.FeedFragment;
import com.velvador.photostudio.fragments.ResultWebProcessingFragment;
import com.velvador.photostudio.models.CompositionStep;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.Fixed;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.TemplateIcons;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Effect;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.stickers.models.StickerKind;
import com.velvador.stickers.models.StickerState;
import com.velvador.stickers.models.TextStyle;
import com.velvador.stickers.utils.AssetTypefaceManager;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

import unnamed.TemplateIconsHelper;

public interface CompositionAPI {
    /**
     * Computed once, when the interface is initialised, through createTag; interface fields are
     * implicitly static and final.
     */
    String TAG = createTag();

    static String createTag() {
        return UtilsCommon.getTag(CompositionAPI.class.getSimpleName());
    }

    @GET("feed/teaser")
    Call<List<Doc>> teaserFeed();

    /**
     * The no-argument overload fetches the first page. The overload below pages with a numeric
     * offset, unlike the doc feeds, which page with an offset_id.
     */
    @GET("community-effects")
    Call<List<Effect>> communityEffects();

    @GET("community-effects")
    Call<List<Effect>> communityEffects(@Query("offset") int offset);

    /**
     * The ids are passed as one string, so the caller builds the list format.
     */
    @GET("community-effects")
    Call<List<Effect>> communityEffect(@Query("ids") String ids);

    @GET("feed")
    Call<DefaultFeed> defaultFeed();

    @GET
    Call<DefaultFeed> defaultFeed(@Url String url);

    /**
     * offsetId is a boxed Long because Retrofit leaves out a query parameter whose value is null;
     * passing null therefore requests the first page.
     */
    @GET("feed/trending")
    Call<List<Doc>> trendingFeed(@Query("offset_id") Long offsetId);

    @GET
    Call<List<Doc>> trendingFeed(@Url String url, @Query("offset_id") Long offsetId);

    @GET("feed/best")
    Call<List<Doc>> bestFeed(@Query("offset_id") Long offsetId);

    @GET
    Call<List<Doc>> bestFeed(@Url String url, @Query("offset_id") Long offsetId);

    @GET("feed/recent")
    Call<List<Doc>> recentFeed(@Query("offset_id") Long offsetId);

    @GET
    Call<List<Doc>> recentFeed(@Url String url, @Query("offset_id") Long offsetId);

    @GET
    Call<List<Doc>> urlFeed(@Url String url, @Query("offset_id") Long offsetId);

    @GET("template/{id}/feed")
    Call<List<Doc>> templateFeed(@Path("id") long id, @Query("offset_id") Long offsetId);

    @GET("me/feed")
    Call<List<Doc>> meFeed(@Query("mode") FeedFragment.FeedMode mode, @Query("offset_id") Long offsetId);

    @GET("me/effects")
    Call<List<Effect>> meEffects();

    @GET("me/effects")
    Call<List<Effect>> meEffects(@Query("offset") int offset);

    @GET("me/collection")
    Call<List<Doc>> meCollection(@Query("offset_id") Long offsetId);

    // ========== comment ==========
    @GET("doc/{docId}/comments")
    Call<CommentFeed> comments(@Path("docId") long docId);

    /**
     * Here offsetId is a primitive and is always sent; the first page comes from the overload
     * without it.
     */
    @GET("doc/{docId}/comments")
    Call<CommentFeed> comments(@Path("docId") long docId, @Query("offset_id") long offsetId);

    /**
     * Sending parent_id posts a reply to that comment. The overload below omits the field, which
     * posts a top-level comment.
     */
    @FormUrlEncoded
    @POST("doc/{id}/comment")
    Call<Void> comment(@Path("id") long id, @Field("text") String comment, @Field("parent_id") int parentId);

    @FormUrlEncoded
    @POST("doc/{id}/comment")
    Call<Void> comment(@Path("id") long id, @Field("text") String comment);

    @GET("feed/children/{id}")
    Call<ChildResult> childrenFeed(@Path("id") int id, @Query("offset_id") Long offsetId);

    /**
     * The new description travels as one form field named data, so the caller supplies it already
     * encoded.
     */
    @PUT("doc/{id}")
    @FormUrlEncoded
    Call<Void> setDescription(@Path("id") long id, @Field("data") String data);

    // ========== user ==========
    @GET("me")
    Call<UserResult> me();

    @GET("user/{id}")
    Call<UserResult> user(@Path("id") int id);

    @GET("user/{id}/feed")
    Call<List<Doc>> userFeed(@Path("id") int id, @Query("mode") FeedFragment.FeedMode mode, @Query("offset_id") Long offsetId);

    @GET("user/{id}/effects")
    Call<List<Effect>> userEffects(@Path("id") int id);

    @GET("user/{id}/effects")
    Call<List<Effect>> userEffects(@Path("id") int id, @Query("offset") int offset);

    /**
     * Both follow lists page with a primitive offset_id, so the first page uses the overload
     * without it.
     */
    @GET("user/{id}/following")
    Call<List<User>> following(@Path("id") int id);

    @GET("user/{id}/following")
    Call<List<User>> following(@Path("id") int id, @Query("offset_id") long offsetId);

    @GET("user/{id}/followers")
    Call<List<User>> followers(@Path("id") int id);

    @GET("user/{id}/followers")
    Call<List<User>> followers(@Path("id") int id, @Query("offset_id") long offsetId);

    // ========== doc ==========
    @FormUrlEncoded
    @POST("doc")
    Call<Doc> createDoc(@Field("data") String data);

    @DELETE("doc/{id}")
    Call<Void> deleteDoc(@Path("id") long id);

    @GET("doc/{id}")
    Call<Doc> fetchDoc(@Path("id") long id);

    /**
     * Like and unlike, and bookmark and unbookmark below, are separate body-less POSTs rather than
     * one toggle.
     */
    @POST("doc/{id}/like")
    Call<Void> like(@Path("id") long id);

    @POST("doc/{id}/unlike")
    Call<Void> unlike(@Path("id") long id);

    @POST("doc/{id}/bookmark")
    Call<Void> bookmark(@Path("id") long id);

    @POST("doc/{id}/unbookmark")
    Call<Void> unbookmark(@Path("id") long id);

    // ========== activity ==========
    @GET("me/activities")
    Call<List<UserActivity>> meActivities();

    @GET("me/activities")
    Call<List<UserActivity>> meActivities(@Query("offset_id") long offsetId);

    // ========== FOLLOWERS ==========
    @GET("me/followers")
    Call<List<User>> meFollowers();

    @GET("me/followers")
    Call<List<User>> meFollowers(@Query("offset_id") long offsetId);

    @GET("me/following")
    Call<List<User>> meFollowing();

    @GET("me/following")
    Call<List<User>> meFollowing(@Query("offset_id") long offsetId);

    @POST("user/{userId}/follow")
    Call<Void> follow(@Path("userId") long userId);

    @POST("user/{userId}/unfollow")
    Call<Void> unfollow(@Path("userId") long userId);

    // ========== ABUSE ==========
    @FormUrlEncoded
    @POST("user/{userId}/abuse")
    Call<Void> abuseUser(@Path("userId") long userId, @Field("text") String text);

    @FormUrlEncoded
    @POST("doc/{id}/abuse")
    Call<Void> abuseDoc(@Path("id") long userId, @Field("text") String text);

    // ========== search ==========
    @GET("search/trending")
    Call<List<Tag>> searchTrending();

    @GET
    Call<List<Tag>> searchTrending(@Url String url);

    @GET("search/feed/best")
    Call<List<Doc>> searchFeedBest(@Query("offset_id") Long offsetId, @Query("q") String query);

    @GET("search/best")
    Call<List<Tag>> searchBest();

    @GET("search/feed/recent")
    Call<List<Doc>> searchFeedRecent(@Query("offset_id") Long offsetId, @Query("q") String query);

    @GET("search/hints")
    Call<List<Tag>> searchHints(@Query("q") String query);

    @GET
    Call<List<Doc>> searchFeedUrl(@Url String url, @Query("offset_id") Long offsetId, @Query("q") String query);

    // ========== SIMILAR ==========
    @FormUrlEncoded
    @POST("https://similar.example/api/v1/search/similar")
    Call<List<Doc>> searchSimilar(
            @Field("content_url") String urlJson, @Field("crop") String cropJson,
            @Field("flip") int flip, @Field("rotate") int rotatedegreesInt);

    /**
     * Differs from searchSimilar only in the scheme of its absolute URL.
     */
    @FormUrlEncoded
    @POST("http://similar.example/api/v1/search/similar")
    Call<List<Doc>> searchSimilarHttp(
            @Field("content_url") String urlJson, @Field("crop") String cropJson,
            @Field("flip") int flip, @Field("rotate") int rotatedegreesInt);

    // ========== notification ==========
    @FormUrlEncoded
    @POST("me/push_token")
    Call<Void> updatePushToken(@Field("push_token") String pushToken);

    // ========== auth ==========
    @FormUrlEncoded
    @POST("auth")
    Call<AuthResult> auth(@Field("provider") String provider, @Field("provider_token") String token, @Field("vuid") String vuid);

    @FormUrlEncoded
    @POST("new-auth")
    Call<AuthResult> migrate(@Field("provider") String provider, @Field("provider_token") String token, @Field("vuid") String vuid);

    @DELETE("doc/{docId}/comment/{commentId}")
    Call<Void> deleteComment(@Path("docId") long docId, @Path("commentId") int commentId);

    @GET("doc/{docId}/comment/{commentId}")
    Call<Comment> getComment(@Path("docId") long docId, @Path("commentId") int commentId);

    @POST("doc/{docId}/comment/{commentId}/abuse")
    Call<Void> abuseComment(@Path("docId") long docId, @Path("commentId") int commentId);

    /**
     * This uses a fixed absolute host whatever base URL the client was built with, and the ids go
     * as one string.
     */
    @GET("https://social-api.example/api/v1/search/batch")
    Call<List<Doc>> batchDocForceProd(@Query("ids") String ids);

    /**
     * A comment as the server returns it; parent is set for replies, and me holds the viewer's
     * relation to it.
     */
    class Comment {
        public int id;
        public String text;
        public User user;
        public long docId;
        public Comment parent;
        public Me me;
        public String textWithAuthorName;

        /**
         * Computed on the first call and then cached, so later changes to text or user are not
         * reflected. The author prefix is added only for a valid user (uid > 0); for example, Ann
         * Lee and "hi" give "Ann L. hi", while a null or invalid user gives just "hi".
         */
        public String getTextWithAuthorName() {
            if (textWithAuthorName == null) {
                textWithAuthorName = user != null && user.isValid() ? user.getShortPrintName() + " " + text : text;
            }
            return textWithAuthorName;
        }
    }

    /**
     * The current viewer's relation to a user, doc or comment; each holder treats a missing Me as
     * all false.
     */
    class Me {
        public boolean isOwner;
        public boolean isFollowed;
        public boolean isFollowing;

        public boolean liked;
        public boolean bookmarked;
    }

    /**
     * A public profile. The two print names are cached after their first computation.
     */
    class User {
        public int uid;
        public String profilePicture;
        public String name, firstName, lastName;
        public String shareUrl;
        public boolean communityEffects;
        public int followers;
        public int following;
        public int likes;
        public boolean isNew;
        public Social social;
        public Me me;

        public String longPrintName;
        public String shortPrintName;

        public boolean isMeOwner() {
            return me != null && me.isOwner;
        }

        public boolean isMeFollowed() {
            return me != null && me.isFollowed;
        }

        public boolean isValid() {
            return uid > 0;
        }

        public boolean isMeFollowing() {
            return me != null && me.isFollowing;
        }

        public String getLongPrintName() {
            if (longPrintName == null) {
                // An empty first name falls back to name; otherwise the first name is used alone
                // or with the last name. For example, Ann and Lee give "Ann Lee", and Ann with an
                // empty last name gives "Ann".
                longPrintName = TextUtils.isEmpty(firstName) ? name : TextUtils.isEmpty(lastName) ? firstName : firstName + " " + lastName;
            }
            return longPrintName;
        }

        public String getShortPrintName() {
            if (shortPrintName == null) {
                // Like the long name, except that the last name shrinks to its first character
                // plus a period, so Ann and Lee give "Ann L.".
                shortPrintName = TextUtils.isEmpty(firstName) ? name : TextUtils.isEmpty(lastName) ? firstName : firstName + " " + lastName.substring(0, 1) + ".";
            }
            return shortPrintName;
        }

        /**
         * Checks the networks in a fixed priority order: fb is accepted with an id or a username,
         * ig needs a username, and gl needs an id. It returns a copy tagged with the matching
         * Type, or null when none qualifies; HUAWEI is never produced here.
         */
        public SocialItem getValidSocialItem() {
            if (social != null && social.fb != null && (!TextUtils.isEmpty(social.fb.id) || !TextUtils.isEmpty(social.fb.username))) {
                return new SocialItem(social.fb, SocialItem.Type.FB);
            }
            if (social != null && social.ig != null && !TextUtils.isEmpty(social.ig.username)) {
                return new SocialItem(social.ig, SocialItem.Type.IG);
            }
            if (social != null && social.gl != null && !TextUtils.isEmpty(social.gl.id)) {
                return new SocialItem(social.gl, SocialItem.Type.GOOGLE);
            }
            return null;
        }
    }

    class Social {
        public SocialItem fb, ig, gl;
    }

    /**
     * The parcel layout is a type int followed by id, username, fullname and profileUrl. The
     * constructor and writeToParcel must read and write these in the same order.
     */
    class SocialItem implements Parcelable {

        public static final String EXTRA = "user_social_item";

        public enum Type {
            FB, IG, GOOGLE, HUAWEI
        }

        public String id, username, fullname, profileUrl;
        private final Type innerType;

        public SocialItem(Parcel in) {
            int tmpType = in.readInt();
            // -1 stands for a null type. Any other value is an ordinal, so reordering the enum
            // constants changes how written parcels are read back.
            innerType = tmpType == -1 ? null : Type.values()[tmpType];
            this.id = in.readString();
            this.username = in.readString();
            this.fullname = in.readString();
            this.profileUrl = in.readString();
        }

        /**
         * Leaves the type null, so the instance parcels its type as -1.
         */
        public SocialItem() {
            innerType = null;
        }

        /**
         * Copies the four strings from si and tags the copy with the given type, leaving si
         * unchanged.
         */
        public SocialItem(SocialItem si, Type type) {
            this.innerType = type;
            this.id = si.id;
            this.username = si.username;
            this.fullname = si.fullname;
            this.profileUrl = si.profileUrl;
        }

        public Type getType() {
            return innerType;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(innerType == null ? -1 : innerType.ordinal());
            dest.writeString(this.id);
            dest.writeString(this.username);
            dest.writeString(this.fullname);
            dest.writeString(this.profileUrl);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<SocialItem> CREATOR = new Creator<SocialItem>() {
            @Override
            public SocialItem createFromParcel(Parcel source) {
                return new SocialItem(source);
            }

            @Override
            public SocialItem[] newArray(int size) {
                return new SocialItem[size];
            }
        };
    }

    /**
     * One input image of a doc. flip, rotation and aspect are boxed so that a missing value stays
     * null rather than 0.
     */
    class Content {
        public boolean fixed;
        public String originalUrl;
        public String url;
        public float[] crop;
        public Float aspect;
        public Integer flip;
        public Integer rotation;
        public Size originalSize;

        /**
         * A result model yields only fixed = true and no url or geometry. A user image copies its
         * remote uri and geometry, and the crop only if one is set. contentNumber is advanced only
         * for non-result contents and is shared across all steps, so Fixed sees a running index:
         * with steps [photo, photo] and [result, photo], the photos get 0, 1 and 2.
         */
        public static Content from(CropNRotateModel cnr, Fixed allFixed, AtomicInteger contentNumber) {
            final boolean isResult = cnr.isResult();
            final Content content = new Content();

            if (!isResult) {
                content.url = cnr.uriPair.remote.uri.toString();
                content.crop = cnr.cropNRotate.hasCrop() ? UtilsCommon.toFloatArray(cnr.cropNRotate.cropRect) : null;
                content.aspect = cnr.cropNRotate.aspect;
                content.flip = cnr.cropNRotate.flip;
                content.rotation = cnr.cropNRotate.rotateDegrees;
                content.fixed = cnr.isFixed() || Fixed.isFixed(allFixed, contentNumber.getAndAdd(1));
            } else {
                content.fixed = true;
            }
            return content;
        }

        /**
         * Falls back to 1 (square) when the server sent no size.
         */
        public float getOriginalAspect() {
            return originalSize != null ? originalSize.getAspect() : 1f;
        }
    }

    /**
     * Pixel size of a result or original; create builds a synthetic size from an aspect ratio.
     */
    class Size {
        public int width, height;

        /**
         * The height is fixed at 1000 and the width truncated: aspect 1.5 gives 1500x1000, and
         * 0.3333 gives 333x1000.
         */
        public static Size create(float aspect) {
            final Size size = new Size();
            size.width = (int) (1000 * aspect);
            size.height = 1000;
            return size;
        }

        private boolean isValid() {
            return width > 0 && height > 0;
        }

        /**
         * Any non-positive side makes the size invalid and yields 1 instead of dividing by zero.
         */
        public float getAspect() {
            return isValid() ? (float) width / (float) height : 1f;
        }
    }

    /**
     * The outgoing payload for a new doc; parent_id and result_url use explicit JSON keys.
     */
    class NewDoc {
        public @SerializedName("parent_id")
        int parentId;
        public @SerializedName("result_url")
        String resultUrl;

        public String description;
        public List<Content> content;
        public List<Step> steps;

        /**
         * Appends one text Step per text-sticker bundle and skips every other kind. It returns
         * true only if at least one step was added; a null or empty list returns false and leaves
         * stepsList untouched.
         */
        public static boolean addTextSteps(Context context, ArrayList<Bundle> textModels, List<Step> stepsList) {
            if (UtilsCommon.isEmpty(textModels)) {
                return false;
            }
            boolean hasText = false;

            Step step;
            for (Bundle bundle : textModels) {
                // The class loader must be set before getParcelable, or the bundle cannot unparcel
                // the StickerKind.
                bundle.setClassLoader(StickerKind.class.getClassLoader());
                final StickerKind si = bundle.getParcelable(StickerKind.EXTRA);

                if (si != StickerKind.Text) {
                    continue;
                }
                step = new Step();
                step.type = Step.Type.text;

                final Properties p = new Properties();
                // Writes the ARGB int as eight upper-case hex digits, for example 0xFF112233
                // becomes "#FF112233". A missing key reads as 0, giving "#00000000".
                String colorAsString = String.format("#%08X", bundle.getInt("text_color"));
                p.rectangle = UtilsCommon.toFloatArray((RectF) bundle.get("rectangle"));
                // The bundle stores degrees and the server takes radians, so 90 becomes about
                // 1.5708; getBundle converts it back.
                p.angle = Math.toRadians(bundle.getFloat("rotation"));
                p.color = colorAsString;
                p.font = AssetTypefaceManager.resolveTypefaceId(context, bundle.getString("assets_typeface_id"));
                p.styleId = TextStyle.getId((com.velvador.stickers.models.TextStyle) bundle.get("text_style"));
                p.text = bundle.getString("text");
                // The bit mask becomes ApiHelper's string form, and a missing mask counts as 0.
                p.fixed = ApiHelper.getFixedPropsString(bundle.getInt("fixed_mask", 0));

                step.properties = p;
                stepsList.add(step);
                hasText = true;
            }
            return hasText;
        }

        /**
         * Adds one template Step per CompositionStep, carrying its id and its web data when that
         * is non-empty. The first step with contents fills the doc-level content list. A later
         * step keeps its own contents as intermediateContent only when it has more than one, so
         * its single image is not recorded. steps is created only if resultSteps has an element.
         */
        public void addTemplateSteps(ArrayList<CompositionStep> resultSteps, Fixed allFixed) {
            final AtomicInteger contentNumber = new AtomicInteger(0);

            for (CompositionStep resultStep : resultSteps) {
                if (steps == null) {
                    steps = new ArrayList<>();
                }
                final Step step = new Step();
                step.type = Step.Type.template;
                step.id = resultStep.id;

                String webData = ResultWebProcessingFragment.getWebData(resultStep.outOptions);
                if (!TextUtils.isEmpty(webData)) {
                    final Properties p = new Properties();
                    step.properties = p;
                    p.webData = webData;
                }
                final ArrayList<CropNRotateModel> contents = resultStep.contents;
                if (!UtilsCommon.isEmpty(contents)) {
                    Content[] array = new Content[contents.size()];
                    for (int i = 0; i < contents.size(); i++) {
                        array[i] = Content.from(contents.get(i), allFixed, contentNumber);
                    }
                    if (UtilsCommon.isEmpty(content)) {
                        // Arrays.asList gives a fixed-size list, and content is assigned only
                        // while it is empty.
                        content = Arrays.asList(array);
                    } else if (array.length > 1) {
                        step.intermediateContent = array;
                    }
                }
                steps.add(step);
            }
        }
    }

    /**
     * Geometry and style of one text sticker, in the server's format; getBundle is the inverse of
     * NewDoc.addTextSteps.
     */
    class Properties {
        public float[] rectangle;
        public double angle;
        public String color;
        public @SerializedName("style_id")
        int styleId;
        public String text;
        public String font;
        public String fixed;
        public @SerializedName("web_data")
        String webData;

        /**
         * Rebuilds a text-sticker bundle with default state, priority and focus values. Rotation
         * goes back to degrees, and the text colour becomes dark grey when parseColor returns
         * null.
         */
        public Bundle getBundle(Context context) {
            final Bundle b = new Bundle();
            b.putParcelable("state", StickerState.Visible);
            b.putInt("priority", 0);
            b.putLong("last_action_time", 0);
            b.putBoolean("has_focus_border", true);
            b.putParcelable(StickerKind.EXTRA, StickerKind.Text);
            final RectF camera3D = UtilsCommon.toRectF(rectangle);
            // A rectangle with zero or negative width or height is rejected with
            // IllegalStateException; Doc.getTextModels catches it and skips the step.
            if (camera3D.right <= camera3D.left || camera3D.bottom <= camera3D.top) {
                throw new IllegalStateException("Invalid RectF: " + camera3D);
            }
            b.putParcelable("rectangle", camera3D);
            b.putFloat("aspect_ratio", -1f);
            b.putFloat("rotation", (float) Math.toDegrees(angle));
            Integer textColor = UtilsCommon.parseColor(color);
            b.putInt("text_color", textColor != null ? textColor : Color.DKGRAY);
            b.putString("assets_typeface_id", AssetTypefaceManager.resolveTypefaceId(context, font));
            b.putParcelable("text_style", TextStyle.getTextStyleById(styleId));
            b.putString("text", text);
            b.putInt("fixed_mask", ApiHelper.getFixedMask(fixed));
            return b;
        }

        @Override
        public String toString() {
            return toStringBuilder(new StringBuilder()).toString();
        }

        /**
         * Appends into the caller's builder so that Step can nest these fields without building
         * intermediate strings; webData is not printed.
         */
        public StringBuilder toStringBuilder(StringBuilder b) {
            b.append(super.toString()).append('{');
            b.append("rectangle=").append(Arrays.toString(rectangle));
            b.append(", angle=").append(angle);
            b.append(", color=").append(color);
            b.append(", styleId=").append(styleId);
            b.append(", text=").append(text);
            b.append(", font=").append(font);
            b.append(", fixed=").append(fixed);
            b.append('}');
            return b;
        }
    }

    /**
     * One composition step: a template application, or a text overlay described by properties.
     */
    class Step {
        public Properties properties;
        public Type type;
        public long id;
        public @SerializedName("intermediate_content")
        Content[] intermediateContent;

        /**
         * The lowercase constant names are the wire values, because Gson reads and writes enum
         * names by default.
         */
        public enum Type {template, text}

        @Override
        public String toString() {
            return toStringBuilder(new StringBuilder()).toString();
        }

        /**
         * A null properties value is appended as "null" rather than dereferenced.
         */
        public StringBuilder toStringBuilder(StringBuilder b) {
            b.append(super.toString());
            b.append("{id=").append(id);
            b.append(", type=").append(type == null ? null : type.toString());
            b.append(", properties=");
            if (properties != null) {
                properties.toStringBuilder(b);
            } else {
                b.append(properties);
            }
            b.append('}');
            return b;
        }
    }

    /**
     * A doc as served, together with template data joined on the client. templateModels is
     * transient, so Gson skips it and it is filled only through setTemplateModels.
     */
    class Doc implements TemplateIcons {
        public long id;
        public long parentId;
        public long originalId;
        public String resultUrl;
        public final String tutorial = null;
        public final boolean tutorialInCombo;
        public String resultVideoUrl;
        public String resultPreviewVideoUrl;
        public User user;
        public Me me;
        public boolean hideMask;

        public int resultType;
        public List<Step> steps;

        public int likes;
        public int amountChildren;
        public String childrenUrl;
        public String description;
        public int amountComments;
        private transient List<CompositionStep> templateModels;
        /**
         * Starts at Integer.MAX_VALUE, so the first joinTemplate's Math.min takes that template's
         * version; versions 5 then 3 leave 3.
         */
        public int lowestVersion = Integer.MAX_VALUE;

        public String shareUrl;
        private NonFixedContentInfo nonFixedContentInfo;

        public Size resultSize;

        public boolean isPro;
        public boolean isUn;
        public boolean isSkyChanger;

        public Content[] content;
        public Content contentPreview;

        public boolean embeddedWatermark;

        public boolean disablePostprocessing;
        public boolean disableConstructor;
        public boolean backgroundReplacement;
        public boolean variants;
        public boolean neuroPortrait;

        public boolean markDeleted;
        public boolean animated;

        public boolean faceDetection;
        public boolean animalDetection;
        public boolean catDetection;
        public boolean dogDetection;
        public boolean clothesDetection;
        public boolean hairDetection;
        public boolean figureDetection;
        public boolean hasSound;

        public Doc() {
            tutorialInCombo = false;
        }

        public boolean isMeLiked() {
            return me != null && me.liked;
        }

        /**
         * Does nothing when the server sent no Me.
         */
        public void setMeLiked(boolean liked) {
            if (me != null) {
                me.liked = liked;
            }
        }

        public boolean isMeBookmarked() {
            return me != null && me.bookmarked;
        }

        /**
         * Ownership also requires a valid user (uid > 0).
         */
        public boolean isMeOwner() {
            return me != null && me.isOwner && isUserValid();
        }

        public boolean isUserValid() {
            return user != null && user.isValid();
        }

        /**
         * Doc 42 gives "42" for a valid user, and "42_anon" otherwise or when built directly from
         * an id.
         */
        public static String createAnonAnalyticName(long id) {
            return id + "_anon";
        }

        public String getAnalyticName() {
            return isUserValid() ? Long.toString(id) : createAnonAnalyticName(id);
        }

        /**
         * Identity is the id alone, so two instances with the same id are equal even when their
         * counters differ; hashCode follows the same rule.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Doc)) return false;

            @SuppressWarnings("UnnecessaryLocalVariable")
            final long another = ((Doc) o).id;
            @SuppressWarnings("UnnecessaryLocalVariable")
            final long another2 = id;
            return another == another2;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int by XORing its two halves; for example, 0x100000002
            // gives 1 ^ 2 = 3.
            return (int) (id ^ (id >>> 32));
        }

        /**
         * Refreshes counters and description from a newer copy of the same doc. me is updated only
         * if this copy has one, and isOwner becomes false unless the other copy also has a valid
         * user.
         */
        public void set(Doc other) {
            likes = other.likes;
            amountChildren = other.amountChildren;
            amountComments = other.amountComments;
            description = other.description;

            if (me != null) {
                me.liked = other.isMeLiked();
                me.isOwner = other.isMeOwner();
            }
        }

        /**
         * Logs a warning when no template models are set, and returns true in that case.
         */
        public boolean isInvalidTemplateModels() {
            final boolean invalid = !hasTemplateModels();
            if (invalid) {
                Log.w(TAG, "Empty doc.templateModels");
            }
            return invalid;
        }

        /**
         * A null user gives "#id", for example "#42"; a present but invalid user gives an empty
         * string.
         */
        public String getName(Context context) {
            Settings.get(context);
            String name;
            if (user != null) {
                name = user.isValid() ? user.getShortPrintName() : "";
            } else {
                name = "#" + id;
            }
            return name;
        }

        @Override
        public boolean hasFaceDetection() {
            return faceDetection;
        }

        @Override
        public boolean hasAnimalDetection() {
            return animalDetection;
        }

        @Override
        public boolean hasCatDetection() {
            return catDetection;
        }

        @Override
        public boolean hasDogDetection() {
            return dogDetection;
        }

        @Override
        public boolean hasClothesDetection() {
            return clothesDetection;
        }

        @Override
        public boolean hasHairDetection() {
            return hairDetection;
        }

        @Override
        public boolean hasFigureDetection() {
            return figureDetection;
        }

        @Override
        public boolean hasSound() {
            return hasSound;
        }

        @Override
        public boolean isSkyChanger() {
            return isSkyChanger;
        }

        public boolean hasSteps() {
            return !UtilsCommon.isEmpty(steps);
        }

        private Boolean hasText;

        /**
         * Caches the answer in hasText (null means not yet computed). Without steps it returns
         * false and caches nothing.
         */
        public boolean hasText() {
            if (!hasSteps()) {
                return false;
            }
            if (hasText != null) {
                return hasText;
            }
            for (Step step : steps) {
                if (step.type == Step.Type.text) {
                    hasText = true;
                    break;
                }
            }
            if (hasText == null) {
                hasText = false;
            }
            return hasText;
        }

        /**
         * Never returns null. A text step whose bundle cannot be built is logged and reported,
         * then skipped, so the list can be shorter than the number of text steps.
         */
        public ArrayList<Bundle> getTextModels(Context context) {
            final ArrayList<Bundle> list = new ArrayList<>();
            if (UtilsCommon.isEmpty(steps)) {
                return list;
            }
            Properties p;
            for (Step step : steps) {
                if (step.type == Step.Type.text && (p = step.properties) != null) {
                    try {
                        list.add(p.getBundle(context));
                    } catch (Throwable t) {
                        AnalyticsUtils.logMessage(step.toString());
                        AnalyticsUtils.reportException(t, context);
                    }
                }
            }
            return list;
        }

        /**
         * Computed on first use; setTemplateModels clears it so the next call recomputes.
         */
        public NonFixedContentInfo getNonFixedContentInfo() {
            if (nonFixedContentInfo == null) {
                nonFixedContentInfo = createNonFixedContentInfo();
            }
            return nonFixedContentInfo;
        }

        /**
         * Walks every non-fixed, non-result content of every step. For each it collects the step's
         * iws entry ("web" when iws is too short) and its aspect, so index i in both arrays
         * describes the i-th photo the user picks.
         */
        private NonFixedContentInfo createNonFixedContentInfo() {
            if (UtilsCommon.isEmpty(templateModels)) {
                return new NonFixedContentInfo(NonFixedContentInfo.EMPTY_IWS, NonFixedContentInfo.EMPTY_ASP, false);
            }
            final ArrayList<String> iws = new ArrayList<>();
            final ArrayList<float[]> asp = new ArrayList<>();
            Boolean origAsp = null;

            for (CompositionStep step : templateModels) {
                if (step == null || UtilsCommon.isEmpty(step.contents)) {
                    continue;
                }
                for (int i = 0; i < step.contents.size(); i++) {
                    CropNRotateModel cnr = step.contents.get(i);
                    if (cnr.isFixed() || cnr.isResult()) {
                        continue;
                    }
                    iws.add(Utils.isValidArrayIndex(step.iws, i) ? step.iws[i] : "web");
                    asp.add(step.getAspectOrLast(i));
                    // The flag stays true only while every contributing step reports an original
                    // aspect: steps reporting true, false and then true give false. With no
                    // contributing content it stays null, which becomes false below.
                    origAsp = origAsp == null || origAsp ? step.isOriginalAsp() : false;
                }
            }
            return new NonFixedContentInfo(
                    UtilsCommon.isEmpty(iws) ? NonFixedContentInfo.EMPTY_IWS : iws.toArray(new String[iws.size()]),
                    UtilsCommon.isEmpty(asp) ? NonFixedContentInfo.EMPTY_ASP : asp.toArray(new float[asp.size()][]),
                    origAsp != null && origAsp
            );
        }

        /**
         * Clears the cached NonFixedContentInfo so that it reflects the new models.
         */
        public void setTemplateModels(List<CompositionStep> templateModels) {
            this.templateModels = templateModels;
            nonFixedContentInfo = null;
        }

        public float getResultAspect() {
            return resultSize != null ? resultSize.getAspect() : 1f;
        }

        public List<CompositionStep> getTemplateModels() {
            return templateModels;
        }

        public boolean hasTemplateModels() {
            return !UtilsCommon.isEmpty(templateModels);
        }

        /**
         * Merges one template's flags with OR, so a flag set by any joined template stays set.
         * resultType keeps the maximum value and lowestVersion the minimum.
         */
        public void joinTemplate(TemplateModel model, int stepsCount) {
            faceDetection |= model.faceDetection;
            hairDetection |= model.flags.hairDetection;
            figureDetection |= model.flags.figureDetection;

            clothesDetection |= model.flags.clothesDetection;
            animalDetection |= model.flags.animalDetection;
            catDetection |= model.flags.catDetection;
            dogDetection |= model.flags.dogDetection;
            hasSound |= model.flags.hasSound;
            isSkyChanger |= model.flags.isSkyChanger;
            backgroundReplacement |= model.flags.backgroundReplacement;
            variants |= model.flags.variants;
            neuroPortrait |= model.flags.neuroPortrait;

            animated |= model.animated;
            isPro |= model.isPro;
            isUn |= model.flags.un;
            disablePostprocessing |= model.flags.disablePostprocessing;
            disableConstructor |= model.flags.disableConstructor;
            hideMask |= model.flags.hideMask;

            resultType = Math.max(resultType, model.resultType);
            lowestVersion = Math.min(lowestVersion, model.version);
        }

        @Override
        public boolean hasAnyAnimalDetection() {
            return TemplateIconsHelper.hasAnyAnimalDetection(this);
        }

        /**
         * For a template step, the doc-level content is used only when the step has no
         * intermediate content and is the very same object as steps.get(0). Every other step uses
         * its intermediateContent, and text steps get no contents. This reverses
         * NewDoc.addTemplateSteps.
         */
        public CompositionStep getCompositionStep(Step step, TemplateModel template) {
            Content[] content = null;
            if (step.type == Step.Type.template) {
                final boolean useCont = UtilsCommon.isEmptyArray(step.intermediateContent) && !UtilsCommon.isEmpty(steps) && step == steps.get(0);
                content = useCont ? this.content : step.intermediateContent;
            }

            final ArrayList<CropNRotateModel> contents = new ArrayList<>(content != null ? content.length : 0);

            if (!UtilsCommon.isEmptyArray(content)) {
                Uri uri;

                for (int i = 0; i < content.length; i++) {
                    Content c = content[i];
                    CropNRotateBase cnr = new CropNRotateBase();
                    cnr.cropRect = UtilsCommon.toRectF(c.crop);
                    cnr.flip = c.flip != null ? c.flip : 0;
                    cnr.rotateDegrees = c.rotation != null ? c.rotation : 0;
                    // Content without a parsable originalUrl becomes the result stub, matching
                    // Content.from, which sends no url for result models. Note that this reads
                    // originalUrl, not url.
                    if (UtilsCommon.isEmptyUri(uri = Utils.parseUriOrNull(c.originalUrl))) {
                        contents.add(CropNRotateModel.RESULT_STUB_MODEL);
                    } else {
                        contents.add(new CropNRotateModel(new ImageUriPair(uri, null, uri, null), cnr, false, c.fixed));
                    }
                }
            }
            final CompositionStep compositionStep = new CompositionStep(template, contents);

            final Properties details = step.properties;
            // Restores the step's web data into the new step's outOptions, mirroring
            // addTemplateSteps.
            if (details != null) {
                ResultWebProcessingFragment.putWebData(compositionStep.outOptions, details.webData);
            }
            return compositionStep;
        }

        /**
         * Counts the photos the user must supply: non-fixed, non-result contents across all steps,
         * with a floor of 1. For example, [photo, fixed] and [result, photo] give 2, and no models
         * give 1.
         */
        public int getMaxPhotosChoose() {
            if (UtilsCommon.isEmpty(templateModels)) {
                return 1;
            }
            int sum = 0;
            for (CompositionStep templateModel : templateModels) {
                if (templateModel == null || UtilsCommon.isEmpty(templateModel.contents)) {
                    continue;
                }
                for (CropNRotateModel c : templateModel.contents) {
                    if (c.isFixed() || c.isResult()) {
                        continue;
                    }
                    sum++;
                }
            }
            return Math.max(1, sum);
        }

        /**
         * Parallel arrays with one entry per user-chosen photo, plus whether every contributing
         * step uses the original aspect.
         */
        public static class NonFixedContentInfo {
            public static final String[] EMPTY_IWS = new String[0];
            public static final float[][] EMPTY_ASP = TemplateModel.parseAspects(null);

            public final String[] iws;
            public final float[][] asp;
            public final boolean isOrigAsp;

            public NonFixedContentInfo(String[] iws, float[][] asp, boolean isOrigAsp) {
                this.iws = iws;
                this.asp = asp;
                this.isOrigAsp = isOrigAsp;
            }
        }
    }

    class CommentFeed {
        public Comment commentOwner;
        public List<Comment> comments;

        /**
         * The owner's comment counts as one, plus the list size; an owner and three comments give
         * 4.
         */
        public int getCount() {
            return (commentOwner != null ? 1 : 0) + (UtilsCommon.isEmpty(comments) ? 0 : comments.size());
        }
    }

    /**
     * type is the raw string from the server and is not validated here.
     */
    class DefaultFeed {
        public List<Doc> feed;
        public String type;
    }

    /**
     * A doc's children feed: self is the doc itself and originalAuthor its author.
     */
    class ChildResult {
        public User originalAuthor;
        public Doc self;
        public ArrayList<Doc> feed;
    }

    class UserResult {
        public User user;
        public int sumDocs;
        public int sumLikes;
        public int newLikes;
        public int newFollowers;
        public ArrayList<Doc> feed;
    }

    class Tag {
        public String term;
        public int amountResults;
    }

    class AuthResult {
        public String token;
        public User me;
    }

    /**
     * One notification item. The raw type string is validated lazily into Type by getType.
     */
    class UserActivity {
        public long id;
        public String type;
        public User user;
        public Doc doc;
        public Comment comment;
        public boolean isNew;

        @SuppressWarnings("UnusedDeclaration")
        public enum Type {
            REPOST("repost"),
            LIKE("like"),
            UNLIKE("unlike"),
            NEW_COMMENT("new_comment"),
            UNKNOWN("");

            private final String text;

            Type(String text) {
                this.text = text;
            }

            /**
             * UNLIKE and UNKNOWN both report "unknown".
             */
            public String getAnalyticsName() {
                String name;
                if (this == NEW_COMMENT) {
                    name = "likes_comment";
                } else if (this == LIKE) {
                    name = "likes_like";
                } else if (this == REPOST) {
                    name = "likes_repost";
                } else {
                    name = "unknown";
                }
                return name;
            }
        }

        /**
         * Computed once and cached. "new_comment" counts only when a comment object is present,
         * otherwise it falls to UNKNOWN; "unlike" is never matched here, so it also becomes
         * UNKNOWN.
         */
        public Type getType() {
            if (validatedType != null) {
                return validatedType;
            }
            if (Type.NEW_COMMENT.text.equals(type) && comment != null) {
                validatedType = Type.NEW_COMMENT;
            } else if (Type.LIKE.text.equals(type)) {
                validatedType = Type.LIKE;
            } else if (Type.REPOST.text.equals(type)) {
                validatedType = Type.REPOST;
            } else {
                validatedType = Type.UNKNOWN;
            }
            return validatedType;
        }

        /**
         * True for NEW_COMMENT, LIKE and REPOST, so UNLIKE and UNKNOWN items are invalid.
         */
        public boolean isValidType() {
            final Type type1 = getType();
            return type1 == Type.NEW_COMMENT || type1 == Type.LIKE || type1 == Type.REPOST;
        }

        /**
         * Null until getType first runs; it is not reset if type or comment change later.
         */
        private Type validatedType;
    }

    /**
     * Wraps a description in an object so it can be serialized as a single field.
     */
    class DescriptionHolder {
        public String description;

        public DescriptionHolder(String description) {
            this.description = description;
        }
    }

}
