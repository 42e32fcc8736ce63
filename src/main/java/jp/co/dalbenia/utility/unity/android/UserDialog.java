/*
 * Shows native dialogs and a progress indicator for Unity scripts, on the current Unity activity's
 * UI thread. Button presses are reported back by UnitySendMessage to a named game object, with
 * fixed callback names per button. The indicator's wanted state (open, paused, title and text) is
 * kept in static fields apart from the actual ProgressDialog. That lets it be closed on activity
 * pause or by PauseIndicator and rebuilt later by RestoreIndicator with the same text. All state
 * is static and shared by every caller.
 */
package jp.co.dalbenia.utility.unity.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UserDialog {

    /**
     * Target of the latest OpenDialog or OpenDialog2 call. Posted runnables read it when they run,
     * so a second call made before then sends both dialogs' callbacks to the newer object.
     */
    private static String mDialogGameObject = "";
    /**
     * Currently shown indicator, or null when none; null tells openIndicator and RestoreIndicator
     * to build a new one.
     */
    private static ProgressDialog mProgressDialog = null;
    
    /**
     * Whether scripts want the indicator shown; it stays true across an activity pause so the
     * indicator can be restored.
     */
    private static boolean mIsOpen = false;
    /**
     * Set by PauseIndicator; while true, RestoreIndicator does nothing.
     */
    private static boolean mIsPause = false;
    private static String mTitle = "";
    private static String mMessage = "";
    
    /**
     * Two-button dialog: btn1 reports OnDialogLeftButton and btn2 reports OnDialogRightButton to
     * the game object; an empty label omits that button.
     */
    public static void OpenDialog(String GameObject, final String title, final String message, final String btn1, final String btn2 ) {

        mDialogGameObject = GameObject;
        
        Activity currentActivity = UnityPlayer.currentActivity;

        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                openDialog(mDialogGameObject, title, message, btn1, "OnDialogLeftButton" , btn2, "OnDialogRightButton", "", "" );
            }
        });
    }
    
    /**
     * Both callers invoke this on the UI thread. Each of up to three buttons is added only when
     * its label is non-empty, as positive, neutral and negative in that order. A press sends the
     * button's callback name to gameObject unless that name is empty, in which case the button
     * just closes the dialog. The dialog is not cancelable, so the back key does not dismiss it,
     * and an empty title or message is left unset.
     */
    static void openDialog(final String gameObject,String title,String message,String btn1,final String cb1,String btn2,final String cb2,String btn3,final String cb3) {

        AlertDialog.Builder bld = new AlertDialog.Builder(UnityPlayer.currentActivity);
        if(title.length() > 0 ) bld.setTitle( title );
        if(message.length() > 0 )   bld.setMessage( message );
        bld.setCancelable(false);
        if(!"".equals(btn1) ){
            bld.setPositiveButton( btn1,
                new DialogInterface.OnClickListener() {
                 public void onClick( DialogInterface dialog, int which ) {
                  if( !"".equals(cb1) ) UnityPlayer.UnitySendMessage(gameObject, cb1, "");
                 }
            });
        }
        if(!"".equals(btn2) ){
            bld.setNeutralButton( btn2,
                new DialogInterface.OnClickListener() {
                 public void onClick( DialogInterface dialog, int which ) {
                  if( !"".equals(cb2) ) UnityPlayer.UnitySendMessage(gameObject, cb2, "");
                 }
            });
        }
        if(!"".equals(btn3) ){
            bld.setNegativeButton( btn3,
                new DialogInterface.OnClickListener() {
                 public void onClick( DialogInterface dialog, int which ) {
                  if( !"".equals(cb3) ) UnityPlayer.UnitySendMessage(gameObject, cb3, "");
                 }
            });
        }

        
        bld.create().show();
    }
    
    /**
     * Predefined dialogs chosen by number 0 to 6, each with fixed text and callback names; any
     * other number shows nothing. For example, 5 shows two buttons reporting OnDlg1Btn1 and
     * OnDlg1Btn2, while 2 shows one button with no callback, so it only closes.
     */
    public static void OpenDialog2(String GameObject, final int dialogNo) {

        mDialogGameObject = GameObject;
        
        Activity currentActivity = UnityPlayer.currentActivity;

        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                switch(dialogNo){
                    case 0:
                        openDialog(mDialogGameObject, 
                                                                 "現在サーバーメンテナンス中です。", 
                                                                 "時間をおいてもう一度お試しください。\nメンテナンスについて詳しくは\nお知らせをご確認ください。",
                                                                 "アプリ終了", "OnDlg0Btn2",
                                                                 "お知らせ画面へ", "OnDlg0Btn3", "", "");
                        break;
                    case 1:
                        openDialog(mDialogGameObject, 
                                                                 "現在サーバーメンテナンス中です。", 
                                                                 "時間をおいてもう一度お試しください。\nメンテナンスについて詳しくは\nお知らせをご確認ください。",
                                                                 "アプリ終了", "OnDlg0Btn2",
                                                                 "お知らせ画面へ", "OnDlg3Btn2", "", "");
                        break;
                    case 2:
                        openDialog(mDialogGameObject, 
                                                                 "「大判」の加算に失敗した可能性があります。", 
                                                                 "エグザンプル・サポートまで\nお問い合わせ下さい。",
                                                                 "閉じる", "", "", "", "", "");
                        break;
                    case 3:
                        openDialog(mDialogGameObject, 
                                                                 "利用規約に同意しなければ\n本作をプレイする事はできません。", 
                                                                 "アプリケーションを終了してもよろしいですか？",
                                                                 "はい", "OnDlg1Btn1", 
                                                                 "いいえ", "OnDlg1Btn2", "", "");
                        break;
                    case 4:
                        openDialog(mDialogGameObject, 
                                "「大判」所持上限または購入上限を超えています。", 
                                "「大判」の所持上限、または月額購入上限を超えているため、「大判」を購入することができません。詳しくは「大判」購入画面の注意事項をご確認ください。",
                                "はい", "", "", "", "", "");
                        break;
                    case 5:
                        openDialog(mDialogGameObject, 
                                "ネットワークに接続できません。", 
                                "通信環境が良いところでもう一度お試しください。",
                                "アプリ終了", "OnDlg1Btn1", 
                                "再接続", "OnDlg1Btn2", "", "");
                        break;
                    case 6:
                        openDialog(mDialogGameObject, 
                                "ID連携できませんでした。", 
                                "このIDは既にパソコン版『鬼武者Soul』のプレイデータが存在しているか、既にID連携されているため、ID連携を行なうことはできません。※一度ID連携を行なった場合、連携を取り消すことはできません。",
                                "はい", "OnDlg6Btn1", "", "", "", "");
                        break;
                }
            }
        });
    }
    
    /**
     * sw false closes the indicator; sw true stores title and msg and opens it, also clearing the
     * paused flag. The flags change at once on the calling thread, while the dialog itself changes
     * later on the UI thread.
     */
    public static void WaitIndicator(
            final boolean sw, 
            final String title, 
            final String msg)
    {
        Activity currentActivity = UnityPlayer.currentActivity;
        if(!sw){
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    closeIndicator();
                }
            });
            mIsOpen = false;
        }else{
            mTitle = title;
            mMessage = msg;

            // The runnable reads mTitle and mMessage when it runs, so a later WaitIndicator call
            // made before then changes the text shown.
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    openIndicator(mTitle,mMessage);
                }
            });
            mIsOpen = true;
            mIsPause = false;
        }
        
    }

    /**
     * Reopens with the stored text only if the indicator is wanted, not paused, and absent when
     * the runnable runs, so repeated calls do not stack dialogs. Example: after onPause closes it,
     * mIsOpen stays true and this call rebuilds it.
     */
    public static void RestoreIndicator()
    {
        if( mIsOpen == true && mIsPause != true){
            Activity currentActivity = UnityPlayer.currentActivity;
            currentActivity.runOnUiThread(new Runnable() {
                 public void run() {
                      if( mProgressDialog == null){
                             openIndicator(mTitle,mMessage);
                      }
                 }
            });
        }
    }
    
    /**
     * true closes a shown indicator but leaves mIsOpen set. false with no dialog shown calls
     * RestoreIndicator, which passes its pause check because mIsPause was cleared first. false
     * while a dialog is shown changes nothing on screen.
     */
    public static void PauseIndicator(final boolean sw)
    {
        mIsPause = sw;
        if( mIsOpen == true ){
            if(mProgressDialog != null){
                Activity currentActivity = UnityPlayer.currentActivity;
                currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                         if( sw ){
                                closeIndicator();
                         }
                    }
               });
            }
            else if( sw == false)
                RestoreIndicator();
        }
    }
    
    /**
     * Called from the activities' onPause on the main thread. It closes the dialog without
     * clearing mIsOpen, so RestoreIndicator can bring it back.
     */
    public static void onPause(){
        Log.d("UserDialog","onPause");
        closeIndicator();
    }
    
    

    /**
     * Reuses an existing dialog. Because an empty title or msg is skipped, a reused dialog keeps
     * its earlier text for that field. setCancelable(false) stops the back key from dismissing it.
     */
    static void openIndicator(String title,String msg){
        if( mProgressDialog == null) mProgressDialog = new ProgressDialog(UnityPlayer.currentActivity);
        if(title.length() > 0 ) mProgressDialog.setTitle( title );
        if(msg.length() > 0 )   mProgressDialog.setMessage( msg );
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }
    /**
     * Does nothing when no indicator exists. Clearing the field lets the next open create a fresh
     * dialog.
     */
    static void closeIndicator(){
        if( mProgressDialog != null){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
}
