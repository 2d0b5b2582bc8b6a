package unnamed;

import java.io.IOException;

/** The process table as `ps` prints it: one process a line, the pid in the second column. */
public final class ProcessList {
    public static ShellExec.Result list() throws IOException, InterruptedException {
        return ShellExec.run("ps");
    }
}
