/*
 * Holds 21 boolean template capabilities and converts them to and from one int in which each flag
 * owns a fixed bit, from 0 to 20. Flags can come from the packed int of an Fx database row, from
 * an Effect config object, from a parcel, or from the positional constructor. Parceling writes
 * toIntBites and reads the value back through the private int constructor, so the BIT_ constants
 * are the one mapping shared by the cursor, parcels and toIntBites. EMPTY_FLAGS and ORIGINAL_ASP
 * are shared prebuilt values.
 */
package com.velvador.photostudio.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.velvador.photostudio.db.ColumnIndex$Fx;
import com.velvador.photostudio.models.config.Effect;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;

public class TemplateFlags implements Parcelable
{
	/**
	 * The cursor constructor decodes the database flags column with these positions, and parcels
	 * use them too, so changing one misreads existing packed values.
	 */
	public static final int BIT_HAIR_DETECTION = 0;
	public static final int BIT_FIGURE_DETECTION = 1;
	public static final int BIT_CLOTHES_DETECTION = 2;
	public static final int BIT_ANIMAL_DETECTION = 3;
	public static final int BIT_CAT_DETECTION = 4;
	public static final int BIT_DOG_DETECTION = 5;
	public static final int BIT_IS_SKY_CHANGER = 6;
	public static final int BIT_HAS_SOUND = 7;
	public static final int BIT_BACKGROUND_REPLACEMENT = 8;
	public static final int BIT_EMBEDDED_WATERMARK = 9;
	public static final int BIT_UN = 10;
	public static final int BIT_TUTORIAL_IN_COMBO = 11;
	public static final int BIT_NEURO_PORTRAIT = 12;
	public static final int BIT_BEFORE_AFTER = 13;
	public static final int BIT_VARIANTS = 14;
	public static final int BIT_DISABLE_POSTPROCESSING = 15;
	public static final int BIT_DISABLE_CONSTRUCTOR = 16;
	public static final int BIT_HIDE_MASK = 17;
	public static final int BIT_HIDDEN = 18;
	public static final int BIT_HIDE_RESULT_MASK = 19;
	public static final int BIT_ORIGINAL_ASP = 20;
	
	/**
	 * Every flag is false, so it packs to 0.
	 */
	public static final TemplateFlags EMPTY_FLAGS = new TemplateFlags(
			false, false, false, false,
			false, false, false, false,
			false, false, false, false,
			false, false, false, false,
			false, false, false, false, false
	);
	/**
	 * Only the last positional argument, originalAsp, is true, so it packs to 1 << 20 = 1048576.
	 */
	public static final TemplateFlags ORIGINAL_ASP = new TemplateFlags(
			false, false, false, false,
			false, false, false, false,
			false, false, false, false,
			false, false, false, false,
			false, false, false, false, true
	);
	
	
	public final boolean hairDetection;
	public final boolean figureDetection;
	public final boolean clothesDetection;
	public final boolean animalDetection;
	public final boolean catDetection;
	public final boolean dogDetection;
	public final boolean isSkyChanger;
	public final boolean hasSound;
	public final boolean backgroundReplacement;
	public final boolean embeddedWatermark;
	public final boolean un;
	public final boolean tutorialInCombo;
	public final boolean neuroPortrait;
	public final boolean beforeAfter;
	public final boolean variants;
	public final boolean disablePostprocessing;
	public final boolean disableConstructor;
	public final boolean hideMask;
	public final boolean hidden;
	public final boolean hideResultMask;
	public final boolean originalAsp;
	
	/**
	 * Decodes the packed flags column of the Fx row through the private int constructor.
	 */
	public TemplateFlags(Cursor cursor, ColumnIndex$Fx fxIndex)
	{
		this(cursor.getInt(fxIndex.flagsIndex));
	}
	
