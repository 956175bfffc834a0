/*
 * Tracks the post-processing step that follows a main processing result: which tab and effect are
 * shown, which effect is still being applied, and the result of the last applied effect. The UI
 * calls select with an effect position. The original slot resets to the main result at once, and
 * any other slot is marked pending. When processing finishes, select with a result commits it, and
 * cancelProcessing drops the pending choice. addLastResult and applyLastResult merge the main and
 * last results into one event, and the latter also moves the output file.
 */
package com.velvador.photostudio.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.exceptions.CouldNotOpenImageException;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;
import java.util.ArrayList;

public class ResultInfo implements Parcelable {

	public static final String TAG = UtilsCommon.makeTag(ResultInfo.class.getSimpleName());
	public static final String EXTRA = TAG;

	public final ProcessingResultEvent mainProcessingResult; // Main processing final result

	private PostprocessingPosition mFuturePosition; // Last processing position selected in the GUI
	/**
	 * Starts at the original slot with no tab group (-1), so before any selection isOriginal is
	 * true and getSelectedEffectPosition has a value to return.
	 */
	private PostprocessingPosition mLastResultPosition = new PostprocessingPosition(-1, null,
			PostprocessingPosition.ORIGINAL_EFFECT_POS, PostprocessingPosition.NO_EFFECT_LEGACY_ID, null);
	private PostprocessingTabPosition mSelectedTabPosition = PostprocessingTabPosition.NO_GROUP_TAB_POSITION;
	private ProcessingResultEvent mLastProcessingResult; // Last postprocessing final result

	public ResultInfo(ProcessingResultEvent mainProcessingResult) {
		this.mainProcessingResult = mainProcessingResult;
	}

	/**
	 * Reads in the same order writeToParcel writes; the values read replace the field defaults, so
	 * a null that was parcelled stays null.
	 */
	private ResultInfo(Parcel in, ClassLoader loader) {
		mainProcessingResult = in.readParcelable(loader);
		mLastResultPosition = in.readParcelable(loader);
		mLastProcessingResult = in.readParcelable(loader);
		mFuturePosition = in.readParcelable(loader);
		mSelectedTabPosition = in.readParcelable(loader);
	}

	/**
	 * Builds a combined event with the main result's steps followed by the last result's steps,
	 * taking every other field from the last result. Throws IllegalStateException while no last
	 * result is held.
	 */
	public ProcessingResultEvent addLastResult() throws CouldNotOpenImageException {
		if (mLastProcessingResult == null) {
			throw new IllegalStateException("Last postprocessing ResultEvent = null!");
		}

		final ArrayList steps = new ArrayList<>(mainProcessingResult.steps);
		steps.addAll(mLastProcessingResult.steps);
		return new ProcessingResultEvent(mLastProcessingResult.sessionId, mLastProcessingResult.kind, mLastProcessingResult.localUri,
				mLastProcessingResult.remoteUri, mLastProcessingResult.trackingInfo, steps, mLastProcessingResult.mode);
	}

	public ProcessingResultEvent applyLastResult() throws CouldNotOpenImageException {
		if (mLastProcessingResult == null) {
			throw new IllegalStateException("Last postprocessing ResultEvent = null!");
		}

		// Moves the last result's file onto the main result's path, so the returned event points
		// where the main result lived.
		final File oldFile = new File(mLastProcessingResult.localUri.getPath());
		final String oldFileName = AppHelpers.getExtension(mLastProcessingResult.localUri);
		final String newFileName = AppHelpers.getExtension(mainProcessingResult.localUri);
		final Uri newlUri;
		// When the two extension strings differ, String.replace swaps every occurrence of the main
		// one in the main URI text for the last one; for example, .../out.jpg with a png result
		// becomes .../out.png, so the moved file keeps its own extension.
		if (TextUtils.equals(oldFileName, newFileName)) {
			newlUri = mainProcessingResult.localUri;
		} else {
			newlUri = Uri.parse(mainProcessingResult.localUri.toString().replace(newFileName, oldFileName));
		}
		final File newFile = new File(newlUri.getPath());
		// File.renameTo signals failure by returning false, and that becomes
		// CouldNotOpenImageException; on success the file no longer exists at its old path.
		if (!oldFile.renameTo(newFile)) {
			throw new CouldNotOpenImageException();
		}

		final ArrayList steps = new ArrayList<>(mainProcessingResult.steps);
		steps.addAll(mLastProcessingResult.steps);
		return new ProcessingResultEvent(mLastProcessingResult.sessionId, mLastProcessingResult.kind, newlUri,
				mLastProcessingResult.remoteUri, mLastProcessingResult.trackingInfo, steps, mLastProcessingResult.mode);
	}

