/*
 * Adapter for the list of gallery pages that binds page thumbnails, colours a frame by page
 * quality and keeps one selected page in sync with the capture activity. removeItem and
 * setSelectedIndex keep selectedIndex, the per-item selected flags and placeholderCount consistent
 * with each other. setSelectedIndex also pushes a new selection into CaptureActivity through the
 * listener's target, which switches native postprocessing to that page. Construction sets the
 * shared tile sizes and recreates the temporary directory.
 */
package com.e1c.mobile.recogn;

import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.e1c.mobile.R;

import listeners.PageSelectListener;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

// Адаптер списка страниц галереи с отметкой выбранной страницы
public final class GalleryAdapter extends RecyclerView.Adapter<ViewHolder>
{
	/**
	 * These fields are static, so each new adapter overwrites the pixel sizes for every user of
	 * them.
	 */
	public static int tileSmall, tileMedium, tileLarge, tileXLarge;
	public static int cornerRadiusPx, strokeWidthPx;
	public final Activity activity;
	public final String tempDir;
	public ArrayList<Gallery$Item> items = new ArrayList<>();
	/**
	 * selectedIndex is -1 when nothing is selected; removeItem treats the last placeholderCount
	 * items as outside the selectable pages.
	 */
	public int anchorIndex = 0, placeholderCount, selectedIndex = -1;
	public boolean selectable;
	public float rotation;
	public final HashSet<GalleryItemViewHolder> boundHolders = new HashSet<>();
	public PageSelectListener listener;

	public GalleryAdapter(Activity activity)
	{
		super();
		this.activity = activity;
		// Размеры элементов галереи в пикселях
		tileSmall = Math.round(activity.getResources().getDisplayMetrics().density * 38);
		tileMedium = Math.round(activity.getResources().getDisplayMetrics().density * 52);
		tileLarge = Math.round(activity.getResources().getDisplayMetrics().density * 89);
		tileXLarge = Math.round(activity.getResources().getDisplayMetrics().density * 128);
		cornerRadiusPx = Math.round(activity.getResources().getDisplayMetrics().density * 18);
		strokeWidthPx = Math.round(activity.getResources().getDisplayMetrics().density * 1);
		// Временный каталог пересоздаётся пустым
		File externalFilesDir = activity.getExternalFilesDir(null);
		File baseDir = externalFilesDir == null ? activity.getFilesDir() : externalFilesDir;
		File postprocessingTempDir = new File(baseDir, "recogn_tmp");
		FileUtils.deleteRecursively(postprocessingTempDir);
		// tempDir stays null when mkdirs returns false, so any code that uses it has to handle
		// null.
		tempDir = postprocessingTempDir.mkdirs() ? postprocessingTempDir.getAbsolutePath() : null;
		// Адаптер использует стабильные идентификаторы элементов
		setHasStableIds(true);
	}

	//region Model
	@Override
	public int getItemCount()
	{return items.size();}