	/**
	 * Copies each Effect field through UtilsCommon.isTrue. Animal, cat and dog detection come from
	 * the Effect's animal, cat and dog face-detection fields.
	 */
	public TemplateFlags(Effect effect)
	{
		hairDetection = UtilsCommon.isTrue(effect.hairDetection);
		figureDetection = UtilsCommon.isTrue(effect.figureDetection);
		clothesDetection = UtilsCommon.isTrue(effect.clothesDetection);
		animalDetection = UtilsCommon.isTrue(effect.animalFaceDetection);
		catDetection = UtilsCommon.isTrue(effect.catFaceDetection);
		dogDetection = UtilsCommon.isTrue(effect.dogFaceDetection);
		hasSound = UtilsCommon.isTrue(effect.hasSound);
		isSkyChanger = UtilsCommon.isTrue(effect.skyChanger);
		backgroundReplacement = UtilsCommon.isTrue(effect.backgroundReplacement);
		embeddedWatermark = UtilsCommon.isTrue(effect.embeddedWatermark);
		un = UtilsCommon.isTrue(effect.un);
		tutorialInCombo = UtilsCommon.isTrue(effect.tutorialInCombo);
		neuroPortrait = UtilsCommon.isTrue(effect.neuroPortrait);
		beforeAfter = UtilsCommon.isTrue(effect.beforeAfter);
		variants = UtilsCommon.isTrue(effect.variants);
		disablePostprocessing = UtilsCommon.isTrue(effect.disablePostprocessing);
		disableConstructor = UtilsCommon.isTrue(effect.disableConstructor);
		hideMask = UtilsCommon.isTrue(effect.hideMask);
		hidden = UtilsCommon.isTrue(effect.hidden);
		hideResultMask = UtilsCommon.isTrue(effect.hideResultMask);
		originalAsp = UtilsCommon.isTrue(effect.originalAsp);
	}
	/**
	 * ORDERED!!!
	 */
	private TemplateFlags(int flags)
	{
		// Reads each flag from its BIT_ position with Utils.isBitSet, using the same positions
		// that toIntBites shifts into.
		hairDetection = Utils.isBitSet(flags, BIT_HAIR_DETECTION);
		figureDetection = Utils.isBitSet(flags, BIT_FIGURE_DETECTION);
		clothesDetection = Utils.isBitSet(flags, BIT_CLOTHES_DETECTION);
		animalDetection = Utils.isBitSet(flags, BIT_ANIMAL_DETECTION);
		catDetection = Utils.isBitSet(flags, BIT_CAT_DETECTION);
		dogDetection = Utils.isBitSet(flags, BIT_DOG_DETECTION);
		isSkyChanger = Utils.isBitSet(flags, BIT_IS_SKY_CHANGER);
		hasSound = Utils.isBitSet(flags, BIT_HAS_SOUND);
		backgroundReplacement = Utils.isBitSet(flags, BIT_BACKGROUND_REPLACEMENT);
		embeddedWatermark = Utils.isBitSet(flags, BIT_EMBEDDED_WATERMARK);
		un = Utils.isBitSet(flags, BIT_UN);
		tutorialInCombo = Utils.isBitSet(flags, BIT_TUTORIAL_IN_COMBO);
		neuroPortrait = Utils.isBitSet(flags, BIT_NEURO_PORTRAIT);
		beforeAfter = Utils.isBitSet(flags, BIT_BEFORE_AFTER);
		variants = Utils.isBitSet(flags, BIT_VARIANTS);
		disablePostprocessing = Utils.isBitSet(flags, BIT_DISABLE_POSTPROCESSING);
		disableConstructor = Utils.isBitSet(flags, BIT_DISABLE_CONSTRUCTOR);
		hideMask = Utils.isBitSet(flags, BIT_HIDE_MASK);
		hidden = Utils.isBitSet(flags, BIT_HIDDEN);
		hideResultMask = Utils.isBitSet(flags, BIT_HIDE_RESULT_MASK);
		originalAsp = Utils.isBitSet(flags, BIT_ORIGINAL_ASP);
	}
	
	/**
	 * The argument order differs from the bit order: the seventh argument is hasSound and the
	 * eighth is isSkyChanger, the reverse of bits 6 and 7, so check positions when adding or
	 * calling.
	 */
	public TemplateFlags(boolean hairDetection, boolean figureDetection, boolean clothesDetection, boolean animalDetection, boolean catDetection, boolean dogDetection, boolean hasSound, boolean isSkyChanger, boolean backgroundReplacement, boolean embeddedWatermark, boolean un, boolean tutorialInCombo, boolean neuroPortrait, boolean beforeAfter, boolean variants, boolean disablePostprocessing, boolean disableConstructor, boolean hideMask, boolean hidden, boolean hideResultMask, boolean originalAsp)
	{
		this.hairDetection = hairDetection;
		this.figureDetection = figureDetection;
		this.clothesDetection = clothesDetection;
		this.animalDetection = animalDetection;
		this.catDetection = catDetection;
		this.dogDetection = dogDetection;
		this.isSkyChanger = isSkyChanger;
		this.hasSound = hasSound;
		this.backgroundReplacement = backgroundReplacement;
		this.embeddedWatermark = embeddedWatermark;
		this.un = un;
		this.tutorialInCombo = tutorialInCombo;
		this.neuroPortrait = neuroPortrait;
		this.beforeAfter = beforeAfter;
		this.variants = variants;
		this.disablePostprocessing = disablePostprocessing;
		this.disableConstructor = disableConstructor;
		this.hideMask = hideMask;
		this.hidden = hidden;
		this.hideResultMask = hideResultMask;
		this.originalAsp = originalAsp;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The whole object travels as one int, which the parcel constructor decodes with the same
		// bit positions.
		dest.writeInt(toIntBites());
	}
	public static final ClassLoaderCreator<TemplateFlags> CREATOR = new ClassLoaderCreator<TemplateFlags>()
	{
		@Override
		public TemplateFlags createFromParcel(Parcel source)
		{
			return createFromParcel(source, null);
		}
		@Override
		public TemplateFlags createFromParcel(Parcel in, ClassLoader classLoader)
		{
			// Falls back to this class's loader when none is given; the parcel constructor reads
			// only the int and does not use the loader.
			return new TemplateFlags(in, classLoader == null ? TemplateFlags.class.getClassLoader() : classLoader);
		}
		@Override
		public TemplateFlags[] newArray(int size)
		{
			return new TemplateFlags[size];
		}
	};
	public TemplateFlags(Parcel in, ClassLoader loader)
	{
		this(in.readInt());
	}
	
