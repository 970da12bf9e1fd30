/*
 * Dialog fragment that shows one message with a single neutral button. Each factory stores the
 * content and title in the arguments bundle either as resource ids or as text, and onCreateDialog
 * reads them back, preferring a positive resource id and falling back to the text.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import app.resources2.StringResources;

/**
 * A dialog which displays a string message.
 */
public class MessageDialog extends BaseDialogFragment {

    /**
     * Creates a dialog from resource ids.
     * 
     * @param contentId the resource id of the content
     * @param titleId the resource id of the title
     * @param buttonTextId the resource id of the button text
     * @return the dialog
     */
    public static MessageDialog newInstanceWithIds(int contentId, int titleId, int buttonTextId) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putInt("arg:contentId", contentId);
        // Null text keeps the content id as the only source.
        args.putCharSequence("arg:content", null);
        args.putInt("arg:titleId", titleId);
        args.putString("arg:titleText", null);
        args.putInt("arg:buttonTextId", buttonTextId);
        dialog.setArguments(args);

        return dialog;
    }

    public static MessageDialog newInstanceWithTitleId(CharSequence content, int titleId, int buttonTextId) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        // Null content becomes ""; no content id is stored, so it reads back as 0 and the text
        // path is taken.
        args.putCharSequence("arg:content", (content == null ? "" : content));
        args.putInt("arg:titleId", titleId);
        args.putString("arg:titleText", null);
        args.putInt("arg:buttonTextId", buttonTextId);
        dialog.setArguments(args);

        return dialog;
    }

    public static MessageDialog newInstanceWithTitleText(CharSequence content, String title, int buttonTextId) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putCharSequence("arg:content", (content == null ? "" : content));
        // A title id of -1 forces onCreateDialog to use the title text.
        args.putInt("arg:titleId", -1);
        args.putString("arg:titleText", title);
        args.putInt("arg:buttonTextId", buttonTextId);
        dialog.setArguments(args);

        return dialog;
    }

    public static MessageDialog newInstanceWithContentId(int contentId) {
        // Title id -1 with no title text means no title is shown.
        return MessageDialog.newInstanceWithIds(contentId, -1, StringResources.close);
    }


    // Creates the dialog
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        int titleId = getArguments().getInt("arg:titleId");
        // A positive id wins; otherwise non-empty text is used; otherwise no title. Example:
        // newInstanceWithTitleText(c, "Info", b) stores -1, so "Info" is shown.
        if ( titleId > 0 ) {
            builder.setTitle(titleId);
        }
        else {
            String titleText = getArguments().getString("arg:titleText");
            if ( !TextUtils.isEmpty(titleText) ) {
                builder.setTitle(titleText);
            }
        }

        int contentId = getArguments().getInt("arg:contentId");
        // A missing contentId reads as 0, so dialogs built from text take the else branch.
        if ( contentId > 0 ) {
            builder.setMessage(contentId);
        }
        else {
            builder.setMessage(getArguments().getCharSequence("arg:content"));
        }
        // A null listener means the button only dismisses the dialog.
        builder.setNeutralButton(getArguments().getInt("arg:buttonTextId"), null);

        return builder.create();
    }

}
