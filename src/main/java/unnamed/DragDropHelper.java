/*
 * Turns a drop into a content insertion. Each handler requests the drop permissions tied to the
 * event, wraps the event's ClipData in a payload built with source value 3, and hands that payload
 * to ViewContentCompat.receiveContent on the target view. The TextView variant first moves the
 * cursor to the drop point, inside a batch edit.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.os.Build;
import android.text.Selection;
import android.text.Spannable;
import android.view.DragEvent;
import android.view.View;
import android.widget.TextView;

public final class DragDropHelper {
    public static boolean handleDropIntoTextView(DragEvent dragEvent, TextView textView, Activity activity) {
        activity.requestDragAndDropPermissions(dragEvent);
        // Maps the drop's x and y to a character offset, so the inserted content lands where the
        // user released it.
        int offsetForPosition = textView.getOffsetForPosition(dragEvent.getX(), dragEvent.getY());
        // Batching groups the cursor move and the insertion into one edit. The finally block ends
        // the batch even if receiveContent throws.
        textView.beginBatchEdit();
        try {
            Selection.setSelection((Spannable) textView.getText(), offsetForPosition);
            ClipData clipData = dragEvent.getClipData();
            ClipDataCompat.ClipDataBuilder clipDataBuilder;
            // From API 31 the API 31 builder is used. Older releases fill the legacy builder's
            // fields directly with the same clip and source.
            if (Build.VERSION.SDK_INT >= 31) {
                clipDataBuilder = new ClipDataCompat.ClipDataBuilderApi31(clipData, 3);
            } else {
                ClipDataCompat.ClipDataBuilderLegacy legacyBuilder = new ClipDataCompat.ClipDataBuilderLegacy();
                clipDataBuilder = legacyBuilder;
                legacyBuilder.clip = clipData;
                legacyBuilder.source = 3;
            }
            ViewContentCompat.receiveContent(textView, clipDataBuilder.build());
        } finally {
            textView.endBatchEdit();
        }
        // Returns true whenever no exception escaped, whatever the receiver did with the content.
        return true;
    }

    public static boolean handleDropIntoView(DragEvent dragEvent, View view, Activity activity) {
        activity.requestDragAndDropPermissions(dragEvent);
        ClipData clipData = dragEvent.getClipData();
        ClipDataCompat.ClipDataBuilder clipDataBuilder;
        if (Build.VERSION.SDK_INT >= 31) {
            clipDataBuilder = new ClipDataCompat.ClipDataBuilderApi31(clipData, 3);
        } else {
            ClipDataCompat.ClipDataBuilderLegacy legacyBuilder = new ClipDataCompat.ClipDataBuilderLegacy();
            clipDataBuilder = legacyBuilder;
            legacyBuilder.clip = clipData;
            legacyBuilder.source = 3;
        }
        ViewContentCompat.receiveContent(view, clipDataBuilder.build());
        return true;
    }
}
