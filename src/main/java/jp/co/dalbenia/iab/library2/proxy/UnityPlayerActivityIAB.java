/*
 * Sends activity results to the in-app billing proxy first. They reach the Unity activity only
 * when the proxy reports it did not consume them. The proxy is torn down when the activity is
 * destroyed.
 */
package jp.co.dalbenia.iab.library2.proxy;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class UnityPlayerActivityIAB extends UnityPlayerActivity {
    private static final String TAG = "UnityPlayerActivityIAB";
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult("+ requestCode + "," + resultCode + "," + data);
        if( UnityProxyDalbeniaIAB.HandleActivityResult(requestCode,resultCode,data) == true )
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        else
            super.onActivityResult(requestCode,resultCode,data);
    }
    
    @Override public void onDestroy() {
        // Releases the shared billing instance before the superclass finishes destroying the
        // activity.
        UnityProxyDalbeniaIAB.Destroy();
        super.onDestroy();
    }
    

}