	@Override
	public long getItemId(int position)
	{return items.get(position).mID;}
	//endregion

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		GalleryItemViewHolder itemHolder = (GalleryItemViewHolder) holder;
		Gallery$Item item = items.get(position);
		Drawable dr = null, shape = null;
		// Ephemeral items always show the fixed drawable and get no quality frame.
		if (item.ephemeral)
			dr = ContextCompat.getDrawable(activity, R.drawable.cb);
		else
		{
			String thumbPath = item.getThumbPath();
			Uri path;
			// If the thumbnail file does not exist, both the image and the frame are left empty.
			if (new File(thumbPath).exists())
				path = Uri.parse(thumbPath);
			else
				path = null;
			if (path != null)
			{
				BitmapDrawable larger = new BitmapDrawable(activity.getResources(), path.toString());
				// Setting the target density to the bitmap's own density draws the bitmap at its
				// native pixel size instead of rescaling it for the screen.
				larger.setTargetDensity(larger.getBitmap().getDensity());
				dr = larger;
				// Для необрезанной страницы рамка окрашивается в соответствии с её качеством
				if (!item.cropped)
				{
					float quality = item.mGeneralizedQuality;
					// The frame's existing background is reused and must be a GradientDrawable or
					// null; only a null background gets a new shape with rounded corners and a
					// black stroke.
					GradientDrawable sdr = (GradientDrawable) itemHolder.frame.getBackground();
					if (sdr == null)
					{
						sdr = new GradientDrawable();
						sdr.setShape(GradientDrawable.RECTANGLE);
						sdr.setCornerRadius(cornerRadiusPx);
						sdr.setStroke(strokeWidthPx, Color.BLACK);
					}
					shape = sdr;
					// Quality of 7 or more is green, 4 up to 7 is yellow and anything lower is
					// red; for example, 5.5 gives yellow.
					sdr.setColor(quality >= 7f ? Color.GREEN : quality >= 4f ? Color.YELLOW : Color.RED);
				}
			}
		}
		// Миниатюра, присутствие контура и обозначение выбора
		itemHolder.thumbnail.setImageDrawable(dr);
		itemHolder.indicator.setVisibility(item.selected ? View.VISIBLE : View.GONE);
		// A null shape, used for ephemeral, cropped or missing-thumbnail items, clears any frame
		// left over from the holder's previous binding.
		itemHolder.frame.setBackgroundDrawable(shape);
		// Поворот контента страницы, добавление холдера к списку привязанных
		itemHolder.itemView.setRotation(rotation);
		// boundHolders keeps each holder from binding until onViewRecycled removes it.
		boundHolders.add(itemHolder);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_gallery_item, parent, false);
		return new GalleryItemViewHolder(this, v);
	}

	@Override
	public void onViewRecycled(ViewHolder holder)
	{
		GalleryItemViewHolder itemHolder = (GalleryItemViewHolder) holder;
		boundHolders.remove(itemHolder);
	}

	public void removeItem(int i)
	{
		// Deselecting before the removal clears the flag on the item that is about to go while
		// selectedIndex still points at it.
		boolean selected = i == selectedIndex;
		if (selected)
			setSelectedIndex(-1);
		Gallery$Item item = items.get(i);
		item.removeAllFiles();
		items.remove(i);
		notifyItemRemoved(i);
		// Removing a placeholder also shrinks placeholderCount, and the guard keeps the count from
		// dropping below zero.
		if (placeholderCount > 0 && item.ephemeral)
			placeholderCount--;
		if (selected)
		{
			// The next page slides into the freed slot, and if the removed page was the last real
			// one, the previous page is selected instead. With three pages and one placeholder,
			// removing the selected index 2 leaves size 2, so index 1 is selected; removing index
			// 0 selects the new index 0.
			int size = items.size() - placeholderCount;
			if (size > 0)
				setSelectedIndex(i >= size ? i - 1 : i);
		}
		// A page removed before the selected one moves the selection one place back with its page.
		else if (i < selectedIndex)
			selectedIndex--;
	}

	@SuppressWarnings("WeakerAccess")
	public void setSelectedIndex(int i)
	{
		// The method works only when selection is enabled. Re-selecting the current index does
		// nothing, and passing -1 when nothing is selected runs through without effect.
		if (selectable && (selectedIndex == -1 || selectedIndex != i))
		{
			if (selectedIndex != -1)
			{
				items.get(selectedIndex).selected = false;
				notifyItemChanged(selectedIndex);
			}
			if (i != -1)
			{
				items.get(i).selected = true;
				notifyItemChanged(i);
			}
			selectedIndex = i;
			if (listener != null)
			{
				Gallery$Item item;
				if (i != -1)
					item = items.get(i);
				else
					item = null;
				// The listener's target is cast to CaptureActivity, so it must be one.
				CaptureActivity activity = (CaptureActivity) listener.target;
				if (item != null)
				{
					// Choosing the placeholder clears currentPage and calls setMode(1) instead of
					// loading a page.
					if (item == activity.placeholderPage)
					{
						activity.currentPage = null;
						activity.setMode(1);
					}
					else
					if (item != activity.currentPage)
					{
						// Only a page other than the current one is loaded. The native side is
						// pointed at the page's base path and the list scrolls to it. The message
						// shows the page's one-based number with the item count minus one. The
						// hint shows the stored result only for processed pages.
						activity.currentPage = item;
						CaptureActivity.backToPagePostprocessing(activity.nativeHandle, item.basePath);
						activity.thumbnailList.scrollToPosition(i);
						String _message = String.format(activity.imageOfTextText, i + 1, activity.pages.items.size() - 1);
						if (activity.messageText != null)
							activity.messageText.setText(_message);
						Gallery$Item currentUi = activity.currentPage;
						activity.setHint(currentUi.processed ? currentUi.result : null);
						activity.updatePreviewImage();
					}
				}
			}
		}
	}
}
