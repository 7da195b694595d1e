/*
 * Routes a click to a handler chosen by a fixed integer code, so one listener class serves every
 * scanner control and the gallery rows. The constructor used decides what target holds: a
 * CaptureActivity for codes 0-18 or a GalleryItemViewHolder for code 19. onClick casts by code, so
 * code 19 must come with a holder and any other code with an activity, or the cast throws
 * ClassCastException.
 */
package com.e1c.mobile.recogn;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Dispatches the scanner's clicks by code: 0-18 go to the CaptureActivity handler for that control,
 * 19 selects the clicked gallery row.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int code;
    /**
     * Typed as Object because it holds either an activity or a row holder; code decides which.
     */
    public final Object target;

    public ActionClickListener(int code, CaptureActivity activity) {
        this.code = code;
        this.target = activity;
    }

    public ActionClickListener(int code, GalleryItemViewHolder holder) {
        this.code = code;
        this.target = holder;
    }

    @Override
    public final void onClick(View view) {
        // Row clicks are handled before the activity cast, since their target is a holder.
        if (code == 19) {
            GalleryItemViewHolder holder = (GalleryItemViewHolder) target;
            // The position is NO_POSITION when the holder is not bound to an item, for example
            // while it is being removed; such a click selects nothing.
            int position = holder.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                holder.adapter.setSelectedIndex(position);
            }
            return;
        }
        CaptureActivity activity = (CaptureActivity) target;
        switch (code) {
            case 0: activity.onPreviewClick(view); break;
            case 1: activity.onCompleteClick(view); break;
            case 2: activity.onBadgeClick(view); break;
            case 3: activity.onBackClick(view); break;
            case 4: activity.onCloseClick(view); break;
            case 5: activity.onFocusClick(view); break;
            case 6: activity.onAutoCaptureClick(view); break;
            case 7: activity.onDoneClick(view); break;
            case 8: activity.onFiltersClick(view); break;
            case 9: activity.onPageMenuClick(view); break;
            case 10: activity.onRotateClick(view); break;
            case 11: activity.onLightClick(view); break;
            case 12: activity.onMenuDismissClick(view); break;
            case 13: activity.onEditClick(view); break;
            case 14: activity.onRescanClick(view); break;
            case 15: activity.onRemoveClick(view); break;
            case 16: activity.onChangeOrderClick(view); break;
            case 17: activity.onMenuCancelClick(view); break;
            case 18: activity.onCropClick(view); break;
            // Codes above 19 or below 0 do nothing.
            default: break;
        }
    }
}
