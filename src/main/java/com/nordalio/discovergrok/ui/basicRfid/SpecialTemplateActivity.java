/*
 * Runs a locate-distance inventory and lists each distinct tag it finds, with a running count and
 * elapsed time. updateUI rebuilds the footer buttons from the active inventory's state: start when
 * there is none, or pause or resume plus stop while one runs. Each first find appends the tag to
 * displayedTags and gives it an empty detail buffer in detailedData; the list adapter reads both.
 * updateTable refreshes the list, count and time on every first find and every history interval,
 * while repeated finds are ignored.
 */
package com.nordalio.discovergrok.ui.basicRfid;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordalio.api.Ugi;
import com.nordalio.api.UgiFooterView;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiInventoryDelegate;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.api.UgiTag;
import com.nordalio.api.UgiTagCell;
import com.nordalio.api.UgiUiActivity;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.discovergrok.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SpecialTemplateActivity extends UgiUiActivity implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryDidStopListener, UgiInventoryDelegate.InventoryHistoryIntervalListener, UgiInventoryDelegate.InventoryTagFoundListener, UgiInventoryDelegate.InventoryTagSubsequentFindsListener {

  /**
   * Tags in order of first find; list positions and the shown count both come from this list.
   */
  private List<UgiTag> displayedTags = new ArrayList<>();
  /**
   * Detail text per tag shown under its EPC; each tag in displayedTags gets an entry, and an empty
   * buffer shows no detail.
   */
  private Map<UgiTag, StringBuilder> detailedData = new HashMap<>();

  private OurListAdapter listAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_special_template);

    // set the UI options
    setDisplayDialogIfDisconnected(true);
    getTitleView().setUseBackgroundBasedOnThemeColor(true);
    getTitleView().setDisplayWaveAnimationWhileScanning(true);
    configureTitleViewNavigation();
    getTitleView().setTheTitle("SpecialTemplateActivity");
    getFooterView().setCenter("back", new Runnable() {
      @Override
      public void run() {
        goBack();
      }
    });

    // configure the table of detected tags
    ListView listView = (ListView) findViewById(R.id.tagList);
    listAdapter = new OurListAdapter(this);
    listView.setAdapter(listAdapter);

    updateUI();
  }

  /**
   * Rebuilds the footer from the current inventory: pause and resume change its state and then
   * call this method again so the left button flips, while stop and start reach it again through
   * stopScanning's completion and startScanning.
   */
  private void updateUI() {

    UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
    UgiFooterView footerView = getFooterView();
    if (inventory != null) {
      if (inventory.isPaused()) {
        footerView.setLeft("resume", new Runnable() {
          @Override
          public void run() {
            inventory.resumeInventory();
            updateUI();
          }
        });
      } else {
        footerView.setLeft("pause", new Runnable() {
          @Override
          public void run() {
            inventory.pauseInventory();
            updateUI();
          }
        });
      }
      footerView.setCenter("stop", new Runnable() {
        @Override
        public void run() {
          stopScanning(null);
        }
      });
      footerView.setRight(null, null);


    } else {
      footerView.setLeft(null, null);
      footerView.setCenter("start", new Runnable() {
        @Override
        public void run() {
          startScanning();
        }
      });
      footerView.setRight(null, null);
    }
  }


  /**
   * Shows the tag count and, while an inventory runs, the time since it started as minutes and
   * seconds, e.g. 125 s becomes 2 and 5, shown as 02:05; with no active inventory the time text is
   * left unchanged.
   */
  private void updateCountAndTime() {

    ((TextView) findViewById(R.id.count_value)).setText("" + displayedTags.size());

    UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
    if (inventory != null) {
      // Division by 1000 truncates to whole seconds.
      int elapsedTimeSec = (int) ((System.currentTimeMillis() - inventory.getStartTime().getTime()) / 1000L);
      int elapsedTimeMinutes = elapsedTimeSec / 60;
      elapsedTimeSec = elapsedTimeSec % 60;
      ((TextView) findViewById(R.id.time_value)).setText(String.format(Locale.ENGLISH, "%02d:%02d", elapsedTimeMinutes, elapsedTimeSec));
    }
  }

  //
  // start/stop
  //

  private void startScanning() {
    // Both collections are emptied and the table refreshed, so the previous scan's tags vanish
    // before new finds arrive.
    displayedTags.clear();
    detailedData.clear();
    updateTable();

    UgiRfidConfiguration configuration = UgiRfidConfiguration.LOCATE_DISTANCE;

    Ugi.getSingleton().startInventory(this, configuration);
    updateUI();
    updateCountAndTime();
  }

  private void stopScanning(final Runnable completion) {
    UgiUiUtil.stopInventoryWithCompletionShowWaiting(this, new UgiInventory.StopInventoryCompletion() {
      @Override
      public void exec() {
        // Refreshing after the stop brings back the start button.
        updateUI();
        if (completion != null) {
          completion.run();
        }
      }
    });
  }

  //
  // UgiUiActivity overrides
  //

  @Override
  public void disconnectedDialogCancelled() {
    stopScanning(null);
  }

  @Override
  public void goBackWithData(Object data) {
    if (Ugi.getSingleton().getActiveInventory() != null) {
      stopScanning(new Runnable() {
        @Override
        public void run() {
          SpecialTemplateActivity.super.goBackWithData(data);
        }
      });
    } else {
      super.goBackWithData(data);
    }
  }

  //
  // UgiInventoryDelegate
  //

  @Override
  public void inventoryDidStop(int reason) {
    // 99 and 0 are normal stops and need no error message
    if (reason != 99 && reason != 0) {
      // Only abnormal stops refresh the footer here before the error is shown.
      updateUI();
      UgiUiUtil.showInventoryError(this, reason);
    }
  }

  @Override
  public void inventoryHistoryInterval() {
    // Called periodically during an inventory, so the elapsed time keeps advancing even when no
    // new tags appear.
    updateTable();
  }

  @Override
  public void inventoryTagFound(UgiTag foundTag, UgiInventory.DetailedPerReadData[] detailedData) {
    displayedTags.add(foundTag);
    // The map entry is made before the refresh because getView reads the detail buffer of every
    // listed tag.
    this.detailedData.put(foundTag, new StringBuilder());
    updateTable();
  }

  @Override
  public void inventoryTagSubsequentFinds(UgiTag foundTag, int repeatFindCount, UgiInventory.DetailedPerReadData[] detailedData) {
    // nothing to do for repeated finds of a tag
  }


  private void updateTable() {
    listAdapter.notifyDataSetChanged();
    updateCountAndTime();
  }

  /**
   * Reads the outer collections directly; row ids are EPC hash codes and are reported as stable.
   */
  private class OurListAdapter extends BaseAdapter {

    private SpecialTemplateActivity activity;

    OurListAdapter(SpecialTemplateActivity activity) {
      this.activity = activity;
    }

    @Override
    public int getCount() {
      return displayedTags.size();
    }

    @Override
    public Object getItem(int position) {
      // Positions past the end of the list give null rather than throwing.
      return position < displayedTags.size() ? displayedTags.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
      // Gives the tag's EPC hash code as row id, or 0 for a position past the end.
      return position < displayedTags.size() ? displayedTags.get(position).getEpc().hashCode() : 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      System.out.println("getView: " + position);

      UgiTagCell tagCell;
      // A recycled row is reused as a tag cell; a new cell is created only when none is supplied.
      if (convertView != null) {
        tagCell = (UgiTagCell) convertView;
      } else {
        tagCell = new UgiTagCell(SpecialTemplateActivity.this, null);
      }

      if (position < displayedTags.size()) {
        UgiTag foundTag = displayedTags.get(position);
        tagCell.setDisplayTag(foundTag);
        tagCell.setTitle(foundTag.getEpc().toString());
        StringBuilder detail = detailedData.get(foundTag);
        // An empty buffer passes null, so the cell shows no detail line.
        tagCell.setDetail(detail.length() > 0 ? detail.toString() : null);
        tagCell.updateHistoryView();
      }

      return tagCell;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }
  }
}
