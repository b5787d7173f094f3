/*
 * Debug screen with one list that shows either stored locations or this app's logcat lines,
 * switched by the log button through isLocationState. update, run on start and after each switch,
 * refills the list for the current mode. Location mode reads the location provider's rows in
 * timestamp order and works out each row's distance and speed from the row before it. The clear
 * button deletes the location rows or clears logcat depending on the mode, and a third button
 * flips the save-pongs preference.
 */
package me.sonar.android.activity;

import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.sonar.android.R;
import me.sonar.android.adapter.list.DebugLocationObject;
import me.sonar.android.adapter.list.DebugLogcatObject;
import me.sonar.android.adapter.list.SonarListAdapter;
import me.sonar.android.contentprovider.LocationContentProvider;
import me.sonar.android.model.DebugLocation;
import me.sonar.android.model.PongType;
import me.sonar.android.utility.SonarActivityHelper;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

@ContentView(R.layout.activity_debug)
public class DebugActivity extends TemplateActivity {

  /**
   * Provides the list adapter and the row objects for both modes.
   */
  @Inject SonarActivityHelper helper;
  private SonarListAdapter debugListAdapter;
  
  @InjectView(R.id.debug_layout_id) LinearLayout mainLayout;
  @InjectView(R.id.list_debug_location) ListView listDebugLocations;

  @InjectView(R.id.debug_clear_button) Button clearButton;
  @InjectView(R.id.debug_log_button) Button logButton;
  @InjectView(R.id.debug_save_pongs_button) Button savePongsButton;

  private List<DebugLocation> debugLocations = new ArrayList<DebugLocation>();
  
  /**
   * True shows locations, false shows logcat; read by the clear and log buttons and by update.
   */
  private boolean isLocationState = true;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The helper is given the main layout before the adapter and rows are requested from it.
    helper.setMainLayout(mainLayout);
    
