package jp.co.dalbenia.player;

/**
 * The game's activity over the Unity player.<br/>
 * Its result tells the launcher (UnityPlayerProxyActivity) whether to start the game again:
 * RESULT_OK restarts it, RESULT_CANCELED ends the app.
 */
public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity
{
	/**
	 * Called by the game's script to reboot the game: asks for a restart when the activity
	 * finishes.
	 */
	public void rebootRequest(){
		onActivityRestart(true);
	}

	/**
	 * Sets whether the launcher starts the game again once this activity finishes.
	 * @param bRestart true to restart
	 */
	protected void onActivityRestart(boolean bRestart){
		setResult(bRestart ? RESULT_OK : RESULT_CANCELED, null);
	}

	/**
	 * Pause-side cleanup before the activity is destroyed: the player is paused.
	 */
	protected void onDestroyPause(){
		mUnityPlayer.pause();
	}
}
