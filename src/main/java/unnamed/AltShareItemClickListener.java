package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.models.AppShareItem;

import java.util.List;

/** Row of the alternative share targets popup: hands the tapped item to the listener. */
public final class AltShareItemClickListener implements OnItemClickListener {
    public final List<AppShareItem> items;
    public final AppShareItem.OnAltClickListener listener;

    public AltShareItemClickListener(List<AppShareItem> items, AppShareItem.OnAltClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View v) {
        int position = holder.getBindingAdapterPosition();
        if (position >= 0 && position < items.size()) {
            listener.onSelected(items.get(position));
        }
    }
}
