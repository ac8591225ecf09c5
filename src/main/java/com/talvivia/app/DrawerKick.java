/*
 * Cash-drawer kick: the ESC/POS pulse that PrintRouter writes over Bluetooth and SunmiPrinter sends
 * as raw data, and the rule that decides whether a finished POS sale opens the drawer by itself.
 */
package com.talvivia.app;

public final class DrawerKick {
    private DrawerKick() {}

    /**
     * ESC p m t1 t2: pulse drawer pin 2 (m = 0) for 25 × 2 ms on, 250 × 2 ms off. A fresh array on
     * every call, so a caller can't change the next one.
     */
    public static byte[] pulse() {
        return new byte[]{0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};
    }

    /** The drawer opens after a sale only when it is connected and its auto switch is on. */
    public static boolean shouldAutoOpen(boolean drawerEnabled, boolean drawerAuto) {
        return drawerEnabled && drawerAuto;
    }
}
