/*
 * Enums describing a retake: which action, on which target, from which source. Each has an EXTRA
 * key name, ordinal conversion through getInt and fromInt, and a bit flag. Target flags use bits
 * 0-1, action flags bits 4-5 and result flags bits 8-11, so one int can carry one of each and each
 * fromFlag reads only its own bits.
 */
package com.velvador.stickers.models;

public class Retake {
	public static enum ActionType {
		ADD_NEW, EDIT;

		public static final String EXTRA = "EXTRA_ACTION_TYPE";

		/**
		 * value must be a valid ordinal; anything else throws ArrayIndexOutOfBoundsException.
		 */
		public static ActionType fromInt(int value) {
			return ActionType.values()[value];
		}
		public static int getInt(ActionType e){
			return e.ordinal();
		}
		/**
		 * Tests bits in declaration order, so an int with both bits set yields ADD_NEW; returns
		 * null when neither is set.
		 */
		public static ActionType fromFlag(int value) {
			if((value & ADD_NEW.getFlag()) != 0) {
				return ADD_NEW;
			}
			if((value & EDIT.getFlag()) != 0) {
				return EDIT;
			}
			return null;
		}

		public int getFlag() {
			switch(this) {
				case ADD_NEW:
					// ADD_NEW gives 16 and EDIT gives 32.
					return 1 << (ordinal() + 4);
				case EDIT:
					return 1 << (ordinal() + 4);
				default:
					return 0;
			}
		}

		public int getInt() {
			return ActionType.getInt(this);
		}
	}

	public static enum TargetType {
		BG, STICKER;

		public static final String EXTRA = "EXTRA_TARGET_TYPE";

		public static TargetType fromInt(int value) {
			return TargetType.values()[value];
		}
		public static int getInt(TargetType e){
			return e.ordinal();
		}

		public static TargetType fromFlag(int value) {
			if((value & BG.getFlag()) != 0) {
				return BG;
			}
			if((value & STICKER.getFlag()) != 0) {
				return STICKER;
			}
			return null;
		}

		public int getFlag() {
			switch(this) {
				case BG:
					// BG gives 1 and STICKER gives 2.
					return 1 << ordinal();
				case STICKER:
					return 1 << ordinal();
				default:
					return 0;
			}
		}

		public int getInt() {
			return TargetType.getInt(this);
		}
	}

	public static enum ResultType {
		CAMERA, GALLERY, STICKER, BG_COLLECTION;
		public static final String EXTRA = "EXTRA_RESULT_TYPE";

		public static ResultType fromInt(int value) {
			return ResultType.values()[value];
		}
		public static int getInt(ResultType e){
			return e.ordinal();
		}

		public static ResultType fromFlag(int value) {
			if((CAMERA.getFlag() & value) != 0) {
				return CAMERA;
			}
			if((GALLERY.getFlag() & value) != 0) {
				return GALLERY;
			}
			if((STICKER.getFlag() & value) != 0) {
				return STICKER;
			}
			if((BG_COLLECTION.getFlag() & value) != 0) {
				return BG_COLLECTION;
			}
			return null;
		}
		/**
		 * value indexes the array from getAvailable, so it must be below its length, which is 2
		 * for both action types.
		 */
		public static ResultType fromSpinner(ActionType actionType, int value) {
			return Retake.ResultType.getAvailable(actionType)[value];
		}
		public static ResultType[] getAvailable(ActionType actionType){
			switch(actionType) {
				case ADD_NEW:
					return new ResultType[] {
							ResultType.CAMERA, ResultType.GALLERY
					};
				case EDIT:
					return new ResultType[] {
							ResultType.CAMERA, ResultType.GALLERY
					};
				default:
					return null;
			}
		}

		public int getFlag() {
			switch(this) {
				case CAMERA:
					// CAMERA gives 256, GALLERY 512, STICKER 1024 and BG_COLLECTION 2048.
					return 1 << (ordinal() + 8);
				case GALLERY:
					return 1 << (ordinal() + 8);
				default:
					return 1 << (ordinal() + 8);
			}

		}

		public int getInt() {
			return ResultType.getInt(this);
		}

		public int getResId() {
			return 0;
		}

	}
}
