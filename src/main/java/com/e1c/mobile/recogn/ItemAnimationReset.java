package com.e1c.mobile.recogn;

import recycler.ItemHolder;

import recycler.ItemTouchCallback;

import viewutil.ViewHelper;

import android.view.View;

// Восстанавливает сохранённое в теге значение, сбрасывает сдвиг и выделение элемента списка
public final class ItemAnimationReset extends ItemTouchCallback
{
	@Override
	public void clearView(ItemHolder viewHolder)
	{
		View tv = viewHolder.itemView;
		Object tag = tv.getTag(R.id.default_translation_x_tag);
		// The tag keyed default_translation_x_tag holds the elevation to restore, not a
		// translation.
		if(tag instanceof Float )
		{
			float elevation = (float )tag;
		 	ViewHelper.setElevation(tv, elevation);
		}
		tv.setTag(R.id.default_translation_x_tag, (Object )(null));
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