	/**
	 * Compares the flag fields one by one; hashCode hashes the same set of fields, so objects that
	 * are equal here also hash alike.
	 */
	@Override
	public boolean equals(@Nullable Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TemplateFlags that = (TemplateFlags) o;
		return hairDetection == that.hairDetection &&
		    figureDetection == that.figureDetection &&
		    clothesDetection == that.clothesDetection &&
		    animalDetection == that.animalDetection &&
		    catDetection == that.catDetection &&
		    dogDetection == that.dogDetection &&
		    isSkyChanger == that.isSkyChanger &&
		    hasSound == that.hasSound &&
		    backgroundReplacement == that.backgroundReplacement &&
		    embeddedWatermark == that.embeddedWatermark &&
		    un == that.un &&
		    tutorialInCombo == that.tutorialInCombo &&
		    neuroPortrait == that.neuroPortrait &&
		    beforeAfter == that.beforeAfter &&
		    variants == that.variants &&
		    disablePostprocessing == that.disablePostprocessing &&
		    disableConstructor == that.disableConstructor &&
		    hideMask == that.hideMask &&
		    hideResultMask == that.hideResultMask &&
		    originalAsp == that.originalAsp;
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hash(
		    hairDetection, figureDetection, clothesDetection, animalDetection,
		    catDetection, dogDetection, isSkyChanger, hasSound, backgroundReplacement,
		    embeddedWatermark, un, tutorialInCombo, neuroPortrait, beforeAfter, variants,
		    disablePostprocessing, disableConstructor, hideMask, hideResultMask, originalAsp
		);
	}
	
	/**
	 * Packs each flag as 1 shifted to its bit and ORs the results; for example, hairDetection and
	 * hasSound alone give 1 | 128 = 129. The highest bit is 20, so the value stays positive.
	 */
	public int toIntBites()
	{
		return (hairDetection ? 1 : 0) << BIT_HAIR_DETECTION |
		    (figureDetection ? 1 : 0) << BIT_FIGURE_DETECTION |
		    (clothesDetection ? 1 : 0) << BIT_CLOTHES_DETECTION |
		    (animalDetection ? 1 : 0) << BIT_ANIMAL_DETECTION |
		    (catDetection ? 1 : 0) << BIT_CAT_DETECTION |
		    (dogDetection ? 1 : 0) << BIT_DOG_DETECTION |
		    (isSkyChanger ? 1 : 0) << BIT_IS_SKY_CHANGER |
		    (hasSound ? 1 : 0) << BIT_HAS_SOUND |
		    (backgroundReplacement ? 1 : 0) << BIT_BACKGROUND_REPLACEMENT |
		    (embeddedWatermark ? 1 : 0) << BIT_EMBEDDED_WATERMARK |
		    (un ? 1 : 0) << BIT_UN |
		    (tutorialInCombo ? 1 : 0) << BIT_TUTORIAL_IN_COMBO |
		    (neuroPortrait ? 1 : 0) << BIT_NEURO_PORTRAIT |
		    (beforeAfter ? 1 : 0) << BIT_BEFORE_AFTER |
		    (variants ? 1 : 0) << BIT_VARIANTS |
		    (disablePostprocessing ? 1 : 0) << BIT_DISABLE_POSTPROCESSING |
		    (disableConstructor ? 1 : 0) << BIT_DISABLE_CONSTRUCTOR |
		    (hideMask ? 1 : 0) << BIT_HIDE_MASK |
		    (hidden ? 1 : 0) << BIT_HIDDEN |
		    (hideResultMask ? 1 : 0) << BIT_HIDE_RESULT_MASK |
		    (originalAsp ? 1 : 0) << BIT_ORIGINAL_ASP;
	}
}
