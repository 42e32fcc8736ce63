package jp.co.dalbenia.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: starts the game for a result, starts it again when it finishes with RESULT_OK
 * (reboot or restart) and ends the app otherwise.
 */
public class UnityPlayerProxyActivity extends Activity
{
	private static final int REQUEST_GAME = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startGame();
	}

	private void startGame()
	{
		startActivityForResult(new Intent(this, UnityActivity.class), REQUEST_GAME);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_GAME && resultCode == RESULT_OK)
			startGame();
		else
			finish();
	}
}
