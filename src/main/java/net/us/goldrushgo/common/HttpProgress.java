/*
 * Sends a multipart POST in the background while showing UI feedback, then hands the server reply
 * or the error to the subclass's http_ok or http_err. access shows an upload dialog with a
 * progress bar when file_count is positive, otherwise MyApp's busy dialog, and then hands the
 * request to a Pthread. The DataProgress callbacks there pass each value through MyApp.invoke
 * before touching views. Both the success and the error path hide the dialog before calling the
 * subclass.
 */
package net.us.goldrushgo.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentenix.Json;
import com.rentenix.Prunnable;
import com.rentenix.Pthread;

import net.us.goldrushgo.R;

public abstract class HttpProgress
{
    private Json http_params ;
    private Context context ;
    private int file_count ;
    private Dialog dialog ;
    private ProgressBar bar_http ;
    /**
     * Number of key events that still get a warning toast before the dialog may close; access
     * resets it to 3 each time.
     */
    private int dialog_cancel_count = 3 ;
    private TextView txt ;
    private String url ;
    
    public HttpProgress(Context context, String url, Json http_params, int file_count)
    {
        this.context = context ;
        this.url = url ;
        this.http_params = http_params ;
        this.file_count = file_count ;
    }
    /**
     * Uses "/a/user.aspx" as the endpoint.
     */
    public HttpProgress(Context context, Json http_params, int file_count)
    {
        this(context, "/a/user.aspx", http_params, file_count) ;
    }
    /**
     * Closes both MyApp's shared dialog and the upload dialog, whichever was shown, and clears the
     * field so that progress updates arriving later are ignored.
     */
    private void hide_dialog()
    {
        MyApp.dialog_dismiss() ;

        if (dialog != null)
        {
            if (dialog.isShowing())
            {
                dialog.dismiss() ;
            }
            dialog = null ;
        }
    }

    public void access()
    {

        if (file_count > 0)
        {
            dialog_cancel_count = 3 ;
            dialog = new Dialog(context) ;
            dialog.setContentView(R.layout.upload_progress) ;
            dialog.setTitle(MyApp.getResString(R.string.upload_now)) ;
            dialog.setCancelable(false) ;// 禁用后退按钮
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    // Back is blocked, so this listener counts key events of any key: events one
                    // to three show a tip (count 3, 2, 1) and the fourth dismisses the dialog.
                    // Returning false leaves each event to default handling.
                    if (dialog_cancel_count > 0)
                    {
                        MyApp.toast(MyApp.getResString(R.string.upload_no_click_tip)) ;
                    }
                    else
                    {
                        dialog.dismiss() ;
                    }
                    dialog_cancel_count-- ;
                    return false ;
                }
            }) ;
            dialog.show() ;
            bar_http = (ProgressBar)dialog.findViewById(R.id.progress_bar) ;
            txt = (TextView)dialog.findViewById(R.id.progress_text) ;
        }
        else
        {
            MyApp.dialog(context, MyApp.getResString(R.string.submiting_now), false) ;
        }

        new Pthread()
        {
            @Override
            public void run()
            {
                DataProgress data_progress = new DataProgress()
                {
                    @Override
                    public void oncomplete(final String local_file)
                    {
                        // Each callback wraps its value in a Prunnable passed to MyApp.invoke and
                        // reads it back from params[0] inside run.
                        MyApp.invoke(new Prunnable(local_file)
                        {
                            @Override
                            public void run()
                            {
                                hide_dialog() ;
                                http_ok("" + this.params[0]) ;
                            }
                        }) ;
                    }

                    @Override
                    public void onuploading(final int percentage)
                    {
                        MyApp.invoke(new Prunnable(percentage)
                        {
                            @Override
                            public void run()
                            {
                                if (dialog != null && dialog.isShowing())
                                {
                                    int percentage = (Integer)this.params[0] ;
                                    bar_http.setProgress(percentage) ;
                                    txt.setText(percentage + " %") ;

                                    // At 100 % the whole body has been sent; the text and title
                                    // change to say the server is now processing while the reply
                                    // is awaited.
                                    if (percentage >= 100)
                                    {
                                        txt.setText(MyApp.getResString(R.string.upload_success)) ;
                                        dialog.setTitle(MyApp.getResString(R.string.server_exectuing)) ;
                                    }
                                }
                            }
                        }) ;
                    }

                    @Override
                    public void onerror(final String msg)
                    {
                        MyApp.invoke(new Prunnable(msg)
                        {
                            @Override
                            public void run()
                            {
                                hide_dialog() ;
                                // The raw message passes through MyApp.err before it reaches
                                // http_err.
                                http_err(MyApp.err("" + this.params[0])) ;
                            }
                        }) ;
                    }
                } ;

                MyApp.log(http_params) ;
                // upload uses exec_type 1, so http_ok receives the response body text rather than
                // a file path.
                data_progress.upload(url, http_params) ;
            }
        } ;
    }

    /**
     * Called after the dialog is hidden, with the server response text.
     */
    public abstract void http_ok(String msg) ;

    public abstract void http_err(String err_msg) ;
}
