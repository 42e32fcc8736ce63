/*
 * Unity host activity that sets its own finish result: cancelled by default, and OK when a reboot
 * is requested or a restart is reported. Activity results go to the billing proxy before the
 * superclass. The proxy is released on destroy, the progress indicator is closed on pause, and
 * tracking starts on create.
 */
package jp.co.dalbenia.player;

import android.content.Intent;
import android.os.Bundle;

import jp.co.dalbenia.iab.library2.proxy.UnityProxyDalbeniaIAB;
import jp.co.dalbenia.utility.unity.android.UserDialog;
import jp.sysavik.tracking.android.SysaVikConnector;

public class UnityActivity extends UnityPlayerActivity
{
	static public UnityActivity instance_ = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate, so the static reference is already set during the
		// superclass's creation code.
		instance_ = this;
		super.onCreate(savedInstanceState);
	
        setResult( RESULT_CANCELED, null );
		
	    // Passes the application context rather than the activity to the tracking connector.
	    SysaVikConnector.track(getApplicationContext());
	}

	@Override
	public void rebootRequest(){
		super.rebootRequest();
		// The result is set before finishing so the caller receives RESULT_OK.
		setResult( RESULT_OK, null );
		instance_.finish();
	}
	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( UnityProxyDalbeniaIAB.HandleActivityResult(requestCode,resultCode,data) == false )
            super.onActivityResult(requestCode,resultCode,data);
    }	
	
    @Override protected void onDestroy() {
    	onDestroyPause();
        UnityProxyDalbeniaIAB.Destroy();
        super.onDestroy();
        // Cleared last so the static reference no longer points at a destroyed activity.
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
