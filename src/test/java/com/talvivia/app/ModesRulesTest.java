/*
 * Checks the fee and time arithmetic of the bus, hospital, park and parking calculators, and which
 * hub screen each demo mode opens, by calling each static helper with edge inputs and comparing
 * exact results. Robolectric runs the class so the park status labels can be looked up with a real
 * application Context; the other checks pass no Context. Doubles are compared with a zero delta,
 * so each expected value must equal the rounded result exactly, with no allowance for
 * floating-point noise.
 */
package com.talvivia.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The money and time rules of the bus, hospital, park and parking modes. */
@RunWith(RobolectricTestRunner.class)
public class ModesRulesTest {
    /**
     * Milliseconds in an hour and in a day, so the timestamps below read as durations from time
     * zero: DAY + 1000 is one day and one second.
     */
    static final long H = 3_600_000L, DAY = 24 * H;

    @Test
    public void busTotalDueAndRefunds() {
        assertEquals(15.5, BusCalc.total(new double[]{10, 5.5}, -3), 0);      // a negative discount counts as none
        assertEquals(0, BusCalc.total(new double[]{10, 5.5}, 20), 0);         // never below zero
        assertEquals(0, BusCalc.total(null, 0), 0);
        assertEquals(0.13, BusCalc.total(new double[]{0.125}, 0), 0);         // half a cent rounds up
        // due is total minus paid, floored at zero: 500 − 200 gives 300, while overpaying with 600
        // gives 0 rather than −100.
        assertEquals(300, BusCalc.due(500, 200), 0);
        assertEquals(0, BusCalc.due(500, 600), 0);
        // refundAmount keeps the share not charged, 200 × (1 − 0.25) = 150, and a rate above 1
        // gives 0; refundCharge is the other share, 200 × 0.25 = 50, and a negative rate gives 0.
        assertEquals(150, BusCalc.refundAmount(200, 0.25), 0);
        assertEquals(0, BusCalc.refundAmount(200, 1.5), 0);
        assertEquals(50, BusCalc.refundCharge(200, 0.25), 0);
        assertEquals(0, BusCalc.refundCharge(200, -1), 0);
    }

    @Test
    public void busOccupancyCommissionAndCancelRate() {
        // Booked over capacity as a percentage to two places, so 1 of 3 gives 33.33; zero or
        // negative capacity gives 0 instead of dividing.
        assertEquals(75, BusCalc.occupancyPct(30, 40), 0);
        assertEquals(33.33, BusCalc.occupancyPct(1, 3), 0);
        assertEquals(0, BusCalc.occupancyPct(5, 0), 0);
        assertEquals(0, BusCalc.occupancyPct(5, -4), 0);
        // Commission is amount × rate / 100, so 150 at 5 gives 7.5; a zero or negative rate gives
        // nothing.
        assertEquals(7.5, BusCalc.commission(150, 5), 0);
        assertEquals(150, BusCalc.commission(150, 150), 0);                    // at most all of it
        assertEquals(0, BusCalc.commission(150, 0), 0);
        assertEquals(0, BusCalc.commission(150, -5), 0);
        // The argument is hours left before departure: at or past departure the whole fare is
        // charged, up to and including 24 hours ahead a quarter is charged, and from just past 24
        // hours (24.01) a tenth.
        assertEquals(1.0, BusCalc.chargeRate(0), 0);                           // departed: nothing back
        assertEquals(1.0, BusCalc.chargeRate(-3), 0);
        assertEquals(0.25, BusCalc.chargeRate(0.5), 0);
        assertEquals(0.25, BusCalc.chargeRate(24), 0);
        assertEquals(0.1, BusCalc.chargeRate(24.01), 0);
    }

