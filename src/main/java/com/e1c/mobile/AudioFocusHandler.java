/*
 * Turns Android audio focus changes into actions on a MultimediaToolsImpl owner. A handler built
 * with a MediaPlayer acts on that player, and one built without a player calls the owner's
 * stopTextPlayback. Full loss stops playback, gain restores full volume and restarts the player,
 * transient loss pauses and reports the position to native code, and duck lowers the volume. Gain
 * and duck only act while the handler's player is still the owner's audioPlayer.
 */
package com.e1c.mobile;

import android.media.AudioManager;
import android.media.MediaPlayer;

public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {

    public final MediaPlayer player;

    public final MultimediaToolsImpl owner;

    public AudioFocusHandler(MultimediaToolsImpl owner) {
        this.owner = owner;
        this.player = null;
    }

    public AudioFocusHandler(MultimediaToolsImpl owner, MediaPlayer player) {
        this.owner = owner;
        this.player = player;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                if (player != null) {
                    this.owner.stopAudioPlayback();
                    return;
                }
                this.owner.stopTextPlayback();
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                // A handler whose player has been replaced by a newer owner.audioPlayer must not
                // restart the old one.
                if (player == null || player != owner.audioPlayer)
                    return;
                player.setVolume(1.0f, 1.0f);
                player.start();
                break;


            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                if (player == null) {
                    this.owner.stopTextPlayback();
                    return;
                }
                if (player == owner.audioPlayer) {
                    player.pause();
                    // Integer division reports whole seconds, so 12,750 ms becomes 12.
                    int position = owner.audioPlayer.getCurrentPosition() / 1000; // ms to sec
                    MultimediaToolsImpl.NativePlayAudioComplete(owner.nativeHandle, position);
                    if (owner.tempAudioFile != null) {
                        owner.tempAudioFile.delete();
                        owner.tempAudioFile = null;
                    }
                } else {
                    // A player that is no longer current is stopped, not paused, because GAIN
                    // never restarts a non-current player.
                    player.stop();
                }
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                if (player == null)
                    return;
                // Ducking drops to 20% volume until a later GAIN sets it back to 1.0.
                if (player == owner.audioPlayer)
                    player.setVolume(0.2f, 0.2f);
                break;
            }
        }
    }
}
