package jp.co.dalbenia.player;

/**
 * The game's native activity over the Unity player. Its result tells the launcher whether to
 * start the game again, as for UnityPlayerActivity.
 */
public class UnityPlayerNativeActivity extends com.unity3d.player.UnityPlayerActivity
{
	/**
	 * Called by the game's script to reboot the game.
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
}