    @Test
    public void hospitalBedDaysBillAndOccupancy() {
        // Whole seconds of stay are rounded up to days, with one day as the minimum: a discharge
        // before admission (5000, 1000) still gives 1, and 90,000,000 ms is 25 hours, so 2 days.
        assertEquals(1, HospitalCalc.bedDays(1000, 1000));                    // a stay always counts one day
        assertEquals(1, HospitalCalc.bedDays(5000, 1000));
        assertEquals(1, HospitalCalc.bedDays(0, DAY));
        assertEquals(2, HospitalCalc.bedDays(0, DAY + 1000));
        assertEquals(1, HospitalCalc.bedDays(0, DAY + 999));                   // part seconds do not start a day
        assertEquals(2, HospitalCalc.bedDays(0, 90_000_000L));
        // bedTotal is bedDays × rate: DAY + 1000 is 2 days × 800 = 1600, and a negative rate bills
        // 0.
        assertEquals(1600, HospitalCalc.bedTotal(0, DAY + 1000, 800), 0);
        assertEquals(0, HospitalCalc.bedTotal(0, DAY, -800), 0);
        // billTotal adds bed and other charges and treats either negative part as 0; due is
        // floored at zero like the bus one.
        assertEquals(1900, HospitalCalc.billTotal(1600, 300), 0);
        assertEquals(300, HospitalCalc.billTotal(-50, 300), 0);
        assertEquals(1600, HospitalCalc.billTotal(1600, -300), 0);
        assertEquals(400, HospitalCalc.due(1900, 1500), 0);
        assertEquals(0, HospitalCalc.due(1900, 2000), 0);
        // 1 of 2 beds is 50%; zero capacity gives 0 rather than a division error.
        assertEquals(50, HospitalCalc.occupancyPct(1, 2), 0);
        assertEquals(0, HospitalCalc.occupancyPct(1, 0), 0);
    }

    @Test
    public void parkTicketMoneyAndStatus() {
        // statusLabel is the only call here that takes a Context, so the application from the
        // Robolectric runtime is fetched once for it.
        Context c = RuntimeEnvironment.getApplication();
        // total is quantity × price, and a negative value in either factor gives 0: 3 × 12.5 =
        // 37.5.
        assertEquals(37.5, ParkCalc.total(3, 12.5), 0);
        assertEquals(0, ParkCalc.total(-2, 12.5), 0);
        assertEquals(0, ParkCalc.total(3, -12.5), 0);
        // change is tendered minus total and may go negative; due is total minus paid, floored at
        // zero.
        assertEquals(50, ParkCalc.change(150, 100), 0);
        assertEquals(-20, ParkCalc.change(80, 100), 0);                      // short tender shows as negative change
        assertEquals(20, ParkCalc.due(100, 80), 0);
        assertEquals(0, ParkCalc.due(100, 150), 0);
        // Only exact lowercase statuses get their own label; null and "Valid" get the same label
        // as "refunded".
        assertEquals("ax_6b8d83a6", ParkCalc.statusLabel(c, "valid"));
        assertEquals("ax_836481f6", ParkCalc.statusLabel(c, "used"));
        assertEquals("ax_f97d9fe1", ParkCalc.statusLabel(c, "refunded"));
        assertEquals("ax_f97d9fe1", ParkCalc.statusLabel(c, null));
        assertEquals("ax_f97d9fe1", ParkCalc.statusLabel(c, "Valid"));
    }

    @Test
    public void parkingStartedHoursAndMinutes() {
        // An end that is not after the start counts no hours.
        assertEquals(0, ParkingFee.startedHours(0, 0));
        assertEquals(0, ParkingFee.startedHours(H, 0));
        assertEquals(0, ParkingFee.startedHours(0, 999));                      // under a second is no time
        // The sub-second part is dropped before counting, so 999 ms is 0 s and no hour, while 1000
        // ms is 1 s and starts the first hour; 150 minutes starts 3 hours.
        assertEquals(1, ParkingFee.startedHours(0, 1000));
        assertEquals(1, ParkingFee.startedHours(0, H + 900));                  // 3600.9 s is still the first hour
        assertEquals(2, ParkingFee.startedHours(0, H + 1000));
        assertEquals(3, ParkingFee.startedHours(0, 150 * 60_000L));
        // Minutes are truncated, so 90.5 minutes reads as 90, and a reversed interval gives 0.
        assertEquals(90, ParkingFee.durationMinutes(0, 90 * 60_000L + 30_000));
        assertEquals(0, ParkingFee.durationMinutes(60_000, 0));
    }

