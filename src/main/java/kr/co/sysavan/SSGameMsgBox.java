/*
 * Shows Android alert dialogs and input dialogs for native game code and reports the chosen button
 * back through native callbacks. Button labels are gathered beforehand with reset and addBtn. A
 * show call drops a request that repeats the box still on screen, then posts a ShowMsgBox message
 * so that mHandler builds the dialog. Clicking a button or cancelling posts a MsgBoxMessage
 * carrying the button index. The handler then passes the result to the shared queue, which calls
 * the native method and clears the stored duplicate key. That key, the button list and the handler
 * are static state shared by all boxes.
 */
package kr.co.sysavan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.R;

public class SSGameMsgBox
{
    public interface SSGameMsgBoxQueueMessage extends CommonGLQueueMessage
    {
    }

    private static Activity mAct = null;

    public static void setActivity(Activity act)
    {
        mAct = act;

    }

    private static CommonGLQueueMessage mQueueMessage = null;

    public static void setQueueMessage(final CommonGLQueueMessage q)
    {
        mQueueMessage = q;
    }

    /**
     * The labels are read when the dialog is built, and their order decides the role of each
     * button: the first is positive, the second is negative with two labels or neutral with three,
     * and the third is negative.
     */
    private static ArrayList<String> mArrBtns = new ArrayList<String>();

    /**
     * Swaps in a fresh list rather than clearing the old one, so a dialog that has already
     * captured the earlier list keeps its labels.
     */
    public static void reset()
    {
        mArrBtns = new ArrayList<String>();
    }

    public static void addBtn(String btn)
    {
        mArrBtns.add(btn);
    }

    enum Msg
    {
        ShowMsgBox,
        MsgBoxMessage
    }

    /**
     * Runs on the queue's thread and picks the native callback from the bundle's type: input boxes
     * also pass the typed text, which is an empty string after a cancel.
     */
    public static void msgBoxMessageInternal(final Bundle b)
    {
        mQueueMessage.run(new Runnable()
        {
            @Override
            public void run()
            {
                if (b.getString("type").equals("inputbox"))
                {
                    onSSGameMsgInputBoxResult(b.getInt("seqid"),
                            b.getInt("idx"), b.getString("input"));
                }
                else
                {
                    onSSGameMsgBoxResult(b.getInt("seqid"), b.getInt("idx"));
                }
                // Clearing the key only after the result has been delivered lets the same title,
                // message and tag be shown again.
                mPrevData = "";

            }
        });
    }

