/*
 * Runs a document-scanning screen whose whole UI is built in code and switched between modes by
 * setMode, which tears down every mode's views and then builds those of the new mode. Mode 1 is
 * the camera, 2 the page editor, 3 the review of a series, 4 the crop editor and 5 page
 * reordering. Native recognition is reached through the static native methods with nativeHandle,
 * and its results come back through static callbacks that act on activeInstance and its
 * currentPage. Pages live in the shared GalleryAdapter pages, and each layout-parameter helper
 * places one control from displayRotation and orientation. showScanner starts the activity with
 * extras that onCreate reads back, and onDestroy hands the real pages to NativeOnScanCompletion.
 */
package com.e1c.mobile.recogn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.e1c.mobile.R;
import com.e1c.mobile.RotationListener;

import androidx.core.content.ContextCompat;
import listeners.PageSelectListener;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CaptureActivity extends Activity {
    /**
     * Static re-entry guard for onRotateClick. It is set before the page is turned and cleared
     * afterwards, also when that work throws, because the Exception is caught before the reset. A
     * click that arrives while it is set does nothing.
     */
    public static boolean rotating;
    /**
     * The instance that every static native callback and closeScanner acts on. onCreate sets it
     * first thing. onDestroy clears it only while it still points at this activity, so an instance
     * replaced through showScanner neither clears the newer one nor saves preferences or reports
     * pages. Each callback returns without effect while it is null.
     */
    public static CaptureActivity activeInstance;
    /**
     * Indexed by currentPage.stage, which onRotateClick keeps in 0..3 with (stage + 3) % 4, so
     * there is one icon per quarter turn.
     */
    public static final int[] rotateIcons = {R.drawable.scanner_rotate_0, R.drawable.scanner_rotate_90, R.drawable.scanner_rotate_180, R.drawable.scanner_rotate_270};
    public View completePanel;
    public String cancelText;
    public LinearLayout filtersLayout;
    public String saveText;
    public ImageButton filtersButton;
    public String noneFilterText;
    public TextView filtersLabel;
    public String textFilterText;
    public LinearLayout rotateLayout;
    public String textImageFilterText;
    public ImageButton rotateButton;
    public String completeText;
    public LinearLayout cropLayout;
    public String imageOfTextText;
    public ImageButton cropButton;
    public String editText;
    public LinearLayout toolbarLayout;
    public String rescanBtnText;
    public FrameLayout actionDialog;
    public String removeBtnText;
    public LinearLayout filterPanel;
    public String changeOrderText;
    public View selectedFilterView;
    public String yesText;
    public String noText;
    public RecyclerView thumbnailList;
    public String rescanPageText;
    public AutoGridRecyclerView pageList;
    public String removePageText;
    public ImageButton captureButton;
    public int accentColor;
    public ImageButton lightButton;
    public ImageButton autoCaptureButton;
    /**
     * Set by onEditClick when an existing page is reopened. onDoneClick and onBackPressed read it
     * to choose between handling an edit (keep it or restore the backups) and handling a fresh
     * series shot.
     */
    public boolean editingPage;
    public TextView statusText;
    public CameraController cameraController;
    public TextView hintText;
    public int animMs;
    public TextView messageText;
    public TextView titleText;
    public int previewWidth;
    public BoxOverlayView contourOverlay;
    public int previewHeight;
    public ContourImageView contourImage;
    /**
     * While set, mode 1 skips the series thumbnail strip and badge and keeps 10dp button margins.
     * A finished shot then rewrites the existing page's thumbnail and returns to mode 3 instead of
     * starting a new page. onResultShotRecognition and onBackPressed clear it.
     */
    public boolean reviewing;
    public View messageView;
    /**
     * Checked by the light, auto-capture, badge, preview and back handlers and by the auto-capture
     * trigger in onResultPreviewRecognition. onResultShotRecognition clears it once the native
     * shot result is in.
     */
    public boolean busy;
    public AlertDialog dialog;
    /**
     * Taken in onCreate. onResultPreviewRecognition measures from it: it removes the status text
     * from 5000 ms on and updates the hint only from 1500 ms on.
     */
    public long lastPreviewTime;
    public int dialogWidth;
    public boolean documentExtracted;
    public int dialogHeight;
    public Handler workerHandler;
    public RotationListener orientationListener;
    public HandlerThread workerThread;
    public boolean autoRotateOff;
    /**
     * Native object pointer passed to every native call. onDestroy gives it to
     * NativeOnScanCompletion once and then sets it to 0; the completion report is skipped when it
     * is already 0.
     */
    public long nativeHandle;
    public GalleryAdapter pages;
    /**
     * Page being shot, edited or cropped. In series mode it is set to null after each accepted new
     * shot and when going back to the camera from mode 3, and onBadgeClick then falls back to the
     * last page. Editor and crop code read it without null checks, so it must be set before modes
     * 2 and 4.
     */
    public Gallery$Item currentPage;
    /**
     * Chooses the offset that normalizeAngle adds: 360 when true, 450 (an extra quarter turn)
     * otherwise.
     */
    public boolean naturalPortrait;
    /**
     * Ephemeral item that addThumbnailList appends in mode 3. setMode removes it by index when
     * leaving mode 3, so the list in the other modes holds only real pages.
     */
    public Gallery$Item placeholderPage;
    /**
     * Display rotation in quarter turns, 0..3. Every layout helper, the reverse-layout choice of
     * the thumbnail strip and the mapping of preview points switch on it.
     */
    public int displayRotation;
    /**
     * Read only in onPictureTaken, where it is mapped to the native photo mode.
     */
    public int deviceRotation;
    public String title;
    public String statusMessage;
    public FrameLayout rootLayout;
    public boolean returnAllPages;
    public CameraPreviewSurface previewView;
    /**
     * Quality mode from CHECKING_QUALITY. onResultShotRecognition compares the generalized quality
     * against thresholds picked by it to set the low-quality and hint flags.
     */
    public int checkingQuality;
    public RelativeLayout overlayHost;
    /**
     * Filter codes from POSTPROCESSING_FILTERS, indexed by each page's pageIndex. More than one
     * entry makes the filter tool appear. In the filter panel codes 1 and 2 get their own icons
     * and labels, and every other code gets the "none" ones.
     */
    public int[] filters;
    public ImageView imageOverlay;
    public boolean captureSeries;
    public RotatableFrameLayout contentLayer;
    public boolean allowAutoCapture;
    public RotatableFrameLayout overlayLayer;
    public boolean lightOn;
    public RotatableFrameLayout contourLayer;
    public boolean autoCaptureOn;
    public FrameLayout filterLayer;
    /**
     * Last rotation stage chosen in onRotateClick. It is saved to preferences in onDestroy,
     * restored in onCreate, and passed to the placeholder item that addThumbnailList builds.
     */
    public int rotateIndex;
    public FrameLayout bottomBar;
    public String requiredMessage;
    public ContourImageView previewImage;
    public String filtersBtnText;
    public ImageButton backButton;
    public String rotateBtnText;
    public ImageButton pageMenuButton;
    public String cropBtnText;
    public Button reshootButton;
    public String captureOnText;
    public Button doneButton;
    public String captureOffText;
    public FrameLayout badgeLayout;
    public String reshootText;
    public TextView pageCountText;
    public String doneText;
    /**
     * Content observer that onDestroy unregisters.
     */
    public final AutoRotationObserver rotationObserver = new AutoRotationObserver(this, new Handler(), 0);
    /**
     * Snapshot of a page that onEditClick takes before editing; onBackPressed copies it back to
     * undo the edit.
     */
    public final Gallery$Item scratch = new Gallery$Item();
    /**
     * Rotated filter cells built by onFiltersClick, one per filter; hideFilterPanel empties it.
     */
    public final ArrayList filterItems = new ArrayList<>(3);
    public int deviceOrientation = 0;
    /**
     * Device orientation in degrees, compared against 0, 90, 180 and 270 by the layout helpers.
     * normalizeAngle(orientation - displayRotation * 90) gives the counter-rotation that keeps the
     * controls upright.
     */
    public int orientation = 0;
    /**
     * Starts at 0, so the first setMode(1) from onCreate counts as the first start and leaves
     * opening the camera to onResume.
     */
    public int mode = 0;
    public boolean firstRun = true;

    /**
     * Animates a rotation around the view's centre over 300 ms and keeps the end state through
     * fill-after. The static rotation is reset to 0 first so that the animation alone sets the
     * angle. Between 0 and 270 one end is moved to 360 so the view turns a quarter rather than
     * three quarters: 0 to 270 runs 360 to 270 (back 90), and 270 to 0 runs 270 to 360 (on 90). A
     * null view is ignored.
     */
    public static void rotateView(View view, int from, int to) {
        if (view != null) {
            view.setRotation(0.0F);
            float pivotX = view.getWidth() >> 1;
            float pivotY = view.getHeight() >> 1;
            if (from == 0 && to == 270) {
                from = 360;
            } else if (from == 270 && to == 0) {
                to = 360;
            }
            Animation animation = new RotateAnimation(from, to, pivotX, pivotY);
            animation.setDuration(300L);
            animation.setFillAfter(true);
            animation.setFillEnabled(true);
            view.startAnimation(animation);
        }
    }

    /**
     * Native callback after a shot has been processed. It copies the results into currentPage,
     * which must be set, and derives two flags: low quality (stored in hasThumb) and show hints
     * (stored in processed). It then clears busy. A single shot goes on to the editor. In a series
     * the page is reported unless all pages are returned at the end, it is saved for
     * postprocessing, and it is then either rewritten in place while reviewing or handed to the
     * worker thread while the camera keeps running.
     */
    public static void onResultShotRecognition(float[] corners, int baseRotation, boolean mDocIsCaptured, long mTips,
            float mGeneralizedQuality, float mPerspectiveDistortionQuality, float mWhitePaperQuality,
            float mTextContrastQuality, float mBorderQuality, String pageHint, String title) {
        CaptureActivity activity = activeInstance;
        if (activity != null) {
            Gallery$Item page = activity.currentPage;
            // A null or zero-length corner array is stored as null. Mode 4 then asks native code
            // for a contour, and onDoneClick finds no previous corners to compare.
            page.corners = corners == null || corners.length <= 0 ? null : corners;
            page.pageCount = baseRotation;
            page.mDocIsCaptured = mDocIsCaptured;
            page.mTips = mTips;
            page.mGeneralizedQuality = mGeneralizedQuality;
            page.mPerspectiveDistortionQuality = mPerspectiveDistortionQuality;
            page.mWhitePaperQuality = mWhitePaperQuality;
            page.mTextContrastQuality = mTextContrastQuality;
            page.mBorderQuality = mBorderQuality;
            page.result = pageHint;
            activity.updateTitle(title);
            Gallery$Item item = activity.currentPage;
            boolean cropped = item.cropped;
            boolean showHints = true;
            boolean lowQuality;
            if (!cropped) {
                int quality = activity.checkingQuality;
                // Cropped pages are never low quality. Otherwise checkingQuality 1 flags any
                // quality under 4 and checkingQuality 0 any quality under 7; other values never
                // flag. Example: a quality of 6.5 is low under checkingQuality 0 but not under 1.
                if (quality == 1 && item.mGeneralizedQuality < 4.0F || quality == 0 && item.mGeneralizedQuality < 7.0F) {
                    lowQuality = true;
                } else {
                    lowQuality = false;
                }
            } else {
                lowQuality = false;
            }
            // The low-quality flag is kept in hasThumb. addActionButton then offers reshoot
            // instead of back, addDoneButton shows the save text, and onBackPressed resets such a
            // page.
            item.hasThumb = lowQuality;
            if (!cropped) {
                int quality = activity.checkingQuality;
                // Hints stay on when checkingQuality is 3 and the quality is under 4, or when
                // checkingQuality is not 4 and the quality is under 7. Example: checkingQuality 0
                // with quality 6 shows hints, checkingQuality 4 with quality 2 does not, and any
                // quality of 7 or more does not. Cropped pages never show them.
                if ((quality != 3 || !(item.mGeneralizedQuality < 4.0F)) && (quality == 4 || !(item.mGeneralizedQuality < 7.0F))) {
                    showHints = false;
                }
            } else {
                showHints = false;
            }
            // processed decides whether mode 2 adds the hint text, which addHintText fills from
            // page.result.
            item.processed = showHints;
            activity.busy = false;
            // Single shot: the native visual context is broken before the editor opens, and a
            // low-quality page shows the required-quality message for 3 seconds.
            if (!activity.captureSeries) {
                onVisualContextBreak(activity.nativeHandle);
                activity.setMode(2);
                if (activity.currentPage.hasThumb) {
                    activity.showMessage(-420548882, activity.requiredMessage, 3000L);
                }
            } else {
                // With returnAllPages the pages reach native code only through
                // NativeOnScanCompletion in onDestroy; otherwise each accepted page is reported
                // here as soon as it is shot.
                if (!activity.returnAllPages) {
                    long handle = activity.nativeHandle;
                    String scanningResult = item.getScanningResult();
                    Gallery$Item current = activity.currentPage;
                    NativePageRecognitionResult(handle, scanningResult, current.mID, current.mDocIsCaptured, current.cropped,
                            current.mGeneralizedQuality, current.mPerspectiveDistortionQuality, current.mWhitePaperQuality,
                            current.mTextContrastQuality, current.mBorderQuality, current.mTips);
                }
                savePageForPostprocessing(activity.nativeHandle);
                String thumbPath = activity.currentPage.getThumbPath();
                String scanningResult = activity.currentPage.getScanningResult();
                GalleryAdapter adapter = activity.pages;
                Gallery$Item current = activity.currentPage;
                int index = adapter.items.indexOf(current);
                // A reshot page under review has its thumbnail rebuilt right here and its gallery
                // row refreshed before the review screen comes back.
                if (activity.reviewing) {
                    activity.saveThumbnail(index, thumbPath, scanningResult);
                    activity.pages.notifyItemChanged(index);
                    activity.reviewing = false;
                    onVisualContextBreak(activity.nativeHandle);
                    activity.setMode(3);
                } else {
                    // Clearing currentPage marks that the next shot needs a new page, and the
                    // badge then shows the new page count.
                    activity.currentPage = null;
                    activity.updatePageCount(activity.pages.items.size());
                    // Thumbnail work goes to the worker thread, which onCreate starts only in
                    // series mode, the only path that reaches this line. Nothing is posted when
                    // there is no scanning result.
                    if (scanningResult != null) {
                        activity.workerHandler.post(new CameraStartRunnable(activity, thumbPath, scanningResult, index));
                    }
                }
            }
        }
    }

    /**
     * Lazily adds the filter tool to the editor toolbar: a 48dp icon over a 12sp label in a
     * column, centred in a 68dp-wide frame with weight 1 so that all tools share the toolbar
     * evenly. The filtersButton check keeps repeated calls from setMode and
     * onResultExtractDocument from adding a second tool. toolbarLayout must already exist.
     */
    public final void addFiltersButton() {
        if (filtersButton == null) {
            (filtersLayout = new LinearLayout(this)).setOrientation(LinearLayout.VERTICAL);
            filtersLayout.setClipChildren(false);
            filtersLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            (filtersButton = new ImageButton(this)).setBackgroundColor(0);
            filtersButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.scanner_filters));
            // White tint. onFiltersClick swaps it for the highlight colour while the panel is
            // open, and hideFilterPanel restores it.
            filtersButton.setColorFilter(-1);
            filtersButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            filtersButton.setOnClickListener(new ActionClickListener(8, this));
            int size = Math.round(getResources().getDisplayMetrics().density * 48);
            filtersLayout.addView(filtersButton, new LinearLayout.LayoutParams(size, size));
            (filtersLabel = new TextView(this)).setTextColor(-1);
            filtersLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
            filtersLabel.setText(filtersBtnText);
            filtersLayout.addView(filtersLabel, new LinearLayout.LayoutParams(-2, -2));
            ViewGroup group = new FrameLayout(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(getResources().getDisplayMetrics().density
                    * 68), -2);
            params.gravity = Gravity.CENTER;
            group.addView(filtersLayout, params);
            LinearLayout.LayoutParams itemParams;
            // The weighted axis is the toolbar's own axis. A vertical toolbar wraps each cell's
            // width and shares out the heights; a horizontal one does the reverse.
            if (toolbarLayout.getOrientation() == LinearLayout.VERTICAL) {
                itemParams = new LinearLayout.LayoutParams(-2, -1);
            } else {
                itemParams = new LinearLayout.LayoutParams(-1, -2);
            }
            itemParams.weight = 1.0F;
            itemParams.gravity = Gravity.CENTER;
            toolbarLayout.addView(group, itemParams);
            // Counter-rotates the tool so it reads upright. Example: orientation 90 on display
            // rotation 1 gives normalizeAngle(0).
            filtersLayout.setRotation(normalizeAngle(orientation - displayRotation * 90));
        }
    }

    /**
     * Lazily adds the rotate tool, built like the filter tool. Its icon comes from
     * rotateIcons[currentPage.stage], so currentPage must be set with a stage of 0..3;
     * onRotateClick swaps the icon as the stage changes. The rotateLayout check keeps a single
     * copy.
     */
    public final void addRotateButton() {
        if (rotateLayout == null) {
            (rotateLayout = new LinearLayout(this)).setOrientation(LinearLayout.VERTICAL);
            rotateLayout.setClipChildren(false);
            rotateLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            (rotateButton = new ImageButton(this)).setBackgroundColor(0);
            rotateButton.setImageDrawable(ContextCompat.getDrawable(this, rotateIcons[currentPage.stage]));
            rotateButton.setScaleType(ImageView.ScaleType.CENTER);
            rotateButton.setOnClickListener(new ActionClickListener(10, this));
            int size = Math.round(getResources().getDisplayMetrics().density * 48);
            rotateLayout.addView(rotateButton, new LinearLayout.LayoutParams(size, size));
            TextView label = new TextView(this);
            label.setTextColor(-1);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
            label.setText(rotateBtnText);
            rotateLayout.addView(label, new LinearLayout.LayoutParams(-2, -2));
            ViewGroup group = new FrameLayout(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(getResources().getDisplayMetrics().density
                    * 68), -2);
            params.gravity = Gravity.CENTER;
            group.addView(rotateLayout, params);
            LinearLayout.LayoutParams itemParams;
            if (toolbarLayout.getOrientation() == LinearLayout.VERTICAL) {
                itemParams = new LinearLayout.LayoutParams(-2, -1);
            } else {
                itemParams = new LinearLayout.LayoutParams(-1, -2);
            }
            itemParams.weight = 1.0F;
            itemParams.gravity = Gravity.CENTER;
            toolbarLayout.addView(group, itemParams);
            rotateLayout.setRotation(normalizeAngle(orientation - displayRotation * 90));
        }
    }

    /**
     * Lazily adds the 48dp black bar at the top-left of the overlay layer and fills it by mode.
     * Every mode gets the back or reshoot button, modes 2 and 5 also get the done button, and mode
     * 3 gets the page-menu button at the far end. overlayLayer must exist, so setMode calls
     * addOverlayLayer first.
     */
    public final void addBottomBar() {
        if (bottomBar == null) {
            (bottomBar = new FrameLayout(this)).setBackgroundColor(-16777216);
            float height = 48;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1,
                    Math.round(getResources().getDisplayMetrics().density * height));
            params.gravity = 51;
            overlayLayer.addView(bottomBar, params);
            addActionButton(bottomBar);
            int currentMode = mode;
            // The page-menu button is added only while its field is null, so a bar built again
            // after setMode's teardown gets a fresh one.
            if (currentMode != 2 && currentMode != 5) {
                if (currentMode == 3) {
                    ViewGroup bar = bottomBar;
                    if (pageMenuButton == null) {
                        (pageMenuButton = new ImageButton(this)).setBackgroundColor(0);
                        pageMenuButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.scanner_page_menu));
                        pageMenuButton.setOnClickListener(new ActionClickListener(9, this));
                        ImageButton button = pageMenuButton;
                        int width = Math.round(getResources().getDisplayMetrics().density * height);
                        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(width, -2);
                        int margin = Math.round(getResources().getDisplayMetrics().density * 10);
                        buttonParams.setMargins(margin, 0, margin, 0);
                        buttonParams.gravity = 53;
                        bar.addView(button, buttonParams);
                    }
                }
            } else {
                addDoneButton(bottomBar);
            }
        }
    }

    /**
     * Sizes and places the 56dp auto-capture button for each display rotation and orientation.
     * setMargins puts 10dp on every side, and then the one margin facing the chosen edge takes
     * margin. In an unreviewed series that grows to 74dp so the button clears the 64dp thumbnail
     * strip that thumbnailListParams puts 5dp from the same edge (5 + 64 + 5). Example: display
     * rotation 0 at orientation 0 gives bottom|left with a 74dp bottom margin; the orientation 270
     * branches keep the plain 10dp.
     */
    public final FrameLayout.LayoutParams autoCaptureButtonParams() {
        int size = Math.round(56.0F * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        int margin = Math.round(10.0F * getResources().getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);
        if (captureSeries && !reviewing) {
            margin = Math.round(74.0F * getResources().getDisplayMetrics().density);
        }
        switch (displayRotation) {
        case 1:
            if (orientation == 180) {
                params.gravity = 51;
                params.leftMargin = margin;
            } else if (orientation == 270) {
                params.gravity = 51;
            } else {
                params.gravity = 85;
                params.rightMargin = margin;
            }
            break;
        case 2:
            if (orientation == 90) {
                params.gravity = 53;
            } else if (orientation == 180 || orientation == 270) {
                params.gravity = 83;
                params.bottomMargin = margin;
            } else {
                params.gravity = 53;
                params.topMargin = margin;
            }
            break;
        case 3:
            if (orientation == 180) {
                params.gravity = 85;
                params.rightMargin = margin;
            } else if (orientation == 270) {
                params.gravity = 85;
            } else {
                params.gravity = 51;
                params.leftMargin = margin;
            }
            break;
        default:
            if (orientation == 180) {
                params.gravity = 53;
                params.topMargin = margin;
            } else if (orientation == 270) {
                params.gravity = 53;
            } else {
                params.gravity = 83;
                params.bottomMargin = margin;
            }
            break;
        }
        return params;
    }

    /**
     * Places the 64dp page-count badge with a 5dp margin from the edge it is pinned to, using the
     * same corners as lightButtonParams. Example: display rotation 0 at orientation 0 gives
     * bottom|right with a 5dp bottom margin, and orientation 180 moves it to top|left.
     */
    public final FrameLayout.LayoutParams badgeParams() {
        int size = Math.round(64.0F * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        int margin = Math.round(5.0F * getResources().getDisplayMetrics().density);
        switch (displayRotation) {
        case 1:
            if (orientation != 180) {
                params.gravity = 53;
                params.rightMargin = margin;
            } else {
                params.gravity = 83;
                params.leftMargin = margin;
            }
            break;
        case 2:
            if (orientation == 90 || orientation == 180 || orientation == 270) {
                params.gravity = 85;
                params.bottomMargin = margin;
            } else {
                params.gravity = 51;
                params.topMargin = margin;
            }
            break;
        case 3:
            if (orientation == 180) {
                params.gravity = 53;
                params.rightMargin = margin;
            } else {
                params.gravity = 83;
                params.leftMargin = margin;
            }
            break;
        default:
            if (orientation == 180) {
                params.gravity = 51;
                params.topMargin = margin;
            } else {
                params.gravity = 85;
                params.bottomMargin = margin;
            }
            break;
        }
        return params;
    }

    /**
     * Places the 64dp shutter button centred along one edge (right, left, bottom or top centre),
     * 10dp from it, or 74dp in an unreviewed series to clear the thumbnail strip. Example: display
     * rotation 1 at orientation 0 gives right-centre with a 74dp right margin in a series, and
     * orientation 180 moves it to the left edge.
     */
    public final FrameLayout.LayoutParams captureButtonParams() {
        int size = Math.round(64.0F * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        int margin = Math.round(10.0F * getResources().getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);
        if (captureSeries && !reviewing) {
            margin = Math.round(74.0F * getResources().getDisplayMetrics().density);
        }
        switch (displayRotation) {
        case 1:
            if (orientation != 180) {
                params.gravity = 21;
                params.rightMargin = margin;
            } else {
                params.gravity = 19;
                params.leftMargin = margin;
            }
            break;
        case 2:
            if (orientation == 90 || orientation == 180 || orientation == 270) {
                params.gravity = 81;
                params.bottomMargin = margin;
            } else {
                params.gravity = 49;
                params.topMargin = margin;
            }
            break;
        case 3:
            if (orientation == 180) {
                params.gravity = 21;
                params.rightMargin = margin;
            } else {
                params.gravity = 19;
                params.leftMargin = margin;
            }
            break;
        default:
            if (orientation == 180) {
                params.gravity = 49;
                params.topMargin = margin;
            } else {
                params.gravity = 81;
                params.bottomMargin = margin;
            }
            break;
        }
        return params;
    }

    /**
     * The complete panel is a 64dp strip spanning the width along the bottom when orientation is 0
     * or 180. Otherwise it spans the height on the right (orientation 90) or on the left (270).
     * setMode uses the same 0/180 test to show the panel's label only in the horizontal case.
     */
    public final FrameLayout.LayoutParams completePanelParams() {
        boolean horizontal;
        if ((this.orientation != 0) && (this.orientation != 180)) {
            horizontal = false;
        } else {
            horizontal = true;
        }
        int size = Math.round(64.0F * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams ll = horizontal
                ? new FrameLayout.LayoutParams(-1, size)
                : new FrameLayout.LayoutParams(size, -1);
        if (this.orientation == 90) {
            ll.gravity = 21;
        } else if (this.orientation == 270) {
            ll.gravity = 19;
        } else {
            ll.gravity = 81;
        }
        return ll;
    }

    /**
     * Places the 120dp filter panel right beside the editor toolbar. offset equals the 68dp
     * toolbar thickness from toolbarParams and shift matches the 48dp that toolbarParams leaves
     * free, so the two line up. Odd display rotations give a full-height column and even ones a
     * full-width row. Example: display rotation 0 at orientation 0 gives bottom-centre 68dp up,
     * just above the toolbar.
     */
    public final FrameLayout.LayoutParams filterPanelParams() {
        int offset = Math.round(68.0F * getResources().getDisplayMetrics().density);
        int shift = Math.round(48.0F * getResources().getDisplayMetrics().density);
        int panelSize = Math.round(120.0F * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams ll;
        switch (displayRotation) {
        case 1:
            ll = new FrameLayout.LayoutParams(panelSize, -1);
            if (orientation == 90) {
                ll.gravity = 53;
                ll.rightMargin = offset;
                ll.topMargin = shift;
            } else if (orientation == 180) {
                ll.gravity = 19;
                ll.leftMargin = offset;
            } else if (orientation == 270) {
                ll.gravity = 85;
                ll.rightMargin = offset;
                ll.bottomMargin = shift;
            } else {
                ll.gravity = 21;
                ll.rightMargin = offset;
            }
            break;
        case 2:
            ll = new FrameLayout.LayoutParams(-1, panelSize);
            if (orientation == 90) {
                ll.gravity = 51;
                ll.topMargin = offset;
                ll.leftMargin = shift;
            } else if (orientation == 180) {
                ll.gravity = 81;
                ll.bottomMargin = offset;
            } else if (orientation == 270) {
                ll.gravity = 53;
                ll.topMargin = offset;
                ll.rightMargin = shift;
            } else {
                ll.gravity = 49;
                ll.topMargin = offset;
            }
            break;
        case 3:
            ll = new FrameLayout.LayoutParams(panelSize, -1);
            if (orientation == 90) {
                ll.gravity = 83;
                ll.leftMargin = offset;
                ll.bottomMargin = shift;
            } else if (orientation == 180) {
                ll.gravity = 21;
                ll.rightMargin = offset;
            } else if (orientation == 270) {
                ll.gravity = 51;
                ll.leftMargin = offset;
                ll.topMargin = shift;
            } else {
                ll.gravity = 19;
                ll.leftMargin = offset;
            }
            break;
        default:
            ll = new FrameLayout.LayoutParams(-1, panelSize);
            if (orientation == 90) {
                ll.gravity = 85;
                ll.bottomMargin = offset;
                ll.rightMargin = shift;
            } else if (orientation == 180) {
                ll.gravity = 49;
                ll.topMargin = offset;
            } else if (orientation == 270) {
                ll.gravity = 83;
                ll.bottomMargin = offset;
                ll.leftMargin = shift;
            } else {
                ll.gravity = 81;
                ll.bottomMargin = offset;
            }
            break;
        }
        return ll;
    }

    /**
     * Places the 56dp light button in the same corner that badgeParams picks for the badge. It
     * sits 10dp from the edge, or 74dp in an unreviewed series so that it lies beyond the 64dp
     * badge held 5dp from that edge.
     */
    public final FrameLayout.LayoutParams lightButtonParams() {
        int size = Math.round(56.0F * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        int margin = Math.round(10.0F * getResources().getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);
        if (captureSeries && !reviewing) {
            margin = Math.round(74.0F * getResources().getDisplayMetrics().density);
        }
        switch (displayRotation) {
        case 1:
            if (orientation != 180) {
                params.gravity = 53;
                params.rightMargin = margin;
            } else {
                params.gravity = 83;
                params.leftMargin = margin;
            }
            break;
        case 2:
            if (orientation == 90 || orientation == 180 || orientation == 270) {
                params.gravity = 85;
                params.bottomMargin = margin;
            } else {
                params.gravity = 51;
                params.topMargin = margin;
            }
            break;
        case 3:
            if (orientation == 180) {
                params.gravity = 53;
                params.rightMargin = margin;
            } else {
                params.gravity = 83;
                params.leftMargin = margin;
            }
            break;
        default:
            if (orientation == 180) {
                params.gravity = 51;
                params.topMargin = margin;
            } else {
                params.gravity = 85;
                params.bottomMargin = margin;
            }
            break;
        }
        return params;
    }

    /**
     * Places the thumbnail strip, 64dp thick and vertical for odd display rotations. Outside mode
     * 3 it sits 5dp from its edge; in mode 3 it sits 64dp in, next to the 64dp complete panel.
     * Some orientations add the 48dp shift at one end, several of them only in mode 3. Example:
     * display rotation 0 at orientation 0 gives bottom|left, 5dp up in mode 1 and 64dp up in mode
     * 3; at orientation 90, mode 3 also adds a 48dp right margin.
     */
    public final FrameLayout.LayoutParams thumbnailListParams() {
        float density = getResources().getDisplayMetrics().density;
        int seriesMargin = 64;
        int size = Math.round(density * 64);
        FrameLayout.LayoutParams params;
        if ((displayRotation & 1) != 0) {
            params = new FrameLayout.LayoutParams(size, -1);
        } else {
            params = new FrameLayout.LayoutParams(-1, size);
        }
        int marginDp = mode != 3 ? 5 : seriesMargin;
        int margin = Math.round(getResources().getDisplayMetrics().density * marginDp);
        int shift = Math.round(getResources().getDisplayMetrics().density * 48);
        int rotation = displayRotation;
        if (rotation != 1) {
            if (rotation == 2) {
                if (orientation != 90) {
                    if (orientation != 180) {
                        if (orientation != 270) {
                            params.gravity = 51;
                            params.topMargin = margin;
                            return params;
                        }
                        params.gravity = 83;
                        params.bottomMargin = margin;
                        if (mode != 3) {
                            return params;
                        }
                        params.rightMargin = shift;
                        return params;
                    }
                    params.gravity = 83;
                    params.bottomMargin = margin;
                    return params;
                }
                params.gravity = 83;
                params.bottomMargin = margin;
                params.leftMargin = shift;
                return params;
            }
            if (rotation != 3) {
                if (orientation == 90) {
                    params.gravity = 83;
                    params.bottomMargin = margin;
                    if (mode != 3) {
                        return params;
                    }
                    params.rightMargin = shift;
                    return params;
                }
                if (orientation == 180) {
                    params.gravity = 51;
                    params.topMargin = margin;
                    return params;
                }
                if (orientation != 270) {
                    params.gravity = 83;
                    params.bottomMargin = margin;
                    return params;
                }
                params.gravity = 83;
                params.bottomMargin = margin;
                params.leftMargin = shift;
                return params;
            }
            if (orientation == 90) {
                params.gravity = 51;
                params.leftMargin = margin;
                if (mode != 3) {
                    return params;
                }
                params.bottomMargin = shift;
                return params;
            }
            if (orientation == 180) {
                params.gravity = 53;
                params.rightMargin = margin;
                return params;
            }
            if (orientation != 270) {
                params.gravity = 51;
                params.leftMargin = margin;
                return params;
            }
            params.gravity = 51;
            params.leftMargin = margin;
        } else {
            if (orientation != 90) {
                if (orientation != 180) {
                    if (orientation != 270) {
                        params.gravity = 53;
                        params.rightMargin = margin;
                        return params;
                    }
                    params.gravity = 53;
                    params.rightMargin = margin;
                    params.bottomMargin = shift;
                    return params;
                }
                params.gravity = 51;
                params.leftMargin = margin;
                return params;
            }
            params.gravity = 53;
            params.rightMargin = margin;
            if (mode != 3) {
                return params;
            }
        }
        // Two cases fall through to here: display rotation 3 at orientation 270 in any mode, and
        // display rotation 1 at orientation 90 in mode 3. Both end with the 48dp shift at the top.
        params.topMargin = shift;
        return params;
    }

    /**
     * Full-width hint pinned to the bottom centre. The space it keeps clear is 148dp for a series
     * in mode 1 or 3 and 84dp otherwise. At orientations 90 and 270 that space moves to both sides
     * and the bottom keeps 10dp. Example at density 2: series capture at orientation 0 gives a
     * 296px bottom margin and 20px side margins.
     */
    public final FrameLayout.LayoutParams hintParams() {
        FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(-1, -2);
        ll.gravity = 81;

        int horizontal = Math.round(10.0F * getResources().getDisplayMetrics().density);
        int vertical = (captureSeries && (mode == 1 || mode == 3))
                ? Math.round(148.0F * getResources().getDisplayMetrics().density)
                : Math.round(84.0F * getResources().getDisplayMetrics().density);

        if (orientation == 90 || orientation == 270) {
            ll.rightMargin = vertical;
            ll.leftMargin = vertical;
            ll.bottomMargin = horizontal;
        } else {
            ll.rightMargin = horizontal;
            ll.leftMargin = horizontal;
            ll.bottomMargin = vertical;
        }

        return ll;
    }

    /**
     * Places the 68dp editor toolbar, a column on odd display rotations and a row otherwise, with
     * shift leaving 48dp free at one end for orientations 90 and 270. Its thickness must agree
     * with filterPanelParams and with the 68dp offsets in updatePreviewImageLayout.
     */
    public final FrameLayout.LayoutParams toolbarParams() {
        int offset = Math.round(68.0F * getResources().getDisplayMetrics().density);
        int shift = Math.round(48.0F * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams ll;

        switch (displayRotation) {
            case 1:
                ll = new FrameLayout.LayoutParams(offset, ViewGroup.LayoutParams.MATCH_PARENT);
                if (orientation == 90) {
                    ll.gravity = 53; // top|right
                    ll.topMargin = shift;
                } else if (orientation == 180) {
                    ll.gravity = 19; // left
                } else if (orientation == 270) {
                    ll.gravity = 85; // bottom|right
                    ll.bottomMargin = shift;
                } else {
                    ll.gravity = 21; // right
                }
                break;

            case 2:
                ll = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, offset);
                if (orientation == 90) {
                    ll.gravity = 51; // top|left
                    ll.leftMargin = shift;
                } else if (orientation == 180) {
                    ll.gravity = 81; // bottom
                } else if (orientation == 270) {
                    ll.gravity = 53; // top|right
                    ll.rightMargin = shift;
                } else {
                    ll.gravity = 49; // top
                }
                break;

            case 3:
                ll = new FrameLayout.LayoutParams(offset, ViewGroup.LayoutParams.MATCH_PARENT);
                if (orientation == 90) {
                    ll.gravity = 83; // bottom|left
                    ll.bottomMargin = shift;
                } else if (orientation == 180) {
                    ll.gravity = 21; // right
                } else if (orientation == 270) {
                    ll.gravity = 51; // top|left
                    ll.topMargin = shift;
                } else {
                    ll.gravity = 19; // left
                }
                break;

            default:
                ll = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, offset);
                if (orientation == 90) {
                    ll.gravity = 85; // bottom|right
                    ll.rightMargin = shift;
                } else if (orientation == 180) {
                    ll.gravity = 49; // top
                } else if (orientation == 270) {
                    ll.gravity = 83; // bottom|left
                    ll.leftMargin = shift;
                } else {
                    ll.gravity = 81; // bottom
                }
                break;
        }

        return ll;
    }

    /**
     * Status text pinned to the top centre, 58dp down. The side margins are 58dp at orientations 0
     * and 180, and at 90 or 270 they take the same 148dp (series) or 84dp reserve that hintParams
     * uses.
     */
    public final FrameLayout.LayoutParams statusParams() {
        FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(-1, -2);
        ll.gravity = 49;
        int offset = Math.round(58.0F * getResources().getDisplayMetrics().density);
        ll.topMargin = offset;
        int side;
        if (captureSeries) {
            side = Math.round(148.0F * getResources().getDisplayMetrics().density);
        } else {
            side = Math.round(84.0F * getResources().getDisplayMetrics().density);
        }
        if (orientation == 90 || orientation == 270) {
            ll.rightMargin = side;
            ll.leftMargin = side;
        } else {
            ll.rightMargin = offset;
            ll.leftMargin = offset;
        }
        return ll;
    }

    /**
     * Removes the reshoot and back buttons from whichever FrameLayout holds them (the bottom bar
     * or the overlay layer) and nulls the fields so addActionButton will build them again. A
     * second call finds the fields null and does nothing, so setMode can call it twice.
     */
    public final void removeBackButtons() {
        View reshoot = reshootButton;
        if (reshoot != null) {
            reshoot.setOnClickListener(null);
            ((FrameLayout) reshootButton.getParent()).removeView(reshootButton);
            reshootButton = null;
        }
        View back = backButton;
        if (back != null) {
            back.setOnClickListener(null);
            ((FrameLayout) backButton.getParent()).removeView(backButton);
            backButton = null;
        }
    }

    /**
     * Closes the filter panel and restores the filter tool's white tint. It touches filtersButton
     * and filtersLabel, so setMode calls it before removing them; with no panel open it returns at
     * once.
     */
    public final void hideFilterPanel() {
        if (this.filterPanel != null) {
            this.filterItems.clear();
            this.selectedFilterView = null;
            this.filterPanel.removeAllViews();
            this.filterLayer.removeView(this.filterPanel);
            this.filterPanel = null;
            this.filtersButton.setColorFilter(-1);
            this.filtersLabel.setTextColor(-1);
        }
    }

    /**
     * Removes the page menu if it is shown; in mode 3, onBackPressed closes the menu this way
     * before leaving the screen.
     */
    public final void hideActionMenu() {
        if (this.actionDialog != null) {
            this.actionDialog.setOnClickListener(null);
            this.overlayLayer.removeView(this.actionDialog);
            this.actionDialog = null;
        }
    }

    /**
     * Removes the pop-up message and cancels any view animation still running on it. showMessage
     * calls it first so that only one message exists at a time.
     */
    public final void hideMessage() {
        if (this.messageView != null) {
            if (this.messageView.getAnimation() != null) {
                this.messageView.getAnimation().cancel();
                this.messageView.clearAnimation();
            }
            this.overlayLayer.removeView(this.messageView);
            this.messageView = null;
        }
    }

    /**
     * Gives the thumbnail strip 60dp of padding at one end in mode 1 and none otherwise, plus a
     * 30dp fading edge along its scroll axis. The padded end follows rotation and orientation.
     * Example: display rotation 0 pads the right end, except at orientation 180 where it pads the
     * left.
     */
    public final void updateThumbnailPadding() {
        int j = this.mode == 1 ? Math.round(60.0F * getResources().getDisplayMetrics().density) : 0;
        switch (this.displayRotation) {
        case 3:
            if (this.orientation == 180) {
                this.thumbnailList.setPadding(0, j, 0, 0);
            } else {
                this.thumbnailList.setPadding(0, 0, 0, j);
            }
            this.thumbnailList.setVerticalFadingEdgeEnabled(true);
            break;
        case 1:
            if (this.orientation == 180) {
                this.thumbnailList.setPadding(0, 0, 0, j);
            } else {
                this.thumbnailList.setPadding(0, j, 0, 0);
            }
            this.thumbnailList.setVerticalFadingEdgeEnabled(true);
            break;
        case 2:
            if (this.orientation == 0) {
                this.thumbnailList.setPadding(j, 0, 0, 0);
            } else {
                this.thumbnailList.setPadding(0, 0, j, 0);
            }
            this.thumbnailList.setHorizontalFadingEdgeEnabled(true);
            break;
        default:
            if (this.orientation == 180) {
                this.thumbnailList.setPadding(j, 0, 0, 0);
            } else {
                this.thumbnailList.setPadding(0, 0, j, 0);
            }
            this.thumbnailList.setHorizontalFadingEdgeEnabled(true);
        }
        this.thumbnailList.setFadingEdgeLength(Math.round(30.0F * getResources().getDisplayMetrics().density));
    }

    /**
     * Reloads the editor image from the page: the extracted document when mDocIsCaptured is set,
     * otherwise the raw photo if one was saved, and otherwise the image stays blank. Each URI is
     * parsed from its path once and cached on the page. Setting the null bitmap first matters:
     * ImageView's setImageURI skips a URI equal to the one it holds, so without it a document
     * rewritten by native code would not be read again.
     */
    public final void updatePreviewImage() {
        ContourImageView image = previewImage;
        if (image != null) {
            image.setImageBitmap(null);
            Gallery$Item page = currentPage;
            ContourImageView target;
            Uri uri;
            if (page.mDocIsCaptured) {
                target = previewImage;
                if (page.photoUri == null) {
                    page.photoUri = Uri.parse(page.getDocPath());
                }
                uri = page.photoUri;
            } else {
                if (!page.hasPhoto) {
                    return;
                }
                target = previewImage;
                if (page.cropUri == null) {
                    page.cropUri = Uri.parse(page.getPhotoPath());
                }
                uri = page.cropUri;
            }
            target.setImageURI(uri);
        }
    }

    /**
     * Keeps the preview image clear of the other controls: 48dp at the top for the bar, plus 68dp
     * on the toolbar's side in the editor. In mode 3 it adds 128dp instead, the 64dp strip that
     * thumbnailListParams places 64dp in. Orientation 90 reserves the right side, 270 the left and
     * any other the bottom. In other cases the layout set at creation stays.
     */
    public final void updatePreviewImageLayout() {
        if (previewImage != null) {
            int offset;
            FrameLayout.LayoutParams params;
            if (toolbarLayout != null) {
                offset = Math.round(getResources().getDisplayMetrics().density * 68);
                params = new FrameLayout.LayoutParams(-1, -1);
                params.topMargin = Math.round(getResources().getDisplayMetrics().density * 48);
                if (orientation == 90) {
                    params.rightMargin += offset;
                } else if (orientation == 180 || orientation != 270) {
                    params.bottomMargin += offset;
                } else {
                    params.leftMargin += offset;
                }
            } else {
                if (thumbnailList == null || mode != 3) {
                    return;
                }
                offset = Math.round(getResources().getDisplayMetrics().density * 128);
                params = new FrameLayout.LayoutParams(-1, -1);
                params.topMargin = Math.round(getResources().getDisplayMetrics().density * 48);
                if (orientation == 90) {
                    params.rightMargin += offset;
                } else if (orientation == 180 || orientation != 270) {
                    params.bottomMargin += offset;
                } else {
                    params.leftMargin += offset;
                }
            }
            previewImage.setLayoutParams(params);
        }
    }

    // Brings the angle into [0, 360), with an extra quarter turn on a natural-landscape display.
    public final int normalizeAngle(int angle) {
        // Example: angle 90 - 1*90 = 0 gives 90 normally and 0 when naturally portrait. Angle
        // -270 gives 180. The loop assumes the input is not below -360 (or -450), which holds for
        // orientation 0..270 minus rotation*90.
        int result;
        if (naturalPortrait) {
            for (result = angle + 360; result >= 360; result -= 360) {}
        } else {
            for (result = angle + 450; result >= 360; result -= 360) {}
        }
        return result;
    }

    /**
     * Shows a rounded pop-up with text near the bottom of the overlay layer, fading in over the
     * platform's short animation time; any earlier message is removed first. color tints the
     * background, and after delay ms a CaptureAnimRunner is posted on the root layout.
     * overlayLayer must exist.
     */
    public final void showMessage(int color, String text, long delay) {
        hideMessage();
        ((TextView) (messageView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.scanner_message, null))
                .findViewById(R.id.scanner_message_text)).setText(text);
        ViewGroup layer = overlayLayer;
        View view = messageView;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
        layoutParams.gravity = 81;
        layoutParams.leftMargin = layoutParams.rightMargin = Math.round(20.0F * getResources().getDisplayMetrics().density);
        layoutParams.bottomMargin = Math.round(100.0F * getResources().getDisplayMetrics().density);
        layer.addView(view, layoutParams);
        animMs = getResources().getInteger(android.R.integer.config_shortAnimTime);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(Math.round(12.0F * getResources().getDisplayMetrics().density));
        messageView.setBackground(gradientDrawable);
        messageView.setAlpha(0.0F);
        messageView.setVisibility(View.VISIBLE);
        messageView.animate().alpha(1.0F).setDuration(animMs).setListener(null);
        rootLayout.postDelayed(new CaptureAnimRunner(this, 0), delay);
    }

    /**
     * Builds a thumbnail from the scanning result at the gallery's tile sizes and writes it to
     * thumbPath. A GalleryIndexRunnable for that index runs on the UI thread only when the write
     * succeeds; runOnUiThread runs it at once when the caller is already on that thread.
     */
    public final void saveThumbnail(int index, String thumbPath, String scanningResult) {
        if (FileUtils.writeFile(thumbPath, FileUtils.createThumbnail(GalleryAdapter.tileSmall, GalleryAdapter.tileMedium,
                scanningResult))) {
            runOnUiThread(new GalleryIndexRunnable(this, index));
        }
    }

    /**
     * Sizes and turns a dialog's content to angle. The real screen size is read through
     * reflection, and if that call fails the point stays 0 by 0. With measure the current content
     * size is cached, so the first call must measure. Quarter turns 1 and 3 swap the axes: the
     * width becomes 5/6 of the shorter screen side and the content is shifted back to the centre.
     * Example: shorter side 1080, cached height 400, density 3 give width 900 (integer division
     * runs before the 0.5), a 490 by 1000 window and a translation of -256, 250.
     */
    public final void layoutDialog(Dialog target, int angle, boolean measure) {
        int offsetY = 0;
        Point point = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        try {
            Display.class.getMethod("getRealSize", Point.class).invoke(display, point);
        } catch (Throwable ignored) {}
        int min = Math.min(point.x, point.y);
        Window window = target.getWindow();
        window.setGravity(Gravity.CENTER);
        View content = target.findViewById(android.R.id.content);
        if (measure) {
            dialogWidth = content.getWidth();
            dialogHeight = content.getHeight();
        }
        // Whole quarter turns: 270 gives 3 and 180 gives 2, which keeps the measured size and only
        // rotates.
        int quarter = angle / 90;
        int width;
        int height;
        int offsetX;
        if (quarter != 1 && quarter != 3) {
            width = dialogWidth;
            height = dialogHeight;
            window.setLayout(-2, -2);
            offsetX = 0;
        } else {
            width = (int) (min * 5 / 6 + 0.5);
            height = dialogHeight;
            offsetX = (height - width) / 2 - Math.round(getResources().getDisplayMetrics().density * 2);
            offsetY = (width - height) / 2;
            window.setLayout(Math.round(getResources().getDisplayMetrics().density * 30) + height, width + 100);
        }
        content.getLayoutParams().width = width;
        content.getLayoutParams().height = height;
        content.setLayoutParams(content.getLayoutParams());
        content.setRotation(angle);
        content.setTranslationX(offsetX);
        content.setTranslationY(offsetY);
    }

    /**
     * Adds one button at the start of the bar or layer. In crop mode (4), or in a single-shot
     * editor with a low-quality page, it is a text button: Cancel at bottom-left in mode 4,
     * Reshoot at top-left otherwise. Every other case gets an image back button whose icon is
     * scanner_retake in the single-shot editor, scanner_review_back in mode 3 and scanner_back
     * elsewhere; it sits left-centre in mode 2 and top-left otherwise. An existing button of the
     * chosen kind ends the call.
     */
    public final void addActionButton(FrameLayout layout) {
        int currentMode = mode;
        int defaultGravity = 51;
        View button;
        FrameLayout.LayoutParams params;
        if (currentMode != 4 && (currentMode != 2 || !currentPage.hasThumb || captureSeries)) {
            if (backButton != null) {
                return;
            }
            (backButton = new ImageButton(this)).setBackgroundColor(0);
            backButton.setImageDrawable(ContextCompat.getDrawable(this,
                    !captureSeries && mode == 2 ? R.drawable.scanner_retake : mode == 3 ? R.drawable.scanner_review_back : R.drawable.scanner_back));
            backButton.setOnClickListener(new ActionClickListener(3, this));
            button = backButton;
            int size = Math.round(getResources().getDisplayMetrics().density * 48);
            params = new FrameLayout.LayoutParams(size, size);
            int margin = Math.round(getResources().getDisplayMetrics().density * 10);
            params.setMargins(margin, 0, margin, 0);
            int updatedMode = mode;
            params.gravity = updatedMode != 1 && updatedMode == 2 ? 19 : defaultGravity;
        } else {
            if (reshootButton != null) {
                return;
            }
            (reshootButton = new Button(this)).setGravity(Gravity.CENTER);
            reshootButton.setBackgroundColor(0);
            reshootButton.setTextColor(-14989);
            reshootButton.setTransformationMethod(null);
            reshootButton.setText(mode == 4 ? cancelText : reshootText);
            reshootButton.setOnClickListener(new ActionClickListener(4, this));
            button = reshootButton;
            int height = Math.round(getResources().getDisplayMetrics().density * 48);
            params = new FrameLayout.LayoutParams(-2, height);
            int margin = Math.round(getResources().getDisplayMetrics().density * 10);
            params.setMargins(margin, 0, margin, 0);
            params.gravity = mode == 4 ? 83 : defaultGravity;
        }
        layout.addView(button, params);
    }

    /**
     * Lazily adds the caption that fills the bottom bar, with 64dp side margins leaving room for a
     * 48dp button plus its 10dp margin at each end; later calls only replace the text. bottomBar
     * must exist, so setMode calls it after addBottomBar.
     */
    public final void setMessage(String text) {
        if (messageText == null) {
            messageText = new TextView(this);
            messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
            messageText.setTextColor(-1);
            messageText.setGravity(Gravity.CENTER);

            FrameLayout bar = bottomBar;
            TextView view = messageText;

            FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(-1, -1);
            ll.gravity = 49;
            int m = Math.round(64.0F * getResources().getDisplayMetrics().density);
            ll.leftMargin = (ll.rightMargin = m);
            bar.addView(view, ll);
        }
        if (messageText != null) {
            messageText.setText(text);
        }
    }

    /**
     * Adds the done button once. It shows the save text for a low-quality page in the editor and
     * the done text otherwise. In crop mode it sits at the bottom-right, across from Cancel at the
     * bottom-left; elsewhere it sits right-centre in the bar.
     */
    public final void addDoneButton(FrameLayout layout) {
        if (doneButton == null) {
            doneButton = new Button(this);
            doneButton.setGravity(Gravity.CENTER);
            doneButton.setBackgroundColor(0);
            doneButton.setTextColor(-1);
            doneButton.setTransformationMethod(null);
            doneButton.setText((mode == 2) && (currentPage.hasThumb) ? saveText : doneText);

            doneButton.setOnClickListener(new ActionClickListener(7, this));

            Button button = doneButton;

            FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(-2, Math.round(48.0F * getResources().getDisplayMetrics().density));
            int m = Math.round(10.0F * getResources().getDisplayMetrics().density);
            ll.setMargins(m, 0, m, 0);
            ll.gravity = (mode == 4 ? 85 : 21);
            layout.addView(button, ll);
        }
    }

    /**
     * Keeps the last non-empty title: null or empty input leaves the stored title, so a callback
     * that sends no title does not blank it. A shadow is drawn only while there is text.
     */
    public final void updateTitle(String str) {
        if (str != null && str.length() > 0) {
            title = str;
        }
        if (titleText != null) {
            titleText.setText(title);
            if (title != null && title.length() > 0) {
                float radius = Math.round(1.0F * getResources().getDisplayMetrics().density);
                titleText.setShadowLayer(3.0F * getResources().getDisplayMetrics().density, radius, radius, 0xFF000000);
            } else {
                titleText.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
            }
        }
    }

    /**
     * Switches the screen to newMode by first tearing down the views of every mode and then
     * building those of the new one; a call with the current mode does nothing. Each view field is
     * nulled as its view is removed, so the add-helpers and lazy checks below build everything
     * afresh. Only the camera and the placeholder page need extra steps, depending on the mode
     * being left.
     */
    public final void setMode(int newMode) {
        int defaultColor = -1;
        int previous = mode;
        if (previous != newMode) {
            boolean fromStart = previous == 0;
            // Leaving capture releases the camera the same way onPause does and lets the screen
            // sleep again.
            if (previous == 1) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                CameraController controller = cameraController;
                Camera camera = controller.camera;
                if (camera != null) {
                    camera.setPreviewCallback(null);
                    controller.camera.stopPreview();
                    controller.camera.release();
                }
                controller.camera = null;
                controller.parameters = null;
            } else if (previous == 3) {
                GalleryAdapter adapter = pages;
                adapter.listener = null;
                adapter.removeItem(adapter.items.indexOf(placeholderPage));
                placeholderPage = null;
            }
            // Teardown order matters where views depend on each other. hideFilterPanel runs before
            // the filter tool goes because it retints it; the contour image leaves its layer
            // before that layer leaves the content layer; toolbar children go before the toolbar,
            // and the toolbar before filterLayer. Fields checked a second time are already null by
            // then.
            hideMessage();
            View capture = captureButton;
            if (capture != null) {
                capture.setOnClickListener(null);
                rootLayout.removeView(captureButton);
                captureButton = null;
            }
            View done = doneButton;
            if (done != null) {
                done.setOnClickListener(null);
                ((FrameLayout) doneButton.getParent()).removeView(doneButton);
                doneButton = null;
            }
            View panel = completePanel;
            if (panel != null) {
                overlayLayer.removeView(panel);
                completePanel = null;
            }
            TextView caption = messageText;
            if (caption != null) {
                bottomBar.removeView(caption);
                messageText = null;
            }
            TextView titleView = titleText;
            if (titleView != null) {
                overlayLayer.removeView(titleView);
                titleText = null;
            }
            hideActionMenu();
            View cropTool = pageMenuButton;
            if (cropTool != null) {
                cropTool.setOnClickListener(null);
                ((FrameLayout) pageMenuButton.getParent()).removeView(pageMenuButton);
                pageMenuButton = null;
            }
            View doneAgain = doneButton;
            if (doneAgain != null) {
                doneAgain.setOnClickListener(null);
                ((FrameLayout) doneButton.getParent()).removeView(doneButton);
                doneButton = null;
            }
            removeBackButtons();
            FrameLayout bar = bottomBar;
            if (bar != null) {
                overlayLayer.removeView(bar);
                bottomBar = null;
            }
            hideFilterPanel();
            RecyclerView thumbnails = thumbnailList;
            if (thumbnails != null) {
                pages.listener = null;
                thumbnails.setAdapter(null);
                rootLayout.removeView(thumbnailList);
                thumbnailList = null;
            }
            RecyclerView list = pageList;
            if (list != null) {
                list.setAdapter(null);
                overlayLayer.removeView(pageList);
                pageList = null;
            }
            FrameLayout badge = badgeLayout;
            if (badge != null) {
                rootLayout.removeView(badge);
                badgeLayout = null;
                pageCountText = null;
            }
            removeBackButtons();
            View autoCapture = autoCaptureButton;
            if (autoCapture != null) {
                autoCapture.setOnClickListener(null);
                rootLayout.removeView(autoCaptureButton);
                autoCaptureButton = null;
            }
            View light = lightButton;
            if (light != null) {
                light.setOnClickListener(null);
                rootLayout.removeView(lightButton);
                lightButton = null;
            }
            View hint = hintText;
            if (hint != null) {
                ((FrameLayout) hint.getParent()).removeView(hintText);
                hintText = null;
            }
            TextView status = statusText;
            if (status != null) {
                overlayLayer.removeView(status);
                statusText = null;
            }
            View overlay = contourOverlay;
            if (overlay != null) {
                overlay.setOnClickListener(null);
                rootLayout.removeView(contourOverlay);
                contourOverlay = null;
            }
            ContourImageView preview = previewImage;
            if (preview != null) {
                preview.setImageBitmap(null);
                contentLayer.removeView(previewImage);
                previewImage = null;
            }
            ContourImageView contour = contourImage;
            if (contour != null) {
                contourLayer.removeView(contour);
                contourImage = null;
                contentLayer.removeView(contourLayer);
                contourLayer = null;
            }
            View cropToolAgain = pageMenuButton;
            if (cropToolAgain != null) {
                cropToolAgain.setOnClickListener(null);
                ((FrameLayout) pageMenuButton.getParent()).removeView(pageMenuButton);
                pageMenuButton = null;
            }
            ImageView overlayImage = imageOverlay;
            if (overlayImage != null) {
                overlayHost.removeView(overlayImage);
                imageOverlay = null;
            }
            RotatableFrameLayout overlayFrame = overlayLayer;
            if (overlayFrame != null) {
                rootLayout.removeView(overlayFrame);
                overlayLayer = null;
            }
            RotatableFrameLayout contentFrame = contentLayer;
            if (contentFrame != null) {
                rootLayout.removeView(contentFrame);
                contentLayer = null;
            }
            View crop = cropButton;
            if (crop != null) {
                crop.setOnClickListener(null);
                cropButton = null;
                toolbarLayout.removeView((View) cropLayout.getParent());
                cropLayout = null;
            }
            View filtersView = filtersButton;
            if (filtersView != null) {
                filtersLabel = null;
                filtersView.setOnClickListener(null);
                filtersButton = null;
                toolbarLayout.removeView((View) filtersLayout.getParent());
                filtersLayout = null;
            }
            if (rotateLayout != null) {
                rotateButton.setOnClickListener(null);
                rotateButton = null;
                toolbarLayout.removeView((View) rotateLayout.getParent());
                rotateLayout = null;
            }
            ViewGroup toolbar = toolbarLayout;
            if (toolbar != null) {
                toolbar.removeAllViews();
                filterLayer.removeView(toolbarLayout);
                toolbarLayout = null;
            }
            FrameLayout filterFrame = filterLayer;
            if (filterFrame != null) {
                rootLayout.removeView(filterFrame);
                filterLayer = null;
            }
            RelativeLayout host = overlayHost;
            if (host != null) {
                rootLayout.removeView(host);
                overlayHost = null;
            }
            CameraPreviewSurface surface = previewView;
            if (surface != null) {
                rootLayout.removeView(surface);
                previewView = null;
            }
            // Removes anything still on the root that no field tracks.
            rootLayout.removeAllViews();
            mode = newMode;
            if (newMode != 1) {
                String message;
                if (newMode == 2) {
                    // Reset on each editor entry, but not on the return from crop, which stays in
                    // the same edit. onResultExtractDocument sets it again, which tells onDoneClick
                    // whether the thumbnail must be rebuilt.
                    if (previous != 4) documentExtracted = false;
                    // Editor: the page image fills the content layer below the 48dp bar.
                    addContentLayer();
                    if (previewImage == null) {
                        (previewImage = new ContourImageView(this)).setBackgroundColor(-16777216);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                        params.topMargin = Math.round(getResources().getDisplayMetrics().density * 48);
                        contentLayer.addView(previewImage, params);
                        updatePreviewImage();
                    }
                    // Hints appear only when onResultShotRecognition marked the page for them.
                    if (currentPage.processed) {
                        addHintText(contentLayer);
                    }
                    if (filterLayer == null) {
                        filterLayer = new FrameLayout(this);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                        rootLayout.addView(filterLayer, params);
                    }
                    if (toolbarLayout == null) {
                        FrameLayout.LayoutParams params = toolbarParams();
                        int padding = Math.round(getResources().getDisplayMetrics().density * 10);
                        LinearLayout layout = toolbarLayout = new LinearLayout(this);
                        int vertical;
                        // The toolbar is a column for odd display rotations and a row otherwise,
                        // with 10dp padding on its long axis and a thin stroked black background.
                        if ((displayRotation & 1) != 0) {
                            vertical = 1;
                        } else {
                            vertical = 0;
                        }
                        layout.setOrientation(vertical);
                        View toolbarView = toolbarLayout;
                        if (vertical != 0) {
                            toolbarView.setPadding(0, padding, 0, padding);
                        } else {
                            toolbarView.setPadding(padding, 0, padding, 0);
                        }
                        GradientDrawable background = new GradientDrawable();
                        background.setShape(GradientDrawable.RECTANGLE);
                        background.setColor(-16777216);
                        background.setStroke(1, -13224389);
                        toolbarLayout.setBackground(background);
                        filterLayer.addView(toolbarLayout, params);
                    }
                    // The crop tool appears only when a photo was saved, since crop mode shows
                    // that photo.
                    if (currentPage.hasPhoto && cropButton == null) {
                        (cropLayout = new LinearLayout(this)).setOrientation(LinearLayout.VERTICAL);
                        cropLayout.setClipChildren(false);
                        cropLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                        (cropButton = new ImageButton(this)).setBackgroundColor(0);
                        cropButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.scanner_crop));
                        cropButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        cropButton.setOnClickListener(new ActionClickListener(18, this));
                        int size = Math.round(getResources().getDisplayMetrics().density * 48);
                        cropLayout.addView(cropButton, new LinearLayout.LayoutParams(size, size));
                        TextView label = new TextView(this);
                        label.setTextColor(-1);
                        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
                        label.setText(cropBtnText);
                        cropLayout.addView(label, new LinearLayout.LayoutParams(-2, -2));
                        ViewGroup group = new FrameLayout(this);
                        int width = Math.round(getResources().getDisplayMetrics().density * 68);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, -2);
                        params.gravity = Gravity.CENTER;
                        group.addView(cropLayout, params);
                        LinearLayout.LayoutParams itemParams;
                        if (toolbarLayout.getOrientation() == LinearLayout.VERTICAL) {
                            itemParams = new LinearLayout.LayoutParams(-2, -1);
                        } else {
                            itemParams = new LinearLayout.LayoutParams(-1, -2);
                        }
                        itemParams.weight = 1.0F;
                        itemParams.gravity = Gravity.CENTER;
                        toolbarLayout.addView(group, itemParams);
                        cropLayout.setRotation(normalizeAngle(this.orientation - displayRotation * 90));
                    }
                    // The filter tool (when there is more than one filter) and the rotate tool
                    // appear only for a captured document; onResultExtractDocument adds them later
                    // if a crop yields one.
                    if (currentPage.mDocIsCaptured) {
                        if (filters.length > 1) {
                            addFiltersButton();
                        }
                        addRotateButton();
                    }
                    // The overlay layer is added after the filter layer, so the bar, caption and
                    // title are drawn above the toolbar.
                    addOverlayLayer();
                    addBottomBar();
                    message = editText;
                    setMessage(message);
                    addTitleText();
                    updatePreviewImageLayout();
                    return;
                }
                // Review: the page image, the thumbnail strip with its placeholder, the complete
                // panel, the bar with the page menu, the hints and a position caption.
                if (newMode == 3) {
                    addContentLayer();
                    if (previewImage == null) {
                        (previewImage = new ContourImageView(this)).setBackgroundColor(-16777216);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                        params.topMargin = Math.round(getResources().getDisplayMetrics().density * 48);
                        contentLayer.addView(previewImage, params);
                        updatePreviewImage();
                    }
                    addThumbnailList();
                    addOverlayLayer();
                    if (completePanel == null) {
                        View panelView = completePanel = LayoutInflater.from(this).inflate(R.layout.scanner_complete_panel, null);
                        // The panel's label is shown only while the panel is horizontal, at
                        // orientation 0 or 180.
                        int horizontal = this.orientation != 0 && this.orientation != 180 ? 0 : 1;
                        TextView label = panelView.findViewById(R.id.CreateButton);
                        label.setText(completeText);
                        label.setVisibility(horizontal != 0 ? View.VISIBLE : View.GONE);
                        completePanel.findViewById(R.id.scanner_complete).setOnClickListener(new ActionClickListener(1, this));
                        overlayLayer.addView(completePanel, completePanelParams());
                    }
                    addBottomBar();
                    addHintText(overlayLayer);
                    String format = imageOfTextText;
                    GalleryAdapter adapter = pages;
                    Gallery$Item page = currentPage;
                    // Position and count in the caption leave out the placeholder. With three real
                    // pages plus the placeholder and the second page current, the format gets 2
                    // and 3.
                    message = String.format(format, Integer.valueOf(adapter.items.indexOf(page) + 1),
                            Integer.valueOf(pages.items.size() - 1));
                    setMessage(message);
                    addTitleText();
                    updatePreviewImageLayout();
                    return;
                }
                if (newMode != 4) {
                    if (newMode != 5) {
                        return;
                    }
                    addOverlayLayer();
                    if (pageList == null) {
                        (pageList = new AutoGridRecyclerView(this)).setHasFixedSize(true);
                        pageList.setItemAnimator(new DefaultItemAnimator());
                        ArrayList items = pages.items;
                        PageListAdapter adapter = new PageListAdapter(this, items);
                        pageList.setAdapter(adapter);
                        ItemAnimationReset callback = new ItemAnimationReset();
                        callback.setDefaultSwipeDirs(0);
                        callback.setDefaultDragDirs(15);
                        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
                        touchHelper.attachToRecyclerView(pageList);
                        adapter.touchHelper = touchHelper;
                        ViewGroup layer = overlayLayer;
                        AutoGridRecyclerView listView = pageList;
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                        params.topMargin = Math.round(getResources().getDisplayMetrics().density * 48);
                        layer.addView(listView, params);
                        adapter.notifyDataSetChanged();
                        pageList.scrollToPosition(0);
                    }
                    addBottomBar();
                    setMessage(changeOrderText);
                } else {
                    addContentLayer();
                    // Crop: the contour layer turns by (pageCount + stage) % 4 quarter turns.
                    // Example: pageCount 1 with stage 3 gives 0 degrees, and with stage 1 it gives
                    // 180.
                    if (contourImage == null) {
                        contourLayer = new RotatableFrameLayout(this);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                        params.gravity = Gravity.CENTER;
                        params.bottomMargin = Math.round(getResources().getDisplayMetrics().density * 48);
                        RotatableFrameLayout layer = contourLayer;
                        Gallery$Item page = currentPage;
                        layer.rotation = (page.pageCount + page.stage) % 4 * 90;
                        layer.requestLayout();
                        contentLayer.addView(contourLayer, params);
                        (contourImage = new ContourImageView(this)).setBackgroundColor(-16777216);
                        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(-1, -1);
                        contourLayer.addView(contourImage, imageParams);
                        ContourImageView image = contourImage;
                        Gallery$Item item = currentPage;
                        if (item.cropUri == null) {
                            item.cropUri = Uri.parse(item.getPhotoPath());
                        }
                        image.setImageURI(item.cropUri);
                        Gallery$Item current = currentPage;
                        float[] corners = current.corners;
                        // Existing corners are shown for editing. Without them native code
                        // proposes a contour sized to the decoded photo, and with neither no
                        // contour is set.
                        if (corners != null) {
                            contourImage.setContour(corners);
                        } else if (current.hasPhoto) {
                            Bitmap bitmap = ((BitmapDrawable) contourImage.getDrawable()).getBitmap();
                            float[] contourForPhoto = getContourForPhoto(nativeHandle, bitmap.getWidth(), bitmap.getHeight());
                            contourImage.setContour(contourForPhoto);
                        }
                    }
                    // Crop mode has no bottom bar, so its Cancel and done buttons go straight onto
                    // the overlay layer.
                    addOverlayLayer();
                    addActionButton(overlayLayer);
                    addDoneButton(overlayLayer);
                }
            } else {
                // Capture: the screen stays on while the camera runs.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (previewView == null) {
                    CameraController controller = cameraController;
                    CaptureActivity owner = controller.activity;
                    (previewView = new CameraPreviewSurface(controller, owner)).addOnLayoutChangeListener(new PreviewLayoutListener(this));
                    rootLayout.addView(previewView);
                }
                if (contourOverlay == null) {
                    contourOverlay = new BoxOverlayView(this);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
                    params.gravity = Gravity.CENTER;
                    contourOverlay.setOnClickListener(new ActionClickListener(5, this));
                    rootLayout.addView(contourOverlay, params);
                }
                // The strip, the overlay host and the badge exist only in a series that is not
                // reviewing a page.
                if (captureSeries && !reviewing) {
                    addThumbnailList();
                    if (overlayHost == null) {
                        (overlayHost = new RelativeLayout(this)).setBackgroundColor(0);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                        rootLayout.addView(overlayHost, params);
                    }
                    if (badgeLayout == null) {
                        badgeLayout = new FrameLayout(this);
                        ImageButton button = new ImageButton(this);
                        button.setBackgroundColor(0);
                        button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.scanner_badge));
                        button.setOnClickListener(new ActionClickListener(2, this));
                        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        button.setPadding(0, 0, 0, 0);
                        int size = Math.round(getResources().getDisplayMetrics().density * 46);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
                        params.gravity = Gravity.CENTER;
                        badgeLayout.addView(button, params);
                        pageCountText = new TextView(this);
                        float density = getResources().getDisplayMetrics().density;
                        float padding = 5;
                        int horizontalPadding = Math.round(density * padding);
                        int verticalPadding = Math.round(getResources().getDisplayMetrics().density * 2);
                        pageCountText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                        pageCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0F);
                        pageCountText.setTextColor(-16777216);
                        pageCountText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                        pageCountText.setFocusable(false);
                        pageCountText.setFocusableInTouchMode(false);
                        GradientDrawable background = new GradientDrawable();
                        background.setColor(-1);
                        background.setShape(GradientDrawable.OVAL);
                        pageCountText.setBackground(background);
                        FrameLayout.LayoutParams countParams = new FrameLayout.LayoutParams(-2, -2);
                        countParams.gravity = 53;
                        countParams.rightMargin = countParams.topMargin = Math.round(getResources().getDisplayMetrics().density
                                * padding);
                        badgeLayout.addView(pageCountText, countParams);
                        rootLayout.addView(badgeLayout, badgeParams());
                        // updatePageCount fills the badge and hides it while the count is 0.
                        updatePageCount(pages.items.size());
                        badgeLayout.setRotation(normalizeAngle(this.orientation - displayRotation * 90));
                    }
                }
                if (captureButton == null) {
                    (captureButton = new ImageButton(this)).setBackground(ContextCompat.getDrawable(this, R.drawable.scanner_round_bg));
                    captureButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.scanner_shutter));
                    captureButton.setOnClickListener(new ActionClickListener(0, this));
                    int padding = Math.round(getResources().getDisplayMetrics().density * 3);
                    captureButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    captureButton.setPadding(padding, padding, padding, padding);
                    rootLayout.addView(captureButton, captureButtonParams());
                    captureButton.setRotation(normalizeAngle(this.orientation - displayRotation * 90));
                }
                // The auto-capture button appears only when it is allowed; its icon, tint and
                // selected state follow the saved setting.
                if (autoCaptureButton == null && allowAutoCapture) {
                    (autoCaptureButton = new ImageButton(this)).setBackgroundResource(R.drawable.scanner_round_bg);
                    autoCaptureButton.setImageDrawable(ContextCompat.getDrawable(this, autoCaptureOn ? R.drawable.scanner_auto_on : R.drawable.scanner_auto_off));
                    autoCaptureButton.setColorFilter(autoCaptureOn ? -5799 : defaultColor);
                    autoCaptureButton.setSelected(autoCaptureOn);
                    autoCaptureButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    rootLayout.addView(autoCaptureButton, autoCaptureButtonParams());
                    autoCaptureButton.setOnClickListener(new ActionClickListener(6, this));
                    autoCaptureButton.setRotation(normalizeAngle(this.orientation - displayRotation * 90));
                }
                // On the first start the camera is opened by onResume.
                if (!fromStart) {
                    cameraController.openCamera(displayRotation, previewView);
                    if (cameraController.hasFlash()) {
                        addLightButton();
                        cameraController.setTorch(lightOn);
                    }
                }
                addOverlayLayer();
                addActionButton(overlayLayer);
                addHintText(overlayLayer);
                // The status text is made again on each entry to mode 1;
                // onResultPreviewRecognition removes it on the first frame that arrives 5000 ms or
                // more after lastPreviewTime.
                if (statusText == null) {
                    (statusText = new TextView(this)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
                    statusText.setTextColor(-131587);
                    statusText.setGravity(81);
                    String statusValue = statusMessage;
                    TextView statusView = statusText;
                    if (statusView != null) {
                        statusView.setText(statusValue);
                        if (statusValue != null && statusValue.length() > 0) {
                            float radius = Math.round(getResources().getDisplayMetrics().density * 1);
                            statusText.setShadowLayer(getResources().getDisplayMetrics().density * 3.0F, radius, radius, -16777216);
                        } else {
                            statusText.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
                        }
                    }
                    overlayLayer.addView(statusText, statusParams());
                }
            }
            // Modes 1, 4 and 5 reach this line; modes 2 and 3 add their title before returning.
            addTitleText();
        }
    }

    /**
     * Adds the hint once, white in capture and a different colour in the other modes. It is
     * prefilled with the page's result only when the page is marked for hints.
     */
    public final void addHintText(FrameLayout layout) {
        if (hintText == null) {
            hintText = new TextView(this);
            hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
            hintText.setTextColor(this.mode == 1 ? -1 : -256);
            hintText.setGravity(81);
            Gallery$Item page = currentPage;
            if ((page != null) && (page.processed)) {
                setHint(page.result);
            }
            layout.addView(hintText, hintParams());
        }
    }

    /**
     * Null or empty text also removes the shadow, so no bare shadow is left on screen.
     */
    public final void setHint(String str) {
        if (hintText != null) {
            hintText.setText(str);
            if (str != null && str.length() > 0) {
                float radius = Math.round(1.0F * getResources().getDisplayMetrics().density);
                hintText.setShadowLayer(4.0F * getResources().getDisplayMetrics().density, radius, radius, 0xFF000000);
            } else {
                hintText.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
            }
        }
    }

    /**
     * Saves the camera's JPEG to the page's photo path, creating the file if needed, then asks
     * native code to process it. hasPhoto records whether the write succeeded, so null data or an
     * I/O error leaves it false; processPhoto is called in every case.
     */
    public final void onPictureTaken(byte[] jpeg) {
        // While the strip is shown, a CaptureAnimRunner is run on the UI thread.
        if (thumbnailList != null) {
            runOnUiThread(new CaptureAnimRunner(this, 1));
        }
        Gallery$Item page = currentPage;
        boolean written = false;
        if (jpeg != null) {
            String path = page.getPhotoPath();
            File file = new File(path);
            FileOutputStream stream = null;
            try {
                if (file.exists() || file.createNewFile()) {
                    stream = new FileOutputStream(file);
                    stream.write(jpeg);
                    written = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {}
                }
            }
        }
        page.hasPhoto = written;
        Gallery$Item current = currentPage;
        // deviceRotation is mapped to the native photo mode: 1 to 0, 2 to 3, 3 to 2, and anything else
        // to 1. The filter is picked by the page's pageIndex, which must be a valid index into
        // filters.
        processPhoto(nativeHandle, current.basePath, deviceRotation == 1 ? 0 : deviceRotation == 2 ? 3 : deviceRotation == 3 ? 2 : 1,
                current.stage, filters[current.pageIndex]);
    }

    /**
     * Writes the count into the badge and hides the badge at 0. Only when the visibility changes
     * is any running animation cleared and the counter-rotation applied again. Without a badge
     * nothing happens.
     */
    public final void updatePageCount(int count) {
        if (pageCountText != null) {
            pageCountText.setText(Integer.toString(count));
            int visibility = count > 0 ? View.VISIBLE : View.GONE;
            if (visibility != badgeLayout.getVisibility()) {
                badgeLayout.clearAnimation();
                badgeLayout.setRotation(normalizeAngle(orientation - displayRotation * 90));
                badgeLayout.setVisibility(visibility);
            }
        }
    }

    /**
     * Adds the title once over the whole overlay layer and fills it with the stored title.
     */
    public final void addTitleText() {
        if (titleText == null) {
            titleText = new TextView(this);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
            titleText.setTextColor(-1);
            titleText.setGravity(Gravity.CENTER);

            FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(-1, -1);
            overlayLayer.addView(titleText, ll);
            updateTitle(title);
        }
    }

    /**
     * Adds the light button once. onResume and setMode call it each time the camera opens on a
     * device with a flash, and the guard keeps a single button.
     */
    public final void addLightButton() {
        if (lightButton == null) {
            lightButton = new ImageButton(this);
            lightButton.setBackgroundResource(R.drawable.scanner_round_bg);
            lightButton.setImageDrawable(ContextCompat.getDrawable(this, lightOn ? R.drawable.scanner_light_on : R.drawable.scanner_light_off));
            lightButton.setColorFilter(lightOn ? -5799 : -1);
            lightButton.setSelected(lightOn);
            lightButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

            rootLayout.addView(lightButton, lightButtonParams());

            lightButton.setOnClickListener(new ActionClickListener(11, this));

            lightButton.setRotation(normalizeAngle(orientation - displayRotation * 90));
        }
    }

    /**
     * Builds the thumbnail strip once on the shared pages adapter, with no item animator. In mode
     * 3 it appends a placeholder page, makes rows selectable and selects currentPage. In other
     * modes it scrolls to currentPage, or to the last page when there is none, and clears any
     * selection. Finally it turns the rows to the current counter-rotation.
     */
    public final void addThumbnailList() {
        int i = 0;
        if (thumbnailList == null) {
            int vertical = (displayRotation & 1) != 0 ? 1 : 0;
            thumbnailList = new RecyclerView(this);
            LinearLayoutManager manager = new LinearLayoutManager(this);
            manager.setOrientation(vertical);
            int rotation = displayRotation;
            // Item order is reversed for some pairs: display rotation 0 or 3 at orientation 180,
            // display rotation 1 at any orientation but 180, and display rotation 2 at orientation
            // 0.
            manager.setReverseLayout(rotation == 0 && orientation == 180 || rotation == 1 && orientation != 180
                    || rotation == 2 && orientation == 0 || rotation == 3 && orientation == 180);
            thumbnailList.setLayoutManager(manager);
            thumbnailList.setHasFixedSize(true);
            thumbnailList.setItemAnimator(null);
            thumbnailList.setAdapter(pages);
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setColor(-16777216);
            GradientDrawable panel = new GradientDrawable();
            panel.setShape(GradientDrawable.RECTANGLE);
            panel.setColor(-13224389);
            panel.setCornerRadius(Math.round(5.0F * getResources().getDisplayMetrics().density));
            Drawable[] layers = new Drawable[2];
            layers[0] = background;
            layers[1] = panel;
            thumbnailList.setBackground(new LayerDrawable(layers));
            updateThumbnailPadding();
            rootLayout.addView(thumbnailList, thumbnailListParams());
            pages.notifyDataSetChanged();
            if (mode == 3) {
                GalleryAdapter adapter = pages;
                int index = rotateIndex;
                Gallery$Item item = new Gallery$Item(0, adapter.tempDir, true, index);
                placeholderPage = item;
                RecyclerView list = thumbnailList;
                GalleryAdapter gallery = pages;
                // placeholderCount must match the number of ephemeral items, since onDestroy sizes
                // the reported array as the list size minus that count.
                if (item.ephemeral) {
                    gallery.placeholderCount++;
                }
                gallery.items.add(item);
                int last = gallery.items.size() - 1;
                gallery.notifyItemInserted(last);
                gallery.notifyItemChanged(last);
                list.scrollToPosition(last);
                GalleryAdapter current = pages;
                current.listener = new PageSelectListener(this);
                if (!current.selectable) {
                    current.selectable = true;
                }
                Gallery$Item page = currentPage;
                int selected = current.items.indexOf(page);
                pages.setSelectedIndex(selected);
                thumbnailList.scrollToPosition(selected);
            } else {
                RecyclerView list = thumbnailList;
                Gallery$Item page = currentPage;
                list.scrollToPosition(page != null ? pages.items.indexOf(page) : pages.items.size() - 1);
                GalleryAdapter adapter = pages;
                if (adapter.selectable) {
                    adapter.selectable = false;
                    int selected = adapter.selectedIndex;
                    if (selected != -1) {
                        adapter.items.get(selected).selected = false;
                        adapter.notifyItemChanged(adapter.selectedIndex);
                        adapter.selectedIndex = -1;
                    }
                }
            }
            // Rows already attached are turned now, and the same angle is stored on the adapter as
            // pages.rotation.
            int angle = normalizeAngle(orientation - displayRotation * 90);
            for (; i < thumbnailList.getChildCount(); i++) {
                thumbnailList.getChildAt(i).setRotation(angle);
            }
            pages.rotation = angle;
        }
    }

    /**
     * Full-screen rotatable layer for page images, created once and given the counter-rotation
     * before its first layout.
     */
    public final void addContentLayer() {
        if (contentLayer == null) {
            contentLayer = new RotatableFrameLayout(this);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
            layoutParams.gravity = Gravity.CENTER;
            rootLayout.addView(contentLayer, layoutParams);
            RotatableFrameLayout layer = contentLayer;
            layer.rotation = normalizeAngle(orientation - displayRotation * 90);
            layer.requestLayout();
        }
    }

    /**
     * Full-screen rotatable layer for bars, messages and titles, created once with the same
     * counter-rotation; it is neither clickable nor focusable, so the layer itself takes no taps.
     */
    public final void addOverlayLayer() {
        if (overlayLayer == null) {
            overlayLayer = new RotatableFrameLayout(this);
            overlayLayer.setFocusable(false);
            overlayLayer.setFocusableInTouchMode(false);
            overlayLayer.setClickable(false);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
            layoutParams.gravity = Gravity.CENTER;
            rootLayout.addView(overlayLayer, layoutParams);
            RotatableFrameLayout layer = overlayLayer;
            layer.rotation = normalizeAngle(orientation - displayRotation * 90);
            layer.requestLayout();
        }
    }

    /**
     * Toggles auto-capture unless a picture is pending or busy is set. The icon, tint and selected
     * state follow, and a 1.5 second message confirms the new state. onDestroy saves the value.
     */
    public final void onAutoCaptureClick(View view) {
        if (!cameraController.takePictureWhenFocused && !busy) {
            boolean enabled = autoCaptureOn ^= true;
            autoCaptureButton.setImageDrawable(ContextCompat.getDrawable(this, enabled ? R.drawable.scanner_auto_on : R.drawable.scanner_auto_off));
            ImageView button = autoCaptureButton;
            boolean on = autoCaptureOn;
            int offColor = -1;
            button.setColorFilter(on ? -5799 : -1);
            autoCaptureButton.setSelected(autoCaptureOn);
            if (allowAutoCapture) {
                boolean current = autoCaptureOn;
                showMessage(current ? -5799 : offColor, current ? captureOnText : captureOffText, 1500);
            }
        }
    }

    /**
     * Opens the series review from the camera; it is ignored while focusing, while a picture is
     * pending or while busy. With no current page it takes the last one, which needs at least one
     * page. Native code is told to break the visual context and go back to postprocessing of that
     * page before mode 3 is built.
     */
    public final void onBadgeClick(View view) {
        CameraController controller = cameraController;
        if (!controller.takePictureWhenFocused && !controller.focusing && !busy) {
            if (currentPage == null) {
                GalleryAdapter adapter = pages;
                int last = adapter.items.size() - 1;
                currentPage = adapter.items.get(last);
            }
            onVisualContextBreak(nativeHandle);
            backToPagePostprocessing(nativeHandle, currentPage.basePath);
            setMode(3);
        }
    }

    public final void onBackClick(View view) {
        onBackPressed();
    }

    public final void onCloseClick(View view) {
        onBackPressed();
    }

    /**
     * Clears the hint and starts auto-focus with true, the same call that auto-capture makes;
     * onFocusClick passes false instead.
     */
    public final void onPreviewClick(View view) {
        if (!cameraController.takePictureWhenFocused && !busy) {
            setHint(null);
            cameraController.startAutoFocus(true);
        }
    }

    /**
     * Removes the panel and the strip, then finishes without deleting any files, so onDestroy
     * reports the pages.
     */
    public final void onCompleteClick(View view) {
        removeBackButtons();
        View panel = completePanel;
        if (panel != null) {
            overlayLayer.removeView(panel);
            completePanel = null;
        }
        RecyclerView thumbnails = thumbnailList;
        if (thumbnails != null) {
            pages.listener = null;
            thumbnails.setAdapter(null);
            rootLayout.removeView(thumbnailList);
            thumbnailList = null;
        }
        closeScanner(false);
    }

    public final void onCropClick(View view) {
        setMode(4);
    }

    /**
     * Confirms the work of the current mode. Crop (4) extracts again only for a changed contour.
     * Reorder (5) applies a changed order. The editor (2) reports the page and then closes (single
     * shot), goes back to capture (new series shot) or, for an edited page, drops the backups and
     * may rebuild the thumbnail. Modes 2 and 5 end in mode 3 unless they return early, and modes 1
     * and 3 do nothing.
     */
    public final void onDoneClick(View view) {
        int currentMode = mode;
        Gallery$Item selected = null;
        if (currentMode != 2) {
            if (currentMode == 4) {
                float[] contour = contourImage.getContour();
                if (contour != null) {
                    // A contour equal, value by value, to the stored corners means nothing
                    // changed, and the editor reopens without a new extraction. The comparison
                    // needs corners at least as long as the contour.
                    if (currentPage.corners != null) {
                        int i = 0;
                        while (true) {
                            if (i >= contour.length) {
                                setMode(2);
                                return;
                            }
                            if (contour[i] != currentPage.corners[i]) {
                                break;
                            }
                            i++;
                        }
                    }
                    // A changed contour marks the page cropped, which clears its low-quality and
                    // hint flags for good, since cropped pages never get them. It then asks native
                    // code to extract with the page's combined rotation and filter;
                    // onResultExtractDocument reports back.
                    Gallery$Item page = currentPage;
                    page.cropped = true;
                    page.corners = contour;
                    page.hasThumb = false;
                    page.processed = false;
                    extractDocumentEx(nativeHandle, contour, (page.pageCount + page.stage) % 4, filters[page.pageIndex]);
                }
                setMode(2);
                return;
            }
            int i = 0;
            if (currentMode != 5) {
                return;
            }
            // The order is applied only when some position differs from the original. The selected
            // index moves to wherever the previously selected page now sits, and an unchanged
            // order leaves the gallery as it was.
            PageListAdapter adapter = (PageListAdapter) pageList.getAdapter();
            int size = adapter.originalItems.size();
            for (; i < size; i++) {
                Object item = adapter.originalItems.get(i);
                ArrayList items = adapter.items;
                if (item != items.get(i)) {
                    GalleryAdapter gallery = pages;
                    if (gallery.selectable) {
                        int index = gallery.selectedIndex;
                        if (index != -1) {
                            selected = gallery.items.get(index);
                        }
                    }
                    if (selected != null) {
                        gallery.selectedIndex = items.indexOf(selected);
                    }
                    gallery.items = items;
                    gallery.notifyDataSetChanged();
                    break;
                }
            }
        } else {
            // Editor: the tools and buttons come down before the page is reported.
            View crop = cropButton;
            if (crop != null) {
                crop.setOnClickListener(null);
                cropButton = null;
                toolbarLayout.removeView((View) cropLayout.getParent());
                cropLayout = null;
            }
            removeBackButtons();
            View done = doneButton;
            if (done != null) {
                done.setOnClickListener(null);
                ((FrameLayout) doneButton.getParent()).removeView(doneButton);
                doneButton = null;
            }
            View filtersView = filtersButton;
            if (filtersView != null) {
                filtersLabel = null;
                filtersView.setOnClickListener(null);
                filtersButton = null;
                toolbarLayout.removeView((View) filtersLayout.getParent());
                filtersLayout = null;
            }
            if (rotateLayout != null) {
                rotateButton.setOnClickListener(null);
                rotateButton = null;
                toolbarLayout.removeView((View) rotateLayout.getParent());
                rotateLayout = null;
            }
            hideMessage();
            Gallery$Item page = currentPage;
            // With neither a captured document nor a photo, every page's files are deleted and the
            // scanner closes.
            if (!page.mDocIsCaptured && !page.hasPhoto) {
                closeScanner(true);
                return;
            }
            long handle = nativeHandle;
            String scanningResult = page.getScanningResult();
            Gallery$Item current = currentPage;
            NativePageRecognitionResult(handle, scanningResult, current.mID, current.mDocIsCaptured, current.cropped,
                    current.mGeneralizedQuality, current.mPerspectiveDistortionQuality, current.mWhitePaperQuality,
                    current.mTextContrastQuality, current.mBorderQuality, current.mTips);
            // A single shot closes at this point and keeps its files for onDestroy to report.
            if (!captureSeries) {
                closeScanner(false);
                return;
            }
            savePageForPostprocessing(nativeHandle);
            // editingPage is set only by onEditClick. Without it this was a new shot, and the camera
            // returns for the next page.
            if (!editingPage) {
                currentPage = null;
                setMode(1);
                return;
            }
            // An accepted edit no longer needs the backup copies that onEditClick made.
            Gallery$Item edited = currentPage;
            FileUtils.deleteFile(Gallery$Item.toTempPath(edited.getStatePath()));
            FileUtils.deleteFile(Gallery$Item.toTempPath(edited.getIdlePath()));
            FileUtils.deleteFile(Gallery$Item.toTempPath(edited.getDocPath()));
            // Thumbnails are rebuilt only after a new extraction, and the old files of a real page
            // are deleted first.
            if (documentExtracted) {
                Gallery$Item item = currentPage;
                if (!item.ephemeral) {
                    FileUtils.deleteFile(item.getThumbPath());
                    FileUtils.deleteFile(item.getThumbBigPath());
                }
                String thumbPath = currentPage.getThumbPath();
                String result = currentPage.getScanningResult();
                GalleryAdapter adapter = pages;
                Gallery$Item target = currentPage;
                saveThumbnail(adapter.items.indexOf(target), thumbPath, result);
            }
        }
        setMode(3);
    }

    public final void onFocusClick(View view) {
        cameraController.startAutoFocus(false);
    }

    /**
     * Toggles the torch unless a picture is pending or busy is set; onDestroy saves the state.
     */
    public final void onLightClick(View view) {
        if ((cameraController.takePictureWhenFocused) || (busy)) {
            return;
        }
        lightOn = (!lightOn);
        lightButton.setImageDrawable(ContextCompat.getDrawable(CaptureActivity.this, lightOn ? R.drawable.scanner_light_on : R.drawable.scanner_light_off));
        lightButton.setColorFilter(lightOn ? -5799 : -1);
        lightButton.setSelected(lightOn);
        cameraController.setTorch(lightOn);
    }

    /**
     * Opens the page menu once as a translucent layer over the overlay, with edit, rescan, remove,
     * reorder and cancel entries. Every entry but remove uses the accent colour.
     */
    public final void onPageMenuClick(View view) {
        if (actionDialog == null) {
            actionDialog = new FrameLayout(this);
            actionDialog.setBackgroundColor(0x66000000);
            actionDialog.setClickable(true);
            actionDialog.setOnClickListener(new ActionClickListener(12, this));
            LayoutInflater.from(this).inflate(R.layout.scanner_page_menu, actionDialog);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
            layoutParams.gravity = Gravity.CENTER;
            overlayLayer.addView(actionDialog, layoutParams);
            Button btn = actionDialog.findViewById(R.id.scanner_menu_edit);
            btn.setText(editText);
            btn.setTextColor(accentColor);
            btn.setOnClickListener(new ActionClickListener(13, this));
            btn = actionDialog.findViewById(R.id.scanner_menu_rescan);
            btn.setText(rescanBtnText);
            btn.setTextColor(accentColor);
            btn.setOnClickListener(new ActionClickListener(14, this));
            btn = actionDialog.findViewById(R.id.scanner_menu_remove);
            btn.setText(removeBtnText);
            btn.setOnClickListener(new ActionClickListener(15, this));
            btn = actionDialog.findViewById(R.id.scanner_menu_order);
            btn.setText(changeOrderText);
            btn.setTextColor(accentColor);
            // In mode 3 the list also holds the placeholder, so two items mean one real page, and
            // reordering is hidden then.
            if (pages.items.size() <= 2) {
                btn.setVisibility(View.GONE);
            } else {
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new ActionClickListener(16, this));
            }
            btn = actionDialog.findViewById(R.id.scanner_menu_cancel);
            btn.setText(cancelText);
            btn.setTextColor(accentColor);
            btn.setOnClickListener(new ActionClickListener(17, this));
        }
    }

    /**
     * Toggles the filter panel. Opening it highlights the tool and builds one cell per entry of
     * filters, with each button's id set to its index. The page's current filter is selected and
     * the others are dimmed to 60%. Each cell is counter-rotated like the other controls, and its
     * button gets a ThumbTouchListener.
     */
    public final void onFiltersClick(View view) {
        if (filterPanel != null) {
            hideFilterPanel();
        } else if (filterPanel == null) {
            int angle = normalizeAngle(orientation - displayRotation * 90);
            filtersButton.setColorFilter(-5799);
            filtersLabel.setTextColor(-5799);
            FrameLayout.LayoutParams layoutParams = filterPanelParams();
            int margin = Math.round(10.0F * getResources().getDisplayMetrics().density);
            filterPanel = new LinearLayout(this);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(0xFF000000);
            gradientDrawable.setStroke(2, -13224389);
            filterPanel.setBackground(gradientDrawable);
            int vertical = (displayRotation & 0x1) != 0 ? 1 : 0;
            filterPanel.setOrientation(vertical);
            if (vertical != 0) {
                filterPanel.setPadding(0, margin, 0, margin);
            } else {
                filterPanel.setPadding(margin, 0, margin, 0);
            }
            filterLayer.addView(filterPanel, layoutParams);
            for (int i = 0; i < filters.length; i++) {
                TextView textView = new TextView(this);
                textView.setTextColor(-1);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0F);
                ImageButton imageButton = new ImageButton(this);
                imageButton.setId(i);
                imageButton.setBackgroundResource(R.drawable.scanner_filter_bg);
                if (i == currentPage.pageIndex) {
                    selectedFilterView = imageButton;
                    imageButton.setSelected(true);
                } else {
                    imageButton.setAlpha(0.6F);
                }
                int filter = filters[i];
                String label;
                switch (filter) {
                    case 1:
                        imageButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.scanner_filter_text_image));
                        label = textImageFilterText;
                        break;
                    case 2:
                        imageButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.scanner_filter_text));
                        label = textFilterText;
                        break;
                    default:
                        imageButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.scanner_filter_none));
                        label = noneFilterText;
                        break;
                }
                textView.setText(label);
                imageButton.setOnTouchListener(new ThumbTouchListener(this));
                FrameLayout frameLayout = new FrameLayout(this);
                frameLayout.setRotation(angle);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
                params.gravity = Gravity.CENTER;
                frameLayout.addView(imageButton, params);
                params = new FrameLayout.LayoutParams(-2, -2);
                params.gravity = 81;
                params.bottomMargin = Math.round(8.0F * getResources().getDisplayMetrics().density);
                frameLayout.addView(textView, params);
                filterItems.add(frameLayout);
                FrameLayout wrapper = new FrameLayout(this);
                FrameLayout.LayoutParams wrapperParams = new FrameLayout.LayoutParams(-2, -2);
                wrapperParams.gravity = Gravity.CENTER;
                wrapper.addView(frameLayout, wrapperParams);
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(-1, -1);
                cellParams.weight = 1.0F;
                cellParams.gravity = Gravity.CENTER;
                filterPanel.addView(wrapper, cellParams);
            }
        }
    }

    /**
     * Turns the page a quarter back, so stage runs 0, 3, 2, 1, 0. It closes the filter panel,
     * keeps the stage in rotateIndex, swaps the icon and extracts again with the combined rotation
     * (pageCount + stage) % 4 and the current filter.
     */
    public final void onRotateClick(View view) {
        if (!rotating) {
            rotating = true;
            try {
                hideFilterPanel();
                currentPage.stage = (currentPage.stage + 3) % 4;
                rotateIndex = currentPage.stage;
                rotateButton.setImageDrawable(ContextCompat.getDrawable(this, rotateIcons[currentPage.stage]));
                extractDocumentEx(
                        nativeHandle,
                        currentPage.corners,
                        (currentPage.pageCount + currentPage.stage) % 4,
                        filters[currentPage.pageIndex]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            rotating = false;
        }
    }

    public final void onMenuDismissClick(View view) {
        hideActionMenu();
    }

    /**
     * Reopens a page in the editor. For a real page the state, idle and document files are copied
     * to their temp paths and the item is copied into scratch; onBackPressed restores both, and
     * onDoneClick deletes the copies. An ephemeral page is edited without backups.
     */
    public final void onEditClick(View view) {
        this.editingPage = true;
        Gallery$Item page = this.currentPage;
        if (!page.ephemeral) {
            String path = page.getStatePath();
            FileUtils.copyFile(path, Gallery$Item.toTempPath(path));
            path = page.getIdlePath();
            FileUtils.copyFile(path, Gallery$Item.toTempPath(path));
            path = page.getDocPath();
            FileUtils.copyFile(path, Gallery$Item.toTempPath(path));
            this.scratch.copyFrom(page);
        }
        setMode(2);
    }

    /**
     * Asks for confirmation before a rescan, with a DialogClickListener tagged 0 on the positive
     * button and 1 on the negative one, and a cancel listener tagged 0.
     */
    public final void onRescanClick(View view) {
        hideActionMenu();
        dialog = (new AlertDialog.Builder(this)).setMessage(rescanPageText).setPositiveButton(
                yesText, new DialogClickListener(this, 0)).setNegativeButton(
                noText, new DialogClickListener(this, 1)).setOnCancelListener(
                new DialogCancelListener(this, 0)).create();

        dialog.setOnShowListener(new DialogShowListener(this, 0));

        dialog.show();
    }

    public final void onChangeOrderClick(View view) {
        setMode(5);
    }

    public final void onMenuCancelClick(View view) {
        hideActionMenu();
    }

    /**
     * Asks for confirmation before removing a page, with listener tags 2 (yes) and 3 (no) and a
     * cancel listener tagged 1.
     */
    public final void onRemoveClick(View view) {
        hideActionMenu();
        dialog = ((new AlertDialog.Builder(this)).setMessage(removePageText).setPositiveButton(
                yesText, new DialogClickListener(this, 2)).setNegativeButton(
                noText, new DialogClickListener(this, 3)).setOnCancelListener(
                new DialogCancelListener(this, 1)).create());

        dialog.setOnShowListener(new DialogShowListener(this, 1));

        dialog.show();
    }

    /**
     * Receives the final page list; onDestroy calls it at most once per handle.
     */
    public static native void NativeOnScanCompletion(long handle, boolean returnAllPages, Gallery$Item[] pages);

    public static native void NativePageRecognitionResult(long handle, String scanningResult, int id, boolean docIsCaptured,
            boolean cropped, float generalizedQuality, float perspectiveDistortionQuality, float whitePaperQuality,
            float textContrastQuality, float borderQuality, long tips);

    public static native void backToPagePostprocessing(long handle, String basePath);

    /**
     * Static way to end the scan. It is ignored with no instance or one already finishing. With
     * removeFiles every page's files are deleted and the list emptied, so onDestroy reports an
     * empty array.
     */
    public static void closeScanner(boolean removeFiles) {
        Activity activity = activeInstance;
        if (activity != null && !activity.isFinishing()) {
            if (removeFiles) {
                GalleryAdapter adapter = activeInstance.pages;
                if (adapter != null) {
                    adapter.placeholderCount = 0;
                    for (Gallery$Item item : adapter.items) {
                        item.removeAllFiles();
                    }
                    adapter.items.clear();
                }
            }
            activeInstance.finish();
        }
    }

    public static native void extractDocumentEx(long handle, float[] contour, int rotation, int filter);

    public static native float[] getContourForPhoto(long handle, int width, int height);

    /**
     * Native callback with the result of a document extraction. It copies the quality values into
     * currentPage, sets documentExtracted, updates the title and reloads the image. If the
     * captured flag has just turned true while the editor toolbar exists, the filter and rotate
     * tools are added, and their own guards keep a single copy of each.
     */
    public static void onResultExtractDocument(boolean mDocIsCaptured, long mTips, float mGeneralizedQuality,
            float mPerspectiveDistortionQuality, float mWhitePaperQuality, float mTextContrastQuality,
            float mBorderQuality, String title) {
        CaptureActivity activity = activeInstance;
        if (activity != null) {
            Gallery$Item page = activity.currentPage;
            int changed = page.mDocIsCaptured != mDocIsCaptured ? 1 : 0;
            page.mDocIsCaptured = mDocIsCaptured;
            page.mTips = mTips;
            page.mGeneralizedQuality = mGeneralizedQuality;
            page.mPerspectiveDistortionQuality = mPerspectiveDistortionQuality;
            page.mWhitePaperQuality = mWhitePaperQuality;
            page.mTextContrastQuality = mTextContrastQuality;
            page.mBorderQuality = mBorderQuality;
            activity.documentExtracted = true;
            activity.updateTitle(title);
            activity.updatePreviewImage();
            if (changed != 0 && activity.toolbarLayout != null && activity.currentPage.mDocIsCaptured) {
                if (activity.filters.length > 1) {
                    activity.addFiltersButton();
                }
                activity.addRotateButton();
            }
        }
    }

    /**
     * Native callback for each preview frame. It updates title, hint, overlay boxes and
     * auto-capture, and always clears processingFrame so the next frame can be sent, even outside
     * capture mode.
     */
    public static void onResultPreviewRecognition(float[] points, int boxColor, float[] sightPoints, boolean ready,
            String hint, String title, float quality) {
        CaptureActivity activity = activeInstance;
        if (activity != null) {
            activity.updateTitle(title);
            // Outside capture mode only processingFrame is cleared.
            if (activity.mode == 1) {
                long currentTimeMillis = System.currentTimeMillis();
                if (activity.lastPreviewTime + 5000L <= currentTimeMillis) {
                    TextView status = activity.statusText;
                    if (status != null) {
                        activity.overlayLayer.removeView(status);
                        activity.statusText = null;
                    }
                }
                // Hint changes wait 1500 ms after lastPreviewTime and are skipped when the text is
                // unchanged; hint and hintText must be non-null here.
                if (activity.lastPreviewTime + 1500L <= currentTimeMillis
                        && hint.compareTo((String) activity.hintText.getText()) != 0) {
                    activity.setHint(hint);
                }
                int rotation = activity.displayRotation;
                int width = activity.previewWidth;
                int height = activity.previewHeight;
                PreviewRect previewRect;
                // The reference rectangle swaps the preview width and height for display rotations
                // 0 and 2.
                if (rotation == 0 || rotation == 2) {
                    previewRect = new PreviewRect(height, width, 1);
                } else if (rotation == 1 || rotation == 3) {
                    previewRect = new PreviewRect(width, height, 1);
                } else {
                    previewRect = new PreviewRect(0, 0, 1);
                }
                activity.contourOverlay.setCurrentBoxColor(boxColor);
                BoxOverlayView overlay = activity.contourOverlay;
                float previewW = activity.previewWidth;
                float previewH = activity.previewHeight;
                // Map the preview points into the display orientation.
                float[] rotated = new float[points.length];
                // Display rotation 0 maps (x, y) to (previewHeight - y, x): on a 1920 by 1080
                // preview, (100, 200) becomes (880, 100). Rotation 2 maps it to (200, 1820), and
                // rotation 3 flips both axes to (1820, 880).
                switch (activity.displayRotation) {
                case 0:
                    for (int i = 0; i < points.length; i += 2) {
                        rotated[i] = previewH - points[i + 1];
                        rotated[i + 1] = points[i];
                    }
                    break;
                case 1:
                    for (int i = 0; i < points.length; i += 2) {
                        rotated[i] = points[i];
                        rotated[i + 1] = points[i + 1];
                    }
                    break;
                case 2:
                    for (int i = 0; i < points.length; i += 2) {
                        rotated[i] = points[i + 1];
                        rotated[i + 1] = previewW - points[i];
                    }
                    break;
                case 3:
                    for (int i = 0; i < points.length; i += 2) {
                        rotated[i] = previewW - points[i];
                        rotated[i + 1] = previewH - points[i + 1];
                    }
                    break;
                default:
                    break;
                }
                int rectWidth = previewRect.width;
                int rectHeight = previewRect.height;
                overlay.currentPoints = overlay.scalePoints(rotated, rectWidth, rectHeight);
                activity.contourOverlay.setSightBoxColor(-12632065);
                BoxOverlayView sightOverlay = activity.contourOverlay;
                sightOverlay.sightPoints = sightOverlay.scalePoints(sightPoints, rectWidth, rectHeight);
                activity.contourOverlay.invalidate();
                CameraController controller = activity.cameraController;
                // The next frame may be sent once this is cleared, before auto-capture starts
                // focusing.
                controller.processingFrame = false;
                // Auto-capture fires when it is on, native code reports ready, and no picture or
                // shot is in progress.
                if (activity.autoCaptureOn && ready && !controller.takePictureWhenFocused && !activity.busy) {
                    activity.setHint(null);
                    activity.cameraController.startAutoFocus(true);
                }
            } else {
                activity.cameraController.processingFrame = false;
            }
        }
    }

    public static native void onVisualContextBreak(long handle);

    public static native void processPhoto(long handle, String basePath, int photoMode, int rotation, int filter);

    public static native void processPreview(long handle, byte[] frame, int width, int height);

    public static native void savePageForPostprocessing(long handle);

    /**
     * Starts a fresh scanner from another activity, finishing any instance still open. Every
     * argument except unusedFlag goes into the intent under the key that onCreate reads back. The
     * activity is kept out of recents, opens without animation on API 23 and later, and the intent
     * is limited to the caller's package.
     */
    public static void showScanner(Activity activity, long nativeObject, String statusMessage, boolean returnAllPages,
            int checkingQuality, int[] postprocessingFilters, boolean captureSeries, boolean allowAutoCapture,
            int unusedFlag, String requiredMessageText, String filtersBtnText, String rotateBtnText, String cropBtnText,
            String captureIsOnText, String captureIsOffText, String reshootText, String doneText, String cancelText,
            String saveText, String noneFilterText, String textFilterText, String textWithImageFilterText,
            String completeText, String imageOfText, String editText, String rescanBtnText, String removeBtnText,
            String changeOrderText, String yesText, String noText, String rescanPageText, String removePageText,
            int accentColor) {
        Activity current = activeInstance;
        if (current != null) {
            current.finish();
        }
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra("NATIVE_OBJECT", nativeObject);
        intent.putExtra("STATUS_MESSAGE", statusMessage);
        intent.putExtra("RETURN_ALL_PAGES", returnAllPages);
        intent.putExtra("CHECKING_QUALITY", checkingQuality);
        intent.putExtra("POSTPROCESSING_FILTERS", postprocessingFilters);
        intent.putExtra("CAPTURE_SERIES", captureSeries);
        intent.putExtra("ALLOW_AUTO_CAPTURE", allowAutoCapture);
        intent.putExtra("REQUIRED_MESSAGE_TEXT", requiredMessageText);
        intent.putExtra("FILTERS_BTN_TEXT", filtersBtnText);
        intent.putExtra("ROTATE_BTN_TEXT", rotateBtnText);
        intent.putExtra("CROP_BTN_TEXT", cropBtnText);
        intent.putExtra("CAPTURE_IS_ON_TEXT", captureIsOnText);
        intent.putExtra("CAPTURE_IS_OFF_TEXT", captureIsOffText);
        intent.putExtra("RESHOOT_TEXT", reshootText);
        intent.putExtra("DONE_TEXT", doneText);
        intent.putExtra("CANCEL_TEXT", cancelText);
        intent.putExtra("SAVE_TEXT", saveText);
        intent.putExtra("NONE_FILTER_TEXT", noneFilterText);
        intent.putExtra("TEXT_FILTER_TEXT", textFilterText);
        intent.putExtra("TEXT_WITH_IMAGE_FILTER_TEXT", textWithImageFilterText);
        intent.putExtra("COMPLETE_TEXT", completeText);
        intent.putExtra("IMAGE_OF_TEXT", imageOfText);
        intent.putExtra("EDIT_TEXT", editText);
        intent.putExtra("RESCAN_BTN_TEXT", rescanBtnText);
        intent.putExtra("REMOVE_BTN_TEXT", removeBtnText);
        intent.putExtra("CHANGE_ORDER_TEXT", changeOrderText);
        intent.putExtra("YES_TEXT", yesText);
        intent.putExtra("NO_TEXT", noText);
        intent.putExtra("RESCAN_PAGE_TEXT", rescanPageText);
        intent.putExtra("REMOVE_PAGE_TEXT", removePageText);
        intent.putExtra("ACCENT_COLOR", accentColor);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        intent.setPackage(activity.getPackageName());
        activity.startActivity(intent);
    }

    /**
     * Steps back one level per mode; the cases below that do not return fall through to mode 3.
     */
    @Override
    public final void onBackPressed() {
        int currentMode = mode;
        if (currentMode == 2) {
            Gallery$Item page;
            // Single shot: the page is reset and the camera comes back.
            if (!captureSeries) {
                page = currentPage;
                page.reset();
                setMode(1);
                return;
            }
            // New series shot: only a low-quality page is reset before the camera comes back.
            if (!editingPage) {
                page = currentPage;
                if (page.hasThumb) {
                    page.reset();
                }
                setMode(1);
                return;
            }
            // Edited page: the backups made by onEditClick and the scratch snapshot are restored
            // before review resumes.
            Gallery$Item edited = currentPage;
            if (!edited.ephemeral) {
                String statePath = edited.getStatePath();
                String stateBackup = Gallery$Item.toTempPath(statePath);
                // Each file is restored by deleting the edited copy and renaming its backup;
                // without a backup the file stays deleted.
                FileUtils.deleteFile(statePath);
                File stateFile = new File(stateBackup);
                if (stateFile.exists()) {
                    stateFile.renameTo(new File(statePath));
                }
                String idlePath = edited.getIdlePath();
                String idleBackup = Gallery$Item.toTempPath(idlePath);
                FileUtils.deleteFile(idlePath);
                File idleFile = new File(idleBackup);
                if (idleFile.exists()) {
                    idleFile.renameTo(new File(idlePath));
                }
                String docPath = edited.getDocPath();
                String docBackup = Gallery$Item.toTempPath(docPath);
                FileUtils.deleteFile(docPath);
                File docFile = new File(docBackup);
                if (docFile.exists()) {
                    docFile.renameTo(new File(docPath));
                }
                edited.copyFrom(this.scratch);
            }
        } else {
            // Review closes an open page menu first; otherwise it returns to the camera for a new
            // page.
            if (currentMode == 3) {
                if (actionDialog != null) {
                    hideActionMenu();
                    return;
                }
                this.currentPage = null;
                setMode(1);
                return;
            }
            if (currentMode == 4) {
                setMode(2);
                return;
            }
            if (currentMode != 5) {
                CameraController controller;
                // In capture the key is ignored while a picture is pending, while focusing or
                // while busy.
                if (currentMode != 1 || (controller = cameraController).takePictureWhenFocused || controller.focusing || busy) {
                    return;
                }
                // Leaving a fresh scan from the camera deletes every page's files and finishes
                // through the default handler, so onDestroy reports nothing.
                if (!reviewing) {
                    GalleryAdapter adapter = this.pages;
                    adapter.placeholderCount = 0;
                    for (Gallery$Item item : adapter.items) {
                        item.removeAllFiles();
                    }
                    adapter.items.clear();
                    super.onBackPressed();
                    return;
                }
                // Leaving a reshoot from the camera returns to review without a new page.
                reviewing = false;
                onVisualContextBreak(nativeHandle);
            }
        }
        // Reorder lands here too and drops its new order, since only onDoneClick applies it.
        setMode(3);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set before anything else so that native callbacks find this instance.
        activeInstance = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle localExtras = getIntent().getExtras();
        nativeHandle = localExtras.getLong("NATIVE_OBJECT");
        statusMessage = localExtras.getString("STATUS_MESSAGE");
        returnAllPages = localExtras.getBoolean("RETURN_ALL_PAGES");
        checkingQuality = localExtras.getInt("CHECKING_QUALITY");
        filters = localExtras.getIntArray("POSTPROCESSING_FILTERS");
        captureSeries = localExtras.getBoolean("CAPTURE_SERIES");
        allowAutoCapture = localExtras.getBoolean("ALLOW_AUTO_CAPTURE");
        requiredMessage = localExtras.getString("REQUIRED_MESSAGE_TEXT");
        filtersBtnText = localExtras.getString("FILTERS_BTN_TEXT");
        rotateBtnText = localExtras.getString("ROTATE_BTN_TEXT");
        cropBtnText = localExtras.getString("CROP_BTN_TEXT");
        captureOnText = localExtras.getString("CAPTURE_IS_ON_TEXT");
        captureOffText = localExtras.getString("CAPTURE_IS_OFF_TEXT");
        reshootText = localExtras.getString("RESHOOT_TEXT");
        doneText = localExtras.getString("DONE_TEXT");
        cancelText = localExtras.getString("CANCEL_TEXT");
        saveText = localExtras.getString("SAVE_TEXT");
        noneFilterText = localExtras.getString("NONE_FILTER_TEXT");
        textFilterText = localExtras.getString("TEXT_FILTER_TEXT");
        textImageFilterText = localExtras.getString("TEXT_WITH_IMAGE_FILTER_TEXT");
        completeText = localExtras.getString("COMPLETE_TEXT");
        imageOfTextText = localExtras.getString("IMAGE_OF_TEXT");
        editText = localExtras.getString("EDIT_TEXT");
        rescanBtnText = localExtras.getString("RESCAN_BTN_TEXT");
        removeBtnText = localExtras.getString("REMOVE_BTN_TEXT");
        changeOrderText = localExtras.getString("CHANGE_ORDER_TEXT");
        yesText = localExtras.getString("YES_TEXT");
        noText = localExtras.getString("NO_TEXT");
        rescanPageText = localExtras.getString("RESCAN_PAGE_TEXT");
        removePageText = localExtras.getString("REMOVE_PAGE_TEXT");
        accentColor = localExtras.getInt("ACCENT_COLOR");

        // Defaults when nothing is saved: auto-capture off, light on, rotation stage 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        autoCaptureOn = preferences.getBoolean("recogn_autocapture", false);
        lightOn = preferences.getBoolean("recogn_light", true);
        rotateIndex = preferences.getInt("recogn_rotate_idx", 0);

        pages = new GalleryAdapter(this);
        orientationListener = new RotationListener(this, this);

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(-16777216);
        setContentView(rootLayout, new ViewGroup.LayoutParams(-1, -1));

        cameraController = new CameraController(this);
        currentPage = null;
        lastPreviewTime = System.currentTimeMillis();
        // mode is still 0, so this counts as the first start and onResume, which runs after
        // onCreate, opens the camera.
        setMode(1);
        // The worker thread exists only in series mode, where onResultShotRecognition posts its
        // thumbnail work.
        if ((workerHandler == null) && (captureSeries)) {
            workerThread = new HandlerThread("HandlerThread");
            workerThread.start();

            workerHandler = new Handler(workerThread.getLooper());
        }
    }

    @Override
    public final void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Pending worker tasks are dropped before the thread quits.
        Handler handler = this.workerHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            this.workerHandler = null;
            workerThread.quit();
            workerThread = null;
        }
        OrientationEventListener listener = this.orientationListener;
        if (listener != null) {
            listener.disable();
        }
        this.orientationListener = null;
        getContentResolver().unregisterContentObserver(rotationObserver);
        hideMessage();
        ImageView overlayImage = this.imageOverlay;
        if (overlayImage != null) {
            overlayHost.removeView(overlayImage);
            this.imageOverlay = null;
        }
        // Only the active instance saves preferences and reports pages, so an instance replaced by
        // showScanner does neither.
        if (activeInstance == this) {
            int count = 0;
            SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
            editor.putBoolean("recogn_autocapture", autoCaptureOn);
            editor.putBoolean("recogn_light", lightOn);
            editor.putInt("recogn_rotate_idx", rotateIndex);
            // commit writes the preferences synchronously, before the activity goes away.
            editor.commit();
            long handle = nativeHandle;
            if (handle != 0L) {
                boolean returnAll = returnAllPages;
                GalleryAdapter adapter = this.pages;
                // Sized as the list minus placeholderCount and filled with the non-ephemeral items
                // only.
                Gallery$Item[] items = new Gallery$Item[adapter.items.size() - adapter.placeholderCount];
                for (Gallery$Item item : adapter.items) {
                    if (!item.ephemeral) {
                        items[count] = item;
                        count++;
                    }
                }
                NativeOnScanCompletion(handle, returnAll, items);
                nativeHandle = 0L;
            }
            activeInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // In capture the torch is switched off and then the camera is released, as when setMode
        // leaves mode 1.
        if (mode == 1) {
            if (cameraController.hasFlash()) {
                cameraController.setTorch(false);
            }
            CameraController controller = cameraController;
            Camera camera = controller.camera;
            if (camera != null) {
                camera.setPreviewCallback(null);
                controller.camera.stopPreview();
                controller.camera.release();
            }
            controller.camera = null;
            controller.parameters = null;
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        // In capture the camera is reopened; on a device with a flash the light button is added
        // once and the torch is set to the saved state.
        if (mode == 1) {
            cameraController.openCamera(displayRotation, previewView);
            if (cameraController.hasFlash()) {
                addLightButton();
                cameraController.setTorch(lightOn);
            }
        }
        super.onResume();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The orientation listener runs only while the activity is started; onStop disables it
        // again.
        RotationListener listener = this.orientationListener;
        if (listener != null) {
            listener.enable();
        }
    }

    @Override
    public final void onStop() {
        OrientationEventListener listener = this.orientationListener;
        if (listener != null) {
            listener.disable();
        }
        super.onStop();
    }
}
