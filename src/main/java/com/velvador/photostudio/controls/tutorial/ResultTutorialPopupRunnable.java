/*
 * Shows the result tutorial popup through ShowPopupRunnable, then records the tutorial keys as
 * shown with AppHelpers.setTutorialShown.
 */
package com.velvador.photostudio.controls.tutorial;

import android.view.View;
import android.widget.PopupWindow;

import com.velvador.photostudio.utils.AppHelpers;

public class ResultTutorialPopupRunnable extends ShowPopupRunnable<ResultTutorialLayout> {
   public final boolean goToConstructor;
   public final ResultTutorialLayout layout;
   public final boolean editMask;

   public ResultTutorialPopupRunnable(PopupWindow popup, ResultTutorialLayout content, View anchor, String key,
         boolean flag, boolean goToConstructor, ResultTutorialLayout layout, boolean editMask) {
      super(popup, content, anchor, key, flag);
      this.goToConstructor = goToConstructor;
      this.layout = layout;
      this.editMask = editMask;
   }

   @Override
   public void run() {
      super.run();
      // The go-to-constructor and edit-mask keys are recorded only when their flags are set.
      // result_tutorial is recorded on every run, after super.run().
      if (goToConstructor) {
         AppHelpers.setTutorialShown(layout.getContext(), "go_to_constructor_tutorial");
      }

      if (editMask) {
         AppHelpers.setTutorialShown(layout.getContext(), "edit_mask_tutorial");
      }

      AppHelpers.setTutorialShown(layout.getContext(), "result_tutorial");
   }
}
