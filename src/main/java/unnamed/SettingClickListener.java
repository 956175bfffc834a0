/*
 * Click handler for a settings row of StyledPlayerControlView. Adapter position 0 passes A0 to the
 * view's e method, and position 1 passes F0. Any other position, including
 * RecyclerView.NO_POSITION (-1), dismisses B0.
 */
package unnamed;

import android.view.View;

import com.google.android.exoplayer2.ui.StyledPlayerControlView;

public final class SettingClickListener implements View.OnClickListener {
    public final StyledPlayerControlView.SettingViewHolder holder;

    public SettingClickListener(StyledPlayerControlView.SettingViewHolder settingViewHolder) {
        this.holder = settingViewHolder;
    }

    @Override
    public final void onClick(View view) {
        StyledPlayerControlView.SettingViewHolder settingViewHolder = this.holder;
        // this$0 is the enclosing StyledPlayerControlView instance of the inner holder class.
        StyledPlayerControlView styledPlayerControlView = settingViewHolder.this$0;
        // The position is read at click time, so it reflects the row's current place in the
        // adapter.
        int adapterPosition = settingViewHolder.getAdapterPosition();
        if (adapterPosition == 0) {
            styledPlayerControlView.e(styledPlayerControlView.A0);
        } else if (adapterPosition == 1) {
            styledPlayerControlView.e(styledPlayerControlView.F0);
        } else {
            styledPlayerControlView.B0.dismiss();
        }
    }
}
