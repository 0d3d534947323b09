/*
 * Runs an inventory set up for an RF Micron Magnus tag type chosen from a footer menu, and shows
 * the first found tag's temperature or sensor code. The chosen type shapes the inventory
 * configuration in startScanning, and inventoryTagFound decodes the value from the tag and the
 * first entry of its per-read data. tagFound limits the result to one tag per scan, and stopping
 * the inventory is tied to the alert that shows the result.
 */
package com.nordalio.discovergrok.ui.basicRfid;

import android.os.Bundle;

import com.nordalio.api.Ugi;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiInventoryDelegate;
import com.nordalio.api.UgiRfMicron;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.api.UgiTag;
import com.nordalio.api.UgiUiActivity;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.discovergrok.R;

public class RFMicronTagActivity extends UgiUiActivity implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryDidStopListener,
    UgiInventoryDelegate.InventoryTagFoundListener {

  /**
   * Menu labels indexed by the TAG_TYPE constants below; the order must match those values.
   */
  private static final String TAG_TYPES[] = {"Temperature", "Sensor 401", "Sensor 402", "Sensor 403"};
  private static final int TAG_TYPE_TEMPERATURE = 0;
  private static final int TAG_TYPE_SENSOR_401 = 1;
  private static final int TAG_TYPE_SENSOR_402 = 2;
  private static final int TAG_TYPE_SENSOR_403 = 3;

  private boolean tagFound;
  private int tagType;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_special_read_one_tag);

    // set the UI options
    setDisplayDialogIfDisconnected(true);
    getTitleView().setUseBackgroundBasedOnThemeColor(true);
    getTitleView().setDisplayWaveAnimationWhileScanning(true);
    configureTitleViewNavigation();
    getTitleView().setTheTitle("RF Micron");
    getFooterView().setCenter("read", new Runnable() {
      @Override
      public void run() {
        startScanning();
      }
    });

    // choose tag type
    setTagType(TAG_TYPE_TEMPERATURE);
  }


  /**
   * Records the choice, labels the right footer button with it, and makes that button open a menu
   * whose entries call this method again with their index.
   */
  private void setTagType(int tagType) {

    this.tagType = tagType;
    getFooterView().setRight(TAG_TYPES[this.tagType], new Runnable() {
      @Override
      public void run() {
        UgiUiUtil.MenuTitleAndHandler items[] = new UgiUiUtil.MenuTitleAndHandler[TAG_TYPES.length];
        for (int idx = 0; idx < TAG_TYPES.length; ++idx) {
          // A final copy per pass, so each menu handler captures its own index.
          final int index = idx;
          items[index] = new UgiUiUtil.MenuTitleAndHandler(TAG_TYPES[index], new Runnable() {
            @Override
            public void run() {
              setTagType(index);
            }
          });
        }
        UgiUiUtil.showMenu(RFMicronTagActivity.this, null, null, items);

      }
    });
  }

  //
  // start/stop
  //

  private void startScanning() {
    tagFound = false;
    // The configuration is built from tagType: temperature has its own setup, while the three
    // sensor models share one call that differs only in the model, each with the LessThanOrEqual
    // limit type and a value of 31.
    UgiRfidConfiguration configuration = null;
    if (tagType == TAG_TYPE_TEMPERATURE) {
      configuration = UgiRfMicron.configToReadMagnusTemperature(UgiRfidConfiguration.INVENTORY_DISTANCE);
    } else if (tagType == TAG_TYPE_SENSOR_401) {
      configuration = UgiRfMicron.configToReadMagnusSensorValue(UgiRfidConfiguration.INVENTORY_DISTANCE, UgiRfMicron.MagnusModels.Model401, UgiRfMicron.RssiLimitTypes.LessThanOrEqual, 31);
    } else if (tagType == TAG_TYPE_SENSOR_402) {
      configuration = UgiRfMicron.configToReadMagnusSensorValue(UgiRfidConfiguration.INVENTORY_DISTANCE, UgiRfMicron.MagnusModels.Model402, UgiRfMicron.RssiLimitTypes.LessThanOrEqual, 31);
    } else if (tagType == TAG_TYPE_SENSOR_403) {
      configuration = UgiRfMicron.configToReadMagnusSensorValue(UgiRfidConfiguration.INVENTORY_DISTANCE, UgiRfMicron.MagnusModels.Model403, UgiRfMicron.RssiLimitTypes.LessThanOrEqual, 31);
    }
    Ugi.getSingleton().startInventory(this, configuration);
    // Cancelling the waiting display stops the inventory with no follow-up action.
    UgiUiUtil.showWaiting(this, "Scanning", new Runnable() {
      @Override
      public void run() {
        stopScanning(null);
      }
    });
  }

  /**
   * Stops the inventory with a waiting indicator, then runs completion if one is given.
   */
  private void stopScanning(final Runnable completion) {
    UgiUiUtil.stopInventoryWithCompletionShowWaiting(this, new UgiInventory.StopInventoryCompletion() {
      @Override
      public void exec() {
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
    // Removes the scanning display before stopping.
    UgiUiUtil.hideWaiting();
    stopScanning(null);
  }

  @Override
  public void goBackWithData(Object data) {
    // A running inventory is stopped first and the screen is left from the stop's completion;
    // otherwise it is left at once.
    if (Ugi.getSingleton().getActiveInventory() != null) {
      stopScanning(new Runnable() {
        @Override
        public void run() {
          RFMicronTagActivity.super.goBackWithData(data);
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
      UgiUiUtil.showInventoryError(this, reason);
    }
  }

  @Override
  public void inventoryTagFound(UgiTag tag, UgiInventory.DetailedPerReadData[] metaData) {
    // Only the first tag of a scan is reported; later finds before the stop return here.
    if (tagFound) {
      return;
    }
    tagFound = true;
    UgiUiUtil.hideWaiting();

    String info = "";
    if (tagType == TAG_TYPE_TEMPERATURE) {
      // Temperature is decoded from the tag plus its first per-read data entry; sensor codes use
      // only that entry.
      info = "Temperature: " + UgiRfMicron.getMagnusTemperature(tag, metaData[0]) + " C";
    } else if (tagType == TAG_TYPE_SENSOR_401 || tagType == TAG_TYPE_SENSOR_402 || tagType == TAG_TYPE_SENSOR_403) {
      info = "Code: " + UgiRfMicron.getMagnusSensorCode(metaData[0]);
    }

    // Shows the EPC and decoded value, and stops the inventory behind that alert.
    UgiUiUtil.stopInventoryWithShownAlert(this, UgiUiUtil.showOk(this, "tag found", "EPC: " + tag.getEpc().toString() + "\n\n" + info), null);
  }
}
