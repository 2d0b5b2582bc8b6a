/*
 * Collects unrelated static helpers: an unsigned hexadecimal parser, small string-building
 * shortcuts, and one-element iterators over coroutine exception pre-handlers and main dispatcher
 * factories. A reporter sends host-failover stats either to HttpUtils or to StatManager's pending
 * queue. The helpers share no state, and each works only on its arguments.
 */
package unnamed;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.talreria.open.util.HttpUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.android.AndroidDispatcherFactory;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;
import kotlinx.coroutines.internal.MainDispatcherFactory;

public final class ResultHandler implements com.talreria.open.upgrade.ProgressDialogFragment.ProgressDialogCallback {
    /** Parses an unsigned base-16 long, optionally prefixed with '+'. */
    public static long parseUnsignedHexLong(String str) {
        int length = str.length();
        if (length == 0) {
            throw new NumberFormatException("empty string");
        }
        long radix = 16;
        int i = 0;
        long limit;
        if (radix < 0) {
            if (Long.MAX_VALUE < (radix ^ Long.MIN_VALUE)) {
                limit = 0;
            } else {
                limit = 1;
            }
        } else {
            // Sets limit to the largest value that can still take one more digit, which is
            // unsigned max / 16, computed without unsigned division. The quotient is
            // 0x0FFFFFFFFFFFFFFE and the remainder is 31, which compares at least 16 as unsigned
            // (through the sign-bit XOR), so limit becomes 0x0FFFFFFFFFFFFFFF.
            long quotient = (Long.MAX_VALUE / radix) << 1;
            limit = quotient + (((-1 - quotient * radix) ^ Long.MIN_VALUE) >= (radix ^ Long.MIN_VALUE) ? 1 : 0);
        }
        // A lone "+" is not skipped, so it reaches Character.digit and is rejected as a non-digit.
        if (str.charAt(0) == '+' && length > 1) {
            i = 1;
        }
        long result = 0;
        // Folds in each digit as result * 16 + digit. For "+1f", the sign is skipped, then 0*16+1
        // = 1, then 1*16+15 = 31.
        while (i < length) {
            int digit = Character.digit(str.charAt(i), 16);
            if (digit == -1) {
                throw new NumberFormatException(str);
            }
            // Past the signed range the value is held as a negative bit pattern. So any further
            // digit fails this check and is reported as too large, as is any positive value above
            // limit.
            if (result >= 0 && result <= limit) {
                if (result != limit) {
                    result = (result * radix) + digit;
                    i++;
                    continue;
                }
                // At the limit only digits up to the remainder still fit
                long maxLastDigit;
                if (radix < 0) {
                    maxLastDigit = Long.MAX_VALUE < (radix ^ Long.MIN_VALUE) ? -1 : -1 - radix;
                } else {
                    // The remainder is again 31, which is at least 16, so maxLastDigit is 15.
                    // Every hex digit fits at the limit, and "ffffffffffffffff" parses to -1, the
                    // all-ones unsigned maximum.
                    long remainder = -1 - ((Long.MAX_VALUE / radix) << 1) * radix;
                    maxLastDigit = remainder - ((remainder ^ Long.MIN_VALUE) >= (radix ^ Long.MIN_VALUE) ? radix : 0);
                }
                if (digit <= (int) maxLastDigit) {
                    result = (result * radix) + digit;
                    i++;
                    continue;
                }
            }
            throw new NumberFormatException("Too large for unsigned long: ".concat(str));
        }
        return result;
    }

    public static String concatInt(String str, int i) {
        return new StringBuilder(str).append(i).toString();
    }

    public static String concatIntAndString(String str, int i, String suffix) {
        return new StringBuilder(str).append(i).append(suffix).toString();
    }

    public static String concatIntStringInt(String str, int i, String separator, int j) {
        return new StringBuilder(str).append(i).append(separator).append(j).toString();
    }

