package com.e1c.mobile.recogn;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import androidx.recyclerview.widget.ItemTouchHelper;

import androidx.core.view.ViewCompat;

import android.view.View;

// Восстанавливает сохранённое в теге значение, сбрасывает сдвиг и выделение элемента списка
public final class ItemAnimationReset extends ItemTouchHelper.SimpleCallback
{
	public ItemAnimationReset()
	{super(0, 0);}

	// A dragged page is moved in the grid's list as soon as it passes over another cell.
	@Override
	public boolean onMove(RecyclerView recyclerView, ViewHolder viewHolder, ViewHolder target)
	{
		((PageListAdapter) recyclerView.getAdapter()).moveItem(viewHolder.getBindingAdapterPosition(),
				target.getBindingAdapterPosition());
		return true;
	}

	@Override
	public void onSwiped(ViewHolder viewHolder, int direction)
	{}

	// The dragged cell is highlighted until clearView undoes it.
	@Override
	public void onSelectedChanged(ViewHolder viewHolder, int actionState)
	{
		super.onSelectedChanged(viewHolder, actionState);
		if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder instanceof SelectableViewHolder)
		{
			viewHolder.itemView.setSelected(true);
			viewHolder.itemView.setAlpha(0.7f);
		}
	}

	@Override
	public void clearView(RecyclerView recyclerView, ViewHolder viewHolder)
	{
		View tv = viewHolder.itemView;
		Object tag = tv.getTag(androidx.recyclerview.R.id.item_touch_helper_previous_elevation);
		// The tag keyed item_touch_helper_previous_elevation holds the elevation to restore, not a
		// translation.
		if(tag instanceof Float )
		{
			float elevation = (float )tag;
		 	ViewCompat.setElevation(tv, elevation);
		}
		tv.setTag(androidx.recyclerview.R.id.item_touch_helper_previous_elevation, null);
		tv.setTranslationX(0f);
		tv.setTranslationY(0f);
		// Selected state and alpha are reset only on SelectableViewHolder, which undoes the drag
		// highlight.
		if (viewHolder instanceof SelectableViewHolder)
		{
			View fv = ((SelectableViewHolder) viewHolder).itemView;
			fv.setSelected(false);
			fv.setAlpha(1f);
		}
	}
}
