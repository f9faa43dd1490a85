/*
 * Builds a separate styled Dialog in the constructor and shows it; this Dialog is never shown
 * itself. The color string tints the background, the title line, the title text and the close
 * button, and the title and message are set. Close and confirm each pass the JsResult to listener
 * (onClose or onConfirm) and then cancel the shown dialog. Because the dialog is not cancelable,
 * one of these two buttons must close it.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvanor.mcarman.R;

public class CoAlertDialog extends Dialog {

    public CoDialogListener listener;

    public CoAlertDialog(final Context context, String alert, String title,String color, final JsResult result) {
        super(context);
        final Dialog dialog = new Dialog(context, R.style.myDialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogView = inflater.inflate(R.layout.co_dialogalert, null);
        dialog.setContentView(dialogView);
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so the
        // constructor fails before the dialog is shown.
        dialogView.setBackgroundColor(Color.parseColor(color));
        ((LinearLayout)dialogView.findViewById(R.id.linearlayout_CoDialog_TitleLine)).setBackgroundColor(Color.parseColor(color));
        ((TextView) dialogView.findViewById(R.id.textview_CoDialog_Title)).setTextColor(Color.parseColor(color));
        ((TextView) dialogView.findViewById(R.id.textview_CoDialog_Title)).setText(title);

        ((TextView) dialogView.findViewById(R.id.textview_CoDialog_Message)).setText(alert);

        ImageButton close = dialogView.findViewById(R.id.imagebutton_CoDialog_Close);
        close.setBackgroundColor(Color.parseColor(color));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is read only when the button is clicked, so it must be assigned after
                // construction and before any click.
                listener.onClose(result);
                dialog.cancel();
            }
        });

        Button confirm = dialogView.findViewById(R.id.button_CoDialog_Confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirm(result);
                dialog.cancel();
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }


    /**
     * Both callbacks get the same JsResult the constructor received, so the handler can answer the
     * web page's dialog from either button.
     */
    public interface CoDialogListener {
        void onConfirm(JsResult result);
        void onClose(JsResult result);
    }
}
