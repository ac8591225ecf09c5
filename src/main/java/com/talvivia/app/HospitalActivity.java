/*
 * Builds a hospital management screen that fetches one dashboard JSON object from the server and
 * turns it into a set of cards: counts, patients, doctors, appointments, OPD visits with
 * prescriptions, beds and wards, admissions, lab tests, and emergency, ambulance, blood and
 * billing summaries. Every change the user makes is posted to a hospital.php action, and most
 * successful posts call loadDashboard again, which rebuilds every card from fresh data. The doctor
 * and bed lists are shared state: addDoctorsCard and addBedsCard refill them, and the appointment,
 * OPD and admission cards read them to turn a spinner position into a server id.
 */
package com.talvivia.app;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hospital Mode — doctors, patients, OPD, admissions/beds, prescriptions,
 * lab, billing and emergency management.
 */
public class HospitalActivity extends BaseActivity {

    /**
     * Container for every card; render and the error paths empty it before adding new views, so it
     * never holds two copies of the dashboard.
     */
    private LinearLayout content;
    /**
     * Read once in onCreate; only an owner sees the ward form in the beds card.
     */
    private boolean isOwner;
    /**
     * Date as yyyy-MM-dd with Locale.US digits, computed once in onCreate, so every appointment
     * and lab booking made on this screen carries the date the screen was created.
     */
    private String today;

    /**
     * Kept index-aligned with doctorNames: addDoctorsCard adds to both in the same step, so a
     * spinner position i built from doctorNames maps to doctorIds.get(i).
     */
    private final List<Integer> doctorIds = new ArrayList<>();
    private final List<String> doctorNames = new ArrayList<>();
    /**
     * Kept index-aligned with bedNames, and holds only beds whose status was "available" in the
     * last dashboard load.
     */
    private final List<Integer> bedIds = new ArrayList<>();
    private final List<String> bedNames = new ArrayList<>();

