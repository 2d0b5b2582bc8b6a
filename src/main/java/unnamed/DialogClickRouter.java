/*
 * Routes a view click to one of three handlers chosen by kind, casting target and chainTask to the
 * types that handler needs.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;

import com.permissionx.guolindev.dialog.RationaleDialog;
import com.permissionx.guolindev.dialog.RationaleDialogFragment;
import com.permissionx.guolindev.request.ChainTask;
import com.permissionx.guolindev.request.PermissionBuilder;

public final class DialogClickRouter implements View.OnClickListener {
    public final View.OnCreateContextMenuListener target;
    public final java.lang.Object chainTask;

    public DialogClickRouter(View.OnCreateContextMenuListener target, Object chainTask, int kind) {
        this.kind = kind;
        this.target = target;
        this.chainTask = chainTask;
    }

    public final int kind;

    @Override
    public final void onClick(View view) {
        // Kinds 0 and 1 pass the clicked view and ChainTask to PermissionBuilder with a
        // RationaleDialogFragment or a RationaleDialog; any other kind treats the pair as a
        // CommonDialogFragment and its ButtonConfig. Arguments that do not match kind fail with
        // ClassCastException.
        switch(this.kind) {
            case 0:
                PermissionBuilder.c((RationaleDialogFragment)this.target, (ChainTask)this.chainTask, view);
                break;
            case 1:
                PermissionBuilder.a((RationaleDialog)this.target, (ChainTask)this.chainTask, view);
                break;
            default:
                CommonDialogFragment dialog1 = (CommonDialogFragment)this.target;
                CommonDialogFragment.ButtonConfig buttonConfig = (CommonDialogFragment.ButtonConfig)this.chainTask;
                int defaultFlag = CommonDialogFragment.DEFAULT_FLAG;
                dialog1.getClass();
                DialogInterface.OnClickListener clickListener = buttonConfig.listener;
                if (clickListener != null) {
                    // The listener receives -2, the value of DialogInterface.BUTTON_NEGATIVE, as
                    // the button id.
                    clickListener.onClick(dialog1.getDialog(), -2);
                }

                // Dismissal happens only after the listener has run, and only when the button
                // config asks for it.
                if (buttonConfig.dismissOnClick) {
                    dialog1.dismiss();
                }
        }

    }
}
