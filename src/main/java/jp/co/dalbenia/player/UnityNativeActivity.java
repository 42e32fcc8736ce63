/*
 * Native-activity variant of the Unity host. The finish result defaults to cancelled and becomes
 * OK on a reboot request or a reported restart. Activity results go to the billing proxy before
 * the superclass, the proxy is released on destroy, and the progress indicator is closed on pause.
 */
package jp.co.dalbenia.player;

import android.content.Intent;
import android.os.Bundle;

import jp.co.dalbenia.iab.library2.proxy.UnityProxyDalbeniaIAB;
import jp.co.dalbenia.utility.unity.android.UserDialog;

public class UnityNativeActivity extends UnityPlayerNativeActivity
{
	static public UnityNativeActivity instance_ = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate, so the static reference is already set during the
		// superclass's creation code.
		instance_ = this;
		super.onCreate(savedInstanceState);
		
        setResult( RESULT_CANCELED, null );
		
	}

	@Override
	public void rebootRequest(){
		super.rebootRequest();
		// setResult comes before finish so the caller receives RESULT_OK.
		setResult( RESULT_OK, null );
		instance_.finish();
	}
	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( UnityProxyDalbeniaIAB.HandleActivityResult(requestCode,resultCode,data) == false )
            super.onActivityResult(requestCode,resultCode,data);
    }	
	
    @Override protected void onDestroy() {
        UnityProxyDalbeniaIAB.Destroy();
        super.onDestroy();
        // Cleared after super.onDestroy so the static reference no longer points at a destroyed
        // activity.
        instance_ = null;
    }	
	    
	@Override
	protected void onActivityRestart(boolean bRestart){
		if( bRestart == true)
			setResult( RESULT_OK, null );
		else
			setResult( RESULT_CANCELED, null );
	}
	
	@Override
	public void onPause(){
		super.onPause();
		UserDialog.onPause();
	}	    
}
