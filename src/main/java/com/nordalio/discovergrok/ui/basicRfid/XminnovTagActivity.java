/*
 * Scans for one tag and reports from its EPC bank whether it is tampered. The footer's read button
 * calls startScanning, which clears tagFound, starts an inventory with this activity as the
 * delegate and shows a cancellable waiting dialog. The first inventoryTagFound callback decodes
 * the read word, shows the result and stops the inventory behind the alert. Cancelling the waiting
 * dialog or the disconnected dialog stops through stopScanning, and goBackWithData, when an
 * inventory is active, navigates only from that helper's completion.
 */
package com.nordalio.discovergrok.ui.basicRfid;

import android.os.Bundle;

import com.nordalio.api.Ugi;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiInventoryDelegate;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.api.UgiTag;
import com.nordalio.api.UgiUiActivity;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.discovergrok.R;

/*
 Reads one tag and reports whether the tamper bit in its EPC memory is set.
 */
public class XminnovTagActivity extends UgiUiActivity
        implements UgiInventoryDelegate,
        UgiInventoryDelegate.InventoryDidStopListener,
        UgiInventoryDelegate.InventoryTagFoundListener {

    /**
     * Cleared at each scan start so only the first tag found in a scan produces a result; later
     * inventoryTagFound calls return early.
     */
    private boolean tagFound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_read_one_tag);
        setDisplayDialogIfDisconnected(true);

        getTitleView().setUseBackgroundBasedOnThemeColor(true);
        getTitleView().setDisplayWaveAnimationWhileScanning(true);
        configureTitleViewNavigation();
        getTitleView().setTheTitle("Xminnov");

        // Each press starts a new scan, which resets tagFound.
        getFooterView().setCenter("read", new Runnable() { @Override public void run() { startScanning(); }});
    }

    private void startScanning() {
        tagFound = false;

        // Asks for one detailed read per tag from the EPC bank, starting 32 words (64 bytes) in.
        UgiRfidConfiguration iso6cConfig =
                new UgiRfidConfiguration.Builder(UgiRfidConfiguration.INVENTORY_DISTANCE)
                        .withDetailedPerReadData(true)
                        .withDetailedPerReadNumReads(1)
                        .withDetailedPerReadMemoryBank1(UgiRfidConfiguration.MemoryBank.Epc)
                        .withDetailedPerReadWordOffset1(32)               //word offset to start read (1 word = 2 bytes)
                        .build();

        // Passing this activity as the delegate routes the tag-found and did-stop callbacks below
        // to it.
        Ugi.getSingleton().startInventory(this, iso6cConfig);
        // Cancelling the waiting dialog stops the inventory with no follow-up action.
        UgiUiUtil.showWaiting(this, "scanning", new Runnable() {
            @Override
            public void run() {
                stopScanning(null);
            }
        });

    }


    /**
     * Stops the inventory while a waiting dialog is shown, then runs completion if one was given.
     */
    private void stopScanning(final Runnable completion) {
        UgiUiUtil.stopInventoryWithCompletionShowWaiting(this, new UgiInventory.StopInventoryCompletion() {
            @Override
            public void exec() {
                if (completion != null) { completion.run(); }
            }
        });


    }

    /**
     * Hides the scanning dialog first so it doesn't stay up after the reader is gone.
     */
    @Override
    public void disconnectedDialogCancelled() {
        UgiUiUtil.hideWaiting();
        stopScanning(null);
    }

    @Override
    public void goBackWithData(final Object data) {
        // When an inventory is running, navigation is deferred to the stop completion so the
        // screen isn't left while the reader still scans.
        UgiInventory activeInventory = Ugi.getSingleton().getActiveInventory();
        if (activeInventory != null) {
            stopScanning(new Runnable() {
                @Override
                public void run() {
                    XminnovTagActivity.super.goBackWithData(data);
                }
            });
        } else {
            super.goBackWithData(data);
        }
    }

    @Override
    public void inventoryDidStop(int stopCode) {
        // Stop codes 0 and 99 pass silently; any other code is shown to the user as an error.
        if (stopCode != 99 && stopCode != 0) {
            UgiUiUtil.showInventoryError(this, stopCode);
        }

    }



    @Override
    public void inventoryTagFound(UgiTag tag, UgiInventory.DetailedPerReadData[] detailedPerReadDatas) {
        if (tagFound) {
            return;
        }
        tagFound = true;
        UgiUiUtil.hideWaiting();

        // Only the first per-read entry is used; its read data is the word read from the
        // configured offset.
        int word1 =  detailedPerReadDatas[0].getReadData1();
        // Example: 0x7FFF gives 0x8000 & 0x7FFF = 0, so tampered; 0x8001 gives 0x8000, so not
        // tampered.
        boolean isTampered = (0x8000 &  word1) == 0x0000; // bit 15 of the word is the tamper flag; cleared means tampered

        // Shows the result and stops the inventory while that alert is up; no completion is run.
        UgiUiUtil.stopInventoryWithShownAlert(this,
                UgiUiUtil.showOk(this, "tag found",
                        "EPC: "+tag.getEpc().toString()+"\n\n"+(isTampered?"TAMPERED":"not tampered")),
                null);
    }
}
