/*
 * Performs one deferred UI-thread step chosen by type; FlashBlinkTask posts type 0 on each timer
 * tick so the indicator blinks.
 */
package com.e1c.mobile;

/**
 * Runnable для выполнения в UI-потоке.
 * 
 * Типы:
 *   0 — переключение цвета индикатора (target = FlashBlinkTask)
 *   иначе — сообщение об остановке записи звука (target = MultimediaToolsImpl)
 */
public final class DispatchRunnable implements Runnable {
    public final int type;
    public final Object target;

    public DispatchRunnable(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                FlashBlinkTask task = (FlashBlinkTask) target;
                // flashOn is flipped here on the UI thread, and its new value picks which of the
                // two filter colors is applied.
                boolean next = !task.flashOn;
                task.flashOn = next;
                CaptureActivity activity = task.activity;
                activity.indicatorView.setColorFilter(next ? -181455 : -5888224);
                // postInvalidate schedules the indicator to redraw with the new filter.
                activity.indicatorView.postInvalidate();
                break;
            }
            default: {
                MultimediaToolsImpl mt = (MultimediaToolsImpl) target;
                mt.toString();
                MultimediaToolsImpl.NativeOnStopAudioRecording(mt.nativeHandle);
                break;
            }
        }
    }
}
