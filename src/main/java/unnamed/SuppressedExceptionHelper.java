/*
 * Attaches a suppressed exception to a throwable through reflection. A nested holder looks up
 * Throwable.addSuppressed(Throwable) once, when it loads, and addSuppressed calls that method if
 * it was found and does nothing otherwise. Errors from the null checks or the reflective call,
 * including the InvocationTargetException wrapper, are rethrown as they are, without being
 * declared.
 */
package unnamed;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public class SuppressedExceptionHelper {
    public void addSuppressed(Throwable throwable, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(throwable, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");

            Method method = SuppressedMethodHolder.addSuppressedMethod;
            // A null method, where the lookup found no match, means the exception is not attached.
            if (method != null) method.invoke(throwable, exception);
        } catch (Throwable thrown) {
            // The return type is RuntimeException only so the call can follow throw; sneakyThrow
            // always throws.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class SuppressedMethodHolder {
        public static final Method addSuppressedMethod;

        static {
            Method[] methods = Throwable.class.getMethods();
            Intrinsics.checkNotNull(methods);
            int length = methods.length;
            int i = 0;
            Method method = null;
            boolean isDesiredMethod = false;

            // Stops at the first method named addSuppressed whose only parameter is Throwable; if
            // none matches, method stays null.
            while (true) {
                if (i >= length) {
                    break;
                }

                Method element = methods[i];
                if (Intrinsics.areEqual(element.getName(), "addSuppressed")) {
                    Class[] params = element.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(params, "getParameterTypes(...)");
                    int paramLength = params.length;
                    // A method with more or fewer than one parameter yields null here, which never
                    // equals Throwable.class.
                    Class param = paramLength == 1 ? params[0] : null;
                    isDesiredMethod = Intrinsics.areEqual(param, Throwable.class);
                }

                if (isDesiredMethod) {
                    method = element;
                    break;
                }

                i++;
            }

            addSuppressedMethod = method;

            // Also scans for getSuppressed; the result is not kept.
            for (i = 0; i < length; i++) {
                if (Intrinsics.areEqual(methods[i].getName(), "getSuppressed")) {
                    break;
                }
            }
        }
    }
}
