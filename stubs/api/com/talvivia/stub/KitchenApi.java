/*
 * API stand-in, kitchen, tables, reservations, QR menu, orders and printing (print requests, bridge).
 */
package com.talvivia.stub;

final class KitchenApi {
    private KitchenApi() {}

    static void register(ApiStub s) {
    }
}
