/*
 * Builds a screen with a free-text question box, example-question buttons and two result areas.
 * ask() posts the trimmed question and replaces answerBox with a card holding the answer, optional
 * bullet lines and key: value figure lines, or with an error text. loadDigest() runs once from
 * onCreate. It fills digestBox with a heading, then insights, best sellers and slow stock, and
 * adds an empty notice when only the heading remains. Both boxes are created in onCreate before
 * either method touches them.
 */
package com.talvivia.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sales Assistant — "ask your numbers" Q&A plus a digest of insights, best
 * sellers and slow stock (api/sales_assistant.php).
 *
 * The ask endpoint returns {@code answer} + optional {@code bullets} +
 * {@code figures}. The digest endpoint returns {@code insights},
 * {@code best_sellers} and {@code slow_stock}; list items may be plain strings
 * or small objects, so every render path reads defensively.
 */
public class SalesAssistantActivity extends BaseActivity {

  private EditText etQuestion;
  private LinearLayout answerBox, digestBox;

  // Tappable example questions (translation keys).
  private static final String[] SUGGESTED_KEYS = {
      "sales_assistant_q1", "sales_assistant_q2",
      "sales_assistant_q3", "sales_assistant_q4"
  };

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    scaffold(Lang.t(this, "sales_assistant_title"), true, false);

    body.addView(Ui.tv(this, Lang.t(this, "sales_assistant_note"),
        13, Ui.MUTED, false));
    body.addView(Ui.spacer(this, 10));

    // ─── Question input + Ask ───
    etQuestion = Ui.et(this, Lang.t(this, "sales_assistant_ask_hint"));
    body.addView(etQuestion);
    Button btnAsk = Ui.btn(this, Lang.t(this, "sales_assistant_ask"), true);
    btnAsk.setOnClickListener(v -> ask());
    body.addView(btnAsk, Ui.matchWrap(4));
    body.addView(Ui.spacer(this, 8));

    // ─── Suggested questions — one tap to fill + run ───
    for (String key : SUGGESTED_KEYS) {
      final String q = Lang.t(this, key);
      Button chip = Ui.btn(this, "💡 " + q, false);
      // The field is filled before ask runs, because ask reads the question from etQuestion rather
      // than from q.
      chip.setOnClickListener(v -> { etQuestion.setText(q); ask(); });
      body.addView(chip, Ui.matchWrap(4));
    }
    body.addView(Ui.spacer(this, 10));

    answerBox = new LinearLayout(this);
    answerBox.setOrientation(LinearLayout.VERTICAL);
    body.addView(answerBox);

    digestBox = new LinearLayout(this);
    digestBox.setOrientation(LinearLayout.VERTICAL);
    body.addView(digestBox);

