package unnamed;

public final class PathUtils {

    /** The path with the suffix appended, e.g. "a/b.tar" + ".gz". */
    public static String concat(String path, String suffix) {
        return path + suffix;
    }
}
