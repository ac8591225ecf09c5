/*
 * API stand-in, products, variants, recipes, import/export, stock counts, transfers, warehouses and wastage.
 */
package com.talvivia.stub;

final class ProductApi {
    private ProductApi() {}

    static void register(ApiStub s) {
    }
}
