/*
 * Deprecated final subclass with no members, so it behaves as w6 does.
 */
package unnamed;

@Deprecated
public final class LegacyCompatActivity extends w6 {
}
