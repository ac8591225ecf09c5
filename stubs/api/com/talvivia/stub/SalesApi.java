/*
 * API stand-in, selling: POS catalog, tickets, sales ledger, sale detail, refunds, cancel and sale edit.
 */
package com.talvivia.stub;

final class SalesApi {
    private SalesApi() {}

    static void register(ApiStub s) {
    }
}