	/**
	 * Positions are compared by reference, mSelectedTabPosition is not compared, and
	 * mainProcessingResult on this side must be non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final ResultInfo that = (ResultInfo) o;

		if (mLastResultPosition != that.mLastResultPosition || mFuturePosition != that.mFuturePosition) return false;
		if (mLastProcessingResult == null ? that.mLastProcessingResult != null : !mLastProcessingResult.equals(that.mLastProcessingResult))
			return false;
		//noinspection RedundantIfStatement
		if (!mainProcessingResult.equals(that.mainProcessingResult)) return false;

		return true;
	}

	/**
	 * Drops only the pending position; the committed position and result stay, so
	 * getSelectedEffectPosition falls back to them.
	 */
	public void cancelProcessing() {
		mFuturePosition = null;
	}

	/**
	 * Until a result is committed, this is the main result.
	 */
	public ProcessingResultEvent getLastResultEvent() {
		return mLastProcessingResult == null ? mainProcessingResult : mLastProcessingResult;
	}

	public PostprocessingPosition getLastResultPosition() {
		return mLastResultPosition;
	}

	/**
	 * While an effect is pending, the pending choice is reported; otherwise the last committed one
	 * is.
	 */
	public PostprocessingPosition getSelectedEffectPosition() {
		return isInProgress() ? mFuturePosition : mLastResultPosition;
	}

	public PostprocessingTabPosition getSelectedTabPosition() {
		return mSelectedTabPosition;
	}

	/**
	 * A pending position on the original slot does not count, although the one-argument select
	 * never stores one there because that case commits at once.
	 */
	public boolean isInProgress() {
		return mFuturePosition != null && mFuturePosition.effectPosition != PostprocessingPosition.ORIGINAL_EFFECT_POS;
	}

	public boolean isOriginal() {
		return getSelectedEffectPosition().effectPosition == PostprocessingPosition.ORIGINAL_EFFECT_POS;
	}

	/**
	 * Commits a finished effect by storing its result and position and clearing the pending one;
	 * nothing here checks that the result belongs to that position.
	 */
	public void select(PostprocessingPosition position, ProcessingResultEvent result) {
		mLastProcessingResult = result;
		mLastResultPosition = position;
		mFuturePosition = null;
	}

	/**
	 * The original slot needs no processing, so it commits at once with the main result; any other
	 * effect only becomes pending until its result arrives through the two-argument select.
	 */
	public void select(PostprocessingPosition position) {
		if (position.effectPosition == PostprocessingPosition.ORIGINAL_EFFECT_POS) {
			mLastResultPosition = position;
			mLastProcessingResult = mainProcessingResult;
			mFuturePosition = null;
		} else {
			mFuturePosition = position;
		}
	}

	public void select(PostprocessingTabPosition position) {
		mSelectedTabPosition = position;
	}

	@Override
	public String toString() {
		return new StringBuilder(1024).append(TAG).append('{').append("mainProcessingResult=").append(mainProcessingResult)
				.append(", mLastResultPosition=").append(mLastResultPosition)
				.append(", mLastResultEvent=").append(mLastProcessingResult)
				.append(", mFuturePosition=").append(mFuturePosition).append("}").toString();
	}