    loadDigest();
  }

  /** Q&A — POST sales_assistant.php?action=ask with {@code {"question": …}}. */
  private void ask() {
    String q = etQuestion.getText().toString().trim();
    // Blank or whitespace-only input shows the hint as a toast and sends nothing.
    if (q.isEmpty()) { toastLong(Lang.t(this, "sales_assistant_ask_hint")); return; }
    answerBox.removeAllViews();
    // A placeholder while waiting; the callback clears answerBox first, so it is always replaced.
    answerBox.addView(Ui.tv(this, Lang.t(this, "v351_load"),
        14, Ui.MUTED, false));
    org.json.JSONObject body = new org.json.JSONObject();
    // A failing put is ignored and the empty object is still sent.
    try { body.put("question", q); } catch (Throwable ignore) {}
    ApiClient.postWithCode(this, "sales_assistant.php?action=ask", body,
        (code, j, err, at) -> {
      answerBox.removeAllViews();
      // Only code 200 with a parsed body counts as success; any other result shows err in red, or
      // an empty red line when err is null.
      if (code == 200 && j != null) {
        String ans = j.optString("answer", "");
        // An empty or missing answer shows the no-answer notice and skips bullets and figures.
        if (ans.isEmpty()) {
          answerBox.addView(Ui.tv(this,
              Lang.t(this, "sales_assistant_no_answer"), 14, Ui.MUTED, false));
          return;
        }
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, ans, 15, Ui.INK, false));
        // bullets + figures — optional supporting rows under the answer.
        org.json.JSONArray bullets = j.optJSONArray("bullets");
        if (bullets != null) for (int i = 0; i < bullets.length(); i++) {
          // Empty or missing bullet entries are skipped.
          String s = bullets.optString(i, "");
          if (!s.isEmpty()) card.addView(Ui.tv(this, "• " + s, 14, Ui.INK, false));
        }
        org.json.JSONObject figures = j.optJSONObject("figures");
        if (figures != null) {
          // names() returns null for an empty figures object, hence the check before the loop.
          org.json.JSONArray keys = figures.names();
          if (keys != null) for (int i = 0; i < keys.length(); i++) {
            String k = keys.optString(i, "");
            card.addView(Ui.tv(this, k + ": " + figures.optString(k, ""),
                13, Ui.MUTED, false));
          }
        }
        answerBox.addView(card);
      } else {
        answerBox.addView(Ui.tv(this, err == null ? "" : err, 14, Ui.RED, false));
      }
    });
  }

  /** Digest — GET sales_assistant.php?action=digest. */
  private void loadDigest() {
    digestBox.removeAllViews();
    digestBox.addView(Ui.tv(this, Lang.t(this, "sales_assistant_digest"),
        15, Ui.INK, true));
    ApiClient.getWithCode(this, "sales_assistant.php?action=digest",
        (code, j, err, at) -> {
      // On failure the digest keeps only its heading, with no error or empty notice.
      if (code != 200 || j == null) return;
      org.json.JSONArray insights = j.optJSONArray("insights");
      if (insights != null && insights.length() > 0) {
        digestBox.addView(Ui.tv(this,
            Lang.t(this, "sales_assistant_insights"), 14, Ui.INK, true));
        for (int i = 0; i < insights.length(); i++) {
          // Insights must be objects; plain string entries are skipped here, unlike in
          // renderNameList.
          org.json.JSONObject it = insights.optJSONObject(i);
          // The detail is appended after a dash only when it is non-empty; e.g. title A with
          // detail B gives "• A — B".
          if (it != null) digestBox.addView(Ui.tv(this,
              "• " + it.optString("title", "") + (it.optString("detail", "").isEmpty()
                  ? "" : " — " + it.optString("detail", "")), 14, Ui.INK, false));
        }
      }
      renderNameList(Lang.t(this, "sales_assistant_best_sellers"),
          j.optJSONArray("best_sellers"));
      renderNameList(Lang.t(this, "sales_assistant_slow_stock"),
          j.optJSONArray("slow_stock"));
      // Only the heading was added: nothing to show.
      if (digestBox.getChildCount() <= 1) {
        digestBox.addView(Ui.tv(this,
            Lang.t(this, "sales_assistant_empty"), 14, Ui.MUTED, false));
      }
    });
  }

  private void renderNameList(String title, org.json.JSONArray arr) {
    // A null or empty list adds no heading, so the empty check in loadDigest sees nothing added.
    if (arr == null || arr.length() == 0) return;
    digestBox.addView(Ui.tv(this, title, 14, Ui.INK, true));
    for (int i = 0; i < arr.length(); i++) {
      org.json.JSONObject o = arr.optJSONObject(i);
      // Entries may be objects with a name or plain strings: {"name":"X"} and "X" both render "•
      // X", and empty names are skipped.
      String name = o == null ? arr.optString(i, "") : o.optString("name", "");
      if (!name.isEmpty()) digestBox.addView(Ui.tv(this, "• " + name, 14, Ui.INK, false));
    }
  }
}
