/*
 * Shows a single-choice list of models taken from the application object, stores the tapped model
 * as the current one and returns to MeterActivity, and sells further models through Google Play
 * Billing. onCreate connects the billing client. On success, restoreDatabase starts
 * querySkuDetails, whose callback runs RestorePurchasedItems to reconcile Play's purchase records
 * with a comma-separated ID string kept in default shared preferences. addPurchasedModel and
 * removePurchasedModel rewrite that string, reload the list through listViewItemLoad and refresh
 * the adapter. Billing callbacks post these list changes to a main-looper handler. The list
 * carries a header row, so list positions are one higher than indices into models.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obtevia.enigma.entity.modelList;

import java.util.ArrayList;
import java.util.List;

public class ListSelectActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, PurchasesUpdatedListener {

    public static int RESULT_SELECT_MODEL = 1;
    private static final String TAG_LOG = "ListSelectActivity";

    ArrayAdapter<String> adapter = null;

    private Integer selectedIndex = 0;
    private String purchasingModel = null;

    private boolean isStoreReady = false;

    BillingClient billingClient;

    /**
     * Retry delay for reconnecting: it starts at 1 s and doubles after each scheduled retry up to
     * the 15-minute cap, giving waits of 1, 2, 4 … 512 s and then 900 s for every later retry.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;          // 1秒
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L; // 15分
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    /**
     * Bound to the main looper so that billing callbacks can hand list and preference updates back
     * to the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    static final int RC_REQUEST = 12345; // (任意の数字)

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_list);

        /* Google Playにアクセス */
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // Connection is asynchronous; the purchase button is set up only once the result arrives.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() !=  BillingClient.BillingResponseCode.OK) {
                    Logger.d("ContentValues", "Problem setting up In-app Billing: " + billingResult.getResponseCode());
                } else {
                    // Set before restoreDatabase so the purchase button is enabled in the same
                    // callback that starts the SKU query.
                    isStoreReady = true;
                    restoreDatabase();
                }
                // Runs on success and failure alike, so the button shows either the purchase label
                // or the setup error label.
                purchaseButtonDisp(isStoreReady);
            }
            @Override
            public void onBillingServiceDisconnected() {
                // 接続が切れたときにオーバーライドする処理
                retryBillingServiceConnectionWithExponentialBackoff();
            }
            private void retryBillingServiceConnectionWithExponentialBackoff() {
                // Inside this anonymous class, `this` is the listener itself, so every retry
                // reuses the same setup and disconnect handling.
                handler.postDelayed(() -> billingClient.startConnection(this), reconnectMilliseconds);
                reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
            }
        });

        // The list view must be found before listViewItemLoad, which calls setItemChecked on it
        // and fills modelNames for the adapter built next.
        listView = (ListView) findViewById( R.id.purchaseListview);
        listViewItemLoad();

        adapter = new ArrayAdapter<>(this, R.layout.row_checked, R.id.row_textview1, modelNames);
        // The header takes list position 0, which is why checked positions are always
        // selectedIndex + 1.
        listView.addHeaderView(makeHeaderView());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // チェック時の表示を有効にするモード
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked( selectedIndex + 1, true);

        this.registerForContextMenu(listView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is released and nulled; an IllegalArgumentException thrown here is ignored so
        // that teardown finishes.
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
            billingClient = null;
        } catch (IllegalArgumentException e) {
            // IGNORE
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        BaseApplication app = (BaseApplication)this.getApplication();

        // Enables the up arrow; its tap arrives as android.R.id.home in onOptionsItemSelected.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.title_select_model));
    }

    /**
     * With isCanPurchase true, installs a click handler that offers only products not yet stored
     * as purchased. With false, no handler is installed and the button just shows the setup error
     * text.
     */
    public void purchaseButtonDisp(boolean isCanPurchase){
        final Button btn = (Button) findViewById(R.id.purchaseButton);
        if(isCanPurchase) {
            (findViewById(R.id.purchaseButton)).setOnClickListener(new View.OnClickListener() {
                /* 購入ボタンタップ時処理 */
                @Override
                public void onClick(View v) {
                    /* 購入可能な商品の商品名と商品IDリストを作成 */
                    List<CharSequence> nameList = new ArrayList<>();   //商品名リスト
                    List<String>  itemIdList = new ArrayList<>();      //商品IDリスト

                    // IDs already recorded in preferences are filtered out. Example: purchases A,
                    // B and C with stored "A,C" lead to a dialog listing only B.
                    final String [] savedPurchasedIdList = getPurchasedModel(); //保存されている購入済商品IDリスト
                    boolean isPurchased;
                    for (int idx = 0; idx < purchases.length; idx++) {
                        isPurchased = false;
                        if( savedPurchasedIdList != null) {
                            for (String id_ : savedPurchasedIdList) {
                                if (id_.equals(purchases[idx].PurchaseId)) {
                                    isPurchased = true;
                                }
                            }
                        }
                        if(isPurchased) continue;
                        nameList.add( purchases[idx].Name ); //商品名追加
                        itemIdList.add( purchases[idx].PurchaseId );    //商品ID追加
                    }

                    //List->配列
                    final CharSequence[] items = nameList.toArray(new CharSequence[nameList.size()]);
                    // items and itemsId are filled in step, so the dialog index `which` maps
                    // directly to the product ID.
                    final String[] itemsId = itemIdList.toArray( new String[itemIdList.size()]);

                    /* 商品選択ダイアログを作成 */
                    (new AlertDialog.Builder( ListSelectActivity.this)).setTitle(R.string.title_purchase_item)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                //購入処理
                                purchasingModel = itemsId[which];
                                //リスナー処理
                                for(SkuDetails details : skuDetails) {
                                    // A billing flow starts only for the SKU detail whose ID
                                    // equals the chosen product; if the details hold no match,
                                    // nothing starts.
                                    if (!details.getSku().equals(purchasingModel)) {
                                        continue;
                                    }
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(details)
                                            .build();
                                    // The purchase outcome arrives later through
                                    // onPurchasesUpdated, not through this result.
                                    BillingResult responseCode = billingClient.launchBillingFlow(ListSelectActivity.this, billingFlowParams);
                                    int cnt = responseCode.getResponseCode();
                                }
                                }
                                }).show();
                }});
            btn.setText(getResources().getString(R.string.title_purchase_item));
        }else{
            btn.setText(getResources().getString(R.string.error_inpurchase_setting));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Position 0 is the header row, so taps on it are ignored; the decrement below turns the
        // list position into an index into models.
        if( position <= 0) return;
        position--;
        Logger.d("onItemClick", "position: " + String.valueOf( position));
        if( position <= 0) {
            position = 0;
        }
        BaseApplication app = (BaseApplication)this.getApplication();
        ListView wk = (ListView) parent;
        // getCount includes the header row, so the bound is checked against position + 1.
        if( position + 1 > wk.getCount()) {
            position = wk.getCount() - 1;
        }
        wk.setItemChecked( position+1, true);
        // Stores the entry's model field as the current model; entries built from a null model
        // store null.
        app.setModel( models[position].model);

        Intent intent = new Intent(this, com.obtevia.enigma.MeterActivity.class);
        // Brings MeterActivity forward, clearing activities above it, and then closes this list.
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityIfNeeded(intent, 0);

        if (!isFinishing()) {
            finish();
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);

    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes the list on the up arrow; the item is still passed to the superclass.
                if (!isFinishing()) {
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private View makeHeaderView() {
        // ヘッダーエリアのViewを作成する
        LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, then added as a ListView header in onCreate.
        View headerView = inflater.inflate(R.layout.list_header, null);

        // ヘッダーエリアのテキストを設定する
        TextView headerText = (TextView)headerView.findViewById(R.id.listview_header_text);
        headerText.setText(this.getString(R.string.title_select_model));

        return headerView;
    }

    /**
     * Called only from a successful billing setup, and always goes on to the SKU query that leads
     * to restoring purchases.
     */
    private void restoreDatabase(){
        // getPreferences is private to this activity, separate from the default shared preferences
        // that hold purchased model IDs.
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        sharedPref.getBoolean(C_DB_INITIALIZED, false);
        /* ローカルDBの初期化 */
        querySkuDetails();
    }

    /* SKU詳細を呼び出して画面表示 */
    private List<SkuDetails> skuDetails = null;

    /**
     * Asks Play for in-app details of each PurchaseId in the application's purchase list. On an OK
     * response it stores the details, runs the restore and marks DB_INITIALIZED. On any other code
     * it returns early, so skuDetails stays as it was (null on first use) and no restore runs.
     */
    private void querySkuDetails() {
        List<String> skuList = new ArrayList<>();
        for( int i = 0; i < purchases.length; i++) {
            skuList.add(purchases[i].PurchaseId);
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if( billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                            return;
                        }
                        skuDetails = skuDetailsList;
                        RestorePurchasedItems();
                        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editRef = sharedPref.edit();
                        editRef.putBoolean(C_DB_INITIALIZED,true);
                        // commit writes synchronously before the callback ends.
                        editRef.commit();
                    }
                });
    }

    /**
     * Rebuilds the stored ID string, then extracts the model data through ZipUtil. If extraction
     * yields nothing, it shows a toast and records nothing. Otherwise it appends the ID only if
     * absent and refreshes the list. Example: stored "A,B" plus C gives "A,B,C"; adding B again
     * writes nothing.
     */
    private void addPurchasedModel( String modelID){
        if (modelID == null) return;

        final String [] curPurchasedModels = getPurchasedModel();

        final StringBuffer bf = new StringBuffer();
        Boolean bFound = false;
        if( curPurchasedModels != null) {
            for (String id_ : curPurchasedModels) {
                if (id_.equals(modelID)) {
                    //すでに登録済み
                    bFound = true;
                }
                // Each existing ID is followed by a comma, so the new ID can be appended directly.
                bf.append(id_ + ",");
            }
        }

        // Extraction runs even when the ID is already recorded, so a repeated grant re-extracts
        // the files.
        List<String> models = com.obtevia.enigma.ZipUtil.extract(getApplicationContext(), modelID);
        if (models == null || models.isEmpty()) {
            Toast.makeText(getApplicationContext(),"not model data", Toast.LENGTH_SHORT).show();
            return;
        }

        // モデルファイルが存在する場合
        if( !bFound) {
            //新規登録
            String preferenceString = bf.append(modelID).toString();

            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(C_PREF_PURCHASED_MODEL, preferenceString).commit();
            // The adapter still holds the list passed at construction, not the new modelNames, so
            // it is cleared and refilled from the reloaded names.
            listViewItemLoad();
            adapter.clear();
            adapter.addAll(modelNames);
            adapter.notifyDataSetChanged();
            listView.setItemChecked( selectedIndex+1, true);
        }
    }

    /**
     * Rebuilds the stored string without modelID. If the ID was not recorded, it returns before
     * touching files or the list. Example: "A,B,C" minus B is stored as "A,C,"; the trailing comma
     * is harmless because split drops trailing empty strings.
     */
    private void removePurchasedModel( String modelID) {
        final String [] curPurchasedModels = getPurchasedModel();

        final StringBuffer bf = new StringBuffer();
        Boolean bFound = false;
        if( curPurchasedModels != null) {
            for (String id_ : curPurchasedModels) {
                if (id_.equals(modelID)) {
                    //対象モデル
                    bFound = true;
                } else {
                    bf.append(id_ + ",");
                }
            }
        }

        if (!bFound) return;
        // Deletes the extracted files for the model before the preference is rewritten.
        com.obtevia.enigma.ZipUtil.deleteZipContainFile(getApplicationContext(), modelID);

        String preferenceString = bf.toString();

        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(C_PREF_PURCHASED_MODEL, preferenceString).commit();
        listViewItemLoad();
        adapter.clear();
        adapter.addAll(modelNames);
        adapter.notifyDataSetChanged();
        listView.setItemChecked( selectedIndex+1, true);
    }

    //購入済リスト
    private String [] getPurchasedModel() {
        // Returns null rather than an empty array when nothing is stored, which every caller
        // checks. Removing the last ID stores "" and leads to this case.
        String strPurchased = PreferenceManager.getDefaultSharedPreferences(this).getString(C_PREF_PURCHASED_MODEL, "");
        if (strPurchased == null || strPurchased.length() == 0) {
            return null;
        }
        String [] arPurchased = strPurchased.split(",");
        return arPurchased;
    }

    private ListView listView;
    private ArrayList<String> modelNames;
    private modelList[] models;
    private PurchaseList[] purchases;
    /**
     * Rebuilds modelNames, models and purchases from the application object and sets selectedIndex
     * to the entry matching the current model. When several entries match, the last one wins
     * because the loop does not break.
     */
    private void listViewItemLoad() {
        BaseApplication app = (BaseApplication)this.getApplication();
        modelNames = new ArrayList<>();
        this.models = app.listModel();
        this.purchases = app.listPurchase();
        String selected = app.getModel();
        if( selected == null) {
            selected = "";
        }
        boolean matched = false;
        for(int pos = 0; pos < models.length; pos++) {
            String name = "";
            // Entries with a model are labelled "type for maker name" and matched by their model
            // value. Entries without one show their name and match only an empty selection; a null
            // current model counts as "".
            if( models[pos].model != null) {
                name = models[pos].type + " for " + models[pos].maker + " " + models[pos].name;
                modelNames.add( name);
                name = models[pos].model;
            } else {
                name = models[pos].name;
                modelNames.add( name);
                name = "";
            }
            if( name.equals(selected)) {
                selectedIndex = pos;
                matched = true;
            }
            // Rechecks the current selectedIndex on each pass, so a match found earlier stays
            // checked.
            listView.setItemChecked( selectedIndex+1, true);
        }
        // With no match, the current model is reset to the first entry's model and the screen
        // returns to MeterActivity and closes.
        if( !matched) {
            app.setModel(this.models[0].model);
            Intent intent = new Intent(this, com.obtevia.enigma.MeterActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityIfNeeded(intent, 0);

            if (!isFinishing()) {
                finish();
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 購入確定通知
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, final List<Purchase> purchaseList){
        if( purchases == null) {
            return;
        }
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // 正常ではない処理終了を通知
            // Handle any other error codes.
            return;
        }
        // Acknowledging purchases
        for (final Purchase purchase : purchaseList) {
            if( purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            if (!purchase.isAcknowledged()) {
                //未承認の場合は決済処理
                final AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // A failed acknowledgement grants nothing here; the purchase is revisited
                        // by RestorePurchasedItems on a later setup.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            //購入検証失敗
                            return;
                        }
                        // Grant entitlement to the user
                        handler.post (new Runnable(){
                            @Override
                            public void run() {
                                for (String skuName : purchase.getSkus()) {
                                    addPurchasedModel( skuName);
                                }
                            }
                        });
                    }
                });
                // Skips the direct grant below, so an unacknowledged purchase is granted only
                // through the acknowledgement callback.
                continue;
            }
            handler.post (new Runnable(){
                @Override
                public void run() {
                    for( String skuName : purchase.getSkus()) {
                        addPurchasedModel( skuName);
                    }
                }
            });
            // Grant entitlement to the user.
        }
    }

    // リストアアイテムを復元(全商品承認済と仮定）
    public void RestorePurchasedItems() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> subsPurchaseList) {
                if( purchases == null) {
                    return;
                }
                // 正常にアクセスできない場合はwarning表示 →　purchases：購入済商品リスト
                if (subsPurchaseList.size() == 0) {
                    // An empty purchase list also reaches the loop below, which then removes every
                    // listed SKU's model.
                    Toast.makeText(getApplicationContext(),"Google playにアクセスできません", Toast.LENGTH_SHORT).show();
                }
                /* 購入可能なアイテムに対してループ */
                for( SkuDetails sku : skuDetails){
                    //購入済みに存在しない場合は無効化されたとみなす
                    Purchase findPurchase = null;
                    for ( Purchase willDuplicate : subsPurchaseList){
                        for (String purchaseId : willDuplicate.getSkus()) {
                            if( sku.getSku().equals(purchaseId)) {
                                findPurchase = willDuplicate;
                                // break leaves only the inner loop, so when several records
                                // contain the SKU, the last one found is used.
                                break;
                            }
                        }
                    }
                    if( findPurchase != null) {
                        //承認済みのアイテムを復元
                        if( findPurchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            for (String skuName : findPurchase.getSkus()) {
                                removePurchasedModel( skuName);
                            }
                            continue;
                        }
                        if (!findPurchase.isAcknowledged()) {
                            //未承認の場合は決済処理
                            final AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(findPurchase.getPurchaseToken())
                                            .build();
                            // Captured in a final local so that the acknowledgement callback can
                            // reach it.
                            final Purchase purchase = findPurchase;
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                        //購入検証失敗
                                        handler.post (new Runnable(){
                                            @Override
                                            public void run() {
                                                for( String skuName : purchase.getSkus()) {
                                                    removePurchasedModel( skuName);
                                                }
                                            }
                                        });
                                        return;
                                    }
                                    handler.post (new Runnable(){
                                        @Override
                                        public void run() {
                                            for( String skuName : purchase.getSkus()) {
                                                addPurchasedModel( skuName);
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            final Purchase purchase = findPurchase;
                            handler.post (new Runnable(){
                                @Override
                                public void run() {
                                    for( String skuName : purchase.getSkus()) {
                                        addPurchasedModel( skuName);
                                    }
                                }
                            });
                        }
                    } else {
                        // Removal is posted to the main thread, matching the add and remove paths
                        // of the other branches.
                        handler.post (new Runnable(){
                            @Override
                            public void run() {
                                removePurchasedModel( sku.getSku());
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Key of the initialized flag, kept in this activity's private preferences.
     */
    final static private String C_DB_INITIALIZED = "DB_INITIALIZED";

    /**
     * Key of the comma-separated purchased-ID string, kept in default shared preferences.
     */
    final static private String C_PREF_PURCHASED_MODEL = "purchasedModel";
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press unconsumed, so it can go on to the context menu
        // registered in onCreate.
        return false;
    }
}
