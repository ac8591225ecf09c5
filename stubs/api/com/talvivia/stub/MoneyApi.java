/*
 * API stand-in, expenses, recurring expenses, cash counter, cashbox, payroll, staff, attendance, distribution, reports and the sales assistant.
 */
package com.talvivia.stub;

final class MoneyApi {
    private MoneyApi() {}

    static void register(ApiStub s) {
    }
}
