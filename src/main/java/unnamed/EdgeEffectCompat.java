/*
 * Wraps EdgeEffect stretch calls so callers on any API level use one entry point. On API 31 and
 * above, the nested EdgeEffectApi31 calls the newer methods behind try/catch. Below that, a pull
 * falls back to onPull and the distance reads as 0.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EdgeEffect;

public final class EdgeEffectCompat {
    /** API 31 以下没有拉伸距离，返回 0。 */
    public static float getDistance(EdgeEffect effect) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return EdgeEffectApi31.getDistance(effect);
        }
        return 0f;
    }

    /** API 31 以下只调用 onPull，并原样返回 deltaDistance。 */
    public static float pullDistance(EdgeEffect effect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return EdgeEffectApi31.pullDistance(effect, deltaDistance, displacement);
        }
        LegacyEdgeEffect.pull(effect, deltaDistance, displacement);
        // The caller gets the full delta back, as if all of it had been used.
        return deltaDistance;
    }

    /** API 31 以下。 */
    public static final class LegacyEdgeEffect {
        public static void pull(EdgeEffect effect, float deltaDistance, float displacement) {
            effect.onPull(deltaDistance, displacement);
        }
    }

    /** API 31+：每个调用都用 try/catch 兜底。 */
    public static final class EdgeEffectApi31 {
        public static EdgeEffect create(Context context, AttributeSet attrs) {
            try {
                return new EdgeEffect(context, attrs);
            } catch (Throwable t) {
                return new EdgeEffect(context);
            }
        }

        public static float getDistance(EdgeEffect effect) {
            try {
                return effect.getDistance();
            } catch (Throwable t) {
                return 0f;
            }
        }

        public static float pullDistance(EdgeEffect effect, float deltaDistance, float displacement) {
            try {
                return effect.onPullDistance(deltaDistance, displacement);
            } catch (Throwable t) {
                // If onPullDistance throws, the pull is applied with onPull and 0 is returned. The
                // pre-31 path returns the delta instead.
                effect.onPull(deltaDistance, displacement);
                return 0f;
            }
        }
    }
}
