/*
 * Orders either byte arrays or File objects, chosen once by the kind field: arrays by length
 * first, then by the first differing byte; files by name, with the absolute path breaking ties.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

public final class ByteOrFileComparator implements Comparator{
    public final int kind; // 0 = byte[]，其它 = File

    public ByteOrFileComparator(int kind){
        this.kind = kind;
    }

    @Override
    public final int compare(Object o1, Object o2){
        if(kind == 0){
            byte[] a = (byte[]) o1;
            byte[] b = (byte[]) o2;
            if(a.length == b.length){
                for(int i = 0; i < a.length; i++){
                    if(a[i] != b[i]){
                        // Bytes are signed, so -128 sorts before 1. The int difference stays
                        // within -255..255 and cannot overflow.
                        return a[i] - b[i];
                    }
                }
                return 0;
            } else {
                return a.length - b.length;
            }
        } else {
            File a = (File) o1;
            File b = (File) o2;
            int compare = a.getName().compareTo(b.getName());
            if(compare == 0){
                compare = a.getAbsolutePath().compareTo(b.getAbsolutePath());
            }
            return compare;
        }
    }

}
