/*
 * Lets callers show, hide and query a dropdown-style popup and get its list view.
 */
package unnamed;

public interface DialogController {
    boolean isShowing();

    void dismiss();

    void show();

    DropdownList getListView();
}
