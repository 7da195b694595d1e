/*
 * Handles touches on a ContourImageView, letting the user pan the image or drag a corner or edge
 * of the contour drawn over it. Each event first goes to the view's gesture and scale detectors.
 * Unless the view is then in state 3 (set while scaling), a touch-down chooses between panning
 * (state 1) and dragging a handle (state 2), and moves apply that choice. Corners are kept in
 * image coordinates in corners and in view coordinates in cornersOnView. A drag converts the
 * finger position to image space and checks the whole contour with isValidQuad, then either
 * updates the view-space copies or restores the saved corners. The PointF and LineEquation fields
 * are scratch objects reused on every move.
 */
package com.e1c.mobile.recogn;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public final class ImageTouchListener implements View.OnTouchListener {
    public final PointF tmpPointA = new PointF();
    public final PointF tmpPointB = new PointF();
    /**
     * Holds the finger position at the previous handled event, from which move deltas are
     * measured.
     */
    public final PointF lastPoint = new PointF();
    public final LineEquation edgeLineA = new LineEquation();
    public final LineEquation edgeLineB = new LineEquation();
    public final LineEquation edgeLineC = new LineEquation();
    public final LineEquation edgeLineD = new LineEquation();
    public final ContourImageView owner;
    /**
     * Holds the image-space corner values from before a drag step, restored when the new contour
     * fails isValidQuad.
     */
    public final PointF savedPointA = new PointF();
    public final PointF savedPointB = new PointF();

    public ImageTouchListener(ContourImageView owner) {
        this.owner = owner;
    }

    /**
     * Builds the line through a and b in LineEquation's form with A = dx, B = -dy and C = dy·ax −
     * dx·ay, which makes the equation zero at a. For example, a=(0,0) and b=(2,2) give 2y − 2x =
     * 0. A vertical line such as (1,0)–(1,5) gives A = 0, B = −5, C = 5, that is, x = 1.
     */
    public static void lineThrough(PointF a, PointF b, LineEquation out) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        out.coefA = dx;
        out.coefB = -dy;
        out.coefC = dy * a.x - dx * a.y;
    }

    /**
     * Solves both equations for their crossing point. If l2 is vertical (coefA 0), x comes from l2
     * and y from l1, which must then not be vertical; otherwise y from l2 is substituted into l1.
     * For example, y=x (2,−2,0) and x+y=2 (2,2,−4) give num −8 and denom −8, so x=1 and y=1.
     * Parallel lines make denom zero, so the double division yields infinite or NaN coordinates
     * rather than throwing.
     */
    public static void intersectLines(LineEquation l1, LineEquation l2, PointF out) {
        double x;
        double y;
        if (l2.coefA == 0.0) {
            x = (-l2.coefC) / l2.coefB;
            y = ((-l1.coefB) * x - l1.coefC) / l1.coefA;
        } else {
            double num = (l2.coefC * l1.coefA) - (l1.coefC * l2.coefA);
            double denom = (l1.coefB * l2.coefA) - (l1.coefA * l2.coefB);
            x = num / denom;
            y = ((-l2.coefB) * x - l2.coefC) / l2.coefA;
        }
        out.x = (float) x;
        out.y = (float) y;
    }

    // The contour is valid when its corners lie on the image, keep apart from each other
    // and form a convex polygon without straight angles.
    public final boolean isValidQuad() {
        ContourImageView v = this.owner;
        int exclusiveEnd = v.corners.length;
        int last = v.corners.length - 1;
        // Every corner is tested against the image bounds; the spacing pairs run up to the last one.
        for (int i = 0; i <= last; i++) {
            PointF pt = v.corners[i];
            // The bounds are the drawable's intrinsic size, so corners are compared in image
            // pixels, with the edges themselves allowed.
            if (!(pt.x >= 0.0f && pt.y >= 0.0f && pt.x <= v.getDrawable().getIntrinsicWidth() && pt.y <= v.getDrawable().getIntrinsicHeight())) {
                return false;
            }
            for (int j = i + 1; j < exclusiveEnd; j++) {
                double dx = pt.x - v.corners[j].x;
                double dy = pt.y - v.corners[j].y;
                double d = Math.sqrt(dy * dy + dx * dx);
                // Any two corners must be at least twice touchRadius apart, measured in the same
                // units as the corners.
                if (d < v.touchRadius * 2.0f) {
                    return false;
                }
            }
        }
        int count = v.corners.length;
        boolean firstSign = false;
        boolean signInitialized = false;
        for (int i = 0; i < count; i++) {
            PointF pt = v.corners[i];
            int prev = (i + count) - 1;
            int next = i + 1;
            // The angle at each corner is the direction to the previous corner minus the direction
            // to the next, wrapped into [0, 2π). For the square (0,0),(1,0),(1,1),(0,1), every
            // corner gives π/2, so all lie on one side of π and the contour passes. A reflex
            // corner lands on the other side and fails.
            double angle = ((Math.atan2(v.corners[prev % count].y - pt.y, v.corners[prev % count].x - pt.x) - Math.atan2(v.corners[next % count].y - pt.y, v.corners[next % count].x - pt.x)) + 6.283185307179586d) % 6.283185307179586d;
            boolean thisSign = angle > Math.PI;
            // An angle of exactly π means the corner lies on the straight line between its
            // neighbours.
            if (angle == Math.PI) {
                return false;
            }
            if (!signInitialized) {
                firstSign = thisSign;
                signInitialized = true;
            } else if (thisSign != firstSign) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ContourImageView view = this.owner;
        // Both detectors see every event before the state check, so a scale gesture they begin on
        // this event has already set state 3 and the handling below is skipped.
        view.gestureDetector.onTouchEvent(event);
        view.scaleDetector.onTouchEvent(event);
        if (view.state == 0 || view.state == 1 || view.state == 2 || view.state == 4) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.lastPoint.set(event.getX(), event.getY());
                    FlingRunnable fling = view.fling;
                    // A touch-down stops a running fling and returns its view to state 0.
                    if (fling != null && fling.scroller != null) {
                        ContourImageView.setState((ContourImageView) fling.owner, 0);
                        fling.scroller.forceFinished(true);
                    }
                    float touchX = event.getX();
                    float touchY = event.getY();
                    if (view.corners != null) {
                        // Pick the closest corner or edge midpoint within the touch radius.
                        double nearest = view.touchRadius;
                        view.activeCorner = -1;
                        view.activeEdge = -1;
                        for (int i = 0; i < view.cornersOnView.length; i++) {
                            PointF pt = view.cornersOnView[i];
                            double offsetX = pt.x - touchX;
                            double offsetY = pt.y - touchY;
                            double distance = Math.sqrt(offsetY * offsetY + offsetX * offsetX);
                            if (distance < nearest) {
                                view.activeCorner = i;
                                nearest = distance;
                            }
                        }
                        for (int i = 0; i < view.edgeMidpointsOnView.length; i++) {
                            PointF pt = view.edgeMidpointsOnView[i];
                            double offsetX = pt.x - touchX;
                            double offsetY = pt.y - touchY;
                            double distance = Math.sqrt(offsetY * offsetY + offsetX * offsetX);
                            // An edge midpoint replaces a corner hit only when it is strictly
                            // closer, and it then clears activeCorner, so at most one of the two
                            // is set.
                            if (distance < nearest) {
                                view.activeEdge = i;
                                view.activeCorner = -1;
                                nearest = distance;
                            }
                        }
                    }
                    // No handle within reach means panning (state 1), while a hit corner or edge
                    // means dragging it (state 2).
                    ContourImageView.setState(view, view.activeCorner <= -1 && view.activeEdge <= -1 ? 1 : 2);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // A second finger lifting also ends the current pan or drag.
                    ContourImageView.setState(view, 0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getX() - this.lastPoint.x;
                    float dy = event.getY() - this.lastPoint.y;
                    if (view.state == 1) {
                        // Each axis pans only when the scaled image is larger than the view along
                        // it; otherwise that axis's delta is dropped.
                        float panX = ContourImageView.getImageWidth(view) <= ((float) view.viewWidth) ? 0.0f : dx;
                        view.matrix.postTranslate(panX, ContourImageView.getImageHeight(view) <= ((float) view.viewHeight) ? 0.0f : dy);
                        view.fixTranslation();
                        // lastPoint advances after every applied step, so dx and dy are per-event
                        // increments.
                        this.lastPoint.set(event.getX(), event.getY());
                    } else if (view.state == 2) {
                        if (view.corners != null) {
                            if (view.activeCorner > -1) {
                                PointF anchor = view.cornersOnView[view.activeCorner];
                                this.savedPointA.set(view.corners[view.activeCorner]);
                                // The new view position is converted in place into the image-space
                                // corner before validation.
                                view.viewToImage(anchor.x + dx, anchor.y + dy, true, view.corners[view.activeCorner]);
                                if (isValidQuad()) {
                                    // The view-space handle is recomputed from the stored image
                                    // point rather than set directly to the finger position.
                                    ContourImageView.imageToView(view, view.corners[view.activeCorner].x, view.corners[view.activeCorner].y, anchor);
                                    view.updateMidpoints();
                                    view.invalidate();
                                } else {
                                    // An invalid contour leaves the handle where it was, and
                                    // because lastPoint still advances below, the next step starts
                                    // from the finger's new position.
                                    view.corners[view.activeCorner].set(this.savedPointA);
                                }
                            } else if (view.activeEdge > -1) {
                                // Dragging an edge moves it parallel to itself along its two neighbouring edges.
                                int edge = view.activeEdge;
                                PointF edgeMidpoint = view.edgeMidpointsOnView[edge];
                                // Edge i joins corner i and corner i+1, and (edge + 3) and (edge +
                                // 2) pick the corner before and the corner after those, which
                                // matches a contour of four corners.
                                int next = edge + 1;
                                int i = next % view.cornersOnView.length;
                                PointF corner = view.cornersOnView[edge];
                                PointF cornerPrev = view.cornersOnView[(edge + 3) % view.cornersOnView.length];
                                PointF cornerNextNext = view.cornersOnView[(edge + 2) % view.cornersOnView.length];
                                PointF cornerNext = view.cornersOnView[i];
                                // Lines A and C are the neighbouring edges and B is the dragged
                                // edge, all built in view coordinates.
                                lineThrough(cornerPrev, corner, this.edgeLineA);
                                lineThrough(corner, cornerNext, this.edgeLineB);
                                lineThrough(cornerNext, cornerNextNext, this.edgeLineC);
                                float movedX = edgeMidpoint.x + dx;
                                float movedY = edgeMidpoint.y + dy;
                                LineEquation movedEdge = this.edgeLineD;
                                // Line D keeps B's direction coefficients and takes the C that
                                // makes it pass through the moved midpoint, so that A·movedY +
                                // B·movedX + C = 0.
                                movedEdge.coefA = this.edgeLineB.coefA;
                                movedEdge.coefB = this.edgeLineB.coefB;
                                movedEdge.coefC = (-this.edgeLineB.coefA * movedY) - (this.edgeLineB.coefB * movedX);
                                PointF pointA = this.tmpPointA;
                                // The new end corners are where D crosses the two neighbouring
                                // edges, so they slide along those edges.
                                intersectLines(this.edgeLineA, this.edgeLineD, pointA);
                                PointF pointB = this.tmpPointB;
                                intersectLines(this.edgeLineC, this.edgeLineD, pointB);
                                this.savedPointA.set(view.corners[edge]);
                                this.savedPointB.set(view.corners[i]);
                                // Both corners are converted back into image space in place, and
                                // the saved copies restore them if validation fails.
                                view.viewToImage(pointA.x, pointA.y, false, view.corners[edge]);
                                view.viewToImage(pointB.x, pointB.y, false, view.corners[i]);
                                if (isValidQuad()) {
                                    ContourImageView.imageToView(view, view.corners[edge].x, view.corners[edge].y, corner);
                                    ContourImageView.imageToView(view, view.corners[i].x, view.corners[i].y, cornerNext);
                                    view.updateMidpoints();
                                    // The dragged edge's on-screen midpoint is refreshed from
                                    // edgeMidpoints after updateMidpoints has run.
                                    ContourImageView.imageToView(view, view.edgeMidpoints[edge].x, view.edgeMidpoints[edge].y, edgeMidpoint);
                                    view.invalidate();
                                } else {
                                    view.corners[edge].set(this.savedPointA);
                                    view.corners[i].set(this.savedPointB);
                                }
                            }
                        }
                        this.lastPoint.set(event.getX(), event.getY());
                        break;
                    }
                    break;
            }
        }
        // The matrix is pushed to the view on every event, and true is returned so the view keeps
        // receiving the rest of the gesture.
        view.setImageMatrix(view.matrix);
        return true;
    }
}
