/*
 * Holds the ImageView of one inflated page tile, found once in the tile layout so each later
 * binding can set its drawable directly.
 */
package com.e1c.mobile.recogn;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.e1c.mobile.R;

// Ячейка сетки перестановки страниц; выделяется на время перетаскивания
public final class SelectableViewHolder extends RecyclerView.ViewHolder
{
	public final ImageView image;

	public SelectableViewHolder(View itemView)
	{
		super(itemView);
		image = itemView.findViewById(R.id.scanner_tile_image);
	}
}