    /**
     * URL-encodes a query value as UTF-8, so a search for "a b&c" is sent as "a+b%26c" and cannot
     * break the query string; if encoding throws, the raw text is returned unchanged.
     */
    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /**
     * Sets up the screen and starts the first dashboard fetch; today is fixed here before any card
     * that posts it is built.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        scaffold("\uD83C\uDFE5 " + Lang.t(this, "hospital_title"), true, false);
        isOwner = Prefs.isOwner(this);
        today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        body.addView(content);
        loadDashboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch onResume follows onCreate while the fetch is still running and content
        // is empty, so this check stops a second request; once a dashboard or an error message is
        // shown, returning to the screen fetches fresh data.
        if (content != null && content.getChildCount() > 0) loadDashboard();
    }

    private void loadDashboard() {
        // When offline no request is made; the content is replaced by a single message instead.
        if (!ApiClient.isOnline(this)) {
            content.removeAllViews();
            content.addView(Ui.tv(this, Lang.t(this, "internet_needed"), 15, Ui.RED, false));
            return;
        }
        showProgress(Lang.t(this, "loading"));
        // The callback hides the progress first on every outcome; only status 200 with a parsed
        // body is rendered, and anything else replaces the content with the error text, or an
        // empty line when err is null.
        ApiClient.getWithCode(this, "hospital.php?action=dashboard", (code, json, err, ms) -> {
            hideProgress();
            if (code == 200 && json != null) render(json);
            else { content.removeAllViews(); content.addView(Ui.tv(this, err == null ? "" : err, 15, Ui.RED, false)); }
        });
    }

    /**
     * Rebuilds the whole screen from one dashboard response, so every action that reloads discards
     * text typed into any card.
     */
    private void render(JSONObject d) {
        content.removeAllViews();
        // The section map is cleared together with the views so that section keys from an earlier
        // render do not point at views that were just removed.
        sectionViews.clear();

        addReceiptSettingsButton(content);
        addLogoutButton(content);

        // Each tile's key must match a key passed to markSection below; the emergency tile uses
        // "more", the key of the combined emergency, ambulance, blood and billing card.
        List<ModeTile> tiles = new ArrayList<>();
        tiles.add(new ModeTile("\uD83E\uDDD1\u200D\u2695\uFE0F", Lang.t(this, "hospital_patients"), () -> showSection("patients")));
        tiles.add(new ModeTile("\uD83D\uDC68\u200D\u2695\uFE0F", Lang.t(this, "hospital_doctors"), () -> showSection("doctors")));
        tiles.add(new ModeTile("\uD83D\uDCC5", Lang.t(this, "hospital_appointments"), () -> showSection("appointments")));
        tiles.add(new ModeTile("\uD83E\uDE7A", Lang.t(this, "hospital_opd"), () -> showSection("opd")));
        tiles.add(new ModeTile("\uD83D\uDECF\uFE0F", Lang.t(this, "hospital_beds"), () -> showSection("beds")));
        tiles.add(new ModeTile("\uD83D\uDCCB", Lang.t(this, "hospital_admissions"), () -> showSection("admissions")));
        tiles.add(new ModeTile("\uD83D\uDD2C", Lang.t(this, "hospital_lab"), () -> showSection("lab")));
        tiles.add(new ModeTile("\uD83D\uDEA8", Lang.t(this, "hospital_emergency"), () -> showSection("more")));
        tiles.add(receiptVerifyTile());
        tiles.addAll(v351HubTiles());
        addModeTiles(content, tiles.toArray(new ModeTile[0]));

        // The stats card is skipped entirely when the response has no dashboard object; missing
        // fields inside it default to 0.
        JSONObject db = d.optJSONObject("dashboard");
        if (db != null) {
            LinearLayout stats = Ui.card(this);
            stats.addView(Ui.tv(this, "\uD83C\uDFE5 " + Lang.t(this, "hospital_dashboard"), 15, Ui.INK, true));
            stats.addView(Ui.tv(this, Lang.t(this, "hospital_patients") + ": " + db.optInt("total_patients", 0)
                            + " · " + Lang.t(this, "hospital_doctors") + ": " + db.optInt("total_doctors", 0)
                            + " (" + Lang.t(this, "hospital_appointments") + " " + db.optInt("today_appointments", 0) + ")",
                    14, Ui.INK, false));
            // Occupancy is a double joined into the text, so bed_occupancy_pct 70 shows as
            // "70.0%", and 3 available of 10 beds shows as "3/10".
            stats.addView(Ui.tv(this, Lang.t(this, "hospital_beds") + ": " + db.optInt("available_beds", 0) + "/" + db.optInt("total_beds", 0)
                            + " · " + Lang.t(this, "hospital_occupancy") + ": " + db.optDouble("bed_occupancy_pct", 0) + "%"
                            + " · " + Lang.t(this, "hospital_emergency") + ": " + db.optInt("emergency_active", 0),
                    14, Ui.INK, false));
            stats.addView(Ui.tv(this, Lang.t(this, "hospital_billing") + " — "
                    + Ui.money(db.optDouble("today_revenue", 0)), 14, Ui.INK, false));
            content.addView(stats);
            content.addView(Ui.spacer(this, 10));
        }

        // The doctors section comes before appointments, OPD and admissions, whose spinners are
        // built from the doctor lists that addDoctorsCard fills; likewise beds comes before
        // admissions for the bed lists.
        markSection(content, "patients", () -> addPatientCard());
        markSection(content, "doctors", () -> addDoctorsCard(d.optJSONArray("doctors")));
        markSection(content, "appointments", () -> addAppointmentCard(d.optJSONArray("appointments")));
        markSection(content, "opd", () -> addOpdCard());
        markSection(content, "beds", () -> addBedsCard(d.optJSONArray("wards"), d.optJSONArray("beds")));
        markSection(content, "admissions", () -> addAdmissionsCard());
        markSection(content, "lab", () -> addLabCard(d.optJSONArray("lab_tests"), d.optJSONArray("lab_bookings")));
        markSection(content, "more", () -> addMoreCard(d.optJSONArray("emergency"), d.optJSONArray("ambulances"),
                d.optJSONObject("blood_stock"), d.optJSONObject("billing")));

        // Shows whichever section openSection names after all sections have been registered.
        showSection(openSection);
    }

