/*
 * One-method factory that returns an androidx.activity.result.a on each apply call.
 */
package unnamed;

public interface LauncherFactory<I, O> {
    androidx.activity.result.a apply();
}
