/*
 * Builds a confirmation dialog with one image and two text buttons from values the constructor
 * keeps and onCreate applies. Cancel just dismisses the dialog. OK passes the dialog and the
 * clicked view to the DialogClickListener, which decides whether to dismiss.
 */
package com.garsaza.costco.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsaza.costco.R;

public class MsgConfirmDialog extends Dialog implements
        View.OnClickListener {

    private Context context;// 上下文
    private DialogClickListener listener;// 按钮监听
    private TextView tv_cancel;
    private TextView tv_ok;
    private ImageView img_pic;
    private int picId;
    private String cancelStr;
    private String okStr;

    private DisplayMetrics dm;

    public MsgConfirmDialog(Context context, DialogClickListener listener,
                            int picId,
                            String cancelStr,
                            String okStr) {
        super(context, R.style.dialogs);
        this.context = context;
        this.listener = listener;
        // picId must be a drawable resource id; it is read only when onCreate sets the image.
        this.picId = picId;
        this.cancelStr = cancelStr;
        this.okStr = okStr;
        dm = context.getResources().getDisplayMetrics();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or the framework throws.
        // Removing the title leaves only the custom layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_message_confirm);

        tv_cancel = this.findViewById(R.id.tv_cancel);
        tv_cancel.setText(cancelStr);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        tv_ok = this.findViewById(R.id.tv_ok);
        tv_ok.setText(okStr);
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog stays open after OK unless the listener dismisses it.
                listener.onClick(MsgConfirmDialog.this, view);
            }
        });
        img_pic = this.findViewById(R.id.img_pic);
        img_pic.setImageResource(picId);
        // Back or a touch outside closes the dialog without calling the listener, the same as
        // Cancel.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    public void onClick(View v) {
        listener.onClick(MsgConfirmDialog.this, v);
    }

    public interface DialogClickListener {
        public void onClick(MsgConfirmDialog dialog, View view);
    }
}
