package unnamed;

/**
 * Rounded corner: a quarter arc starting at 180 degrees and sweeping 90 degrees.
 */
public final class RoundedShape extends ClockSource {
    public final float cornerSize;

    public RoundedShape() {
        cornerSize = -1.0f;
    }

    @Override
    public final void applyArcs(final float factor, final float size, final ShadowPath path) {
        path.reset(size * factor, 180.0f, 90.0f);
        // Twice the scaled size. For example, size 8 and factor 0.5 give an 8 by 8 box for a
        // radius-4 arc.
        final float diameter = size * 2.0f * factor;
        path.addArc(0.0f, 0.0f, diameter, diameter, 180.0f, 90.0f);
    }
}
