/*
 * Beeps on the notification stream at volume 80 of 100; a single or double tone is chosen by
 * count.
 */
package com.sf.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * 扫描成功提示音
 */
public class BeepHelper {

    public static BeepPlayer newBeepPlayer(Context context) {
        return new BeepPlayer();
    }

    public static class BeepPlayer {
        private ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);

        /**
         * @param count 1 plays one beep, more play a double beep
         */
        public void play(int count) {
            // The generator is null after release, so a late play does nothing.
            if (toneGenerator != null) {
                toneGenerator.startTone(count > 1 ? ToneGenerator.TONE_PROP_BEEP2 : ToneGenerator.TONE_PROP_BEEP);
            }
        }

        public void release() {
            if (toneGenerator != null) {
                toneGenerator.release();
                // Clearing the reference makes a second release and later plays no-ops.
                toneGenerator = null;
            }
        }
    }
}