    // ================== Patients ==================
    private void addPatientCard() {
        // Holds two independent forms, a patient search and a new-patient form.
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "hospital_patients"), 15, Ui.INK, true));

        LinearLayout searchRow = Ui.row(this);
        EditText search = Ui.et(this, Lang.t(this, "hospital_patient_search"));
        search.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        searchRow.addView(search);
        Button sBtn = Ui.btn(this, Lang.t(this, "hospital_patient_search"), true);
        sBtn.setOnClickListener(v -> {
            String q = search.getText().toString().trim();
            // An empty or blank query sends nothing.
            if (q.isEmpty()) return;
            showProgress(Lang.t(this, "loading"));
            ApiClient.getWithCode(this, "hospital.php?action=patients_search&q=" + enc(q),
                    (code, json, err, ms) -> {
                        hideProgress();
                        if (code == 200 && json != null) {
                            JSONArray a = json.optJSONArray("patients");
                            StringBuilder sb = new StringBuilder();
                            if (a != null) for (int j = 0; j < a.length(); j++) {
                                JSONObject p = a.optJSONObject(j);
                                if (p != null) sb.append(p.optString("uhid", "")).append(" · ")
                                        .append(p.optString("name", "")).append(" · ")
                                        .append(p.optString("mobile", "")).append("\n");
                            }
                            // Each match becomes one line "uhid · name · mobile"; with no matches
                            // the toast shows the search label text instead of an empty toast.
                            toast(sb.length() == 0 ? Lang.t(this, "hospital_patient_search") : sb.toString());
                        } else toast(err == null ? "" : err);
                    });
        });
        searchRow.addView(sBtn);
        c.addView(searchRow);

        EditText name = Ui.et(this, Lang.t(this, "hospital_patient_add"));
        c.addView(name);
        EditText age = Ui.etNum(this, Lang.t(this, "ax_fc09c57c"));
        c.addView(age);
        EditText mobile = Ui.et(this, Lang.t(this, "ax_69de6b47"));
        c.addView(mobile);
        Button btn = Ui.btn(this, Lang.t(this, "hospital_patient_add"), true);
        // Only the name is required; age and mobile are sent as trimmed strings, possibly empty,
        // and age is not converted to a number here.
        btn.setOnClickListener(v -> {
            String n = name.getText().toString().trim();
            if (n.isEmpty()) return;
            showProgress(Lang.t(this, "loading"));
            JSONObject body = new JSONObject();
            try { body.put("name", n); body.put("age", age.getText().toString().trim());
                body.put("mobile", mobile.getText().toString().trim()); } catch (Exception ignore) {}
            ApiClient.postWithCode(this, "hospital.php?action=patient_add", body,
                    (code, json, err, ms) -> {
                        hideProgress();
                        if (code == 200 && json != null) {
                            JSONObject pt = json.optJSONObject("patient");
                            toast(Lang.t(this, "hospital_patient_add") + " — " + (pt != null ? pt.optString("uhid", "") : ""));
                            // The new patient's uhid is shown before the reload rebuilds the cards
                            // and clears this form.
                            loadDashboard();
                        } else toast(err == null ? "" : err);
                    });
        });
        c.addView(btn);
        content.addView(c);
        content.addView(Ui.spacer(this, 10));
    }

    // ================== Doctors ==================
    private void addDoctorsCard(JSONArray doctors) {
        // Lists doctors and refills the shared doctor lists that the spinners in later cards read.
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "hospital_doctors"), 15, Ui.INK, true));
        // Both lists are cleared together so they stay index-aligned after a reload.
        doctorIds.clear();
        doctorNames.clear();
        if (doctors != null) for (int i = 0; i < doctors.length(); i++) {
            JSONObject d = doctors.optJSONObject(i);
            if (d == null) continue;
            // Entries that are not JSON objects are skipped before adding to either list, so ids
            // and names never shift against each other.
            doctorIds.add(d.optInt("id", 0));
            doctorNames.add(d.optString("name", "") + " — " + d.optString("specialization", ""));
            // A doctor with no is_available field defaults to 1 and is shown as available.
            c.addView(Ui.tv(this, d.optString("name", "") + " · " + d.optString("specialization", "")
                            + " · " + Lang.t(this, "hospital_visit_fee") + " "
                            + Ui.money(d.optDouble("visit_fee", 0))
                            + (d.optInt("is_available", 1) == 1 ? " ✅" : " ⛔"),
                    14, Ui.INK, false));
        }
        // With no doctors the card shows only the muted label.
        if (doctorIds.isEmpty()) c.addView(Ui.tv(this, Lang.t(this, "hospital_doctors"), 14, Ui.MUTED, false));
        content.addView(c);
        content.addView(Ui.spacer(this, 10));
    }

    // ================== Appointments ==================
    private void addAppointmentCard(JSONArray appts) {
        // Shows today's appointments and a booking form for today's date.
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "hospital_appointments") + " — " + today, 15, Ui.INK, true));
        if (appts != null) for (int i = 0; i < appts.length(); i++) {
            JSONObject a = appts.optJSONObject(i);
            if (a == null) continue;
            c.addView(Ui.tv(this, "#" + a.optInt("serial_no", 0) + " " + a.optString("token_no", "")
                            + " · " + a.optString("patient_name", "") + " · " + a.optString("doctor_name", "")
                            + " · " + a.optString("appt_time", "") + " · " + a.optString("status", ""),
                    14, Ui.INK, false));
        }
        EditText patId = Ui.etNum(this, Lang.t(this, "ax_f2db3947"));
        c.addView(patId);
        Spinner doc = new Spinner(this);
        // The spinner is built from doctorNames as they are when this card is built; with no
        // doctors it holds one placeholder entry, which has no matching id.
        doc.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                doctorNames.isEmpty() ? new String[]{Lang.t(this, "hospital_doctors")} : doctorNames.toArray(new String[0])));
        c.addView(doc);
        EditText time = Ui.et(this, Lang.t(this, "ax_5a2d7104"));
        c.addView(time);
        Button btn = Ui.btn(this, Lang.t(this, "hospital_appointment_book"), true);
        btn.setOnClickListener(v -> {
            // This guard keeps the placeholder from being used: with doctorIds empty,
            // doctorIds.get(0) would throw.
            if (doctorIds.isEmpty()) { toast(Lang.t(this, "hospital_doctors")); return; }
            showProgress(Lang.t(this, "loading"));
            JSONObject body = new JSONObject();
            try { body.put("patient_id", patId.getText().toString().trim());
                // Position maps straight to an id; with doctors id 7 and id 9 listed in that
                // order, picking the second entry sends doctor_id 9.
                body.put("doctor_id", doctorIds.get(doc.getSelectedItemPosition()));
                body.put("appt_date", today);
                body.put("appt_time", time.getText().toString().trim()); } catch (Exception ignore) {}
            ApiClient.postWithCode(this, "hospital.php?action=appointment_book", body,
                    (code, json, err, ms) -> {
                        hideProgress();
                        if (code == 200 && json != null) {
                            JSONObject a = json.optJSONObject("appointment");
                            // Serial and token are read from the returned appointment; if it is
                            // absent both parts are empty and the toast shows only the label and
                            // separator.
                            toast(Lang.t(this, "hospital_serial") + " " + (a == null ? "" : a.optInt("serial_no", 0))
                                    + " · " + (a != null ? a.optString("token_no", "") : ""));
                            loadDashboard();
                        } else toast(err == null ? "" : err);
                    });
        });
        c.addView(btn);
        content.addView(c);
        content.addView(Ui.spacer(this, 10));
    }

    // ================== OPD + Prescription ==================
    private void addOpdCard() {
        // One patient id and doctor choice are shared by the OPD visit button and the prescription
        // button in this card.
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "hospital_opd") + " + " + Lang.t(this, "hospital_prescription"), 15, Ui.INK, true));
        EditText patId = Ui.etNum(this, Lang.t(this, "ax_f2db3947"));
        c.addView(patId);
        Spinner doc = new Spinner(this);
        doc.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                doctorNames.isEmpty() ? new String[]{Lang.t(this, "hospital_doctors")} : doctorNames.toArray(new String[0])));
        c.addView(doc);
        EditText bp = Ui.et(this, "BP (120/80)");
        c.addView(bp);
        EditText symp = Ui.et(this, Lang.t(this, "ax_ce8ab20d"));
        c.addView(symp);
        EditText diag = Ui.et(this, Lang.t(this, "ax_d4c1db45"));
        c.addView(diag);
        Button visit = Ui.btn(this, Lang.t(this, "hospital_opd"), true);
        // Sends vitals, symptoms and diagnosis as trimmed text; the doctor comes from the shared
        // lists, guarded as in the appointment card.
        visit.setOnClickListener(v -> {
            if (doctorIds.isEmpty()) { toast(Lang.t(this, "hospital_doctors")); return; }
            showProgress(Lang.t(this, "loading"));
            JSONObject body = new JSONObject();
            try { body.put("patient_id", patId.getText().toString().trim());
                body.put("doctor_id", doctorIds.get(doc.getSelectedItemPosition()));
                body.put("bp", bp.getText().toString().trim());
                body.put("symptoms", symp.getText().toString().trim());
                body.put("diagnosis", diag.getText().toString().trim()); } catch (Exception ignore) {}
            ApiClient.postWithCode(this, "hospital.php?action=opd_add", body,
                    (code, json, err, ms) -> {
                        hideProgress();
                        // Success is judged by status 200 alone; the response body is not read.
                        if (code == 200) { toast(Lang.t(this, "hospital_opd")); loadDashboard(); }
                        else toast(err == null ? "" : err);
                    });
        });
        c.addView(visit);

        // Prescription (simple)
        EditText medName = Ui.et(this, Lang.t(this, "ax_65782132"));
        c.addView(medName);
        EditText dosage = Ui.et(this, Lang.t(this, "ax_c9d3ab04"));
        c.addView(dosage);
        Button presBtn = Ui.btn(this, Lang.t(this, "hospital_prescription"), true);
        // A prescription needs a doctor and a medicine name; dosage may be empty.
        presBtn.setOnClickListener(v -> {
            if (doctorIds.isEmpty()) { toast(Lang.t(this, "hospital_doctors")); return; }
            String mv = medName.getText().toString().trim();
            if (mv.isEmpty()) return;
            showProgress(Lang.t(this, "loading"));
            JSONObject body = new JSONObject();
            try { body.put("patient_id", patId.getText().toString().trim());
                body.put("doctor_id", doctorIds.get(doc.getSelectedItemPosition()));
                // The server receives an items array, but this form always sends exactly one
                // medicine.
                JSONArray items = new JSONArray();
                JSONObject it = new JSONObject();
                it.put("medicine_name", mv);
                it.put("dosage", dosage.getText().toString().trim());
                items.put(it);
                body.put("items", items); } catch (Exception ignore) {}
            ApiClient.postWithCode(this, "hospital.php?action=prescription_add", body,
                    (code, json, err, ms) -> {
                        hideProgress();
                        // Unlike the other actions this one does not reload the dashboard, so the
                        // typed patient id and doctor stay in place for another entry.
                        if (code == 200) toast(Lang.t(this, "hospital_prescription"));
                        else toast(err == null ? "" : err);
                    });
        });
        c.addView(presBtn);
        content.addView(c);
        content.addView(Ui.spacer(this, 10));
    }

    // ================== Beds ==================
    private void addBedsCard(JSONArray wards, JSONArray beds) {
        // Lists wards and refills the shared bed lists used by the admissions card.
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "hospital_beds") + " / " + Lang.t(this, "hospital_wards"), 15, Ui.INK, true));
        // Cleared even when the response has no beds, so a reload never keeps stale bed ids.
        bedIds.clear();
        bedNames.clear();
        if (wards != null) for (int i = 0; i < wards.length(); i++) {
            JSONObject w = wards.optJSONObject(i);
            if (w == null) continue;
            c.addView(Ui.tv(this, w.optString("name", "") + " · " + Lang.t(this, "hospital_bed_charge")
                            + " " + Ui.money(w.optDouble("bed_charge", 0)) + " · "
                            + Lang.t(this, "hospital_beds") + " " + w.optInt("beds_total", 0)
                            + " (" + Lang.t(this, "hospital_occupancy") + " " + w.optInt("beds_occupied", 0) + ")",
                    14, Ui.INK, false));
        }
        if (beds != null) for (int i = 0; i < beds.length(); i++) {
            JSONObject b = beds.optJSONObject(i);
            if (b == null) continue;
            // Only beds with status exactly "available" become admission choices; occupied or
            // other beds are counted only through the ward lines.
            if ("available".equals(b.optString("status", ""))) {
                bedIds.add(b.optInt("id", 0));
                bedNames.add(b.optString("ward_name", "") + " — " + b.optString("bed_no", ""));
            }
        }
        // Ward creation is shown to owners only; the ward type is always "general" and the charge
        // is sent as trimmed text.
        if (isOwner) {
            EditText wname = Ui.et(this, Lang.t(this, "ax_59ee5e0d"));
            c.addView(wname);
            EditText charge = Ui.etNum(this, Lang.t(this, "hospital_bed_charge"));
            c.addView(charge);
            Button wb = Ui.btn(this, Lang.t(this, "hospital_wards"), true);
            wb.setOnClickListener(v -> {
                String n = wname.getText().toString().trim();
                if (n.isEmpty()) return;
                showProgress(Lang.t(this, "loading"));
                JSONObject body = new JSONObject();
                try { body.put("name", n); body.put("ward_type", "general");
                    body.put("bed_charge", charge.getText().toString().trim()); } catch (Exception ignore) {}
                ApiClient.postWithCode(this, "hospital.php?action=ward_add", body,
                        (code, json, err, ms) -> {
                            hideProgress();
                            if (code == 200) { toast(Lang.t(this, "hospital_wards")); loadDashboard(); }
                            else toast(err == null ? "" : err);
                        });
            });
            c.addView(wb);
        }
        content.addView(c);
        content.addView(Ui.spacer(this, 10));
    }

    // ================== Admissions ==================
    private void addAdmissionsCard() {
        // Admits a patient to an available bed under a chosen doctor.
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "hospital_admissions"), 15, Ui.INK, true));
        EditText patId = Ui.etNum(this, Lang.t(this, "ax_f2db3947"));
        c.addView(patId);
        Spinner doc = new Spinner(this);
        doc.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                doctorNames.isEmpty() ? new String[]{Lang.t(this, "hospital_doctors")} : doctorNames.toArray(new String[0])));
        c.addView(doc);
        Spinner bed = new Spinner(this);
        bed.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                bedNames.isEmpty() ? new String[]{Lang.t(this, "hospital_beds")} : bedNames.toArray(new String[0])));
        c.addView(bed);
        Button btn = Ui.btn(this, Lang.t(this, "hospital_admit"), true);
        btn.setOnClickListener(v -> {
            // Both lists must be non-empty because each spinner may be showing only its
            // placeholder; either failure shows the beds label.
            if (doctorIds.isEmpty() || bedIds.isEmpty()) { toast(Lang.t(this, "hospital_beds")); return; }
            showProgress(Lang.t(this, "loading"));
            JSONObject body = new JSONObject();
            try { body.put("patient_id", patId.getText().toString().trim());
                body.put("doctor_id", doctorIds.get(doc.getSelectedItemPosition()));
                // The bed position indexes bedIds, which holds only the beds marked available at
                // the last load.
                body.put("bed_id", bedIds.get(bed.getSelectedItemPosition())); } catch (Exception ignore) {}
            ApiClient.postWithCode(this, "hospital.php?action=admit", body,
                    (code, json, err, ms) -> {
                        hideProgress();
                        if (code == 200 && json != null) {
                            toast(Lang.t(this, "hospital_admit") + " — " + json.optString("admission_no", ""));
                            loadDashboard();
                        } else toast(err == null ? "" : err);
                    });
        });
        c.addView(btn);
        content.addView(c);
        content.addView(Ui.spacer(this, 10));
    }

    // ================== Lab ==================
    private void addLabCard(JSONArray tests, JSONArray bookings) {
        // Shows lab bookings and a form to book a test for today.
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "hospital_lab"), 15, Ui.INK, true));
        // These lists are local to one build of the card and captured by the click handler, so
        // they reset on every render.
        List<Integer> testIds = new ArrayList<>();
        List<String> testNames = new ArrayList<>();
        if (tests != null) for (int i = 0; i < tests.length(); i++) {
            JSONObject t = tests.optJSONObject(i);
            if (t == null) continue;
            testIds.add(t.optInt("id", 0));
            testNames.add(t.optString("name", "") + " — " + Ui.money(t.optDouble("price", 0)));
        }
        if (bookings != null) for (int i = 0; i < bookings.length(); i++) {
            JSONObject b = bookings.optJSONObject(i);
            if (b == null) continue;
            // is_abnormal 1 adds a warning marker, and the result is appended only when it is
            // non-empty.
            c.addView(Ui.tv(this, b.optString("test_name", "") + " · " + b.optString("patient_name", "")
                            + " · " + b.optString("status", "")
                            + (b.optInt("is_abnormal", 0) == 1 ? " ⚠️" : "")
                            + (b.optString("result", "").isEmpty() ? "" : " · " + b.optString("result", "")),
                    14, Ui.INK, false));
        }
        EditText patId = Ui.etNum(this, Lang.t(this, "ax_f2db3947"));
        c.addView(patId);
        Spinner sp = new Spinner(this);
        sp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                testNames.isEmpty() ? new String[]{Lang.t(this, "hospital_lab")} : testNames.toArray(new String[0])));
        c.addView(sp);
        Button btn = Ui.btn(this, Lang.t(this, "hospital_lab_book"), true);
        btn.setOnClickListener(v -> {
            // Guards against the placeholder entry shown when no tests were returned.
            if (testIds.isEmpty()) { toast(Lang.t(this, "hospital_lab")); return; }
            showProgress(Lang.t(this, "loading"));
            JSONObject body = new JSONObject();
            try { body.put("patient_id", patId.getText().toString().trim());
                body.put("test_id", testIds.get(sp.getSelectedItemPosition()));
                body.put("booking_date", today); } catch (Exception ignore) {}
            ApiClient.postWithCode(this, "hospital.php?action=lab_book", body,
                    (code, json, err, ms) -> {
                        hideProgress();
                        if (code == 200) { toast(Lang.t(this, "hospital_lab_book")); loadDashboard(); }
                        else toast(err == null ? "" : err);
                    });
        });
        c.addView(btn);
        content.addView(c);
        content.addView(Ui.spacer(this, 10));
    }

    // ================== Emergency / Ambulance / Blood / Billing ==================
    private void addMoreCard(JSONArray emerg, JSONArray ambs, JSONObject blood, JSONObject billing) {
        // Read-only summary card; unlike the other cards it adds no spacer after itself.
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "hospital_emergency") + " / "
                + Lang.t(this, "hospital_ambulance") + " / "
                + Lang.t(this, "hospital_blood") + " / "
                + Lang.t(this, "hospital_billing"), 15, Ui.INK, true));
        if (emerg != null) for (int i = 0; i < emerg.length(); i++) {
            JSONObject e = emerg.optJSONObject(i);
            if (e == null) continue;
            c.addView(Ui.tv(this, "\uD83D\uDEA8 " + e.optString("patient_name", "") + " · "
                            + e.optString("case_type", "") + " · " + e.optString("severity", ""),
                    14, Ui.INK, false));
        }
        if (ambs != null) for (int i = 0; i < ambs.length(); i++) {
            JSONObject a = ambs.optJSONObject(i);
            if (a == null) continue;
            c.addView(Ui.tv(this, "\uD83D\uDE91 " + a.optString("vehicle_no", "") + " · "
                            + a.optString("driver_name", "") + " · "
                            + (a.optInt("is_available", 1) == 1 ? "✅" : "⛔"),
                    14, Ui.INK, false));
        }
        if (blood != null) {
            StringBuilder bs = new StringBuilder("\uD83E\uDE78 ").append(Lang.t(this, "hospital_blood")).append(": ");
            // Every key of blood_stock is listed with its integer value in the iterator's order,
            // so {"A+": 4} adds "A+ 4 · "; a trailing separator is left after the last group.
            Iterator<String> keys = blood.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                bs.append(k).append(" ").append(blood.optInt(k, 0)).append(" · ");
            }
            c.addView(Ui.tv(this, bs.toString(), 14, Ui.INK, false));
        }
        // Total, paid and due each default to 0 when missing.
        if (billing != null) {
            c.addView(Ui.tv(this, Lang.t(this, "hospital_billing") + " — "
                            + Ui.money(billing.optDouble("total", 0)) + " · "
                            + Ui.money(billing.optDouble("paid", 0)) + " · "
                            + Ui.money(billing.optDouble("due", 0)),
                    14, Ui.INK, false));
        }
        content.addView(c);
    }
}
