package com.e1c.mobile.recogn;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.e1c.mobile.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

// Адаптер сетки перестановки страниц: работает с копией списка, исходный остаётся для сравнения
public final class PageListAdapter extends RecyclerView.Adapter<SelectableViewHolder>
{
	public final CaptureActivity activity;
	public final ArrayList<Gallery$Item> originalItems;
	public final ArrayList<Gallery$Item> items;
	public ItemTouchHelper touchHelper;

	public PageListAdapter(CaptureActivity activity, ArrayList<Gallery$Item> items)
	{
		this.activity = activity;
		// The caller's list keeps its order; only items is reordered, so comparing the two shows
		// whether pages moved.
		this.originalItems = items;
		this.items = new ArrayList<>(items);
	}

	@Override
	public int getItemCount()
	{return items.size();}

	@Override
	public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.scanner_page_tile, parent, false);
		return new SelectableViewHolder(v);
	}

	@Override
	public void onBindViewHolder(SelectableViewHolder holder, int position)
	{
		Gallery$Item item = items.get(position);
		// The tile is written on first use and deleted when the page is re-extracted.
		String tilePath = item.getThumbBigPath();
		// If the scan cannot be decoded, createThumbnail gives null, writeFile writes nothing, and
		// the tile shows no image.
		if (!new File(tilePath).exists())
			FileUtils.writeFile(tilePath, FileUtils.createThumbnail(GalleryAdapter.tileLarge, GalleryAdapter.tileXLarge,
					item.getScanningResult()));
		holder.image.setImageDrawable(new File(tilePath).exists()
				? new BitmapDrawable(activity.getResources(), tilePath) : null);
	}

	// Moves a page one step at a time, as the drag passes over its neighbours.
	public void moveItem(int from, int to)
	{
		// Step-by-step swaps shift the pages between by one, matching notifyItemMoved: moving 0 to
		// 3 in A B C D gives B C D A, not D B C A.
		if (from < to)
			for (int i = from; i < to; i++)
				Collections.swap(items, i, i + 1);
		else
			for (int i = from; i > to; i--)
				Collections.swap(items, i, i - 1);
		notifyItemMoved(from, to);
	}
}
