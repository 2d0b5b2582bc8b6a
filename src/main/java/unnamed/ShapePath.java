/*
 * Records a shape outline as a list of path edges plus a parallel list of shadow operations, while
 * tracking a pen position and a heading in degrees. addArc and lineTo each append one Edge and its
 * shadow. Before doing so they call arcToAngle, so that a turn in heading of up to 180 degrees
 * gets a small corner shadow arc. applyToPath replays the edges into an android Path under a
 * matrix, and the ShadowOps are drawn separately through a ShadowPainter. reset, which the
 * constructor also runs, empties both lists and moves the pen back to its start.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import java.util.ArrayList;

public final class ShapePath {

    @Deprecated
    public float startX;
    @Deprecated
    public float startY;
    @Deprecated
    public float currentX;
    @Deprecated
    public float currentY;
    @Deprecated
    public float currentAngle;
    @Deprecated
    public float angleOffset;
    /**
     * Edges replayed by applyToPath, in insertion order.
     */
    public final ArrayList edges = new ArrayList();
    /**
     * Shadow ops in insertion order. This list can hold more entries than edges, because
     * arcToAngle adds corner arcs only here.
     */
    public final ArrayList shadowOps = new ArrayList();

    /**
     * Arc inscribed in the oval left/top/right/bottom that starts at startAngle and sweeps
     * sweepAngle degrees, as in Path.arcTo.
     */
    public static final class ArcEdge extends Edge {

        @Deprecated
        public final float bottom;
        /**
         * Scratch rectangle shared by every ArcEdge and reused on each applyTo call.
         */
        public static final RectF tmpRect = new RectF();

        @Deprecated
        public final float left;

        @Deprecated
        public final float right;

        @Deprecated
        public final float top;

        @Deprecated
        public float startAngle;

        @Deprecated
        public float sweepAngle;

        public ArcEdge(float f, float f2, float f3, float f4) {
            this.left = f;
            this.top = f2;
            this.right = f3;
            this.bottom = f4;
        }

        @Override // unnamed.ShapePath.Edge
        public final void applyTo(Matrix matrix, Path path) {
            // Uses this edge's matrix as scratch for the inverse, maps the path back into local
            // coordinates, appends the arc there and then maps the whole path forward again with
            // the caller's matrix.
            Matrix matrix2 = this.matrix;
            matrix.invert(matrix2);
            path.transform(matrix2);
            RectF rectF = tmpRect;
            rectF.set(this.left, this.top, this.right, this.bottom);
            // forceMoveTo false joins the arc's start to the current point with a line instead of
            // starting a new contour.
            path.arcTo(rectF, this.startAngle, this.sweepAngle, false);
            path.transform(matrix);
        }
    }

    public static final class ArcShadow extends ShadowOp {
        public final ArcEdge arc;

        public ArcShadow(ArcEdge arcEdge) {
            this.arc = arcEdge;
        }

        @Override // unnamed.ShapePath.ShadowOp
        public final void draw(Matrix matrix, ShadowPainter shadowPainter, int i, Canvas canvas) {
            boolean z;
            RadialGradient radialGradient;
            ArcEdge arcEdge = this.arc;
            float f = arcEdge.startAngle;
            float f2 = arcEdge.sweepAngle;
            RectF rectF = new RectF(arcEdge.left, arcEdge.top, arcEdge.right, arcEdge.bottom);
            // Throws NullPointerException at once if the painter is null.
            shadowPainter.getClass();
            // A negative sweep reverses the color order and skips building the wedge path, so no
            // clipping is done further down.
            boolean z2 = f2 < 0.0f;
            Path path = shadowPainter.path;
            int[] iArr = ShadowPainter.edgeColors;
            if (z2) {
                z = z2;
                iArr[0] = 0;
                iArr[1] = shadowPainter.endColor;
                iArr[2] = shadowPainter.midColor;
                iArr[3] = shadowPainter.startColor;
            } else {
                z = z2;
                // For a positive sweep, path becomes the pie wedge of the arc. The rectangle is
                // then grown by i on every side so the shadow reaches i pixels past the arc.
                path.rewind();
                path.moveTo(rectF.centerX(), rectF.centerY());
                path.arcTo(rectF, f, f2);
                path.close();
                float f3 = -i;
                rectF.inset(f3, f3);
                iArr[0] = 0;
                iArr[1] = shadowPainter.startColor;
                iArr[2] = shadowPainter.midColor;
                iArr[3] = shadowPainter.endColor;
            }
            // The gradient radius is half the width. An empty rect with a negative sweep returns
            // here without drawing. A zero-sized corner arc with a positive sweep was grown to
            // width 2i, so it still draws.
            float width = rectF.width() / 2.0f;
            if (width <= 0.0f) {
                return;
            }
            // Stop where the shadow begins. For a 100-wide oval grown by i = 8, the radius is 58,
            // so f4 = 1 - 8/58 ≈ 0.862 and the middle stop falls halfway to 1 at ≈ 0.931. For a
            // zero-sized corner arc the radius equals i, which gives stops 0 and 0.5.
            float f4 = 1.0f - (i / width);
            // Static arrays shared by all ArcShadows; only stops 1 and 2 are set here.
            float[] fArr = ShadowPainter.edgeStops;
            fArr[1] = f4;
            fArr[2] = ((1.0f - f4) / 2.0f) + f4;
            radialGradient = new RadialGradient(rectF.centerX(), rectF.centerY(), width, iArr, fArr, Shader.TileMode.CLAMP);
            Paint paint = shadowPainter.cornerShadowPaint;
            paint.setShader(radialGradient);
            canvas.save();
            canvas.concat(matrix);
            // Scaling y by height/width stretches the circular gradient into the arc's oval, on
            // top of the caller's matrix already concatenated.
            canvas.scale(1.0f, rectF.height() / rectF.width());
            if (!z) {
                // Clipping out the wedge with DIFFERENCE keeps the shadow off the shape itself, so
                // only the ring outside the arc is shaded.
                canvas.clipPath(path, Region.Op.DIFFERENCE);
                canvas.drawPath(path, shadowPainter.transparentPaint);
            }
            canvas.drawArc(rectF, f, f2, true, paint);
            canvas.restore();
        }
    }

    /**
     * Straight segment to (x, y) in the shape's local coordinates.
     */
    public static final class LineEdge extends Edge {
        public float x;
        public float y;

        @Override // unnamed.ShapePath.Edge
        public final void applyTo(Matrix matrix, Path path) {
            // Makes the same local-space round trip as ArcEdge.applyTo, but appends a straight
            // line.
            Matrix matrix2 = this.matrix;
            matrix.invert(matrix2);
            path.transform(matrix2);
            path.lineTo(this.x, this.y);
            path.transform(matrix);
        }
    }

    /**
     * Shadow band along the segment from the origin (the pen position when lineTo ran) to the
     * line's end point.
     */
    public static final class LineShadow extends ShadowOp {
        public final LineEdge line;
        public final float originX;
        public final float originY;

        public LineShadow(LineEdge lineEdge, float f, float f2) {
            this.line = lineEdge;
            this.originX = f;
            this.originY = f2;
        }

        @Override // unnamed.ShapePath.ShadowOp
        public final void draw(Matrix matrix, ShadowPainter shadowPainter, int i, Canvas canvas) {
            LineEdge lineEdge = this.line;
            float f = lineEdge.y;
            float f2 = this.originY;
            float f3 = lineEdge.x;
            float f4 = this.originX;
            // Length of the segment, for example 5 for origin (0,0) and end (3,4).
            float hypot = (float) Math.hypot(f - f2, f3 - f4);
            RectF rectF = new RectF(0.0f, 0.0f, hypot, 0.0f);
            // Builds a frame on top of the caller's matrix whose x axis runs from the origin along
            // the line. The result is kept in this op's matrix.
            Matrix matrix2 = this.matrix;
            matrix2.set(matrix);
            matrix2.preTranslate(f4, f2);
            matrix2.preRotate(getAngle());
            shadowPainter.getClass();
            // Turns the zero-height rect into a band i tall that sits just above the line in that
            // frame, with top -i and bottom 0.
            rectF.bottom += i;
            rectF.offset(0.0f, -i);
            int[] iArr = ShadowPainter.cornerColors;
            iArr[0] = shadowPainter.endColor;
            iArr[1] = shadowPainter.midColor;
            iArr[2] = shadowPainter.startColor;
            Paint paint = shadowPainter.edgeShadowPaint;
            float f5 = rectF.left;
            float f6 = rectF.top;
            // Vertical gradient across the band, with endColor at the outer edge fading to
            // startColor at the line.
            paint.setShader(new LinearGradient(f5, f6, f5, rectF.bottom, iArr, ShadowPainter.cornerStops, Shader.TileMode.CLAMP));
            canvas.save();
            canvas.concat(matrix2);
            canvas.drawRect(rectF, paint);
            canvas.restore();
        }

        public final float getAngle() {
            LineEdge lineEdge = this.line;
            // Angle from the slope through atan, so it always lies within -90..90 degrees. For
            // example, (0,0) to (3,3) gives 45, and so does the reversed segment. A vertical
            // segment gives ±90, because the float division yields an infinity.
            return (float) Math.toDegrees(Math.atan((lineEdge.y - this.originY) / (lineEdge.x - this.originX)));
        }
    }

    public ShapePath() {
        // Starts with the pen at (0,0), heading 270 degrees, with angleOffset 270.
        reset(0.0f, 270.0f, 0.0f);
    }

    public final void addArc(float f, float f2, float f3, float f4, float f5, float f6) {
        boolean z;
        ArcEdge arcEdge = new ArcEdge(f, f2, f3, f4);
        arcEdge.startAngle = f5;
        arcEdge.sweepAngle = f6;
        this.edges.add(arcEdge);
        ArcShadow arcShadow = new ArcShadow(arcEdge);
        float f7 = f5 + f6;
        if (f6 < 0.0f) {
            z = true;
        } else {
            z = false;
        }
        // A negative sweep runs the other way, so the entry and exit headings are turned by 180
        // degrees. For example, start 90 and sweep -90 give entry heading 270 and exit heading
        // (180+0)%360 = 180.
        float f8 = z ? (180.0f + f7) % 360.0f : f7;
        // The corner shadow is queued before this arc's own shadow, so shadowOps stays in drawing
        // order.
        arcToAngle(z ? (180.0f + f5) % 360.0f : f5);
        this.shadowOps.add(arcShadow);
        this.currentAngle = f8;
        double d = f7;
        // The new pen position is the point on the oval at the end angle. For example, oval
        // (0,0,100,100) with start 180 and sweep 90 ends at angle 270, which gives (50, 0).
        this.currentX = ((f3 - f) / 2.0f) * ((float) Math.cos(Math.toRadians(d))) + ((f + f3) * 0.5f);
        this.currentY = ((f4 - f2) / 2.0f) * ((float) Math.sin(Math.toRadians(d))) + ((f2 + f4) * 0.5f);
    }

    public final void arcToAngle(float f) {
        float f2 = this.currentAngle;
        if (f2 == f) {
            return;
        }
        // The turn is folded into 0..360. Going from heading 270 to 315 gives 45, so a corner is
        // added. Going from 315 to 270 gives 315, which is over 180, so nothing is added and
        // currentAngle keeps its old value.
        float f3 = ((f - f2) + 360.0f) % 360.0f;
        if (f3 > 180.0f) {
            return;
        }
        // Zero-sized corner arc at the pen, which ArcShadow.draw grows into a round shadow of
        // radius i around the vertex. It goes into shadowOps only, so the outline itself is
        // unchanged.
        ArcEdge arcEdge = new ArcEdge(this.currentX, this.currentY, this.currentX, this.currentY);
        arcEdge.startAngle = this.currentAngle;
        arcEdge.sweepAngle = f3;
        this.shadowOps.add(new ArcShadow(arcEdge));
        this.currentAngle = f;
    }

    /**
     * Replays the edges in order into path. The shadow ops play no part here.
     */
    public final void applyToPath(Matrix matrix, Path path) {
        ArrayList arrayList = this.edges;
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            ((Edge) arrayList.get(i)).applyTo(matrix, path);
        }
    }

    public final void lineTo(float f, float f2) {
        LineEdge lineEdge = new LineEdge();
        lineEdge.x = f;
        lineEdge.y = f2;
        this.edges.add(lineEdge);
        // The shadow's origin is the pen position before this line, so the shadow spans the new
        // segment.
        LineShadow lineShadow = new LineShadow(lineEdge, this.currentX, this.currentY);
        float angle = lineShadow.getAngle();
        // The new heading is the segment angle plus 270, so a 45-degree segment gives 315.
        float f3 = 270.0f + angle;
        float angle2 = lineShadow.getAngle() + 270.0f;
        arcToAngle(f3);
        this.shadowOps.add(lineShadow);
        this.currentAngle = angle2;
        this.currentX = f;
        this.currentY = f2;
    }

    /**
     * f sets the start and pen y while x is always 0. f2 sets the heading, and (f2 + f3) % 360
     * becomes angleOffset.
     */
    public final void reset(float f, float f2, float f3) {
        this.startX = 0.0f;
        this.startY = f;
        this.currentX = 0.0f;
        this.currentY = f;
        this.currentAngle = f2;
        this.angleOffset = (f2 + f3) % 360.0f;
        this.edges.clear();
        this.shadowOps.clear();
    }

    public static abstract class Edge {
        /**
         * Scratch matrix that holds the inverse computed in applyTo.
         */
        public final Matrix matrix = new Matrix();

        public abstract void applyTo(Matrix matrix, Path path);
    }

    public static abstract class ShadowOp {
        public static final Matrix tmpMatrix = new Matrix();
        /**
         * Per-op matrix that LineShadow overwrites on each draw.
         */
        public final Matrix matrix = new Matrix();

        public abstract void draw(Matrix matrix, ShadowPainter shadowPainter, int i, Canvas canvas);
    }
}
