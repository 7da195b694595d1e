/*
 * Holds the thumbnail, selection indicator and quality frame views of one gallery cell, which
 * GalleryAdapter fills while binding; clicks on the whole cell go to an ActionClickListener built
 * with 19 and this holder.
 */
package com.e1c.mobile.recogn;

import androidx.recyclerview.widget.RecyclerView;

import com.e1c.mobile.R;

import android.view.View;
import android.widget.ImageView;

@SuppressWarnings("WeakerAccess")
public final class GalleryItemViewHolder extends RecyclerView.ViewHolder
{
	public final GalleryAdapter adapter;
	public final View frame;
	public final ImageView thumbnail, indicator;

	public GalleryItemViewHolder(GalleryAdapter adapter, final View itemView)
	{
		super(itemView);
		this.adapter = adapter;
		thumbnail = itemView.findViewById(R.id.gallery_item_thumb);// Миниатюра документа
		indicator = itemView.findViewById(R.id.gallery_item_selected);// Индикатор того, что документ является выбранным
		frame = itemView.findViewById(R.id.gallery_item_frame);// Рамка, отображающая качество страницы
		itemView.setOnClickListener(new ActionClickListener(19, this));
	}
}
