/*
 * An empty final subclass that adds nothing to LegacyCompatBase and is marked deprecated.
 */
package unnamed;

@Deprecated
public final class LegacyCompat extends LegacyCompatBase {
}
