/*
 * Shows the warehouses fetched from the server and swaps the screen body between several
 * sub-screens: the list, a create form, a per-warehouse or all-warehouse stock view, a low-stock
 * view and a transfer form. Each sub-screen starts by clearing body, so only one is visible at a
 * time. All server access goes through ApiClient callbacks that rebuild part of the view when the
 * response arrives. Cancel and every successful save call recreate(), which runs onCreate again to
 * restore the buttons and reload the list.
 */
package com.talvivia.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** WarehousesActivity.java — API-only warehouses: list, create, stock, low-stock, transfer. */
public class WarehousesActivity extends BaseActivity {
    private LinearLayout listBox; private JSONArray warehouses= new JSONArray();
    // working state for the transfer form
    private long whProductId; private String whProductName;

    /**
     * Builds three action buttons, then an empty listBox under them for load() to fill, so the
     * buttons stay visible above the list while it loads.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); scaffold(Lang.t(this,"warehouse_title"),true,false);
        Button c=Ui.btn(this,Lang.t(this,"warehouse_new"),true); c.setOnClickListener(v->renderCreate());
        body.addView(c,Ui.matchWrap(4));
        Button lw=Ui.btn(this,Lang.t(this,"warehouse_low_stock"),false); lw.setOnClickListener(v->renderLowStock());
        body.addView(lw,Ui.matchWrap(4));
        Button tr_=Ui.btn(this,Lang.t(this,"warehouse_transfer"),false); tr_.setOnClickListener(v->renderTransfer());
        body.addView(tr_,Ui.matchWrap(4));
        body.addView(Ui.spacer(this,10)); listBox=new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox); load();
    }

    private void load() {
        // A loading caption fills listBox until the callback clears it.
        listBox.removeAllViews(); listBox.addView(Ui.tv(this,Lang.t(this,"v351_load"),14,Ui.MUTED,false));
        ApiClient.getWithCode(this,"warehouses.php?action=list",(code,d,err,stale)->{
            // Any non-200 code or a missing body shows err in red; when err is null the red line
            // is empty.
            listBox.removeAllViews(); if (code!=200||d==null) { listBox.addView(Ui.tv(this,err==null?"":err,14,Ui.RED,false)); return; }
            // The array may come under "warehouses" or "items"; if both are missing it becomes an
            // empty array, which shows the empty-list text below.
            JSONArray a=d.optJSONArray("warehouses"); if (a==null) a=d.optJSONArray("items"); if (a==null) a=new JSONArray(); warehouses=a;
            if (a.length()==0) { listBox.addView(Ui.tv(this,Lang.t(this,"warehouse_list_empty"),14,Ui.MUTED,false)); return; }
            for (int i=0;i<a.length();i++) { JSONObject w=a.optJSONObject(i); if (w!=null) listBox.addView(rowView(w)); }
        });
    }
    private View rowView(JSONObject w){
        LinearLayout c=Ui.card(this); c.addView(Ui.tv(this,"#"+w.optLong("id",0)+" · "+w.optString("name",""),15,Ui.INK,true));
        // A missing id defaults to 0, which makes renderStock ask for stock without a warehouse
        // filter.
        Button stock=Ui.btn(this,Lang.t(this,"warehouse_stock"),false); stock.setOnClickListener(v->renderStock(w.optLong("id",0),w.optString("name","")));
        c.addView(stock,Ui.matchWrap(4)); c.setLayoutParams(Ui.matchWrap(4)); return c;
    }

    private void renderCreate(){
        body.removeAllViews(); setScaffoldTitle(Lang.t(this,"warehouse_new"));
        EditText name=Ui.et(this,Lang.t(this,"warehouse_name_hint")); body.addView(Ui.labeledField(this,Lang.t(this,"warehouse"),name));
        Button save=Ui.btn(this,Lang.t(this,"v351_save"),true); save.setOnClickListener(v->{
            // A name that is blank after trimming stops the request and shows the hint text as a
            // toast.
            String n=name.getText().toString().trim(); if(n.isEmpty()){toastLong(Lang.t(this,"warehouse_name_hint"));return;}
            JSONObject b=new JSONObject(); try{b.put("name",n);}catch(Throwable e){}
            showProgress(Lang.t(this,"saving"));
            ApiClient.postWithCode(this,"warehouses.php?action=save",b,(code,d,err,stale)->{
                // On 200 the activity is recreated, which brings back the list with the new
                // warehouse; any other code keeps the form filled so the user can retry.
                hideProgress(); if(code==200){toastLong(Lang.t(this,"warehouse_saved"));recreate();} else toastLong(err==null?"":err);
            });
        }); body.addView(save,Ui.matchWrap(4));
        Button cancel=Ui.btn(this,Lang.t(this,"cancel"),false); cancel.setOnClickListener(v->recreate()); body.addView(cancel,Ui.matchWrap(4));
    }

    private void renderStock(long whId,String whName){
        // An empty name gives the all-stock title; otherwise the title is the warehouse name, a
        // dash and the stock label.
        body.removeAllViews(); setScaffoldTitle(whName.isEmpty()?Lang.t(this,"warehouse_all_stock"):whName+" — "+Lang.t(this,"warehouse_stock"));
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); body.addView(box);
        box.addView(Ui.tv(this,Lang.t(this,"v351_load"),14,Ui.MUTED,false));
        // Only a positive id adds the filter: id 7 gives
        // "warehouses.php?action=stock&warehouse_id=7", while id 0 gives the unfiltered path.
        String path="warehouses.php?action=stock"+(whId>0?"&warehouse_id="+whId:"");
        ApiClient.getWithCode(this,path,(code,d,err,stale)->{
            box.removeAllViews(); if(code!=200||d==null){box.addView(Ui.tv(this,err==null?"":err,14,Ui.RED,false));}
            else {
            // The rows are read from "stock", or from "items" if "stock" is absent.
            JSONArray a=d.optJSONArray("stock"); if(a==null)a=d.optJSONArray("items");
            if(a==null||a.length()==0){box.addView(Ui.tv(this,Lang.t(this,"v351_empty_list"),14,Ui.MUTED,false));}
            else for(int i=0;i<a.length();i++){JSONObject s=a.optJSONObject(i); if(s==null)continue;
                // A width of 0 with weight 1 makes the name fill the spare width, which pushes the
                // bold quantity to the right edge of the row.
                LinearLayout r=Ui.row(this); TextView nm=Ui.tv(this,s.optString("name",""),14,Ui.INK,false); nm.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1)); r.addView(nm);
                r.addView(Ui.tv(this,Ui.num(s.optDouble("qty",0)),14,Ui.INK,true)); box.addView(r);}
            }
            // The cancel button is added to body below box, and only once a response has arrived,
            // whether it was an error or data.
            Button cancel=Ui.btn(this,Lang.t(this,"cancel"),false); cancel.setOnClickListener(v->recreate()); body.addView(cancel,Ui.matchWrap(4));
        });
    }

    private void renderLowStock(){
        body.removeAllViews(); setScaffoldTitle(Lang.t(this,"warehouse_low_stock"));
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); body.addView(box);
        box.addView(Ui.tv(this,Lang.t(this,"v351_load"),14,Ui.MUTED,false));
        ApiClient.getWithCode(this,"warehouses.php?action=low_stock",(code,d,err,stale)->{
            box.removeAllViews(); if(code!=200||d==null){box.addView(Ui.tv(this,err==null?"":err,14,Ui.RED,false));}
            else {
            // The rows are read from "low_stock", or from "items" if "low_stock" is absent.
            JSONArray a=d.optJSONArray("low_stock"); if(a==null)a=d.optJSONArray("items");
            if(a==null||a.length()==0){box.addView(Ui.tv(this,Lang.t(this,"warehouse_low_empty"),14,Ui.MUTED,false));}
            else for(int i=0;i<a.length();i++){JSONObject s=a.optJSONObject(i); if(s==null)continue;
                LinearLayout c=Ui.card(this); c.addView(Ui.tv(this,s.optString("name",""),14,Ui.INK,true));
                c.addView(Ui.tv(this,Lang.t(this,"warehouse_stock")+": "+Ui.num(s.optDouble("qty",0)),14,Ui.RED,false)); box.addView(c);}
            }
            Button cancel=Ui.btn(this,Lang.t(this,"cancel"),false); cancel.setOnClickListener(v->recreate()); body.addView(cancel,Ui.matchWrap(4));
        });
    }

    private void renderTransfer(){
        body.removeAllViews(); setScaffoldTitle(Lang.t(this,"warehouse_transfer"));
        EditText from=Ui.etNum(this,Lang.t(this,"warehouse_from")); body.addView(Ui.labeledField(this,Lang.t(this,"warehouse_from"),from));
        EditText to=Ui.etNum(this,Lang.t(this,"warehouse_to")); body.addView(Ui.labeledField(this,Lang.t(this,"warehouse_to"),to));
        // Clears any product picked on an earlier visit so that an old id cannot be sent; the
        // label shows the pick prompt until a product is chosen.
        whProductId=0; whProductName=""; TextView pick=Ui.tv(this,Lang.t(this,"product_pick_title"),15,Ui.INK,false);
        pick.setPadding(0,Ui.dp(this,8),0,Ui.dp(this,8)); pick.setOnClickListener(v->Pickers.showProductPicker(this,2,false,p->{
            // The picker callback stores the product id and name in fields that the OK handler
            // reads later.
            whProductId=p.optLong("id",0); whProductName=p.optString("name",""); pick.setText("\ud83d\udce6 "+whProductName);}));
        body.addView(Ui.labeledField(this,Lang.t(this,"warehouse_product"),pick));
        EditText qty=Ui.etNum(this,Lang.t(this,"warehouse_qty")); body.addView(Ui.labeledField(this,Lang.t(this,"warehouse_qty"),qty));
        Button ok=Ui.btn(this,Lang.t(this,"warehouse_transfer"),true); ok.setOnClickListener(v->{
            // Empty or unparseable input falls back to 0, and the validation below then sees that
            // 0.
            long fromId=Ui.parseInt(from.getText().toString(),0), toId=Ui.parseInt(to.getText().toString(),0);
            long pid=whProductId; double q=Ui.parseDouble(qty.getText().toString(),0);
            // The request is sent only if V351Logic.validTransfer accepts the ids and quantity and
            // a product has been picked (pid above 0); otherwise a toast is shown and the form
            // stays.
            if(!V351Logic.validTransfer(fromId,toId,q)||pid<=0){toastLong(Lang.t(this,"warehouse_transfer"));return;}
            JSONObject b=new JSONObject(); try{b.put("from_warehouse_id",fromId);b.put("to_warehouse_id",toId);b.put("product_id",pid);b.put("qty",q);}catch(Throwable e){}
            showProgress(Lang.t(this,"saving"));
            ApiClient.postWithCode(this,"warehouses.php?action=transfer",b,(code,d,err,stale)->{
                // On success the activity is recreated back to the list; on failure the error
                // toast leaves the form filled in.
                hideProgress(); if(code==200){toastLong(Lang.t(this,"warehouse_transferred"));recreate();} else toastLong(err==null?"":err);
            });
        }); body.addView(ok,Ui.matchWrap(4));
        Button cancel=Ui.btn(this,Lang.t(this,"cancel"),false); cancel.setOnClickListener(v->recreate()); body.addView(cancel,Ui.matchWrap(4));
    }
}