	// Parcelable

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must mirror the Parcel constructor; writeParcelable stores each value's class
		// name so the matching CREATOR rebuilds it, including the subclass.
		dest.writeParcelable(mainProcessingResult, flags);
		dest.writeParcelable(mLastResultPosition, flags);
		dest.writeParcelable(mLastProcessingResult, flags);
		dest.writeParcelable(mFuturePosition, flags);
		dest.writeParcelable(mSelectedTabPosition, flags);
	}

	public static final ClassLoaderCreator<ResultInfo> CREATOR = new ClassLoaderCreator<ResultInfo>() {
		@Override
		public ResultInfo createFromParcel(Parcel parcel) {
			return createFromParcel(parcel, null);
		}

		@Override
		public ResultInfo createFromParcel(Parcel in, ClassLoader loader) {
			return new ResultInfo(in, loader);
		}

		@Override
		public ResultInfo[] newArray(int size) {
			return new ResultInfo[size];
		}
	};

	/**
	 * Identifies a tab by index and legacy id. Index -1 (NO_GROUP) means no tab, and lower values
	 * are rejected by the public constructor but not when read from a parcel.
	 */
	public static class PostprocessingTabPosition implements Parcelable {

		public static final int NO_GROUP = -1;
		public static final String NO_GROUP_LEGACY_ID = "no_tab";

		public static final PostprocessingTabPosition NO_GROUP_TAB_POSITION = new PostprocessingTabPosition(NO_GROUP, null);

		public final int tabPosition;
		public final String tabLegacyId;

		public PostprocessingTabPosition(int tabPosition, String tabLegacyId) {
			if (tabPosition < NO_GROUP) throw new IllegalArgumentException("Invalid group position " + tabPosition);
			this.tabPosition = tabPosition;
			this.tabLegacyId = tabLegacyId;
		}

		private PostprocessingTabPosition(Parcel in, ClassLoader loader) {
			tabPosition = in.readInt();
			tabLegacyId = in.readString();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			final PostprocessingTabPosition that = (PostprocessingTabPosition) o;

			if (tabPosition != that.tabPosition) return false;
			//noinspection RedundantIfStatement
			if (tabLegacyId != null ? !tabLegacyId.equals(that.tabLegacyId) : that.tabLegacyId != null) return false;

			return true;
		}

		/**
		 * Analytics get "no_tab" when the id is missing, so no null is reported.
		 */
		public String getAnalyticsTabLegacyId() {
			return tabLegacyId == null ? NO_GROUP_LEGACY_ID : tabLegacyId;
		}

		/**
		 * NO_GROUP is reported as 0, so analytics never see -1.
		 */
		public int getAnalyticsTabPosition() {
			return tabPosition == NO_GROUP ? 0 : tabPosition;
		}

		@Override
		public String toString() {
			return "PostprocessingTabPosition{" + "tabPosition=" + tabPosition
					+ ", tabLegacyId=" + tabLegacyId + "}";
		}

		// Parcelable

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(tabPosition);
			dest.writeString(tabLegacyId);
		}

		public static final ClassLoaderCreator<PostprocessingTabPosition> CREATOR = new ClassLoaderCreator<PostprocessingTabPosition>() {
			@Override
			public PostprocessingTabPosition createFromParcel(Parcel parcel) {
				return createFromParcel(parcel, null);
			}

			@Override
			public PostprocessingTabPosition createFromParcel(Parcel in, ClassLoader loader) {
				return new PostprocessingTabPosition(in, loader);
			}

			@Override
			public PostprocessingTabPosition[] newArray(int size) {
				return new PostprocessingTabPosition[size];
			}
		};
	}

	/**
	 * Adds the effect chosen inside a tab. Effect index 0 is the original image, and the public
	 * constructor rejects negatives. equals is inherited, so only the tab index and tab id are
	 * compared.
	 */
	public static class PostprocessingPosition extends PostprocessingTabPosition {

		public static final int ORIGINAL_EFFECT_POS = 0;
		public static final String NO_EFFECT_LEGACY_ID = "none";

		public final int effectPosition;
		public final String effectLegacyId;
		public final TemplateModel templateModel;

		public PostprocessingPosition(int tabPosition, String tabLegacyId) {
			this(tabPosition, tabLegacyId, ORIGINAL_EFFECT_POS, NO_EFFECT_LEGACY_ID, null);
		}

		public PostprocessingPosition(int tabPosition, String tabLegacyId, int effectPosition, String effectLegacyId, TemplateModel templateModel) {
			super(tabPosition, tabLegacyId);
			if (effectPosition < ORIGINAL_EFFECT_POS) throw new IllegalArgumentException("Invalid effect position " + effectPosition);
			this.effectPosition = effectPosition;
			this.effectLegacyId = effectLegacyId;
			this.templateModel = templateModel;
		}

		/**
		 * Reads the tab fields first through the superclass, matching the order writeToParcel
		 * uses.
		 */
		private PostprocessingPosition(Parcel in, ClassLoader loader) {
			super(in, loader);
			effectPosition = in.readInt();
			effectLegacyId = in.readString();
			templateModel = in.readParcelable(loader);
		}

		@Override
		public String toString() {
			return "PostprocessingPosition{" + "tabPosition=" + tabPosition
					+ ", tabLegacyId=" + tabLegacyId
					+ ", effectPosition=" + effectPosition
					+ ", effectLegacyId=" + effectLegacyId
					+ ", templateModel=" + templateModel + "}";
		}

		// Parcelable

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(effectPosition);
			dest.writeString(effectLegacyId);
			dest.writeParcelable(templateModel, flags);
		}

		/**
		 * Hides the superclass CREATOR, so a parcelled position is rebuilt as this subclass
		 * together with its effect fields.
		 */
		public static final ClassLoaderCreator<PostprocessingPosition> CREATOR = new ClassLoaderCreator<PostprocessingPosition>() {
			@Override
			public PostprocessingPosition createFromParcel(Parcel parcel) {
				return createFromParcel(parcel, null);
			}

			@Override
			public PostprocessingPosition createFromParcel(Parcel in, ClassLoader loader) {
				return new PostprocessingPosition(in, loader);
			}

			@Override
			public PostprocessingPosition[] newArray(int size) {
				return new PostprocessingPosition[size];
			}
		};
	}

}
