/*
 * Reads the crash dump that the native signal handler left on an earlier run and turns it into a
 * one-line report. installHandler passes the dump path to native code. consumePending reads the
 * base dump and its companion .maps file, deletes both, and hands their text to formatReport.
 * formatReport splits out the signal line, frame addresses and build ids, names the signal, and
 * rewrites each frame as a library name plus offset using the memory map.
 */
package com.talreria.network;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Java 侧原生崩溃守护。
 *
 * 1. {@link #installHandler(String)} 安装原生信号处理器，native 层崩溃时把现场（栈帧、buildid、内存映射）
 *    写到文件；下次启动时调用一次 {@link #consumePending(String)} 即可把上次崩溃的堆栈读出来。
 *
 * 2. 本类只做"记录现场"，不做自动恢复。
 */
public final class NativeCrashGuard {

    /**
     * Caps how much of the memory map is read, so a longer map is cut off and any frame whose
     * mapping falls past the cut prints as raw hex.
     */
    private static final int MAX_MAPS_BYTES = 256 * 1024;

    static {
        // A load failure here is not caught, so it escapes class initialization and every later
        // use of the class fails, including the pure-Java parsers below.
        System.loadLibrary("network-core");
    }

    /**
     * 安装原生信号处理器，崩溃现场写到 path 指定的文件。
     */
    public static native void installHandler(String path);

    /**
     * 读取上次残留的崩溃文件并删除。
     *
     * @return 人类可读的崩溃摘要（帧地址已换算为 库名+偏移）；没有崩溃文件返回 null，解析失败返回 "parse_failed"
     */
    public static String consumePending(String basePath) {
        // 崩溃现场分两个文件：basePath 是基础现场（最多读 8KB），basePath.maps 是内存映射。
        // 基础现场布局：
        //   sig=<n> ...\n
        //   frames=0x..., 0x..., ...\nbuildids=<id> <id> ...
        File dump = new File(basePath);
        File mapsFile = new File(basePath + ".maps");
        // Only a missing base dump yields null; a missing maps file leaves maps empty, and
        // formatReport then prints the frames as they are.
        if (!dump.exists()) return null;
        try {
            String head = readFileHead(dump, 8 * 1024);
            String maps = mapsFile.exists() ? readFileHead(mapsFile, MAX_MAPS_BYTES) : "";
            return formatReport(head, maps);
        } catch (Throwable t) {
            Log.w("NativeCrashGuard", "consumePending parse failed", t);
            return "parse_failed";
        } finally {
            try { dump.delete(); } catch (Throwable ignored) {}
            try { mapsFile.delete(); } catch (Throwable ignored) {}
        }
    }

    public static String formatReport(String head, String maps) {
        String sig = head;
        String frames = "";
        String buildidsPart = "";
        // 切头部："\nframes=" 之前是信号行
        int fr = head.indexOf("\nframes=");
        if (fr >= 0) {
            sig = head.substring(0, fr).replace("\n", " ").trim();
            // The offset 8 is the length of "\nframes=" (newline plus seven characters); 10 below
            // is the length of "\nbuildids=".
            String rest = head.substring(fr + 8);
            int br = rest.indexOf("\nbuildids=");
            if (br >= 0) {
                buildidsPart = rest.substring(br + 10).trim();
                rest = rest.substring(0, br);
            }
            frames = rest.trim();
        }

        // 把 sig 转成人类可读的信号名
        int sigNum = -1;
        try {
            int idx = sig.indexOf("sig=");
            if (idx >= 0) {
                int s = idx + 4;
                int e = s;
                while (e < sig.length() && "0123456789abcdefxABCDEF".indexOf(sig.charAt(e)) >= 0) e++;
                // The scan accepts hex letters and 'x', but the number is parsed as decimal, so
                // any such character makes parsing throw; sigNum then stays -1 and the name
                // becomes SIG-1. Example: "sig=11 code=1" stops at the space and gives 11.
                sigNum = (int) Long.parseLong(sig.substring(s, e), 10);
            }
        } catch (Throwable ignored) {}
        String sigName = "SIG" + sigNum;
        switch (sigNum) {
            case 4:  sigName = "SIGILL";  break;
            case 6:  sigName = "SIGABRT"; break;
            case 7:  sigName = "SIGBUS";  break;
            case 8:  sigName = "SIGFPE";  break;
            case 11: sigName = "SIGSEGV"; break;
        }

        // Example: head "sig=11 code=1\nframes=0x7f00001234, 0x0\nbuildids=ab" with map line
        // "7f00000000-7f00010000 r-xp 00000000 fd:01 9 /system/lib64/libfoo.so" gives "sig=11
        // code=1 sigName=SIGSEGV buildids=[ab], frames=[libfoo.so+0x1234]".
        StringBuilder out = new StringBuilder();
        out.append(sig).append(" sigName=").append(sigName);
        if (!buildidsPart.isEmpty()) {
            out.append(" buildids=[").append(buildidsPart).append("]");
        }
        out.append(", frames=[");

        // In this fallback the frame text is copied verbatim, separators included.
        if (frames.isEmpty() || maps.isEmpty()) {
            out.append(frames);   // 回退：把原始地址丢回，裸地址总比没有强
        } else {
            // 对每个帧 PC 找到所属的内存区间，算出相对加载基址的偏移
            // maps 行格式: "<start>-<end> <perms> <offset> <dev> <inode> <path>"
            List<long[]> ranges = new ArrayList<>();   // {start, end, pathIdx}
            List<String> paths = new ArrayList<>();
            Map<String, Long> minStartByPath = new HashMap<>();
            for (String line : maps.split("\n")) {
                int dash = line.indexOf('-');
                int sp1 = line.indexOf(' ');
                // Skips lines without a start-end pair before the first space. The path is
                // everything from the first '/', so anonymous mappings get the empty path.
                if (dash <= 0 || sp1 <= dash) continue;
                long s = parseAddress(line.substring(0, dash));
                long e = parseAddress(line.substring(dash + 1, sp1));
                int firstSlash = line.indexOf('/');
                String path = firstSlash > 0 ? line.substring(firstSlash).trim() : "";
                // ranges store an index into paths, a list of distinct paths, and this lookup is
                // linear in the number of distinct paths.
                int pi = paths.indexOf(path);
                if (pi < 0) { paths.add(path); pi = paths.size() - 1; }
                ranges.add(new long[]{s, e, pi});
                if (!path.isEmpty()) {
                    Long prev = minStartByPath.get(path);
                    // Keeps each file's lowest start using an unsigned compare, since high 64-bit
                    // addresses are negative as signed longs.
                    if (prev == null || Long.compareUnsigned(s, prev) < 0) minStartByPath.put(path, s);
                }
            }

            String[] frameAddrs = frames.split(",");
            int emitted = 0;
            for (String frameAddr : frameAddrs) {
                String addrStr = frameAddr.trim();
                long pc = parseAddress(addrStr);
                // Addresses that fail to parse or are zero are dropped and do not count toward the
                // frame limit.
                if (pc == 0L) continue;
                if (emitted > 0) out.append(", ");
                boolean resolved = false;
                for (long[] r : ranges) {
                    // The first range that holds pc wins; a hit on an unnamed mapping ends the
                    // search, and the frame prints as raw hex.
                    if (Long.compareUnsigned(pc, r[0]) >= 0 && Long.compareUnsigned(pc, r[1]) < 0) {
                        String path = paths.get((int)r[2]);
                        if (path == null || path.isEmpty()) break;
                        String bname = path.substring(path.lastIndexOf('/') + 1);
                        if (bname.endsWith("]")) bname = bname.substring(0, bname.length() - 1);
                        // 偏移 = PC - 该文件最低的映射起始地址
                        Long base = minStartByPath.get(path);
                        // The offset is taken from the file's lowest mapping, not from the
                        // matching range's start. For a file mapped at 0x1000 and 0x5000, a pc of
                        // 0x5010 gives +0x4010.
                        long rel = (base != null) ? (pc - base) : 0L;
                        out.append(bname).append("+0x").append(Long.toHexString(rel));
                        resolved = true;
                        break;
                    }
                }
                if (!resolved) out.append("0x").append(Long.toHexString(pc));
                emitted++;
                // Stops after 24 printed frames.
                if (emitted >= 24) break;
            }
        }
        out.append("]");
        return out.toString();
    }

    /** Java 端的 addr parser：处理 "0x..." 前缀和裸十六进制。对 "35cc", "0x35cc" 都能吃。 */
    public static long parseAddress(String s) {
        try {
            // Any failure, including an empty string or a value over 64 bits, returns 0, which
            // formatReport treats as no address.
            if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
            return Long.parseUnsignedLong(s, 16);
        } catch (Throwable ignored) { return 0L; }
    }

    public static String readFileHead(File f, int max) throws IOException {
        // Reads at most max bytes from the start of the file. The length is sampled once, so a
        // file that shrinks before the read makes readFully throw EOFException. Bytes are decoded
        // with the platform default charset.
        int sz = (int)Math.min(f.length(), max);
        byte[] buf = new byte[sz];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.readFully(buf);
        }
        return new String(buf);
    }
}
