// Stand-in for afinal's CrashHandler: on an uncaught exception writes a .log file under
// Constants.CRASH_PATH (LogUploadService sends those), then hands on to the previous handler.
package net.tsz.afinal.utils;

import android.content.Context;
import android.os.Build;

import com.ralvavo.mmt.common.constant.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler previous;
	private Context context;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// init runs on every start of the tab host; keep the handler that was there first
		if (current != this)
			previous = current;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			File dir = new File(Constants.CRASH_PATH);
			dir.mkdirs();
			String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
			PrintWriter pw = new PrintWriter(new FileOutputStream(new File(dir, "crash-" + time + Constants.LOG_FILE_SUFFIX)));
			pw.println("time: " + time);
			pw.println("app: " + context.getPackageName() + " " + Utils.getSystemVersion(context));
			pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
			pw.println("thread: " + thread.getName());
			ex.printStackTrace(pw);
			pw.close();
		} catch (Exception e) {
			LoggerUtil.e("CrashHandler", "crash log not written: " + e);
		}
		if (previous != null)
			previous.uncaughtException(thread, ex);
	}
}
