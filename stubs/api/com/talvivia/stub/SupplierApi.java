/*
 * API stand-in, suppliers, purchases, purchase orders, quotations, wallet, credit notes and warranties.
 */
package com.talvivia.stub;

final class SupplierApi {
    private SupplierApi() {}

    static void register(ApiStub s) {
    }
}
