/*
 * Click handler for an expandable card's button: it flips the adapter's expanded flag for the
 * holder's view type, then reports the item changed so bind redraws it.
 */
package veldevik.com.wireboard.StatusUserInterface;

import android.view.View;

class ExpandClickListener implements View.OnClickListener {

    final StatusAdapter.ExpandableViewHolder holder;

    ExpandClickListener(StatusAdapter.ExpandableViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        holder.adapter.setExpanded(holder.getItemViewType(), !holder.adapter.isExpanded(holder.getItemViewType()));
        holder.adapter.notifyItemChanged(holder.getAdapterPosition());
    }

}
