/*
 * Extends p9.a with a callback for a resolved value and a key lookup per p9.
 */
package unnamed;

public interface ProviderCallback<S> extends p9.a {
    void onResolved(Object value);

    String keyFor(p9 context);

}
