package com.nordalio.api;

/**
 * Receives an inventory's events. It has no methods of its own: the inventory calls each event only on a
 * delegate that implements the matching listener interface.
 */
public interface UgiInventoryDelegate {

    interface InventoryDidStopListener {
        /** 0 and 99 are normal stops; 7 battery too low, 8 too hot, 9 not provisioned, 10 region not set, 98 communication error. */
        void inventoryDidStop(int reason);
    }

    interface InventoryTagFoundListener {
        /** Once per tag, when it is first found. */
        void inventoryTagFound(UgiTag tag, UgiInventory.DetailedPerReadData[] detailedPerReadData);
    }

    interface InventoryTagSubsequentFindsListener {
        /** Each later find of a tag, when the configuration wants them reported. */
        void inventoryTagSubsequentFinds(UgiTag tag, int count, UgiInventory.DetailedPerReadData[] detailedPerReadData);
    }

    interface InventoryTagChangedListener {
        /** firstFind once per tag; after that, each time the tag leaves or comes back into view. */
        void inventoryTagChanged(UgiTag tag, boolean firstFind);
    }

    interface InventoryHistoryIntervalListener {
        /** At the end of every history interval. */
        void inventoryHistoryInterval();
    }
}
