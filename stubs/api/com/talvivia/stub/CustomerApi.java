/*
 * API stand-in, customers, dues, due reminders, installments, receipts, receipt verify and public invoice.
 */
package com.talvivia.stub;

final class CustomerApi {
    private CustomerApi() {}

    static void register(ApiStub s) {
    }
}