    @Test
    public void parkingFeeBreakdown() {
        // The arguments are first-hour rate, each extra-hour rate, discount, VAT percent, start
        // and end. 150 minutes is 3 started hours, so 20 + 2 × 10 = 40, and 5% VAT adds 2.0 for a
        // total of 42.
        ParkingFee.Fee f = ParkingFee.feeBreakdown(20, 10, 0, 5, 0, 150 * 60_000L);
        assertEquals("3 20.0 20.0 0.0 2.0 42.0", line(f));
        // The discount comes off before VAT: 2 hours cost 30, less 25 leaves 5, and 5% of that is
        // 0.25, so the total is 5.25.
        assertEquals("2 20.0 10.0 25.0 0.25 5.25", line(ParkingFee.feeBreakdown(20, 10, 25, 5, 0, 2 * H)));
        // A discount of 99 is capped at the 30 charged, so nothing is left to tax.
        assertEquals("2 20.0 10.0 30.0 0.0 0.0", line(ParkingFee.feeBreakdown(20, 10, 99, 5, 0, 2 * H)));   // discount up to the charge
        // A negative discount and a negative VAT rate both count as none.
        assertEquals("2 20.0 10.0 0.0 0.0 30.0", line(ParkingFee.feeBreakdown(20, 10, -5, -5, 0, 2 * H)));
        assertEquals("3 0.0 0.0 0.0 0.0 0.0", line(ParkingFee.feeBreakdown(0, 0, 0, 5, 0, 3 * H)));         // no rates: free
        // A zero-length stay starts no hours and charges nothing.
        assertEquals("0 0.0 0.0 0.0 0.0 0.0", line(ParkingFee.feeBreakdown(20, 10, 0, 5, H, H)));
        assertEquals("3 0.0 20.0 0.0 0.0 20.0", line(ParkingFee.feeBreakdown(0, 10, 0, 0, 0, 3 * H)));      // extra hours alone still charge
        assertEquals("3 20.0 0.0 0.0 0.0 20.0", line(ParkingFee.feeBreakdown(20, -10, 0, 0, 0, 3 * H)));
        // A first-hour rate of 12.346 shows as 12.35, so charges are rounded to cents before they
        // are summed.
        assertEquals("1 12.35 0.0 0.0 0.0 12.35", line(ParkingFee.feeBreakdown(12.346, 10, 0, 0, 0, H)));
        // fee returns the same total as the breakdown for the same inputs.
        assertEquals(42, ParkingFee.fee(20, 10, 0, 5, 0, 150 * 60_000L), 0);
        // 50 − 39.9 must come out as exactly 10.1 under a zero delta, so change is rounded to
        // cents.
        assertEquals(10.1, ParkingFee.change(50, 39.9), 0);
    }

    /**
     * Joins the six breakdown fields into one space-separated line so a whole breakdown is checked
     * in one comparison; doubles print through string concatenation, as 20.0 or 0.25.
     */
    static String line(ParkingFee.Fee f) {
        return f.startedHours + " " + f.firstHourCharge + " " + f.extraCharge + " " + f.discount + " " + f.vatAmount + " " + f.total;
    }

    @Test
    public void demoAndLockedModesOpenTheirHubNeverHome() {
        // Each of the five known mode names maps to its own activity; the match is case-sensitive,
        // so "Bus" below falls through to the POS screen with "pharmacy", empty and null.
        assertEquals(DistributionActivity.class, DemoModes.hubFor("distribution"));
        assertEquals(ParkingActivity.class, DemoModes.hubFor("parking"));
        assertEquals(HospitalActivity.class, DemoModes.hubFor("hospital"));
        assertEquals(ParkActivity.class, DemoModes.hubFor("park"));
        assertEquals(BusActivity.class, DemoModes.hubFor("bus"));
        // Home hands every other mode over and finishes: handing it back to Home would loop.
        for (String m : new String[]{"pharmacy", "Bus", "", null}) assertEquals(PosActivity.class, DemoModes.hubFor(m));
    }
}
