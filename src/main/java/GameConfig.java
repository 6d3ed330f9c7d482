/*
 * Fills GameActivity's static settings from a context: config version, a versioned config-file
 * address, two localized strings, and the app's external files directory. GameActivity invokes
 * init reflectively before reading them.
 */
import android.content.Context;
import android.os.Environment;

import net.sollalin.game.GameActivity;

import pl.orange.sir2.R;

public class GameConfig {
	
	public static void init(Context ctx) {
		GameActivity.CONFIG_VERSION = "2.3";

		GameActivity.FILE_CONFIG_URL = 
				"https://downloads.example/assets/sir2/v"+GameActivity.CONFIG_VERSION+"/download.config";

		GameActivity.DOWNLOAD_REQUEST = ctx.getString(R.string.download_request);
		
		GameActivity.DOWNLOADER_CUSTOM_TEXT = ctx.getString(R.string.app_name);

		GameActivity.EXTERNAL_STORAGE_PATH = 
				Environment.getExternalStorageDirectory().getAbsolutePath()+
				"/Android/data/"+ctx.getPackageName()+
				"/files";
	}
}
