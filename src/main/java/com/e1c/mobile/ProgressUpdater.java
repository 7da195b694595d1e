/*
 * Advances the playback position shown by a CaptureActivity about every 50 ms by reposting itself
 * on the activity's handler, and ends playback once the media player stops. Mode 0 finishes
 * through completePlayback and every other mode through completePreviewPlayback; the two branches
 * are otherwise identical. The loop ends at the first tick that finds no media player, since
 * nothing is posted then.
 */
package com.e1c.mobile;

public final class ProgressUpdater implements Runnable
{
    public final CaptureActivity activity;
    public final int mode;
    
    public ProgressUpdater(final CaptureActivity activity, final int mode) {
        this.activity = activity;
        this.mode = mode;
    }
    
    @Override
    public void run() {
        switch (this.mode)
        {
            case 0:
            {
                if (this.activity.mediaPlayer == null) {
                    break; 
                }
                final long currentTimeMillis = System.currentTimeMillis();
                if (this.activity.playing) {
                    // The position grows by wall-clock time since the previous tick, not by the
                    // player's own position, and is capped at the duration. A tick 50 ms after the
                    // last one, at 980 ms of a 1000 ms clip, gives 1000.
                    this.activity.playbackPosition += currentTimeMillis - this.activity.lastUpdateTime;
                    this.activity.playbackPosition = Math.min(this.activity.playbackPosition, this.activity.mediaPlayer.getDuration());
                    this.activity.positionText.setText(this.activity.formatTime(this.activity.playbackPosition));
                    this.activity.progressBar.setProgress((int)this.activity.playbackPosition);
                    if (!this.activity.mediaPlayer.isPlaying()) {
                        this.activity.playbackPosition = 0L;
                        this.activity.completePlayback();
                    }
                }
                // The time is updated on every tick, playing or not, so a pause adds at most the
                // gap up to the next tick once playing resumes.
                this.activity.lastUpdateTime = currentTimeMillis;
                this.activity.handler.postDelayed(this, 50L);
                break;
            }
            default:
            {
                if (this.activity.mediaPlayer == null) {
                    break; 
                }
                final long currentTimeMillis = System.currentTimeMillis();
                if (this.activity.playing) {
                    this.activity.playbackPosition += currentTimeMillis - this.activity.lastUpdateTime;
                    this.activity.playbackPosition = Math.min(this.activity.playbackPosition, this.activity.mediaPlayer.getDuration());
                    this.activity.positionText.setText(this.activity.formatTime(this.activity.playbackPosition));
                    this.activity.progressBar.setProgress((int)this.activity.playbackPosition);
                    if (!this.activity.mediaPlayer.isPlaying()) {
                        this.activity.playbackPosition = 0L;
                        this.activity.completePreviewPlayback();
                    }
                }
                this.activity.lastUpdateTime = currentTimeMillis;
                this.activity.handler.postDelayed(this, 50L);
                break;
            }
        }
    }
}
