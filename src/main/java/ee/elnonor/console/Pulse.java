/*
 * Plays a short double vibration and swallows runtime failures.
 */
package ee.elnonor.console;

import android.content.Context;
import android.os.Vibrator;

final class Pulse {

    /** Short double vibration signalling completion; failures are ignored. */
    static void done(Context context) {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern is no delay, 65 ms on, 85 ms off, 65 ms on. A repeat index of −1 plays
            // it once.
            if(vibrator != null) vibrator.vibrate(new long[] {0, 65, 85, 65}, -1);
        } catch(RuntimeException ignored) { }
    }
}
