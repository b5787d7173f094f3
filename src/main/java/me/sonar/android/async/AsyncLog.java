/*
 * Dumps the device log twice with logcat and appends it to files in external storage. The first
 * pass writes every level, with the RPC, lib_locapi and locapi_rpc_glue tags silenced, to
 * SonarFiltered.txt. The second pass writes only error-level lines to SonarError.txt. Each pass
 * has its own try block, so an IOException in the first is logged and the second still runs.
 */
package me.sonar.android.async;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import me.sonar.android.utility.LocationHelper;

import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

public class AsyncLog extends RoboAsyncTask<Void> {
  @Inject LocationHelper mLocationHelper;

  public AsyncLog(Context context) {
    super(context);
  }

  @Override
  public Void call() throws Exception
  {
    PrintStream ps = null;
    Process process = null;
    Ln.d("starting async logging");
    try {
      // -d dumps the current buffer and exits, which lets the read loop below reach end of stream.
      // Tags marked :S are silenced.
      process = Runtime.getRuntime().exec("logcat -d -v time RPC:S lib_locapi:S locapi_rpc_glue:S");

      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      ContextWrapper cw = new ContextWrapper(context);
      File sdCard = Environment.getExternalStorageDirectory();
      File logFile = new File(sdCard, "SonarFiltered.txt");
      // Opened in append mode, so each run adds to the file instead of replacing it.
      FileOutputStream fos = new FileOutputStream(logFile,true);
      ps = new PrintStream(fos);
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        ps.println(line);
      }
    } catch (IOException e) {
      Ln.d("Logging failed: " + e);
    } finally {
      // The file, the process and its output are let go even when a read or write fails.
      if (ps != null) {
        ps.close();
      }
      if (process != null) {
        process.destroy();
      }
    }

    try {
      // The *:E filter keeps only error-level and higher lines from all other tags, and the same
      // three tags stay silenced.
      process = Runtime.getRuntime().exec("logcat -d -v time *:E RPC:S lib_locapi:S locapi_rpc_glue:S");

      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      ContextWrapper cw = new ContextWrapper(context);
      File sdCard = Environment.getExternalStorageDirectory();
      File logFile = new File(sdCard, "SonarError.txt");
      FileOutputStream fos = new FileOutputStream(logFile,true);
      ps = new PrintStream(fos);
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        ps.println(line);
      }
    } catch (IOException e) {
      Ln.d("Logging failed: " + e);
    } finally {
      // The file, the process and its output are let go even when a read or write fails.
      if (ps != null) {
        ps.close();
      }
      if (process != null) {
        process.destroy();
      }
    }

    return null;
  }

  @Override
  protected void onPreExecute() throws Exception
  {
    super.onPreExecute();
  }

  @Override
  protected void onSuccess(Void aVoid) throws Exception {
    super.onSuccess(aVoid);
  }

}