    /**
     * Runs on the handler thread with the bundle built by showMsgBox or showMsgInputBox, and needs
     * mAct to be set, because it builds the dialog from it.
     */
    public static void showInternal(final Bundle b)
    {
        final String title = b.getString("title");
        final String msg = b.getString("msg");
        final String type = b.getString("type");
        final int seqId = b.getInt("seqid");

        AlertDialog.Builder dlg = new AlertDialog.Builder( mAct ).setTitle( title ).setMessage( msg );

        EditText tmpEt = null;

        // An input box inflates the msginputbox layout into the dialog, and its EditText is
        // captured so that the listeners can read the typed text when a button is clicked.
        if (type.equals("inputbox"))
        {
            LayoutInflater li = (LayoutInflater) mAct
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View promptsView = li.inflate(R.layout.msginputbox, null);
            dlg.setView(promptsView);
            tmpEt = (EditText) promptsView
                    .findViewById(R.id.editTextDialogUserInput);
        }

        final EditText edInputBox = tmpEt;

        // Cancelling reports index 99, which no button uses, and for input boxes it reports empty
        // text instead of whatever has been typed.
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Message m = new Message();
                m.what = Msg.MsgBoxMessage.ordinal();
                Bundle bd = new Bundle();

                bd.putInt("idx", 99);
                bd.putString("type", type);
                bd.putInt("seqid", seqId);
                if (edInputBox != null)
                {
                    bd.putString("input", "");
                }
                m.setData(bd);
                mHandler.sendMessage(m);

            }
        });

        // Only one, two or three labels add buttons; with any other count the dialog has no
        // buttons, and cancelling is the only way to produce a result.
        ArrayList<String> arrBtns = mArrBtns;
        if (arrBtns.size() == 1)
        {

            DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dlg, int which)
                {
                    Message m = new Message();
                    m.what = Msg.MsgBoxMessage.ordinal();
                    Bundle bd = new Bundle();

                    bd.putString("type", type);
                    bd.putInt("idx", 0);
                    bd.putInt("seqid", seqId);
                    if (edInputBox != null)
                    {
                        bd.putString("input", edInputBox.getText().toString());
                    }
                    m.setData(bd);
                    mHandler.sendMessage(m);
                }
            };

            dlg.setPositiveButton(arrBtns.get(0), l);

        }
        else if (arrBtns.size() == 2)
        {
            DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dlg, int which)
                {
                    Message m = new Message();
                    m.what = Msg.MsgBoxMessage.ordinal();
                    Bundle bd = new Bundle();

                    bd.putString("type", type);
                    // Positive maps to index 0 and negative to 1.
                    if (which == DialogInterface.BUTTON_POSITIVE)
                        bd.putInt("idx", 0);
                    else if (which == DialogInterface.BUTTON_NEGATIVE)
                        bd.putInt("idx", 1);
                    if (edInputBox != null)
                    {
                        bd.putString("input", edInputBox.getText().toString());
                    }
                    bd.putInt("seqid", seqId);
                    m.setData(bd);
                    mHandler.sendMessage(m);
                }
            };
            dlg.setPositiveButton(arrBtns.get(0), l);
            dlg.setNegativeButton(arrBtns.get(1), l);

        }
        else if (arrBtns.size() == 3)
        {

            DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dlg, int which)
                {
                    Message m = new Message();
                    m.what = Msg.MsgBoxMessage.ordinal();
                    Bundle bd = new Bundle();

                    bd.putString("type", type);

                    // With three buttons the indices follow the left-to-right order of the labels:
                    // positive 0, neutral 1, negative 2, and not the order of Android's button
                    // constants.
                    if (which == DialogInterface.BUTTON_POSITIVE)
                        bd.putInt("idx", 0);
                    else if (which == DialogInterface.BUTTON_NEUTRAL)
                        bd.putInt("idx", 1);
                    else if (which == DialogInterface.BUTTON_NEGATIVE)
                        bd.putInt("idx", 2);

                    bd.putInt("seqid", seqId);

                    if (edInputBox != null)
                    {
                        bd.putString("input", edInputBox.getText().toString());
                    }
                    m.setData(bd);
                    mHandler.sendMessage(m);
                }
            };
          
            dlg.setPositiveButton(arrBtns.get(0), l);
            dlg.setNeutralButton(arrBtns.get(1), l);
            dlg.setNegativeButton(arrBtns.get(2), l);
        }
        
        // The dialog is shown asynchronously, so the result comes back later through the listeners
        // and mHandler, not from this call.
        dlg.show();
    }

    @SuppressLint("HandlerLeak")
    static Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            Msg m = Msg.values()[msg.what];
            switch (m)
            {
            case ShowMsgBox:
                showInternal(msg.getData());
                break;
            case MsgBoxMessage:
                msgBoxMessageInternal(msg.getData());
                break;
            default:
                break;
            }
        }
    };

    /**
     * Holds the title_msg_tag key of the most recent request, with the same key format for both
     * kinds of box; it is emptied once a result is delivered.
     */
    private static String mPrevData = "";

    public static native void onSSGameMsgInputBoxResult(int seqid, int idx,
            String data);

    public static native void onSSGameMsgBoxResult(int seqid, int idx);

    /**
     * For example, showMsgBox("Quit", "Sure?", 5, 1) stores "Quit_Sure?_1", so a repeat before the
     * result arrives, even with another seqId or different letter case, returns without showing. A
     * different box replaces the key instead.
     */
    public static void showMsgBox(String title, String msg, int seqId, int tag)
    {
        String prevData = mPrevData;
        mPrevData = String.format("%s_%s_%d", title, msg, tag);
        if (mPrevData.equalsIgnoreCase(prevData))
            return;

        Message m = new Message();
        m.what = Msg.ShowMsgBox.ordinal();
        Bundle bd = new Bundle();

        bd.putString("title", title);
        bd.putString("msg", msg);
        bd.putString("type", "msgbox");
        bd.putInt("seqid", seqId);
        m.setData(bd);

        mHandler.sendMessage(m);
    }

    /**
     * Shares mPrevData with showMsgBox, so an input box and a message box with equal title,
     * message and tag count as duplicates of each other.
     */
    public static void showMsgInputBox(String title, String msg, int seqId,
            int tag)
    {
        String prevData = mPrevData;
        mPrevData = String.format("%s_%s_%d", title, msg, tag);
        if (mPrevData.equalsIgnoreCase(prevData))
            return;

        Message m = new Message();
        m.what = Msg.ShowMsgBox.ordinal();
        Bundle bd = new Bundle();

        bd.putString("title", title);
        bd.putString("msg", msg);
        bd.putString("type", "inputbox");
        bd.putInt("seqid", seqId);
        m.setData(bd);

        mHandler.sendMessage(m);
    }

}
