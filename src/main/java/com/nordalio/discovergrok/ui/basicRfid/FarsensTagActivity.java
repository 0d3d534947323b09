/*
 * Lets the user pick one of six Farsens tag operations, then runs an inventory and, on the first
 * tag found, reads its temperature, pressure, orientation or relay position, or writes a relay
 * position. The right footer button shows the current choice and opens a menu that calls
 * setTagType again, while the center button starts a scan. startScanning clears tagFound and
 * starts the inventory, and inventoryTagFound sets it so only one tag is handled per scan. Each
 * completion hides the waiting display, shows a result or error alert, and stops the inventory
 * behind that alert.
 */
package com.nordalio.discovergrok.ui.basicRfid;

import android.os.Bundle;

import com.nordalio.api.Ugi;
import com.nordalio.api.UgiFarsens;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiInventoryDelegate;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.api.UgiTag;
import com.nordalio.api.UgiUiActivity;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.discovergrok.R;

import java.util.Locale;

public class FarsensTagActivity extends UgiUiActivity implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryDidStopListener,
    UgiInventoryDelegate.InventoryTagFoundListener {

  /**
   * Menu labels indexed by the TAG_TYPE constants below; setTagType looks up the label by index,
   * so the order here must match those values.
   */
  private static final String TAG_TYPES[] = {"Fenix-Vortex temperature", "Fenix-Vortex pressure", "Kineo orientation", "Titan read", "Titan set 1", "Titan set 2"};
  private static final int TAG_TYPE_FENIX_VORTEX_TEMPERATURE = 0;
  private static final int TAG_TYPE_FENIX_VORTEX_PRESSURE = 1;
  private static final int TAG_TYPE_KINEO = 2;
  private static final int TAG_TYPE_TITAN_READ = 3;
  private static final int TAG_TYPE_TITAN_SET_1 = 4;
  private static final int TAG_TYPE_TITAN_SET_2 = 5;

  /**
   * Set by the first tag found so later found callbacks in the same scan are ignored; cleared at
   * the start of each scan.
   */
  private boolean tagFound;
  /**
   * Index into TAG_TYPES chosen from the menu; read when a tag is found to pick which operation
   * runs.
   */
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
    getTitleView().setTheTitle("Farsens");
    // Starts a scan with whatever tagType is selected when the button is pressed.
    getFooterView().setCenter("start", new Runnable() {
      @Override
      public void run() {
        startScanning();
      }
    });

    // choose tag type
    setTagType(TAG_TYPE_FENIX_VORTEX_TEMPERATURE);
  }


  /**
   * Records the choice and rebuilds the right footer button so its label shows it; the button
   * opens a menu with one entry per label, and each entry calls this method again with its own
   * index, e.g. picking the fourth entry sets tagType to 3, Titan read.
   */
  private void setTagType(int tagType) {

    this.tagType = tagType;
    getFooterView().setRight(TAG_TYPES[this.tagType], new Runnable() {
      @Override
      public void run() {
        UgiUiUtil.MenuTitleAndHandler items[] = new UgiUiUtil.MenuTitleAndHandler[TAG_TYPES.length];
        for (int idx = 0; idx < TAG_TYPES.length; ++idx) {
          // A final copy per pass, so each menu handler captures its own index rather than the
          // shared loop variable.
          final int index = idx;
          items[index] = new UgiUiUtil.MenuTitleAndHandler(TAG_TYPES[index], new Runnable() {
            @Override
            public void run() {
              setTagType(index);
            }
          });
        }
        UgiUiUtil.showMenu(FarsensTagActivity.this, null, null, items);

      }
    });
  }

  //
  // start/stop
  //

  private void startScanning() {
    tagFound = false;
    // The same inventory configuration serves every tag type; the chosen operation only matters
    // once a tag is found.
    UgiRfidConfiguration configuration = UgiRfidConfiguration.INVENTORY_DISTANCE;
    Ugi.getSingleton().startInventory(this, configuration);
    // Cancelling the waiting display stops the inventory with no follow-up action.
    UgiUiUtil.showWaiting(this, "scanning", new Runnable() {
      @Override
      public void run() {
        stopScanning(null);
      }
    });
  }

  /**
   * Stops the active inventory while showing a waiting indicator, then runs completion if one is
   * given; goBackWithData passes one so the screen is left only after the stop finishes.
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
    // Removes the scanning display before stopping, since the disconnect dialog replaced the
    // normal cancel path.
    UgiUiUtil.hideWaiting();
    stopScanning(null);
  }

  @Override
  public void goBackWithData(Object data) {
    // An inventory still running is stopped first and the screen is left from the stop's
    // completion; otherwise it is left at once.
    if (Ugi.getSingleton().getActiveInventory() != null) {
      stopScanning(new Runnable() {
        @Override
        public void run() {
          FarsensTagActivity.super.goBackWithData(data);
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

  /**
   * Shows an OK alert with the message for a failed tag access and returns it, so the caller can
   * stop the inventory behind that alert.
   */
  private Object showErrorAlert(UgiInventory.TagAccessReturnValues readReturnValue) {
    return UgiUiUtil.showOk(FarsensTagActivity.this, "error reading tag", UgiUiUtil.getTagAccessErrorMessage(readReturnValue));
  }

  @Override
  public void inventoryTagFound(UgiTag tag, UgiInventory.DetailedPerReadData[] metaData) {

    // Only the first tag of a scan is handled; tags reported before the inventory stops return
    // here.
    if (tagFound) {
      return;
    }
    tagFound = true;
    // Replaces the scanning display; the status callbacks below update its text while the tag
    // operation runs.
    UgiUiUtil.showWaiting(this, "reading");

    if (tagType == TAG_TYPE_FENIX_VORTEX_TEMPERATURE) {

      UgiFarsens.readFenixVortexTemperature(tag,
          new UgiFarsens.UgiFarsensStatusCallback() {
            @Override
            public void run(String statusMessage) {
              UgiUiUtil.updateWaiting(statusMessage);
            }
          },
          new UgiFarsens.UgiFarsensReadFenixVortexTemperatureCompletion() {
            @Override
            public void run(UgiInventory.TagAccessReturnValues readReturnValue, float temperature) {

              UgiUiUtil.hideWaiting();
              Object alert;
              if (readReturnValue != UgiInventory.TagAccessReturnValues.OK) {
                alert = showErrorAlert(readReturnValue);
              } else {
                // Temperature is shown with one decimal place, e.g. 21.46 becomes 21.5 C.
                alert = UgiUiUtil.showOk(FarsensTagActivity.this, "success", String.format(Locale.ENGLISH, "EPC: %s\n\ntemperature: %.1f C", tag.getEpc().toString(), temperature));
              }
              // The inventory is stopped behind the shown alert whether the read succeeded or
              // failed; the other branches end the same way.
              UgiUiUtil.stopInventoryWithShownAlert(FarsensTagActivity.this, alert, null);
            }
          });

    } else if (tagType == TAG_TYPE_FENIX_VORTEX_PRESSURE) {

      UgiFarsens.readFenixVortexPressure(tag,
          new UgiFarsens.UgiFarsensStatusCallback() {
            @Override
            public void run(String statusMessage) {
              UgiUiUtil.updateWaiting(statusMessage);
            }
          },
          new UgiFarsens.UgiFarsensReadFenixVortexPressureCompletion() {
            @Override
            public void run(UgiInventory.TagAccessReturnValues readReturnValue, float pressure) {

              UgiUiUtil.hideWaiting();
              Object alert;
              if (readReturnValue != UgiInventory.TagAccessReturnValues.OK) {
                alert = showErrorAlert(readReturnValue);
              } else {
                // Pressure is shown with two decimal places and no unit.
                alert = UgiUiUtil.showOk(FarsensTagActivity.this, "success", String.format(Locale.ENGLISH, "EPC: %s\n\npressure: %.2f", tag.getEpc().toString(), pressure));
              }
              UgiUiUtil.stopInventoryWithShownAlert(FarsensTagActivity.this, alert, null);
            }
          });

    } else if (tagType == TAG_TYPE_KINEO) {

      UgiFarsens.readKineo(tag,
          new UgiFarsens.UgiFarsensStatusCallback() {
            @Override
            public void run(String statusMessage) {
              UgiUiUtil.updateWaiting(statusMessage);
            }
          },
          new UgiFarsens.UgiFarsensReadKineoCompletion() {
            @Override
            public void run(UgiInventory.TagAccessReturnValues readReturnValue, float x, float y, float z) {

              UgiUiUtil.hideWaiting();
              Object alert;
              if (readReturnValue != UgiInventory.TagAccessReturnValues.OK) {
                alert = showErrorAlert(readReturnValue);
              } else {
                // All three axis values are shown with two decimal places.
                alert = UgiUiUtil.showOk(FarsensTagActivity.this, "success", String.format(Locale.ENGLISH, "EPC: %s\n\nX: %.2f, Y: %.2f, Z: %.2f", tag.getEpc().toString(), x, y, z));
              }
              UgiUiUtil.stopInventoryWithShownAlert(FarsensTagActivity.this, alert, null);
            }
          });
    } else if (tagType == TAG_TYPE_TITAN_READ) {

      UgiFarsens.readTitan(tag,
          new UgiFarsens.UgiFarsensStatusCallback() {

            @Override
            public void run(String statusMessage) {
              UgiUiUtil.updateWaiting(statusMessage);
            }
          },
          new UgiFarsens.UgiFarsensReadTitanCompletion() {

            @Override
            public void run(UgiInventory.TagAccessReturnValues readReturnValue, boolean valid, boolean isRelayOne) {

              UgiUiUtil.hideWaiting();
              Object alert;
              if (readReturnValue != UgiInventory.TagAccessReturnValues.OK) {
                alert = showErrorAlert(readReturnValue);
              } else {
                // When valid is false the position shows as invalid whatever isRelayOne holds;
                // otherwise true maps to relay 1 and false to relay 2.
                alert = UgiUiUtil.showOk(FarsensTagActivity.this, "success", String.format("EPC: %s\n\nrelay position: %s", tag.getEpc().toString(), valid ? (isRelayOne ? "1" : "2") : "invalid"));
              }
              UgiUiUtil.stopInventoryWithShownAlert(FarsensTagActivity.this, alert, null);
            }
          }
      );
    } else if (tagType == TAG_TYPE_TITAN_SET_1 || tagType == TAG_TYPE_TITAN_SET_2) {

      // Both set entries share this call: the flag is true for Set 1 and false for Set 2.
      UgiFarsens.writeTitan(tag, tagType == TAG_TYPE_TITAN_SET_1,
          new UgiFarsens.UgiFarsensStatusCallback() {
            @Override
            public void run(String statusMessage) {
              UgiUiUtil.updateWaiting(statusMessage);
            }
          },
          new UgiFarsens.UgiFarsensWriteTitanCompletion() {
            @Override
            public void run(UgiInventory.TagAccessReturnValues writeReturnValue) {

              UgiUiUtil.hideWaiting();
              Object alert;
              if (writeReturnValue != UgiInventory.TagAccessReturnValues.OK) {
                alert = showErrorAlert(writeReturnValue);
              } else {
                // The reported position comes from the selected menu entry, not from anything read
                // back from the tag.
                alert = UgiUiUtil.showOk(FarsensTagActivity.this, "success", String.format("EPC: %s\n\nSet relay position: %s", tag.getEpc().toString(), tagType == TAG_TYPE_TITAN_SET_1 ? "1" : "2"));
              }
              UgiUiUtil.stopInventoryWithShownAlert(FarsensTagActivity.this, alert, null);
            }
          });
    }
  }
}
