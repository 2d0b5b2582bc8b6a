/*
 * Builds Android Typeface objects with the API 29 Font and FontFamily builders, from either
 * resource font entries or font files opened through a ContentResolver. Methods a and b each
 * gather their entries into one FontFamily, drop any entry whose font fails with an IOException,
 * and return null when no font loads or anything else throws. The resulting typeface takes the
 * style of the family member nearest the requested style, as picked by findBestFont using
 * styleDistance. Method d wraps a single resource font, while c and f always throw.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

public final class Api29FontProvider extends hy {
    /**
     * Bit 1 of style asks for weight 700, otherwise 400, and bit 2 asks for slant 1 (italic). The
     * scan keeps the first font with the lowest distance, so ties go to the earlier font. Example:
     * style 3 wants 700 italic; a 400 italic font scores 3 and a 700 upright font scores 2, so the
     * upright bold font is returned.
     */
    public static Font findBestFont(FontFamily fontFamily, int style) {
        FontStyle fontStyle = new FontStyle((style & 1) != 0 ? 700 : 400, (style & 2) != 0 ? 1 : 0);
        Font font = fontFamily.getFont(0);

        int styleDistance = styleDistance(fontStyle, font.getStyle());
        for (int index = 1; index < fontFamily.getSize(); index++) {
            Font font2 = fontFamily.getFont(index);
            int styleDistance2 = styleDistance(fontStyle, font2.getStyle());
            if (styleDistance2 < styleDistance) {
                font = font2;
                styleDistance = styleDistance2;
            }
        }
        return font;
    }

    /**
     * A slant mismatch costs 2, and each whole 100 of weight difference costs 1; integer division
     * truncates, so 450 against 400 costs 0. Example: 400 upright against 700 italic gives 2 + 3 =
     * 5.
     */
    public static int styleDistance(FontStyle fontStyle, FontStyle fontStyle2) {
        return (fontStyle2.getSlant() == fontStyle.getSlant() ? 0 : 2) + (Math.abs(fontStyle.getWeight() - fontStyle2.getWeight()) / 100);
    }

    /**
     * Loads each entry from resources as a Font with its weight, italic flag, TTC index and
     * variation settings. The first font that loads seeds the FontFamily.Builder and later ones
     * are added to it.
     */
    @Override
    public final Typeface a(Context context, le.c familyEntry, Resources resources, int style) {
        Typeface typeface = null;
        try {
            le.d[] entries = familyEntry.a;
            FontFamily.Builder builder = null;
            for (le.d entry : entries) {
                try {
                    Font build = new Font.Builder(resources, entry.f).setWeight(entry.b).setSlant(entry.c ? 1 : 0).setTtcIndex(entry.e).setFontVariationSettings(entry.d).build();
                    if (builder == null) {
                        builder = new FontFamily.Builder(build);
                    } else {
                        builder.addFont(build);
                    }
                } catch (IOException unused) {
                }
            }
            // Null builder means every entry failed, so there is no first font to build a family
            // from.
            if (builder == null) {
                return null;
            }
            FontFamily build2 = builder.build();
            // The style handed to the typeface is the actual style of the closest member, not the
            // raw requested style bits.
            typeface = new Typeface.CustomFallbackBuilder(build2).setStyle(findBestFont(build2, style).getStyle()).build();

            return typeface;
        } catch (Exception unused2) {
            return null;
        }
    }

    /**
     * Opens each font URI read-only; a null descriptor skips that font. An IOException from
     * opening, building or closing drops only that font, while any other Exception makes the whole
     * call return null.
     */
    @Override
    public final Typeface b(Context context, ne[] fonts, int style) {
        ContentResolver contentResolver = context.getContentResolver();
        try {
            FontFamily.Builder builder = null;
            for (ne fontInfo : fonts) {
                try {
                    // The null third argument means the open cannot be cancelled.
                    ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(fontInfo.a, "r", null);
                    if (fileDescriptor != null) {
                        try {
                            Font build = new Font.Builder(fileDescriptor).setWeight(fontInfo.c).setSlant(fontInfo.d ? 1 : 0).setTtcIndex(fontInfo.b).build();
                            if (builder == null) {
                                builder = new FontFamily.Builder(build);
                            } else {
                                builder.addFont(build);
                            }
                        } catch (Throwable th) {
                            // Closes the descriptor before rethrowing a build failure and attaches
                            // any close error as suppressed, matching try-with-resources behavior.
                            try {
                                fileDescriptor.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                            throw th;
                        }
                    }
                    // On the success path the descriptor is closed once the Font has been built
                    // from it.
                    if (fileDescriptor != null) {
                        fileDescriptor.close();
                    }
                } catch (IOException unused) {
                }
            }

            if (builder == null) {
                return null;
            }
            FontFamily build2 = builder.build();
            return new Typeface.CustomFallbackBuilder(build2).setStyle(findBestFont(build2, style).getStyle()).build();
        } catch (Exception unused2) {
            return null;
        }
    }

    @Override
    public final Typeface c(Context context, InputStream inputStream) {
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }

    /**
     * Builds a one-font family straight from resId; path and the requested style are not used, and
     * the typeface style comes from the font itself.
     */
    @Override
    public final Typeface d(Context context, Resources resources, int resId, String path, int style) {
        try {
            Font build = new Font.Builder(resources, resId).build();
            FontFamily build2 = new FontFamily.Builder(build).build();
            return new Typeface.CustomFallbackBuilder(build2).setStyle(build.getStyle()).build();
        } catch (Exception unused) {
            return null;
        }
    }

    @Override
    public final ne f(int style, ne[] fonts) {
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }
}
