/*
 * Builds a Typeface from a single font-family object through Typeface's hidden static
 * createFromFamiliesWithDefault, which it looks up by reflection.
 */
package unnamed;

import android.graphics.Typeface;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class FamiliesTypefaceCreator extends BaseTypefaceCreator {

    @Override // unnamed.BaseTypefaceCreator
    public Method getCreateFromFamiliesMethod(Class<?> cls) throws NoSuchMethodException {
        // The first parameter is an array of the given family class, so the lookup needs an array
        // class built from cls.
        Method declaredMethod = Typeface.class.getDeclaredMethod("createFromFamiliesWithDefault", Array.newInstance(cls, 1).getClass(), String.class, Integer.TYPE, Integer.TYPE);
        declaredMethod.setAccessible(true);
        return declaredMethod;
    }

    @Override // unnamed.BaseTypefaceCreator
    public Typeface createTypeface(Object obj) {
        try {
            Object objNewInstance = Array.newInstance(this.fontFamilyClass, 1);
            Array.set(objNewInstance, 0, obj);
            // The method is static, so the receiver is null. The single family is wrapped in a
            // one-element array, with "sans-serif" as the fallback name and -1 for both integer
            // arguments.
            return (Typeface) createFromFamiliesMethod.invoke(null, objNewInstance, "sans-serif", -1, -1);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
