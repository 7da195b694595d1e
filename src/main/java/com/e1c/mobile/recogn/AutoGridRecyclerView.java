/*
 * Grid list that recomputes its column count from its own width whenever its bounds change,
 * replacing the layout manager before the normal layout pass.
 */
package com.e1c.mobile.recogn;

import androidx.recyclerview.widget.RecyclerView;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

// Этот RecyclerView автоматически подбирает количество ячеек
public final class AutoGridRecyclerView extends RecyclerView
{
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (changed)
		{
			// One column per 176 dp, with at least one: at density 2 a 1080 px width gives 1080 /
			// 352 = 3 columns, and a 300 px width gives 0, raised to 1.
			int colNum = Math.max(1, (right - left) / Math.round(176 * getContext().getResources().getDisplayMetrics().density));
			super.setLayoutManager(new GridLayoutManager(getContext(), colNum));
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	public AutoGridRecyclerView(Context context)
	{super(context);}
}
