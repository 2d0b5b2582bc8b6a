/*
 * Handles a click in a permission rationale dialog by passing the dialog, the showReason flag, the
 * chain task, the permission list and the builder to a static PermissionBuilder method. Type 0
 * treats the dialog as a RationaleDialogFragment and calls b. Every other type treats it as a
 * RationaleDialog and calls e.
 */
package unnamed;

import android.view.View;

import com.permissionx.guolindev.dialog.RationaleDialog;
import com.permissionx.guolindev.dialog.RationaleDialogFragment;
import com.permissionx.guolindev.request.ChainTask;
import com.permissionx.guolindev.request.PermissionBuilder;

import java.util.List;

public final class RationaleClickListener implements View.OnClickListener {
    // 0-RationaleDialogFragment  1-RationaleDialog
    public final int type;
    /**
     * Passed through unchanged to the PermissionBuilder handler together with the other fields.
     */
    public final boolean showReason;
    public final ChainTask chainTask;
    public final List<String> permissions;
    public final PermissionBuilder permissionBuilder;
    /**
     * Declared as the common OnCreateContextMenuListener type so both dialog kinds fit in one
     * field. onClick casts it by type, so a dialog that does not match throws ClassCastException.
     */
    public final View.OnCreateContextMenuListener dialog;

    public RationaleClickListener(View.OnCreateContextMenuListener dialog, boolean showReason, ChainTask chainTask, List<String> permissions, PermissionBuilder permissionBuilder, int type) {
        this.type = type;
        this.dialog = dialog;
        this.showReason = showReason;
        this.chainTask = chainTask;
        this.permissions = permissions;
        this.permissionBuilder = permissionBuilder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int type = this.type;
        View.OnCreateContextMenuListener dialog = this.dialog;
        switch (type) {
            case 0:
                PermissionBuilder.b((RationaleDialogFragment) dialog, this.showReason, this.chainTask, this.permissions, this.permissionBuilder, view);
                return;
            default:
                PermissionBuilder.e((RationaleDialog) dialog, this.showReason, this.chainTask, this.permissions, this.permissionBuilder, view);
                return;
        }
    }
}
