package tv.ip.my.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import tv.ip.my.R;

/**
 * The "please wait" dialog shown while a request runs. It closes when the code dismisses it, when
 * the user cancels it, or when its timeout passes; the listener is told which, once.
 */
public class DialogInfo {

    public enum DialogType {
        DIALOG_TYPE_MAS_REQUEST,
        DIALOG_TYPE_CHECKING_REGISTRATION,
        DIALOG_TYPE_WAIT_SMS
    }

    public interface DialogInfoListener {
        /**
         * withErrors is true when the dialog timed out or the user cancelled it, false when the
         * code dismissed it.
         */
        void onDlgInfoEventDismiss(DialogInfo dialogInfo, boolean withErrors);
    }

    private final ProgressDialog mDialog;
    private final int mTimeoutMs;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private DialogInfoListener mListener;
    private boolean mClosed = false;

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            close(true);
        }
    };

    private DialogInfo(Context context, DialogType type, int timeoutMs) {
        mTimeoutMs = timeoutMs;
        mDialog = new ProgressDialog(context);
        mDialog.setIndeterminate(true);
        mDialog.setCanceledOnTouchOutside(false);
        switch (type) {
            case DIALOG_TYPE_CHECKING_REGISTRATION:
                mDialog.setMessage(context.getString(R.string.dialog_info_checking_registration));
                break;
            case DIALOG_TYPE_WAIT_SMS:
                mDialog.setMessage(context.getString(R.string.dialog_info_wait_sms));
                break;
            default:
                mDialog.setMessage(context.getString(R.string.dialog_info_mas_request));
                break;
        }
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                close(true);
            }
        });
    }

    /**
     * A timeout of 0 (or less) means the dialog waits until it is dismissed.
     */
    public static DialogInfo getDialog(Context context, DialogType type, int timeoutMs) {
        return new DialogInfo(context, type, timeoutMs);
    }

    public static void show(DialogInfo dialogInfo, DialogInfoListener listener) {
        if (dialogInfo == null || dialogInfo.mClosed)
            return;
        dialogInfo.mListener = listener;
        dialogInfo.mDialog.show();
        if (dialogInfo.mTimeoutMs > 0)
            dialogInfo.mHandler.postDelayed(dialogInfo.mTimeoutRunnable, dialogInfo.mTimeoutMs);
    }

    public static void dismiss(DialogInfo dialogInfo) {
        if (dialogInfo != null)
            dialogInfo.close(false);
    }

    private void close(boolean withErrors) {
        mHandler.removeCallbacks(mTimeoutRunnable);
        if (mClosed)
            return;
        mClosed = true;
        try {
            mDialog.dismiss();
        } catch (IllegalArgumentException e) {
            // The window of a destroyed activity is already gone.
        }
        if (mListener != null)
            mListener.onDlgInfoEventDismiss(this, withErrors);
    }
}
