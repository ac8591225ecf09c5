/*
 * Shows one employee's money ledger for a single day and lets staff record expenses and deposits
 * against it, while the owner can also pick any employee, add or delete staff, allocate stock,
 * manage deposit methods and run a day's sales report. Everything hangs off loadLedger: it fetches
 * the ledger for the current date (plus user_id when the owner has picked someone) and hands the
 * JSON to renderLedger, which rebuilds the whole content container from scratch. Forms and panels
 * write through postForm, which reloads the ledger on success, so every save ends in a full
 * rebuild. The selected employee, the date and the parallel id/name lists are shared fields that
 * survive these rebuilds, which is how the picker, forms and spinners stay aligned with what was
 * last fetched.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Date-based employee ledger: pick an employee (owner) + a date, read
 * opening / sales / total payable / expenses / deposits / closing, enter
 * expenses and deposits via forms; the owner can also add staff, allocate
 * stock, manage deposit methods and run a sales report.
 *
 * Derived figures are computed locally via
 * {@link DistributionLedger#compute(double, double, double, double)}.
 *
 * Module panels are opened through {@link #showSection(String)}. A regular
 * employee never sees the employee picker or the owner-only panels.
 */
public class DistributionActivity extends BaseActivity {

    /**
     * Read once in onCreate; it gates the user_id query parameter, the employee picker and every
     * owner-only tile and panel.
     */
    private boolean isOwner;
    /**
     * Zero means no employee has been chosen yet, so requests omit user_id and renderLedger later
     * falls back to the server's user_id or the first employee.
     */
    private int selectedUserId = 0;
    /**
     * The day being viewed, always as yyyy-MM-dd; it is used for the ledger query, the expense and
     * deposit dates and both ends of the report range.
     */
    private String date;
    /**
     * Parallel to empNames: index i of the spinner maps to empIds.get(i), so both lists are
     * cleared and refilled together.
     */
    private final List<Integer> empIds = new ArrayList<>();
    private final List<String> empNames = new ArrayList<>();
    /**
     * Filled by loadMethods; the deposit spinner's adapter is built from this same list, so
     * spinner positions index straight into it, and the methods card reads it as its list of
     * existing methods.
     */
    private final List<String> methodNames = new ArrayList<>();
    /**
     * productIds, productNames and productVariants are filled in lockstep by loadProducts, one
     * entry per stock-tracked product, so a product spinner position selects the same index in all
     * three.
     */
    private final List<Integer> productIds = new ArrayList<>();
    private final List<String> productNames = new ArrayList<>();
    private final List<JSONArray> productVariants = new ArrayList<>();
    /**
     * Aligned with the variant spinner's labels; index 0 is always the no-variant entry with id 0.
     */
    private final List<Integer> variantIds = new ArrayList<>();
    private Spinner empSpinner;
    private LinearLayout content;
    /**
     * Set while a products request is in flight so a second allocate panel built meanwhile does
     * not start another fetch.
     */
    private boolean loadingProducts = false;
    /** The product spinner of the most recently built allocate panel; the products response fills it. */
    private Spinner productSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The date is formatted with Locale.US so the digits stay ASCII in the query string
        // whatever the device language is.
        scaffold("📦 " + Lang.t(this, "distribution_title"), true, false);
        addDistPinBar();

        isOwner = Prefs.isOwner(this);
        date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // All ledger views go into this child container, so a reload can clear and rebuild it
        // without touching the rest of the body.
        body.addView(content);

