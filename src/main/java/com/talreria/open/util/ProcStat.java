package com.talreria.open.util;

public final class ProcStat {

    private static long parseLongSafe(String value) {
        try {
            return Long.parseLong(value);
        } catch (Throwable e) {
            return 0L;
        }
    }

    /**
     * Parses a thread stat line and returns {state char, utime + stime}, or null if malformed.
     */
    public static long[] parseThreadStat(String stat) {
        if (stat == null) {
            return null;
        }
        // Searches for the last ')' so a name that itself contains ')' does not shift
        // the fields.
        int rightParen = stat.lastIndexOf(')');
        if (rightParen < 0 || rightParen + 2 > stat.length()) {
            return null;
        }
        String rest = stat.substring(rightParen + 1).trim();
        if (rest.isEmpty()) {
            return null;
        }
        String[] f = rest.split("\\s+");
        if (f.length < 13 || f[0].isEmpty()) {
            return null;
        }
        // Unparsable counters count as 0 instead of rejecting the line.
        long utime = parseLongSafe(f[11]);
        long stime = parseLongSafe(f[12]);
        return new long[]{f[0].charAt(0), utime + stime};
    }

    private ProcStat() {

    }
}
