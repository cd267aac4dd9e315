package gambit;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

public class GambitMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
{
	private static GambitMediaScanner inst = null;
	private Context context;
	private MediaScannerConnection mMs;
	private String mPath;
	
	/**
	 * scanSingleMedia uses the most recently constructed instance. Before any instance exists,
	 * scan requests are skipped.
	 */
	public GambitMediaScanner(Context context_in)
	{
		inst = this;
		context = context_in;
	}

	@Override
	public void onMediaScannerConnected()
	{
		mMs.scanFile(mPath, null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri)
	{
		mMs.disconnect();
		Log.v("MediaScaner", "Scaner complete! " + path + " uri: " + uri);
	}

	public static void scanSingleMedia(String path)
	{
		if(inst != null) {
			// Each call gets its own client with its path and connection. The scan starts once
			// connected, and that connection is closed when its scan completes.
			GambitMediaScanner scanner = new GambitMediaScanner(inst.context);
			scanner.mPath = path;
			scanner.mMs = new MediaScannerConnection(scanner.context ,scanner);
			scanner.mMs.connect();
		}
	}

}