        loadLedger();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The child-count guard skips the onResume that directly follows onCreate, whose request
        // may still be pending with content empty; on coming back from another screen the ledger
        // is refetched so changes made there appear.
        if (content != null && content.getChildCount() > 0) loadLedger();
    }

    /** Reload the selected-employee ledger for the current date. */
    private void loadLedger() {
        // Offline, the screen is replaced by a message and no request is made; the previous ledger
        // is not kept.
        if (!ApiClient.isOnline(this)) {
            content.removeAllViews();
            content.addView(Ui.tv(this, Lang.t(this, "internet_needed"), 15, Ui.RED, false));
            return;
        }
        showProgress(Lang.t(this, "loading"));
        String path = "employee_ledger.php?date=" + date;
        // A regular employee never sends user_id, so the server decides whose ledger it returns.
        if (isOwner && selectedUserId > 0) path += "&user_id=" + selectedUserId;
        ApiClient.getWithCode(this, path, (code, resp, err, sess) -> {
            hideProgress();
            // Anything other than a 200 with a body clears the screen and shows the error text, or
            // an empty line when no error text came back.
            if (code == 200 && resp != null) renderLedger(resp);
            else {
                content.removeAllViews();
                if (code == 400 || code == 403) {
                    content.addView(Ui.tv(this, err != null ? err : "", 15, Ui.RED, false));
                } else {
                    content.addView(Ui.tv(this, err != null ? err : "", 15, Ui.RED, false));
                }
            }
        });
    }

    private void renderLedger(JSONObject d) {
        // Clearing both the views and the registered sections first means each render starts
        // empty, so repeated reloads never stack duplicate panels.
        content.removeAllViews();
        sectionViews.clear();
        addReceiptSettingsButton(content);
        addLogoutButton(content);

        // Quick-access hub tiles.
        java.util.List<ModeTile> moduleTiles = new java.util.ArrayList<>();
        moduleTiles.add(new ModeTile("🛒", Lang.t(this, "sell"),
                () -> startActivity(new android.content.Intent(this, PosActivity.class))));
        moduleTiles.add(new ModeTile("↩️", Lang.t(this, "dist_returns"),
                () -> {
                    Intent i = new Intent(this, SalesActivity.class);
                    i.putExtra("sales_dist_only", true);
                    startActivity(i);
                }));
        moduleTiles.add(new ModeTile("📦", Lang.t(this, "distribution_title"),
                () -> showHub()));
        moduleTiles.add(new ModeTile("🏷️", Lang.t(this, "products"),
                () -> startActivity(new Intent(this, ProductsActivity.class))));
        moduleTiles.add(new ModeTile("👥", Lang.t(this, "customer_list"),
                () -> startActivity(new Intent(this, CustomersActivity.class))));
        moduleTiles.add(new ModeTile("🧾", Lang.t(this, "sales_ledger"),
            () -> startActivity(new Intent(this, SalesActivity.class))));
        moduleTiles.add(new ModeTile("📊", Lang.t(this, "reports"),
            () -> startActivity(new Intent(this, ReportsActivity.class))));
        moduleTiles.add(new ModeTile("💸", Lang.t(this, "expenses"),
            () -> startActivity(new Intent(this, ExpensesActivity.class))));
        moduleTiles.add(new ModeTile("💸", Lang.t(this, "distribution_expense"),
            () -> showSection("expense")));
        moduleTiles.add(new ModeTile("💵", Lang.t(this, "distribution_deposit"),
            () -> showSection("deposit")));
        moduleTiles.add(receiptVerifyTile());
        moduleTiles.addAll(v351HubTiles());
        // These four tiles only exist for the owner, and their panels are registered only for the
        // owner further down.
        if (isOwner) {
            moduleTiles.add(new ModeTile("👤", Lang.t(this, "dist_staff_add"),
                    () -> showSection("staff_add")));
            moduleTiles.add(new ModeTile("📦", Lang.t(this, "distribution_allocate"),
                    () -> showSection("allocate")));
            moduleTiles.add(new ModeTile("💳", Lang.t(this, "distribution_methods"),
                    () -> showSection("methods")));
            moduleTiles.add(new ModeTile("📊", Lang.t(this, "distribution_report"),
                    () -> showSection("report")));
        }
        addModeTiles(content, moduleTiles.toArray(new ModeTile[0]));

        // Date navigation
        LinearLayout dr = Ui.row(this);
        EditText dateEt = Ui.et(this, "YYYY-MM-DD");
        dateEt.setText(date);
        dateEt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        dr.addView(dateEt);
        Button go = Ui.btn(this, Lang.t(this, "distribution_date"), true);
        go.setOnClickListener(v -> {
            String t = dateEt.getText().toString().trim();
            // The regex checks the shape only, so something like 2000-99-99 is accepted and sent
            // to the server as is; anything else just shows a toast and keeps the old date.
            if (t.matches("\\d{4}-\\d{2}-\\d{2}")) { date = t; loadLedger(); }
            else toast(Lang.t(this, "distribution_date"));
        });
        dr.addView(go);
        content.addView(dr);
        content.addView(Ui.spacer(this, 10));

        // Employee picker — owner only.
        JSONArray empArr = d.optJSONArray("employees");
        // The picker is rebuilt from scratch on every render from the employees array; for a
        // regular employee it is skipped even if the server sends the array.
        if (isOwner && empArr != null) {
            empIds.clear(); empNames.clear();
            for (int i = 0; i < empArr.length(); i++) {
                JSONObject e = empArr.optJSONObject(i);
                if (e != null) { empIds.add(e.optInt("id", 0)); empNames.add(e.optString("name", "")); }
            }
            if (!empIds.isEmpty()) {
                // The first render picks the server's user_id or, without one, the first employee;
                // after that the owner's own choice is kept across reloads.
                if (selectedUserId <= 0) selectedUserId = d.optInt("user_id", empIds.get(0));
                content.addView(Ui.tv(this, Lang.t(this, "distribution_employee"), 15, Ui.INK, true));
                empSpinner = new Spinner(this); Ui.styleSpinner(this, empSpinner);
                empSpinner.setAdapter(Ui.themedAdapter(this, android.R.layout.simple_spinner_item, empNames));
                int sel = empIds.indexOf(selectedUserId);
                // If selectedUserId is not in the list, the spinner stays on position 0, and its
                // first selection callback sees that id differs and reloads for the first
                // employee.
                if (sel >= 0) empSpinner.setSelection(sel);
                empSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                    @Override public void onItemSelected(AdapterView<?> a, View v, int pos, long id) {
                        int uid = empIds.get(pos);
                        // The spinner fires onItemSelected once on layout with the preselected
                        // position; because that id equals selectedUserId, no reload happens and
                        // there is no reload loop.
                        if (uid != selectedUserId) { selectedUserId = uid; loadLedger(); }
                    }
                    @Override public void onNothingSelected(AdapterView<?> a) { }
                });
                content.addView(empSpinner);
                content.addView(Ui.spacer(this, 10));
            }
        }

        // Title line
        String empName = d.optString("user_name", "");
        // Falls back to the viewed date when the response carries no date field.
        content.addView(Ui.tv(this, "👤 " + empName + " · " + d.optString("date", date), 15, Ui.INK, true));
        content.addView(Ui.spacer(this, 6));

        // Derived ledger
        DistributionLedger.Ledger led = DistributionLedger.compute(
                d.optDouble("opening", 0), d.optDouble("sales", 0),
                d.optDouble("expenses", 0), d.optDouble("deposits", 0));
        LinearLayout ledgerCard = Ui.card(this);
        ledgerCard.addView(kvRow(Lang.t(this, "distribution_opening"), Ui.money(led.opening)));
        ledgerCard.addView(kvRow(Lang.t(this, "distribution_sales"), Ui.money(led.sales)));
        ledgerCard.addView(kvRow(Lang.t(this, "distribution_total_payable"), Ui.money(led.totalPayable)));
        ledgerCard.addView(kvRow(Lang.t(this, "distribution_expense"), Ui.money(led.expenses)));
        ledgerCard.addView(kvRow(Lang.t(this, "distribution_deposit"), Ui.money(led.deposits)));
        ledgerCard.addView(kvRow(Lang.t(this, "distribution_due"), Ui.money(led.closing)));
        content.addView(ledgerCard);
        content.addView(Ui.spacer(this, 10));

        // Operational summary (read-only).
        addSummarySection();

        // Owner-only: delete the currently-selected employee. Simple confirm when
        // they've no history; settle dialog otherwise.
        if (isOwner && selectedUserId > 0) {
            Button delEmp = Ui.btnDanger(this, "🗑️ " + Lang.t(this, "staff_delete_btn"));
            delEmp.setOnClickListener(v -> confirmDeleteEmp());
            content.addView(delEmp);
            content.addView(Ui.spacer(this, 10));
        }

        // Sales list
        JSONArray sl = d.optJSONArray("sales_list");
        content.addView(Ui.tv(this, "🛒 " + Lang.t(this, "distribution_sales"), 15, Ui.INK, true));
        if (sl == null || sl.length() == 0) {
            content.addView(Ui.tv(this, Lang.t(this, "today_collection_cash_sales_empty"), 14, Ui.MUTED, false));
        } else {
            LinearLayout sc = Ui.card(this);
            for (int i = 0; i < sl.length(); i++) {
                JSONObject s = sl.optJSONObject(i);
                if (s == null) continue;
                // Each line reads as the label, memo number and customer name on the left, with
                // the net amount on the right.
                sc.addView(row2(Lang.t(this, "ax_2ac37b8e") + s.optString("memo_no", "") + " · " + s.optString("customer_name", ""),
                        Ui.money(s.optDouble("net", 0))));
            }
            content.addView(sc);
        }
        content.addView(Ui.spacer(this, 10));

        // Expense + deposit lists (read-only)
        addMoneyList(Lang.t(this, "distribution_expense"), d.optJSONArray("expenses_list"), false);
        addMoneyList(Lang.t(this, "distribution_deposit"), d.optJSONArray("deposits_list"), true);

        // Stock
        content.addView(Ui.tv(this, "📦 " + Lang.t(this, "distribution_stock"), 15, Ui.INK, true));
        JSONArray stock = d.optJSONArray("stock");
        if (stock == null || stock.length() == 0) {
            content.addView(Ui.tv(this, Lang.t(this, "distribution_no_stock"), 14, Ui.MUTED, false));
        } else {
            LinearLayout stc = Ui.card(this);
            for (int i = 0; i < stock.length(); i++) {
                JSONObject s = stock.optJSONObject(i);
                if (s == null) continue;
                // Quantities use the number formatter, not the money formatter, as these are stock
                // counts.
                stc.addView(row2(s.optString("name", ""), Ui.num(s.optDouble("qty", 0))));
            }
            content.addView(stc);
        }
        content.addView(Ui.spacer(this, 10));

        // Module open-sections. Registered here so showSection(openSection)
        // reveals the open one once this rebuild completes; the owner-only
        // panels are registered only for the owner.
        markSection(content, "expense",   () -> addExpenseForm());
        markSection(content, "deposit",   () -> addDepositForm());
        if (isOwner) {
            markSection(content, "staff_add", () -> addStaffAddCard());
            markSection(content, "allocate",  () -> addAllocateForm());
            markSection(content, "methods",   () -> { addMethodsCard(); });
            markSection(content, "report",    () -> addReportSection());
        }
        // Called last, once every section has been registered for this rebuild.
        showSection(openSection);
    }

    // ---- Owner: delete employee ----

    /** Fetch the delete summary and show the right confirm dialog. */
    private void confirmDeleteEmp() {
        if (!ApiClient.isOnline(this)) {
            toastLong(Lang.t(this, "internet_needed")); return;
        }
        JSONObject body = new JSONObject();
        // The put calls are wrapped only because JSONObject.put declares a checked exception.
        try { body.put("action", "delete_summary"); body.put("user_id", selectedUserId); } catch (Throwable ignored) {}
        showProgress(Lang.t(this, "loading"));
        ApiClient.postWithCode(this, "staff_action.php", body, (code, resp, err, sess) -> {
            hideProgress();
            if (code == 200 && resp != null) {
                // Without history a plain confirm is shown; with history the settle dialog lists
                // what will be settled and its button asks for settle=1.
                if (!resp.optBoolean("has_history", false)) {
                    new android.app.AlertDialog.Builder(this)
                            .setTitle(Lang.t(this, "staff_delete_btn"))
                            .setMessage(Lang.t(this, "staff_delete_confirm"))
                            .setNegativeButton(Lang.t(this, "cancel"), null)
                            .setPositiveButton(Lang.t(this, "delete"), (di, w) -> doDeleteEmp(false))
                            .show();
                } else {
                    new android.app.AlertDialog.Builder(this)
                            .setTitle(Lang.t(this, "staff_delete_settle_title"))
                            .setMessage(deleteSummaryText(resp))
                            .setNegativeButton(Lang.t(this, "cancel"), null)
                            .setPositiveButton(Lang.t(this, "staff_delete_settle_btn"), (di, w) -> doDeleteEmp(true))
                            .show();
                }
            } else {
                toastLong(err != null ? err : "");
            }
        });
    }

    /** Format the settlement summary for the settle dialog. */
    private String deleteSummaryText(JSONObject r) {
        // A missing counts or money object becomes an empty object, so every line still prints and
        // shows 0.
        JSONObject c = r.optJSONObject("counts"); if (c == null) c = new JSONObject();
        JSONObject m = r.optJSONObject("money");  if (m == null) m = new JSONObject();
        return Lang.t(this, "staff_delete_settle_info") + "\n\n"
                + Lang.t(this, "settle_sales_lbl") + ": " + c.optInt("sales",0) + "\n"
                + Lang.t(this, "settle_refunds_lbl") + ": " + c.optInt("refunds",0) + "\n"
                + Lang.t(this, "settle_expenses_lbl") + ": " + c.optInt("expenses",0) + " (" + Ui.money(m.optDouble("expenses",0)) + ")\n"
                + Lang.t(this, "settle_deposits_lbl") + ": " + c.optInt("deposits",0) + " (" + Ui.money(m.optDouble("deposits",0)) + ")\n"
                + Lang.t(this, "distribution_due") + ": " + Ui.money(m.optDouble("due",0)) + "\n"
                + Lang.t(this, "staff_delete_stock_lbl") + ": " + ((int) r.optDouble("stock_qty",0))
                + " · " + Ui.money(r.optDouble("stock_value",0));
    }

    /** Perform the actual delete, optionally sending settle=1. */
    private void doDeleteEmp(boolean settle) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "delete");
            body.put("user_id", selectedUserId);
            if (settle) body.put("settle", 1);
            showProgress(Lang.t(this, "loading"));
            ApiClient.postWithCode(this, "staff_action.php", body, (code, resp, err, sess) -> {
                hideProgress();
                if (code == 200) {
                    toast(Lang.t(this, settle ? "staff_delete_settled_toast" : "staff_deleted_toast"));
                    // Resetting to 0 makes the next ledger load omit user_id and then select the
                    // server's user_id or the first remaining employee.
                    selectedUserId = 0;
                    showHub();
                    loadLedger();
                } else {
                    toastLong(err != null ? err : "");
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Owner panel that creates a staff account through postForm, so a successful save reloads the
     * ledger.
     */
    private void addStaffAddCard() {
        content.addView(Ui.tv(this, "👤 " + Lang.t(this, "dist_staff_add"), 15, Ui.INK, true));
        LinearLayout c = Ui.card(this);
        EditText nameEt = Ui.et(this, Lang.t(this, "dist_staff_name"));
        c.addView(nameEt);
        EditText mobileEt = Ui.et(this, Lang.t(this, "dist_staff_mobile"));
        c.addView(mobileEt);
        EditText pinEt = Ui.et(this, Lang.t(this, "dist_staff_pin"));
        c.addView(pinEt);
        EditText roleEt = Ui.et(this, Lang.t(this, "dist_staff_role"));
        c.addView(roleEt);
        Button save = Ui.btn(this, Lang.t(this, "dist_staff_add"), true);
        save.setOnClickListener(v -> {
            String name = nameEt.getText().toString().trim();
            String mobile = mobileEt.getText().toString().trim();
            String pin = pinEt.getText().toString().trim();
            // Name and mobile must be non-empty and the PIN at least 6 characters; on failure the
            // toast reuses the PIN label as its hint.
            if (name.isEmpty() || mobile.isEmpty() || pin.length() < 6) {
                toast(Lang.t(this, "dist_staff_pin"));
                return;
            }
            try {
                JSONObject b = new JSONObject();
                b.put("name", name); b.put("mobile", mobile); b.put("pin", pin);
                // The designation may be sent empty.
                b.put("designation", roleEt.getText().toString().trim());
                // New staff always get exactly the sales permission; the form offers no other
                // choice.
                JSONArray perms = new JSONArray(); perms.put("sales");
                b.put("permissions", perms);
                postForm("staff_save.php", b);
            } catch (Throwable ignored) {}
        });
        c.addView(save);
        content.addView(c);
        content.addView(Ui.spacer(this, 10));
    }

    /** Operational summary loaded from employee_summary.php. */
    private void addSummarySection() {
        content.addView(Ui.tv(this, "📊 " + Lang.t(this, "dist_summary"), 15, Ui.INK, true));
        // The slot is added synchronously so the summary lands in its place on the page even
        // though the response arrives after later sections are built.
        LinearLayout slot = new LinearLayout(this);
        slot.setOrientation(LinearLayout.VERTICAL);
        content.addView(slot);
        content.addView(Ui.spacer(this, 10));
        String path = "employee_summary.php";
        // Same rule as the ledger: only the owner with a selected employee sends user_id.
        if (isOwner && selectedUserId > 0) path += "?user_id=" + selectedUserId;
        ApiClient.get(this, path, new ApiClient.Cb() {
            @Override public void onOk(JSONObject r) {
                slot.removeAllViews();
                LinearLayout c = Ui.card(DistributionActivity.this);
                c.addView(kvRow(Lang.t(DistributionActivity.this, "distribution_stock"), Ui.num(r.optDouble("stock_qty", 0))));
                c.addView(kvRow(Lang.t(DistributionActivity.this, "dist_stock_value"), Ui.money(r.optDouble("stock_value", 0))));
                c.addView(kvRow(Lang.t(DistributionActivity.this, "dist_sales_total"), Ui.money(r.optDouble("sales_total", 0))));
                c.addView(kvRow(Lang.t(DistributionActivity.this, "dist_received"), Ui.money(r.optDouble("sales_received", 0))));
                c.addView(kvRow(Lang.t(DistributionActivity.this, "dist_expenses_total"), Ui.money(r.optDouble("expenses", 0))));
                c.addView(kvRow(Lang.t(DistributionActivity.this, "dist_deposits_total"), Ui.money(r.optDouble("deposits", 0))));
                c.addView(kvRow(Lang.t(DistributionActivity.this, "dist_returns_total"),
                        Ui.num(r.optDouble("returns_qty", 0)) + " · " + Ui.money(r.optDouble("returns_value", 0))));
                c.addView(kvRow(Lang.t(DistributionActivity.this, "dist_my_customers"), String.valueOf(r.optInt("customers_mine", 0))));
                c.addView(kvRow(Lang.t(DistributionActivity.this, "dist_due_now"), Ui.money(r.optDouble("due", 0))));
                slot.addView(c);
                addSummaryList(slot, Lang.t(DistributionActivity.this, "dist_expenses_by_head"), r.optJSONArray("expenses_by_head"), "head");
                addSummaryList(slot, Lang.t(DistributionActivity.this, "dist_deposits_by_method"), r.optJSONArray("deposits_by_method"), "method");
            }
            // Errors are ignored, which leaves the slot empty and shows only the header.
            @Override public void onErr(String e) { }
        });
    }

    private void addSummaryList(LinearLayout slot, String title, JSONArray arr, String keyField) {
        // An empty or missing array adds nothing at all, not even its title.
        if (arr == null || arr.length() == 0) return;
        slot.addView(Ui.tv(this, title, 14, Ui.INK, true));
        LinearLayout c = Ui.card(this);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            c.addView(row2(o.optString(keyField, ""), Ui.money(o.optDouble("amount", 0))));
        }
        slot.addView(c);
    }

    /**
     * Unlike addSummaryList, an empty list still shows its title with a dash so both sections
     * always appear.
     */
    private void addMoneyList(String title, JSONArray arr, boolean withMethod) {
        content.addView(Ui.tv(this, title, 15, Ui.INK, true));
        if (arr == null || arr.length() == 0) {
            content.addView(Ui.tv(this, "—", 14, Ui.MUTED, false));
        } else {
            LinearLayout c = Ui.card(this);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String amt = Ui.money(o.optDouble("amount", 0));
                // With a method, an amount of 500 paid by Cash with note x becomes the formatted
                // 500, then Cash, then x joined by middle dots; without a method the Cash part is
                // left out.
                String left = withMethod ? amt + " · " + o.optString("method", "") : amt;
                String note = o.optString("note", "");
                if (!note.isEmpty()) left += " · " + note;
                c.addView(Ui.tv(this, left, 14, Ui.INK, false));
            }
            content.addView(c);
        }
        content.addView(Ui.spacer(this, 10));
    }

    // ---- Expense / deposit entry ----

    private void addExpenseForm() {
        content.addView(Ui.tv(this, "💸 " + Lang.t(this, "distribution_expense"), 15, Ui.INK, true));
        LinearLayout c = Ui.card(this);
        EditText amount = Ui.etNum(this, Lang.t(this, "distribution_amount"));
        c.addView(amount);
        EditText note = Ui.et(this, Lang.t(this, "distribution_note"));
        c.addView(note);
        Button save = Ui.btn(this, Lang.t(this, "distribution_expense"), true);
        save.setOnClickListener(v -> {
            double amt;
            // Text that does not parse shows the amount label as a toast and sends nothing.
            try { amt = Double.parseDouble(amount.getText().toString().trim()); }
            catch (Throwable th) { toast(Lang.t(this, "distribution_amount")); return; }
            // Zero and negative amounts are rejected before anything is sent.
            if (amt <= 0) { toast(Lang.t(this, "distribution_amount")); return; }
            try {
                JSONObject b = new JSONObject();
                b.put("action", "save");
                b.put("amount", amt);
                b.put("note", note.getText().toString().trim());
                b.put("expense_date", date);
                // Only the owner with a selected employee names the user; otherwise the server
                // attributes the expense.
                if (isOwner && selectedUserId > 0) b.put("user_id", selectedUserId);
                postForm("employee_expense.php", b);
            } catch (Throwable ignored) {}
        });
        c.addView(save);
        content.addView(c);
        content.addView(Ui.spacer(this, 10));
    }

    /**
     * Same flow as the expense form plus a method spinner, which is filled only after the form is
     * built, by loadMethods at the end.
     */
    private void addDepositForm() {
        content.addView(Ui.tv(this, "💵 " + Lang.t(this, "distribution_deposit"), 15, Ui.INK, true));
        LinearLayout c = Ui.card(this);
        EditText amount = Ui.etNum(this, Lang.t(this, "distribution_amount"));
        c.addView(amount);
        final Spinner methodSp = new Spinner(this); Ui.styleSpinner(this, methodSp);
        c.addView(methodSp);
        EditText note = Ui.et(this, Lang.t(this, "distribution_note"));
        c.addView(note);
        Button save = Ui.btn(this, Lang.t(this, "distribution_deposit"), true);
        save.setOnClickListener(v -> {
            double amt;
            try { amt = Double.parseDouble(amount.getText().toString().trim()); }
            catch (Throwable th) { toast(Lang.t(this, "distribution_amount")); return; }
            if (amt <= 0) { toast(Lang.t(this, "distribution_amount")); return; }
            // Until methods have loaded, or when the server has none, saving is refused with the
            // methods label as a toast.
            if (methodNames.isEmpty() || methodSp.getSelectedItemPosition() < 0) { toast(Lang.t(this, "distribution_methods")); return; }
            // The spinner's adapter was built from methodNames, so its selected position indexes
            // this list directly.
            String method = methodNames.get(methodSp.getSelectedItemPosition());
            try {
                JSONObject b = new JSONObject();
                b.put("action", "save");
                b.put("amount", amt);
                b.put("method", method);
                b.put("note", note.getText().toString().trim());
                // As with expenses, the deposit is dated with the viewed date.
                b.put("deposit_date", date);
                if (isOwner && selectedUserId > 0) b.put("user_id", selectedUserId);
                postForm("employee_deposit.php", b);
            } catch (Throwable ignored) {}
        });
        c.addView(save);
        content.addView(c);
        content.addView(Ui.spacer(this, 10));
        loadMethods(methodSp, null);
    }

    /**
     * Refills the shared methodNames list; the adapter is set only when at least one method came
     * back, so an empty result leaves the spinner as it was.
     */
    private void loadMethods(Spinner methodSp, Runnable then) {
        ApiClient.get(this, "deposit_methods.php", new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) {
                JSONArray arr = d.optJSONArray("methods");
                // Cleared before parsing, so a response without a methods array empties the list.
                methodNames.clear();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.optJSONObject(i);
                        if (o != null) methodNames.add(o.optString("name", ""));
                    }
                }
                if (methodSp != null && !methodNames.isEmpty()) {
                    methodSp.setAdapter(Ui.themedAdapter(DistributionActivity.this, android.R.layout.simple_spinner_item, methodNames));
                }
                if (then != null) then.run();
            }
            @Override public void onErr(String e) { }
        });
    }

    // ---- Owner: allocate stock ----

    private void addAllocateForm() {
        content.addView(Ui.tv(this, "📦 " + Lang.t(this, "distribution_allocate"), 15, Ui.INK, true));
        LinearLayout c = Ui.card(this);
        final Spinner prodSp = new Spinner(this); Ui.styleSpinner(this, prodSp);
        c.addView(prodSp);
        final Spinner varSp = new Spinner(this); Ui.styleSpinner(this, varSp);
        c.addView(varSp);
        EditText qty = Ui.etNum(this, Lang.t(this, "distribution_amount"));
        c.addView(qty);
        EditText note = Ui.et(this, Lang.t(this, "distribution_note"));
        c.addView(note);
        Button save = Ui.btn(this, Lang.t(this, "distribution_allocate"), true);
        save.setOnClickListener(v -> {
            // Products are loaded asynchronously, so a tap before they arrive is refused.
            if (productIds.isEmpty() || prodSp.getSelectedItemPosition() < 0) { toast(Lang.t(this, "distribution_product")); return; }
            double q;
            try { q = Double.parseDouble(qty.getText().toString().trim()); }
            catch (Throwable th) { toast(Lang.t(this, "distribution_amount")); return; }
            if (q <= 0) { toast(Lang.t(this, "distribution_amount")); return; }
            // Valid because prodSp's adapter is built from productNames, which lines up index by
            // index with productIds.
            int pid = productIds.get(prodSp.getSelectedItemPosition());
            // If the variant spinner has no valid selection, 0 is sent, which matches the
            // no-variant entry.
            int vid = (varSp.getSelectedItemPosition() >= 0
                    && varSp.getSelectedItemPosition() < variantIds.size())
                    ? variantIds.get(varSp.getSelectedItemPosition()) : 0;
            try {
                JSONObject b = new JSONObject();
                b.put("action", "allocate");
                // Always sent, since this panel is registered only for the owner.
                b.put("user_id", selectedUserId);
                b.put("product_id", pid);
                b.put("variant_id", vid);
                b.put("qty", q);
                b.put("note", note.getText().toString().trim());
                postForm("employee_stock.php", b);
            } catch (Throwable ignored) {}
        });
        c.addView(save);
        content.addView(c);
        content.addView(Ui.spacer(this, 10));
        // Attached after the save button is wired; selecting a product rebuilds the variant list
        // for it.
        prodSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> a, View v, int pos, long id) {
                refreshVariantSpinner(prodSp, varSp);
            }
            @Override public void onNothingSelected(AdapterView<?> a) { }
        });
        loadProducts(prodSp);
    }

    /**
     * Rebuilds variantIds and the variant labels together so spinner position i maps to
     * variantIds.get(i).
     */
    private void refreshVariantSpinner(Spinner prodSp, Spinner varSp) {
        variantIds.clear();
        List<String> labels = new ArrayList<>();
        variantIds.add(0);
        labels.add(Lang.t(this, "dist_no_variant"));
        int pos = prodSp.getSelectedItemPosition();
        if (pos >= 0 && pos < productVariants.size()) {
            JSONArray vars = productVariants.get(pos);
            if (vars != null) {
                for (int i = 0; i < vars.length(); i++) {
                    JSONObject v = vars.optJSONObject(i);
                    // Skips inactive variants and variants whose stock is null, which keeps only
                    // stock-tracked ones.
                    if (v == null || v.optInt("active", 0) != 1 || v.isNull("stock")) continue;
                    variantIds.add(v.optInt("id", 0));
                    labels.add(v.optString("name", "") + " (" + Ui.num(v.optDouble("stock", 0)) + ")");
                }
            }
        }
        varSp.setAdapter(Ui.themedAdapter(this, android.R.layout.simple_spinner_item, labels));
        // Preselects the first real variant when one exists; for a product with two usable
        // variants, variantIds is [0, first, second] and position 1 is chosen.
        if (labels.size() > 1) varSp.setSelection(1);
    }

    /**
     * Fetches only the first page of products, so the spinner offers only what that page returns.
     */
    private void loadProducts(Spinner prodSp) {
        productSpinner = prodSp;
        if (loadingProducts) return; // avoid overlapping fetches
        loadingProducts = true;
        ApiClient.get(this, "products.php?page=1", new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) {
                loadingProducts = false;
                JSONArray items = d.optJSONArray("items");
                productIds.clear(); productNames.clear(); productVariants.clear();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject p = items.optJSONObject(i);
                        if (p == null) continue;
                        // Products with null stock are left out of all three lists, so indexes
                        // stay aligned with the spinner.
                        if (p.isNull("stock")) continue; // only stock-tracked products
                        productIds.add(p.optInt("id", 0));
                        productNames.add(p.optString("name", "") + " (" + Ui.num(p.optDouble("stock", 0)) + ")");
                        // The variants array is stored as is, possibly null, and read later by
                        // refreshVariantSpinner.
                        productVariants.add(p.optJSONArray("variants"));
                    }
                }
                if (productSpinner != null && !productNames.isEmpty()) {
                    productSpinner.setAdapter(Ui.themedAdapter(DistributionActivity.this, android.R.layout.simple_spinner_item, productNames));
                }
            }
            // The flag is cleared on both outcomes so a later panel can fetch again.
            @Override public void onErr(String e) { loadingProducts = false; }
        });
    }

    // ---- Owner: deposit methods management ----

    private void addMethodsCard() {
        content.addView(Ui.tv(this, "🏦 " + Lang.t(this, "distribution_methods"), 15, Ui.INK, true));
        LinearLayout c = Ui.card(this);
        EditText nameEt = Ui.et(this, Lang.t(this, "distribution_method"));
        c.addView(nameEt);
        Button add = Ui.btn(this, Lang.t(this, "distribution_method_add"), true);
        add.setOnClickListener(v -> {
            String n = nameEt.getText().toString().trim();
            if (n.isEmpty()) { toast(Lang.t(this, "distribution_method")); return; }
            try {
                JSONObject b = new JSONObject();
                b.put("action", "add");
                b.put("name", n);
                postForm("deposit_methods.php", b);
            } catch (Throwable ignored) {}
        });
        c.addView(add);
        content.addView(c);
        content.addView(Ui.spacer(this, 10));
        loadMethods(null, () -> addMethodRows(c));
    }

    private void addMethodRows(LinearLayout c) {
        // List existing methods with a delete by name (delete needs the id;
        // we look up the name then delete the matching id).
        ArrayList<String> existing = new ArrayList<>(methodNames);
        for (String m : existing) {
            LinearLayout r = Ui.row(this);
            TextView tv = Ui.tv(this, m, 15, Ui.INK, false);
            tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            r.addView(tv);
            Button del = Ui.btn(this, "✕", false);
            del.setOnClickListener(v -> {
                try {
                    JSONObject l = new JSONObject(); l.put("action", "delete");
                    // Re-fetch methods to map name -> id then delete.
                    ApiClient.get(this, "deposit_methods.php", new ApiClient.Cb() {
                        @Override public void onOk(JSONObject d) {
                            JSONArray arr = d.optJSONArray("methods");
                            if (arr == null) return;
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject o = arr.optJSONObject(i);
                                if (o == null) continue;
                                if (m.equals(o.optString("name", ""))) {
                                    try {
                                        JSONObject dd = new JSONObject();
                                        dd.put("action", "delete");
                                        dd.put("id", o.optInt("id", 0));
                                        postForm("deposit_methods.php", dd);
                                    } catch (Throwable ignored) {}
                                    break;
                                }
                            }
                        }
                        @Override public void onErr(String e) { }
                    });
                } catch (Throwable ignored) {}
            });
            r.addView(del);
            c.addView(r);
        }
    }

    // ---- Owner: sales report (employee-wise + item breakdown) ----

    private void addReportSection() {
        content.addView(Ui.tv(this, "📊 " + Lang.t(this, "distribution_report"), 15, Ui.INK, true));
        LinearLayout c = Ui.card(this);
        Button run = Ui.btn(this, Lang.t(this, "distribution_report"), true);
        LinearLayout out = new LinearLayout(this);
        out.setOrientation(LinearLayout.VERTICAL);
        run.setOnClickListener(v -> {
            showProgress(Lang.t(this, "loading"));
            // from and to are both the viewed date, so the report always covers that one day.
            String path = "employee_sales_report.php?from=" + date + "&to=" + date;
            ApiClient.getWithCode(this, path, (code, resp, err, sess) -> {
                hideProgress();
                // Cleared before each result so running the report twice replaces the output
                // rather than appending.
                out.removeAllViews();
                if (code == 200 && resp != null) {
                    JSONArray emps = resp.optJSONArray("employees");
                    // An empty employee list shows a dash and stops.
                    if (emps == null || emps.length() == 0) {
                        out.addView(Ui.tv(this, "—", 14, Ui.MUTED, false));
                        return;
                    }
                    for (int i = 0; i < emps.length(); i++) {
                        JSONObject e = emps.optJSONObject(i);
                        if (e == null) continue;
                        // Employee header with totals.
                        out.addView(Ui.tv(this, "👤 " + e.optString("user_name", "")
                                + " — " + Lang.t(this, "distribution_sold") + " "
                                + Ui.money(e.optDouble("total_sold", 0))
                                + " · " + Lang.t(this, "distribution_received") + " "
                                + Ui.money(e.optDouble("total_received", 0)), 14, Ui.INK, true));
                        JSONArray cs = e.optJSONArray("customers");
                        // An employee without a customers array shows only their header line.
                        if (cs == null) continue;
                        for (int j = 0; j < cs.length(); j++) {
                            JSONObject cobj = cs.optJSONObject(j);
                            if (cobj == null) continue;
                            out.addView(Ui.tv(this, "  🏪 " + cobj.optString("customer_name", "")
                                    + " — " + Ui.money(cobj.optDouble("sold_amount", 0)), 14, Ui.INK, false));
                            out.addView(Ui.tv(this, "  " + Lang.t(this, "distribution_items_sold")
                                    + ": " + itemsText(cobj.optJSONArray("items_sold")), 13, Ui.MUTED, false));
                            out.addView(Ui.tv(this, "  " + Lang.t(this, "distribution_items_returned")
                                    + ": " + itemsText(cobj.optJSONArray("items_returned")), 13, Ui.MUTED, false));
                        }
                    }
                } else {
                    out.addView(Ui.tv(this, err != null ? err : "", 14, Ui.RED, false));
                }
            });
        });
        c.addView(run);
        c.addView(out);
        content.addView(c);
        content.addView(Ui.spacer(this, 10));
    }

    /**
     * Joins items as name × qty separated by commas, for example two entries become A × 2, B × 1;
     * an empty or missing array gives a dash.
     */
    private String itemsText(JSONArray arr) {
        if (arr == null || arr.length() == 0) return "—";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it == null) continue;
            // The separator is added only before the second and later items, so there is no
            // leading comma.
            if (sb.length() > 0) sb.append(", ");
            sb.append(it.optString("name", ""));
            sb.append(" × ");
            sb.append(Ui.num(it.optDouble("qty", 0)));
        }
        return sb.toString();
    }

    // ---- helpers ----

    /** POST a write; on success toast a saved message and reload, otherwise
     * toast the error. */
    private void postForm(String path, JSONObject body) {
        showProgress(Lang.t(this, "loading"));
        ApiClient.postWithCode(this, path, body, (code, resp, err, sess) -> {
            hideProgress();
            // Only the status code is checked; the response body is not read.
            if (code == 200) {
                toast(Lang.t(this, "distribution_saved"));
                loadLedger();
            } else {
                toast(err != null ? err : "");
            }
        });
    }

    /**
     * The left text takes weight 1 so it fills the row and pushes the bold, end-aligned right text
     * to the edge.
     */
    private LinearLayout row2(String left, String right) {
        LinearLayout r = Ui.row(this);
        TextView l = Ui.tv(this, left, 14, Ui.INK, false);
        l.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        r.addView(l);
        TextView rv = Ui.tv(this, right, 14, Ui.INK, true);
        rv.setGravity(Gravity.END);
        r.addView(rv);
        return r;
    }

    /**
     * Same layout as row2, kept as a separate name for the key-value cards.
     */
    private LinearLayout kvRow(String label, String value) { return row2(label, value); }
}