    debugListAdapter = helper.provideSonarListAdapter();
    listDebugLocations.setAdapter(debugListAdapter);
    
    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isLocationState) {
          // A null selection deletes every row; the in-memory list is then emptied so the refresh
          // shows nothing.
          getContentResolver().delete(LocationContentProvider.CONTENT_URI, null, null);
          debugLocations.clear();
          refreshLocations();
        } else {
          clearLogs();
        }
      }
    });

    logButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isLocationState) {
          // The label names the view the next tap switches to, and the pongs button only appears
          // in location mode.
          logButton.setText("View Locations");
          savePongsButton.setVisibility(Button.INVISIBLE);
          isLocationState = false;
        } else {
          logButton.setText("View Logcat");
          savePongsButton.setVisibility(Button.VISIBLE);
          isLocationState = true;
        }
        update();
      }
    });
    
    // Sets the pongs button label before the first toggle.
    refreshSavingPongs();
    savePongsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Flips the stored preference, then relabels the button to match.
        if (preferencesHelper.getSavePongs()) {
          preferencesHelper.setSavePongs(false);
        } else {
          preferencesHelper.setSavePongs(true);
        }
        refreshSavingPongs();
      }
    });
  }
  
  @Override
  public void onStart() {
    super.onStart();
    update();
  }
  
  @Override
  protected void update() {
    // Runs the base update first, fills the list for the current mode, then stops the refresh
    // animation.
    super.update();
    if (isLocationState) {
      printLocations(); 
      refreshSavingPongs();
    } else {
      printLogs();
    }
    stopRefreshAnimation();
  }
  
  private void refreshLocations() {
    debugListAdapter.clear();
    // Sorted by DebugLocation's own ordering before rows are built.
    Collections.sort(debugLocations);
    
    if (debugLocations.size() > 0) {
      for (DebugLocation loc : debugLocations) {
        DebugLocationObject debugLocationObject = helper.provideDebugLocationObject();
        debugLocationObject.setModel(loc);
        debugListAdapter.add(debugLocationObject);
      }
    }
  }
  
  private void printLocations() {
    // Rebuilt from scratch on every call, so repeated updates don't duplicate rows.
    debugLocations.clear();
    
    String[] projection = new String[] {"latitude",
        "longitude",
        "timestamp",
        "accuracy",
        "pongtype",
        "provider"};
    CursorLoader cursorLoader = new CursorLoader(this, LocationContentProvider.CONTENT_URI,
        projection, null, null, "timestamp ASC");
    Cursor cursor = null;
    try {
      // Loaded on the calling thread; any exception is logged and treated as no cursor.
      cursor = cursorLoader.loadInBackground();
    } catch (Exception e) {
      Ln.d(e);
    }
    if (cursor != null) {
      Ln.d("# of locations to display: " + cursor.getCount());
      // On an empty cursor this leaves it after the last row, so the loop adds nothing.
      cursor.moveToFirst();
      
      List<Location> locations = new ArrayList<Location>();
      while (!cursor.isAfterLast()) {
        locations.add(LocationContentProvider.getDebugLocation(cursor));
        cursor.moveToNext();
      }
      Location last = null;
      for (Location l : locations) {
        // Sets up speed and distance calculations if l is not the first location
        PongType pongType = PongType.valueOf(l.getExtras().getString("pongtype"));

        DebugLocation debugLocation;
        // The first location has no predecessor, so distance and speed are 0.
        if (last == null) {
          debugLocation = new DebugLocation(l.getLatitude(), l.getLongitude(), 0f, l.getTime(), 0f, l.getAccuracy(), pongType, l.getProvider(), last);
        } else {
          // Straight-line distance in meters from the previous location.
          float dist = l.distanceTo(last);
          // Meters per second over the millisecond gap, e.g. 50 m over 2500 ms is 20 m/s. A gap
          // of 0 gives Infinity, or NaN when the distance is also 0.
          float speed = dist / ((l.getTime() - last.getTime()) / 1000f);
          debugLocation = new DebugLocation(l.getLatitude(), l.getLongitude(), dist, l.getTime(), speed, l.getAccuracy(), pongType, l.getProvider(), last);
        }
        debugLocations.add(debugLocation);
        // This location becomes the reference for the next one.
        last = l;
      }

      cursor.close();
    } else {
      Ln.d("null cursor");
    }
    
    refreshLocations();
  }
  
  private void printLogs() {
    debugListAdapter.clear();
    
    Process process = null;
    String logOutput;
    try {
      // logcat -d dumps the current buffer and exits, and -v time prefixes each line with its
      // time.
      process = Runtime.getRuntime().exec("logcat -d -v time");
      BufferedReader bufferedReader = new BufferedReader(
        new InputStreamReader(process.getInputStream())
      );
      
      while ((logOutput = bufferedReader.readLine()) != null) {
        // Case-sensitive substring match keeps only this app's lines.
        if (logOutput.contains("ME.SONAR.ANDROID")) {
          DebugLogcatObject debugLogcatObject = helper.provideDebugLogcatObject();
          debugLogcatObject.setModel(logOutput);
          debugListAdapter.add(debugLogcatObject);
        }
      }
    } catch (IOException e) {
      Ln.d("Logging failed: " + e);
    } finally {
      // Ends the process and closes its streams, the reader's included.
      if (process != null) {
        process.destroy();
      }
    }
  }
  
  private void clearLogs() {
    try {
      // logcat -c empties the log buffer; the list is cleared straight away.
      Runtime.getRuntime().exec("logcat -c");
    } catch (IOException e) {
      Ln.d(e);
    }
    debugListAdapter.clear();
  }
  
  private void refreshSavingPongs() {
    if (preferencesHelper.getSavePongs()) {
      savePongsButton.setText("Saving Pongs (Click to toggle)");
    } else {
      savePongsButton.setText("Not Saving Pongs (Click to toggle)");
    }
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    
    // Empties the list and releases drawables of the main views.
    debugListAdapter.clear();
    SonarActivityHelper.unbindDrawables(mainLayout);
    SonarActivityHelper.unbindDrawables(listDebugLocations);
    SonarActivityHelper.unbindDrawables(clearButton);
    SonarActivityHelper.unbindDrawables(logButton);
  }
}