    /**
     * The fragment is appended through its string form, so a null fragment appends "null".
     */
    public static String concatFragment(String str, Fragment fragment, String suffix) {
        return new StringBuilder(str).append(fragment).append(suffix).toString();
    }

    public static String concatStrings(String str, String other) {
        return str + other;
    }

    public static String concatThree(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    /**
     * Mutates the caller's builder and returns its whole contents, not only the appended part.
     */
    public static String appendIntAndString(StringBuilder sb, int i, String str) {
        sb.append(i);
        sb.append(str);
        return sb.toString();
    }

    public static String appendTwoStrings(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    /**
     * Elements are cast to CharSequence, so a non-text element throws ClassCastException. An empty
     * set yields an empty string, and no trailing comma is written.
     */
    public static String joinWithComma(LinkedHashSet linkedHashSet) {
        StringBuilder sb = new StringBuilder();
        Iterator it = linkedHashSet.iterator();
        if (it.hasNext()) {
            while (true) {
                sb.append((CharSequence) it.next());
                if (!it.hasNext()) {
                    break;
                }
                sb.append(",");
            }
        }
        return sb.toString();
    }

    public static StringBuilder newBuilder(String str) {
        return new StringBuilder().append(str);
    }

    public static StringBuilder newBuilderIntString(String str, int i, String suffix) {
        return new StringBuilder(str).append(i).append(suffix);
    }

    public static StringBuilder newBuilderTwo(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    public static StringBuilder newBuilderThree(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third);
    }

    /**
     * Returns a one-element iterator over an AndroidExceptionPreHandler. Any failure while
     * creating it is rethrown as ServiceConfigurationError, the error type ServiceLoader uses.
     */
    public static Iterator loadExceptionPreHandlers() {
        try {
            return Arrays.asList(new CoroutineExceptionHandler[]{new AndroidExceptionPreHandler()}).iterator();
        } catch (Throwable th) {
            throw new ServiceConfigurationError(th.getMessage(), th);
        }
    }

    /**
     * Returns a mutable, insertion-ordered map holding just this entry.
     */
    public static LinkedHashMap singletonMap(String key, String value) {
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        linkedHashMap.put(key, value);
        return linkedHashMap;
    }

    /**
     * Each throwNull variant ignores its arguments and always throws NullPointerException, because
     * throwing null does so.
     */
    public static void throwNull(int i, int j, Class cls) {
        throw null;
    }

    public static void throwNullObject(Object obj) {
        throw null;
    }

    public static void throwNullMulti(Object obj, int i, int j, int k) {
        throw null;
    }

    public static String concat(String str, int i) {
        return concatInt(str, i);
    }

    public static String concat(StringBuilder sb, String first, String second) {
        return appendTwoStrings(sb, first, second);
    }

    public static String concatTwo(String first, String second) {
        return new StringBuilder(first).append(second).toString();
    }

    /**
     * Same pattern as loadExceptionPreHandlers, here yielding one AndroidDispatcherFactory.
     */
    public static Iterator loadDispatcherFactories() {
        try {
            return Arrays.asList(new MainDispatcherFactory[]{new AndroidDispatcherFactory()}).iterator();
        } catch (Throwable th) {
            throw new ServiceConfigurationError(th.getMessage(), th);
        }
    }

    /**
     * Passes the line through StatManager.truncateForStat and reports it under HOST_FAILOVER. Only
     * a detail containing "phase=switch" goes to HttpUtils.stat. Any other detail goes to
     * StatManager.enqueuePendingStat, and both cases are logged.
     */
    public static void reportHostFailover(String line) {
        String detail = StatManager.truncateForStat(line);
        if (detail.contains("phase=switch")) {
            HttpUtils.stat("HOST_FAILOVER", detail);
        } else {
            StatManager.enqueuePendingStat("HOST_FAILOVER", detail);
        }
        Log.d("StatManager", "HostFailover: HOST_FAILOVER / " + detail);
    }
}
