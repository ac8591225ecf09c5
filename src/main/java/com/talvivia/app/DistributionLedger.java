/*
 * The distribution employee's day ledger: what they owe after the opening balance and the day's
 * sales, less what they spent and deposited. DistributionActivity shows every field.
 */
package com.talvivia.app;

public final class DistributionLedger {
    private DistributionLedger() {}

    public static final class Ledger {
        public final double opening, sales, totalPayable, expenses, deposits, closing;

        Ledger(double opening, double sales, double totalPayable, double expenses, double deposits, double closing) {
            this.opening = opening; this.sales = sales; this.totalPayable = totalPayable;
            this.expenses = expenses; this.deposits = deposits; this.closing = closing;
        }
    }

    /** totalPayable = opening + sales; closing (shown as due) = totalPayable − expenses − deposits. */
    public static Ledger compute(double opening, double sales, double expenses, double deposits) {
        double payable = opening + sales;
        return new Ledger(opening, sales, payable, expenses, deposits, payable - expenses - deposits);
    }
}
