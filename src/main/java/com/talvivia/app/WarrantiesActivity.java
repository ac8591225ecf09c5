/*
 * Lists warranties from the server, filtered by a row of status chips, and lets users who hold the
 * warranties permission open a claim or change its status. The chip clicks and both claim forms
 * all share the status field and call load(), so the list always reflects the current filter.
 * Tapping a card opens a chooser between a new claim and the card's existing claims. The chooser
 * leads either to the new-claim form or to the status form, and both send their data through
 * postClaim. The screen closes at once when warranties are disabled in Prefs.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** WarrantiesActivity.java — API-only warranties list + claim workflow. */
public class WarrantiesActivity extends BaseActivity {
    /**
     * The STATUS_KEYS array lines up by index with both label arrays; the empty key at index 0 is
     * the "All" filter and leaves the status parameter off the request.
     */
    private static final String[] STATUS_KEYS={"","active","expired","received","servicing","done","replaced"};
    private static final String[] STATUS_LABELS={"\u09b8\u09ac","\u099a\u09b2\u09ae\u09be\u09a8","\u09ae\u09c7\u09af\u09bc\u09be\u09a6 \u09b6\u09c7\u09b7","\u0997\u09c3\u09b9\u09c0\u09a4","\u09b8\u09be\u09b0\u09cd\u09ad\u09bf\u09b8\u09bf\u0982","\u09b8\u09ae\u09cd\u09aa\u09a8\u09cd\u09a8","\u09ac\u09a6\u09b2\u09bf"};
    private static final String[] STATUS_LABELS_EN={"All","Active","Expired","Received","Servicing","Completed","Replaced"};
    /**
     * The CLAIM_KEYS array lines up by index with both claim label arrays; claimLabel and the
     * status spinner both rely on them having the same order and length.
     */
    private static final String[] CLAIM_KEYS={"received","servicing","done","replaced"};
    private static final String[] CLAIM_LABELS={"\u0997\u09c3\u09b9\u09c0\u09a4 \u09b9\u09af\u09bc\u09c7\u099b\u09c7","\u09b8\u09be\u09b0\u09cd\u09ad\u09bf\u09b8\u09bf\u0982 \u099a\u09b2\u099b\u09c7","\u09b8\u09ae\u09cd\u09aa\u09a8\u09cd\u09a8","\u09ac\u09a6\u09b2\u09c7 \u09a6\u09c7\u0993\u09af\u09bc\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7"};
    private static final String[] CLAIM_LABELS_EN={"Received","Servicing","Completed","Replaced"};
    /**
     * status holds the current filter key, shared by chip styling and load(); chips keeps every
     * filter button so refreshChips can restyle them.
     */
    private LinearLayout listBox; private String status=""; private final List<Button> chips=new ArrayList<>();

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        // Leaves before any layout is built when warranties are disabled.
        if(!Prefs.isWarrantyEnabled(this)){toastLong(Lang.t(this,"warranty_disabled"));finish();return;}
        scaffold("🛡️ "+Lang.t(this,"warranties"),true,true);
        LinearLayout bar=Ui.row(this);
        for(int i=0;i<STATUS_KEYS.length;i++) bar.addView(chip(Lang.isBn(this)?STATUS_LABELS[i]:STATUS_LABELS_EN[i],STATUS_KEYS[i]));
        body.addView(bar); body.addView(Ui.spacer(this,8));
        listBox=new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL); body.addView(listBox); load();
    }
    private Button chip(String label,String key){
        // The tag carries the key that refreshChips compares against status; at start status is
        // empty, so only the "All" chip is drawn as primary.
        Button c=Ui.btn(this,label,key.equals(status)); c.setTextSize(13); c.setTag(key);
        // The filter is set first, so that refreshChips and load() both see the new key.
        c.setOnClickListener(v->{status=key; refreshChips(); load();});
        LinearLayout.LayoutParams lp=Ui.matchWrap(3); lp.width=LinearLayout.LayoutParams.WRAP_CONTENT; c.setLayoutParams(lp);
        chips.add(c); return c;
    }
    private void refreshChips(){
        for(Button c:chips){
            if(status.equals(c.getTag())) Ui.stylePrimaryButton(this,c);
            else                          Ui.styleSecondaryButton(this,c);
        }
    }
    private void load(){
        // The filter is added only when it is non-empty; for example, status "done" requests
        // "warranties.php?status=done".
        ApiClient.getCached(this,"warranties.php"+(status.isEmpty()?"":"?status="+status),60000,new ApiClient.CachedCb(){
            @Override public void onOk(JSONObject d,boolean stale,long a){
                // Stale data gets an orange caption from SyncEngine.staleCaption as the first
                // child of listBox.
                listBox.removeAllViews(); if(stale) listBox.addView(Ui.tv(WarrantiesActivity.this,SyncEngine.staleCaption(WarrantiesActivity.this,a),12,0xFFEF6C00,false));
                JSONArray it=d.optJSONArray("items"); if(it==null) it=d.optJSONArray("warranties");
                if(it!=null) for(int i=0;i<it.length();i++){JSONObject w=it.optJSONObject(i); if(w!=null) listBox.addView(rowView(w));}
                // With the stale caption present, a single child means that no rows were added;
                // for example, stale data with zero items leaves a count of 1, so the empty state
                // is still shown.
                if(listBox.getChildCount()==0 || (stale && listBox.getChildCount()==1)) listBox.addView(Ui.emptyState(WarrantiesActivity.this,Lang.t(WarrantiesActivity.this,"ax_59512e27"),Lang.t(WarrantiesActivity.this,"ax_d3e11551")));
            }
            // On error the whole list is replaced by the red message.
            @Override public void onErr(String e){listBox.removeAllViews(); listBox.addView(Ui.tv(WarrantiesActivity.this,e,14,Ui.RED,false));}
        });
    }
    private View rowView(JSONObject w){
        LinearLayout c=Ui.card(this);
        String product=w.optString("product_name",""), customer=w.optString("customer_name",""),
               phone=w.optString("customer_mobile","");
        w.optLong("sale_id",0); String expiry=w.optString("expiry_date",""), st=w.optString("status","");
        // A claim_status that is empty or the literal text "null" means there is no claim to show.
        String claimStatus=w.optString("claim_status",""); boolean hasClaim=!claimStatus.isEmpty()&&!"null".equals(claimStatus);
        c.addView(Ui.tv(this,product+" ×"+Ui.num(w.optDouble("qty",0)),15,Ui.INK,true));
        // An empty or "null" customer name is replaced by a localized text; the memo number comes
        // from MemoNo.memoOf on sale_id.
        c.addView(Ui.tv(this,Lang.t(this,"customer")+": "+(customer.isEmpty()||"null".equals(customer)?Lang.t(this,"ax_7596d606"):customer+" "+phone)+Lang.t(this,"ax_4187cf6a")+MemoNo.memoOf(w,"sale_id")+"  ·  "+w.optString("sale_date",""),13,Ui.MUTED,false));
        if(!expiry.isEmpty()) c.addView(Ui.tv(this,Lang.t(this,"ax_1e7238cf")+expiry,13,Ui.MUTED,false));
        // Only the status "expired" gets the expired label and red colour; any other status,
        // including an empty one, gets the other label in green.
        String stLabel=Lang.t(this,"expired".equals(st)?"ax_91e4d553":"ax_49199e61");
        c.addView(Ui.tv(this,hasClaim?stLabel+Lang.t(this,"ax_403071a2")+claimLabel(claimStatus):stLabel,13,"expired".equals(st)?Ui.RED:Ui.GREEN,true));

        // Show claim history if exists
        JSONArray claims=w.optJSONArray("claims");
        if(claims!=null){
            for(int j=0;j<claims.length();j++){
                JSONObject cl=claims.optJSONObject(j); if(cl==null) continue;
                // The server's status_label is preferred; otherwise the raw status key is turned
                // into a label by claimLabel.
                String clStatus=cl.optString("status_label",claimLabel(cl.optString("status","")));
                c.addView(Ui.tv(this,Lang.t(this,"ax_a42db410")+cl.optLong("id",0)+" · "+cl.optString("claim_date","")+" · "+clStatus+(cl.optString("note","").isEmpty()?"":" · "+cl.optString("note","")),12,Ui.MUTED,false));
            }
        }

        // Clickable for users with the warranties permission to add/update a claim
        if(Prefs.hasPerm(this,"warranties"))
            c.setOnClickListener(v->showClaimDialog(w));
        c.setLayoutParams(Ui.matchWrap(4)); return c;
    }

    private String claimLabel(String key){
        // A key that is not in CLAIM_KEYS is returned as it is.
        for(int i=0;i<CLAIM_KEYS.length;i++) if(CLAIM_KEYS[i].equals(key)) return Lang.isBn(this)?CLAIM_LABELS[i]:CLAIM_LABELS_EN[i];
        return key;
    }

    private static String firstNonEmpty(JSONObject o,String... keys){
        for(String k:keys){ String v=o.optString(k,""); if(!v.isEmpty()&&!"null".equals(v)) return v; } return "";
    }

    /** Show dialog to create/update warranty claim for this item. */
    private void showClaimDialog(JSONObject w){
        // Claims can only be posted online, so the dialog is refused while offline.
        if(!ApiClient.isOnline(this)){toastLong(Lang.t(this,"internet_needed")+Lang.t(this,"ax_e9cf932e"));return;}
        long saleItemId=w.optLong("sale_item_id",0);
        JSONArray claims=w.optJSONArray("claims");
        List<String> opts=new ArrayList<>();
        opts.add(Lang.t(this,"ax_aad9832a"));
        // The ids list mirrors opts by position: index 0 is the new-claim entry with id 0, so the
        // index the dialog picks maps directly to ids.get(i).
        List<Long> ids=new ArrayList<>(); ids.add(0L);
        if(claims!=null) for(int i=0;i<claims.length();i++){
            JSONObject cl=claims.optJSONObject(i); if(cl==null) continue;
            ids.add(cl.optLong("id",0));
            opts.add(Lang.t(this,"ax_43279c75")+cl.optLong("id",0)+" ("+cl.optString("claim_date","")+Lang.t(this,"ax_4cfc6b83"));
        }
        new AlertDialog.Builder(this).setTitle(Lang.t(this,"claim_change"))
            .setItems(opts.toArray(new String[0]),(d,i)->{
                long cid=ids.get(i);
                // An id of 0 opens the new-claim form for the card's sale item; any other id opens
                // the status form for that claim.
                if(cid==0) showNewClaimForm(saleItemId);
                else showStatusChangeForm(cid);
            }).setNegativeButton(Lang.t(this,"cancel"),null).show();
    }

    private void showNewClaimForm(long saleItemId){
        LinearLayout v=new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); v.setPadding(Ui.dp(this,16),Ui.dp(this,12),Ui.dp(this,16),Ui.dp(this,8));
        EditText note=Ui.et(this,Lang.t(this,"ax_5573599a")); v.addView(note);
        // The date is prefilled with today as yyyy-MM-dd, and Locale.US keeps the digits ASCII.
        EditText date=Ui.et(this,Lang.t(this,"ax_eaab2e7b")); date.setText(new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date())); v.addView(date);
        new AlertDialog.Builder(this).setTitle(Lang.t(this,"ax_8fbd75f4")).setView(v)
            .setNegativeButton(Lang.t(this,"cancel"),null).setPositiveButton(Lang.t(this,"save"),(d,i)->{
                JSONObject b=new JSONObject();
                // A new claim always starts as "received"; a date field left blank is not sent at
                // all.
                try{ b.put("sale_item_id",saleItemId); b.put("status","received"); b.put("note",note.getText().toString().trim()); String dt=date.getText().toString().trim(); if(!dt.isEmpty()) b.put("claim_date",dt); }catch(Throwable ig){}
                postClaim(b,Lang.t(this,"ax_f8faedb1"));
            }).show();
    }

    private void showStatusChangeForm(long claimId){
        LinearLayout v=new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); v.setBackgroundColor(Ui.CARD); v.setPadding(Ui.dp(this,16),Ui.dp(this,12),Ui.dp(this,16),Ui.dp(this,8));
        // The spinner lists claim labels in CLAIM_KEYS order, so the selected position indexes
        // CLAIM_KEYS when saving.
        Spinner sp=new Spinner(this); sp.setAdapter(Ui.themedAdapter(this,android.R.layout.simple_spinner_dropdown_item,Arrays.asList(Lang.isBn(this)?CLAIM_LABELS:CLAIM_LABELS_EN))); Ui.styleSpinner(this,sp); v.addView(sp);
        new AlertDialog.Builder(this).setTitle(Lang.t(this,"ax_d65f919c")).setView(v)
            .setNegativeButton(Lang.t(this,"cancel"),null).setPositiveButton(Lang.t(this,"save"),(d,i)->{
                JSONObject b=new JSONObject();
                try{ b.put("claim_id",claimId); b.put("status",CLAIM_KEYS[sp.getSelectedItemPosition()]); }catch(Throwable ig){}
                postClaim(b,Lang.t(this,"ax_7739e4f8"));
            }).show();
    }

    /**
     * Shows progress, then posts the claim. On success it toasts msg and calls load() again, so
     * the card is redrawn with the current filter. On error it shows the message in a toast.
     */
    private void postClaim(JSONObject b,String msg){
        showProgress(Lang.t(this,"ax_11d25471"));
        ApiClient.post(this,"warranty_claim.php",b,new ApiClient.Cb(){
            @Override public void onOk(JSONObject d){hideProgress(); toast(msg); load();}
            @Override public void onErr(String e){hideProgress(); toastLong(e);}
        });
    }
}
