package unnamed;

/** Whether an app-update check is running; a second one is refused meanwhile. */
public final class UpdateState {
    public static volatile boolean inProgress;
}
