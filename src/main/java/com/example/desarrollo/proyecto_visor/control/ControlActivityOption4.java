/*
 * Shows a customer-facing order screen: a scrolling list of order lines, a detail panel for the
 * latest line and a running total in euros, all kept in step with commands that a ReceptorServer
 * broadcast receiver delivers while the activity is resumed. Receiver callbacks add, modify,
 * cancel or replace lines in currentOrder, the list the ItemCustomAdapter was built on, and each
 * change updates totalMoney incrementally before the views refresh. Payment, summary and image
 * screens are launched for a result with request codes 1, 3 and 2, and onActivityResult routes
 * their result codes back into the same order operations. Display preferences are read from the
 * "MyPreferences" SharedPreferences file, and a timer re-reads the payment-screen switch every ten
 * seconds.
 */
package com.example.desarrollo.proyecto_visor.control;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.desarrollo.proyecto_visor.Item;
import com.example.desarrollo.proyecto_visor.ItemCustomAdapter;
import com.example.desarrollo.proyecto_visor.MainActivity;
import com.example.desarrollo.proyecto_visor.R;
import com.example.desarrollo.proyecto_visor.ReceptorServer;
import com.example.desarrollo.proyecto_visor.ServerUDP;
import com.example.desarrollo.proyecto_visor.Utilities;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ControlActivityOption4 extends AppCompatActivity {

    /**
     * Log tag for every message this activity writes, except those in addRowAdapter's duplicate
     * check and muestraEstadoLista, which use their own tags.
     */
    private final String TAG = "CONTROLACTIVITYOPTION4";


    //-----------------TEXTVIEW---------------------
    private TextView tvMainPay;
    /**
     * View fields are bound in setUI and rebound whenever it runs again (for example after a
     * configuration change), so they must not be cached anywhere else.
     */
    private TextView tvTitleProduct;
    private TextView tvUds;
    private TextView tvPrice;
    private TextView tvDescription;
    private TextView tvAmount;
    private TextView tvTitle;
    private TextView tvX;

    //---------------APARIENCIA----------------------
    private ArrayList<Item> currentOrder;
    /**
     * Shows currentOrder through the adapter; positions in this list are the same indices that
     * cancelItem and modifyRow receive.
     */
    private ListView lvListOrder;
    /**
     * Wraps currentOrder itself, so any change to the list must be followed by
     * notifyDataSetChanged for the screen to follow.
     */
    private ItemCustomAdapter adapter;

    //-----------------DATA-------------------------
    private double totalMoney;
    /**
     * Received from the launching intent under "util" and forwarded under the same key to every
     * activity this one starts.
     */
    private Utilities utilities;
    /**
     * Created in initializeServer from onCreate, registered in onResume and unregistered in
     * onPause, so it only receives commands while the activity is in the foreground.
     */
    private ReceptorServer receptorServer;
    /**
     * Request code shared by the overlay settings screen and onRequestPermissionsResult, and
     * checked in onActivityResult.
     */
    private final static int REQUEST_OVERLAY_PERMISSION = 2010;

    // Indica si se muestra la pantalla de pago
    private boolean mostrarPago = true;
    /**
     * Null whenever no refresh task is scheduled; onResume and onRestart test for null before
     * calling startCheckPay, and onPause and onDestroy cancel it and reset it to null.
     */
    private Timer timer = null;

    /**
     * Forwarded to the payment activity as a string; set from the "TIME_PAY" preference (default
     * "3000") in setDefaultPreferences and overwritten by the receiver's changeTime command.
     */
    private int TIME_PAY;

    /**
     * Stops the preference-refresh timer so its task cannot post work to the UI thread of a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Log.d(TAG,"Destruida");
        super.onDestroy();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Views are built before the receiver is created; both must exist before onResume
        // registers the receiver and starts using the views.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Creada");
        this.totalMoney=0.0;
        this.currentOrder = new ArrayList<Item>();
        // Kept as a field because every intent this activity starts forwards it under "util".
        utilities=(Utilities)getIntent().getSerializableExtra("util");
        setUI();
        initializeServer();

    }

    /**
     * Método que realiza la solicitud de permisos para Overlay
     */
    public void requestPermission_ManageOverlay(){
        // API arriba de la 23, el OVERLAY necesita permisos especiales para dibujarse
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            //Si no esta adquirido ese permiso, se intenta adquirir
            if(!Settings.canDrawOverlays(this)){
                // On API 23 and later without overlay permission, opens the system settings page
                // for this package; the answer comes back in onActivityResult under
                // REQUEST_OVERLAY_PERMISSION. In every other case the UI is rebuilt and the timer
                // started straight away.
                Intent intent = new Intent( Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
            } else {
                setUI();
                startCheckPay();
            }
        }
        // API inferior a 23, no hacen falta permisos
        else{
            setUI();
            startCheckPay();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Reacts only to a single-entry result for the overlay request code, and only when that
        // entry is granted.
        if(requestCode==REQUEST_OVERLAY_PERMISSION && grantResults.length==1){
            if(grantResults[0]==PackageManager.PERMISSION_GRANTED){
                //VALIDACION CONCEDIDA. OVERLAY ACTIVADO
                onBackPressed();

            }
        }

    }


    //-------------------------------------------------------------------
    // - LIFE CYCLE -
    //-------------------------------------------------------------------


    @Override
    protected void onPause() {
        // Work here mirrors onResume: the timer is cancelled and the receiver unregistered, and
        // the next onResume schedules and registers them again.
        Log.d(TAG,"PAUSADA");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Must stay paired with registerReceiver in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(receptorServer);
        super.onPause();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG,"AÑADIENDO CONTENIDO");
        // setUI inflates the layout again and builds a new adapter over the same currentOrder
        // list, so the order survives; the detail panel is then filled from the last line, because
        // the new views start empty.
        setUI();
        if(currentOrder.size()>0) {
            showInfoItem(currentOrder.get(currentOrder.size() - 1));
        }
    }
    /**
     * Runs after onCreate and on every return to the foreground; it restores full screen, restarts
     * the timer if onPause cancelled it and re-registers the receiver.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG,"Activa actualmente");
        //Pantalla completa
        fullScreen();

        if (timer == null){
            startCheckPay();
        }
        if(currentOrder.size()>0) {
            // The total is rebuilt from scratch here, so any drift in the incremental updates is
            // corrected; for example, lines of 2.50 and 1.20 give 3.70.
            totalMoney = 0;
            for (Item item : currentOrder) {
                totalMoney += item.getPartialTotal();
            }

            showInfoItem(currentOrder.get(currentOrder.size() - 1));

        }
        // The receiver only handles broadcasts with action "SEND", and priority 999 places it
        // early in the delivery order among receivers of ordered broadcasts.
        IntentFilter intentFilter=new IntentFilter("SEND");
        intentFilter.setPriority(999);
        registerReceiver(receptorServer,intentFilter);


    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (timer == null){
            startCheckPay();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }







    //-------------------------------------------------------------------
    // - UI SHOW -
    //-------------------------------------------------------------------

    private void setUI(){
        // Order matters: views are bound and the list adapter is built before
        // setDefaultPreferences, because that method sets text size and colour on both the views
        // and the adapter.
        setContentView(R.layout.activity_opcion_4);


        this.tvAmount= (TextView) findViewById(R.id.tvAmount);
        this.tvTitleProduct = (TextView)findViewById(R.id.tvProduct);
        this.tvUds = (TextView) findViewById(R.id.tvCantidad);
        this.tvPrice= (TextView) findViewById(R.id.tvPrice);
        this.tvDescription=(TextView) findViewById(R.id.tvDescription);

        this.tvMainPay = (TextView) findViewById(R.id.tvMainPay);

       this.tvTitle = (TextView) findViewById(R.id.tvTitle);
       this.tvX = (TextView) findViewById(R.id.tvX);

        //CREACION DE LA LISTA
        initializeList();
        // Exit needs a long press and then two confirmations: this dialog's "Cancelar" dismisses
        // it and restores full screen, and "Confirmar" opens accept's second dialog.
        final Button boton=(Button) findViewById(R.id.buttonSalir);
        boton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ControlActivityOption4.this);
                alertDialogBuilder.setTitle("Salir");
                alertDialogBuilder
                        .setMessage("¿Quiere salir de la aplicación?")
                        .setCancelable(false)
                        .setPositiveButton("Cancelar",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                                fullScreen();
                            }
                        })
                        .setNegativeButton("Confirmar",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                accept();
                            }
                        });
                alertDialogBuilder.show();
                return true;
            }
        });

        setDefaultPreferences();
    }

    /**
     * Método para añadir el overlay
     */
    public void addOverlay(){
        // Asks Utilities to disable the top and the bottom system bars, one call for each.
        Utilities.disableBar(getApplicationContext(),"top");
        Utilities.disableBar(getApplicationContext(),"bottom");
    }


    /**
     * Mantiene la pantalla completa
     */
    private void fullScreen(){
        // The flags value is applied to the decor view on every resume and after the exit dialog
        // is cancelled, since leaving immersive mode lets the system bars come back.
        View decorView=getWindow().getDecorView();
        // Flags de pantalla completa inmersiva
        decorView.setSystemUiVisibility(6054);
    }

    //-------------------------------------------------------------------
    // - MANAGE DATA -
    //-------------------------------------------------------------------

    /**
     * Actualiza el panel de producto e importe
     */
    public void cleanViewData(){

        // Resets the detail panel, the total and the order list together, so the screen never
        // shows a total for lines that are gone.
        if (tvX.getVisibility()==View.VISIBLE){
            tvX.setVisibility(View.INVISIBLE);
        }
        this.tvTitleProduct.setText("");
        this.tvPrice.setText("");
        this.tvUds.setText("");
        this.tvDescription.setText("");


        totalMoney=0.0;
        refreshTotalAmount();
        currentOrder.clear();
        adapter.notifyDataSetChanged();

    }

    private void initializeList(){

        // The adapter keeps a reference to currentOrder instead of a copy, which is why all list
        // changes elsewhere go straight to currentOrder.
        lvListOrder = (ListView) findViewById(R.id.lvOrder);

        adapter=new ItemCustomAdapter(ControlActivityOption4.this,currentOrder);
        lvListOrder.setAdapter(adapter);

    }


    /**
     * Añade una lista de articulos a la lista.
     * @param items lista de articulos
     */
    private void addItem(ArrayList<Item> items) {

        // For each item, a non-zero discount is appended to the description once, guarded by the
        // applied flag; a discount that prints as 10 turns "Café" into "Café - 10%". The item is
        // then added through addRowAdapter, and the panel ends up showing the last one.
        for (Item item1 : items) {
            if (!item1.isDtoApplied()&&item1.getDto().doubleValue()!=0.0){
                item1.setDescription(item1.getDescription().concat(" - ").concat(String.valueOf(item1.getDto())).concat("%"));
                item1.setDtoApplied();
            }
            addRowAdapter(item1);
            showInfoItem(item1);
        }

    }

    private void addItem(Item item) {

            // Single-item version of the loop above, with the same one-time discount suffix before
            // the row is added and shown.
            if (!item.isDtoApplied()&&item.getDto().doubleValue()!=0.0){
                item.setDescription(item.getDescription().concat(" - ").concat(String.valueOf(item.getDto())).concat("%"));
                item.setDtoApplied();
            }
            addRowAdapter(item);
            showInfoItem(item);

    }
    /**
     * Añade un articulo a la lista
     * @param item Item que ha de ser agregado
     */
    private void addItem(String item){

        // Separa el mensaje en sus campos y crea el articulo a partir de ellos
        String[] array=utilities.getDataLine(item,",");
        // Builds the item from comma-separated fields through Utilities, then applies the same
        // one-time discount suffix as the other addItem overloads.
        Item base_item=utilities.createItemFromData(array);

            if (!base_item.isDtoApplied()&&base_item.getDto().doubleValue()!=0.0){
                base_item.setDescription(base_item.getDescription().concat(" - ").concat(String.valueOf(base_item.getDto())).concat("%"));
                base_item.setDtoApplied();
            }
            addRowAdapter(base_item);
            showInfoItem(base_item);



    }

    /**
     * Positions outside 0 to size-1 skip the removal but still refresh the detail panel below.
     * Before the line itself is removed, its extras are removed from the last one back, and each
     * extra's partial total is subtracted. For example, a 5.00 line with two 1.00 extras lowers
     * the total by 7.00.
     */
    private void cancelItem(int pos){


       if (pos>=0 && pos< currentOrder.size()) {
           // The line is read through the ListView, so the index refers to the same position the
           // adapter displays from currentOrder.
           Item itemToRemove = (Item) lvListOrder.getItemAtPosition(pos);
           if (itemToRemove.hasExtras()) {
               do {
                    Item itemRem = itemToRemove.getExtraPos((itemToRemove.numExtras() - 1));
                    //Se resta el total parcial del extra
                    currentOrder.remove(itemRem);
                    totalMoney -= itemRem.getPartialTotal();
                    //Se elimina de entre sus extras
                    itemToRemove.removeExtra(itemToRemove.numExtras() - 1);
               } while (itemToRemove.hasExtras());
           }
           totalMoney -= itemToRemove.getPartialTotal();
           currentOrder.remove(itemToRemove);
           adapter.notifyDataSetChanged();
           refreshTotalAmount();
           lvListOrder.smoothScrollToPosition(currentOrder.size());
           if (currentOrder.isEmpty()){
               cleanViewData();
           }
       }
       //Mostramos el panel inferior
            if(currentOrder.size()!=0) {
                // After a removal the panel shows the new last line, or that line's parent when it
                // is an extra, so an extra is never shown on its own.
                Item aux = currentOrder.get((currentOrder.size()) - 1);
                if (aux.hasParent()) {
                    showInfoItem(buscaParentLista(aux.getParentID()));
                } else {
                    showInfoItem(aux);
                }
            }
            else {
                cleanViewData();
            }

    }

    /**
     * Busca los padres de un extra a partir en la lista principal, ya que los cambios se pueden proporcionar en
     * los extras del propio objeto
     * @param parentID id de la línea padre
     * @return Item padre
     */

    private Item buscaParentLista(String parentID){

        // Matches the line id as a string against parentID normalised through an int parse, so
        // "007" matches a line with id 7. Returns null when no line matches, and a non-numeric
        // parentID throws NumberFormatException.
        for (Item item:currentOrder) {

            if (String.valueOf(item.getIDLine()).equals((String.valueOf(Integer.parseInt(parentID))))){
                return item;
            }
        }
        return null;
    }
    /**
     * Método para eliminar articulos
     */
    public void deleteItems(){

        // Empties the order and the panel and sets the total to 0 through cleanViewData.
        currentOrder.clear();
        cleanViewData();
        adapter.notifyDataSetChanged();

    }

    /**
     * Modifica una línea del pedido a partir del mensaje recibido:
     * posición, valores numéricos del artículo y descuento, separados por comas.
     *
     * @param item_info mensaje con los datos de la modificación
     */
    public void modifyRow(String item_info){

        // Expected fields: position, three numbers passed to modifyItem, then the discount. Any
        // parse or index error is caught and only logged, which leaves the order unchanged.
        try{
            String[] arrayOfItems=utilities.getDataLine(item_info,",");
            int position=Integer.parseInt(arrayOfItems[0]);
            if (position>=0 && position<currentOrder.size()){
                Item item_modify=currentOrder.get(position);
                // The old partial total is read before modifyItem so that only the difference goes
                // into totalMoney; for example, a line going from 6.00 to 9.00 raises the total by
                // 3.00.
                Double partialTotal=item_modify.getPartialTotal();
                item_modify.modifyItem(Double.parseDouble(arrayOfItems[1]),Double.parseDouble(arrayOfItems[2]),Double.parseDouble(arrayOfItems[3]));
                totalMoney+=item_modify.getPartialTotal()-partialTotal;

                // Drops the first character of the discount field before it is compared against
                // the three zero spellings "0", "0.0" and "0.00".
                arrayOfItems[4]=arrayOfItems[4].substring(1);
                //Si no se le ha aplicado el descuento
                if (!item_modify.isDtoApplied()){

                    if (!arrayOfItems[4].equals("0") && !arrayOfItems[4].equals("0.0") && !arrayOfItems[4].equals("0.00")){
                        item_modify.modifyDto(arrayOfItems[4]);
                    }
                }
                else{//Ya se le ha aplicado el descuento
                    if (!arrayOfItems[4].equals("0") && !arrayOfItems[4].equals("0.0") && !arrayOfItems[4].equals("0.00")){
                        item_modify.modifyDto(arrayOfItems[4]);
                    }
                    else{
                        // With a zero discount on a line that already shows one, only the text
                        // before the first hyphen is kept, which removes the " - N%" suffix that
                        // addItem appended.
                        String[] descripcion=item_modify.getDescription().split("-");
                        item_modify.setDescription(descripcion[0]);
                    }
                }
                adapter.notifyDataSetChanged();
                refreshTotalAmount();
                showInfoItem(item_modify);
                // Scrolls to the modified line, not to the end, so the changed row is visible.
                lvListOrder.smoothScrollToPosition(position);
            }
        }catch(Exception e){
            Log.d(TAG, "modifyRow: Error: "+e.getMessage());
        }


    }



    /**
     * Actualiza el totalMoney en la interfaz
     */
    public void refreshTotalAmount(){

        //TODO:REDONDEAR EL TOTAL A 2 DECIMALES.
        if (totalMoney!=0){
            // Zero prints as "0€"; any other value is formatted by Utilities.formatCorrectDecimals
            // and gets the euro sign appended.
            BigDecimal bigDecimal= new BigDecimal(totalMoney);
            this.tvAmount.setText(Utilities.formatCorrectDecimals(bigDecimal.doubleValue()).concat("€"));
        }
        else{
            this.tvAmount.setText("0€");
        }
    }

    /**
     * Duplicate check by line id; addRowAdapter uses it so a line sent twice is added only once.
     */
    private boolean itemExist(int idLine){

        for (Item rowIter:currentOrder){
            if (idLine==rowIter.getIDLine()){
                return true;
            }
        }
        return false;

    }

    /**
     *  Elimina los extras de un artículo cuando este ha sido cambiado
     * @param listaDevueltaCambios lista de los productos cambiados.
     *                             Se mira la primera posición de la lista para determinar.
     */
    private void eliminaExtrasAsociados(ArrayList<Item> listaDevueltaCambios){

        // Runs only when the list is not empty and the first received item names a parent. The
        // extras that parent already holds are then dropped and their totals subtracted before the
        // new extras arrive, so a changed set of extras replaces the old set instead of adding to
        // it.
        if (adapter.getCount()>0 && listaDevueltaCambios.size() >0 && !listaDevueltaCambios.get(0).getParentID().equalsIgnoreCase("") ){
            //Busca el item padre
            Item itemPadre= adapter.obtainItem(Integer.valueOf(listaDevueltaCambios.get(0).getParentID()));
            if (itemPadre!=null && itemPadre.hasExtras()){
                for(Item extra:itemPadre.getExtras()){
                    totalMoney-=extra.getPartialTotal();
                }
                itemPadre.removeExtras();
                adapter.removeExtras(String.valueOf(itemPadre.getIDLine()));
                adapter.notifyDataSetChanged();
                refreshTotalAmount();
            }
        }

    }

    /**
     * Recibe una lista de articulos para añadir
     * @param items lista de articulos
     */
    private void addRowAdapter(ArrayList<Item> items) {

        // Adds each item in turn, so duplicate checks, extra placement and total updates follow
        // the single-item rules. Unlike addItem, no discount suffix is applied.
        for (Item item:items){
            addRowAdapter(item);
        }

    }
    /**
     * Returns the index of the line with the given id, scanning currentOrder from the start; it
     * returns 0 when the loop finishes without a match.
     */
    private int getParentPos(int idParent){

        for (int i=0;i<=currentOrder.size();i++){

            if (currentOrder.get(i).getIDLine()==idParent){
                return i;
            }
        }
        return 0;
    }
    /**
     * Recibe un articulo para añadir
     * @param item articulo que se añadira a lista.
     *             Puede ser un articulo con extra, sin extra o un articulo extra
     */
    private void addRowAdapter(Item item) {

        // An id already in the list is only logged and nothing else changes, so the total is not
        // counted twice.
        if (itemExist(item.getIDLine())){
            Log.i("ControlAct4","El item ya existe | id:" + item.getIDLine() + "|Nombre:" + item.getName());
        }
        else{
            Item p;
            if (item.hasParent()){
                // An extra whose parent is not in the adapter is dropped silently, before anything
                // is added or totalled.
                p= adapter.obtainItem(Integer.valueOf(item.getParentID()));
                if (p==null) return;
                p.setExtra(item);
                int a=getParentPos(p.getIDLine());
                // Inserting at the parent's index plus one puts the newest extra directly under
                // its parent: with the parent at index 2, the extra goes to index 3 and older
                // extras move down.
                currentOrder.add(a+1,item);
                Log.i(TAG,"Es un artículo asociado/extra");
                showInfoItem(p);
            }
            else{currentOrder.add(item);
                Log.i(TAG,"Es un artículo base");
                showInfoItem(item);

            }
            adapter.notifyDataSetChanged();
            // The total is raised only on this added branch, matching the subtraction in
            // cancelItem.
            totalMoney+=item.getPartialTotal();
            refreshTotalAmount();
            //Lanza a la posicion al añadir
            lvListOrder.smoothScrollToPosition(currentOrder.size());
        }
    }

    /**
     * Muestra un articulo en los campos de texto inferiores
      * @param item articulo que sera mostrado en el panel inferior
     */
    private void showInfoItem(Item item) {

        // Whole quantities are shown without decimals, so 2.0 shows as "2", while 1.5 goes through
        // formatCorrectDecimals. The price always gets the euro sign.
        if(tvX.getVisibility()==View.INVISIBLE){
            tvX.setVisibility(View.VISIBLE);
        }
        tvTitleProduct.setText(item.getName());
        Double quantity= item.getUds();
        String ud;

        if (Utilities.countDecimals(quantity)==0){
            ud=String.valueOf(Utilities.parseDoubleInt(quantity));
            tvUds.setText(ud);
        }
        else {
            ud=Utilities.formatCorrectDecimals(quantity.doubleValue());
            tvUds.setText(ud);
        }
        this.tvPrice.setText(Utilities.formatCorrectDecimals(item.getPrice().doubleValue()).concat("€"));
        this.tvDescription.setText(item.getDescription());

        refreshTotalAmount();
        muestraEstadoLista();
    }

    /**
     * Writes every line's id and name to the log after each panel update.
     */
    private void muestraEstadoLista(){

        for (Item tabla:currentOrder) {
            Log.i("Estado tabla",tabla.getIDLine() + " - " + tabla.getName());
        }

    }

    //-------------------------------------------------------------------
    // - PREFERENCES METHODS -
    //-------------------------------------------------------------------

    /**
     * Método para asignar tamaño de texto a los TextViews y a los elementos de la ListView
     */
    public void setTextSize(){

        // Sizes are stored as strings and parsed as floats, so a non-numeric value throws
        // NumberFormatException. Defaults are 48 for the product title, 50 for the titles, 58 for
        // the pay and detail fields and 40 for list rows.
        SharedPreferences saveSharedPreferences= getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        this.tvTitleProduct.setTextSize(Float.parseFloat(saveSharedPreferences.getString(MainActivity.TEXT_SIZE_ITEM,"48")));
        this.tvTitle.setTextSize(Float.parseFloat(saveSharedPreferences.getString(MainActivity.TEXT_SIZE_TITLE,"50")));
        this.tvMainPay.setTextSize(Float.parseFloat(saveSharedPreferences.getString(MainActivity.TEXT_SIZE_TITLE,"50")));

        this.tvAmount.setTextSize(Float.parseFloat(saveSharedPreferences.getString(MainActivity.TEXT_SIZE_PAY,"58")));
        this.tvX.setTextSize(Float.parseFloat(saveSharedPreferences.getString(MainActivity.TEXT_SIZE_PAY,"58")));
        this.tvPrice.setTextSize(Float.parseFloat(saveSharedPreferences.getString(MainActivity.TEXT_SIZE_PAY,"58")));
        this.tvUds.setTextSize(Float.parseFloat(saveSharedPreferences.getString(MainActivity.TEXT_SIZE_PAY,"58")));
        this.tvDescription.setTextSize(Float.parseFloat(saveSharedPreferences.getString(MainActivity.TEXT_SIZE_PAY,"58")));
        this.adapter.setSize(Float.parseFloat(saveSharedPreferences.getString(MainActivity.TEXT_SIZE_LIST,"40")));

        //REPINTA LA LISTA PARA NO PERDER REFERENCIAS.
        adapter.notifyDataSetChanged();


    }

    /**
     * Método para asignar colores de fondo
     */
    public void setActivityBackgroundColor(){

        // Colours are stored as strings for Color.parseColor, which throws
        // IllegalArgumentException on an unrecognised value; the info and general panels share the
        // COLOR_BACKGROUND_SWITCHER key.
        SharedPreferences saveSharedPreferences= getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        ConstraintLayout constraintLayout =(ConstraintLayout) findViewById(R.id.constTitle);
        constraintLayout.setBackgroundColor(Color.parseColor(saveSharedPreferences.getString(MainActivity.COLOR_BACKGROUND_TITLE,"#2bba68")));
        constraintLayout =(ConstraintLayout)findViewById(R.id.constInfo);
        constraintLayout.setBackgroundColor(Color.parseColor(saveSharedPreferences.getString(MainActivity.COLOR_BACKGROUND_SWITCHER,"#000000")));
        constraintLayout =(ConstraintLayout)findViewById(R.id.constGeneral);
        constraintLayout.setBackgroundColor(Color.parseColor(saveSharedPreferences.getString(MainActivity.COLOR_BACKGROUND_SWITCHER,"#000000")));
        constraintLayout =(ConstraintLayout)findViewById(R.id.constPay);
        constraintLayout.setBackgroundColor(Color.parseColor(saveSharedPreferences.getString(MainActivity.COLOR_BACKGROUND_PAY,"#2bba68")));
        constraintLayout =(ConstraintLayout)findViewById(R.id.constListData);
        constraintLayout.setBackgroundColor(Color.parseColor(saveSharedPreferences.getString(MainActivity.COLOR_BACKGROUND_LIST,"#ffffff")));






    }

    /**
     * The list colour key styles the detail fields and the list rows alike; the adapter gets the
     * raw string and applies it itself.
     */
    public void setTextColor(){


        SharedPreferences saveSharedPreferences= getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        this.tvTitleProduct.setTextColor(Color.parseColor(saveSharedPreferences.getString(MainActivity.COLOR_TEXT_ITEM,"#2b2b2b")));

        this.tvMainPay.setTextColor(Color.parseColor(saveSharedPreferences.getString(MainActivity.COLOR_TEXT_TITLE,"#ffffff")));
        this.tvTitle.setTextColor(Color.parseColor(saveSharedPreferences.getString(MainActivity.COLOR_TEXT_TITLE,"#ffffff")));
        this.tvX.setTextColor(Color.parseColor(saveSharedPreferences.getString(MainActivity.COLOR_TEXT_LIST,"#2b2b2b")));

        this.tvPrice.setTextColor(Color.parseColor(saveSharedPreferences.getString(MainActivity.COLOR_TEXT_LIST,"#2b2b2b")));
        this.tvUds.setTextColor(Color.parseColor(saveSharedPreferences.getString(MainActivity.COLOR_TEXT_LIST,"#2b2b2b")));
        this.tvDescription.setTextColor(Color.parseColor(saveSharedPreferences.getString(MainActivity.COLOR_TEXT_LIST,"#2b2b2b")));

        this.tvAmount.setTextColor(Color.parseColor(saveSharedPreferences.getString(MainActivity.COLOR_TEXT_PAY,"#ffffff")));
        this.adapter.setColor(saveSharedPreferences.getString(MainActivity.COLOR_TEXT_LIST,"#2b2b2b"));
        //REPINTA LA LISTA PARA NO PERDER REFERENCIAS.
        adapter.notifyDataSetChanged();


    }

    //-------------------------------------------------------------------
    // - BUTTON -
    //-------------------------------------------------------------------


    public void startPaymentActivity(String dev,String total){

        // Opens the payment screen with an explicit total and change, both as strings, under
        // request code 1, which onActivityResult handles.
        Intent intent=new Intent(getBaseContext(),ControlActivityPay.class);
        Bundle result=new Bundle();
        result.putString("TOTAL", String.valueOf(total));
        result.putString("CHANGE", String.valueOf(dev));
        result.putString("TIME_PAY", String.valueOf(TIME_PAY));
        intent.putExtras(result);
        intent.putExtra("ACTIVITY",3);
        intent.putExtra("util",utilities);
        startActivityForResult(intent, 1);
    }
    /**
     * Same as the other overload, but the total is the current totalMoney, and TIME_PAY is also
     * sent as an int under "TIME"; the activity marker uses MainActivity.ACTIVITY instead of the
     * literal key.
     */
    public void startPaymentActivity(String dev){

        Intent intent=new Intent(getBaseContext(),ControlActivityPay.class);
        Bundle result=new Bundle();
        //Crea un bundle y guarda la informacion que tenga en total y la envia.
        result.putString("TOTAL", String.valueOf(totalMoney));
        result.putString("CHANGE", String.valueOf(dev));
        result.putString("TIME_PAY", String.valueOf(TIME_PAY));
        intent.putExtras(result);

        intent.putExtra("TIME",TIME_PAY);

        intent.putExtra(MainActivity.ACTIVITY, 3);
        intent.putExtra("util",utilities);
        startActivityForResult(intent, 1);
    }
    /**
     * Opens the order-summary screen under request code 3 with the given total; its result codes
     * are handled in onActivityResult.
     */
    private void startResumePaymentActivity(String resumeTotal){
        Intent intent=new Intent(getBaseContext(),ControlActivityResume.class);
        Bundle result=new Bundle();
        //Crea un bundle y guarda la informacion que tenga en total y la envia.
        result.putString("TOTAL", resumeTotal);
        intent.putExtras(result);
        intent.putExtra(MainActivity.ACTIVITY, 3);
        intent.putExtra("util",utilities);
        startActivityForResult(intent, 3);

    }


    /**
     * Método que recibe la información devuelta por las activities lanzadas y la gestiona.
     * @param requestCode código para la activity que se abre.
     * @param resultCode código para el resultado del botón de la activity que cierra
     * @param data intent con la informacion que devuelve.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Resultado de la activity de los permisos de overlay
        if (requestCode == REQUEST_OVERLAY_PERMISSION && resultCode == RESULT_CANCELED){
            // When the overlay settings screen returns cancelled, the UI is rebuilt without
            // starting the timer.
            setUI();
        }

        // Summary screen results: OK clears the order and opens payment with the returned change
        // and total; 2 pauses ServerUDP, clears the order and opens the image screen; 3 adds
        // returned items; 4 cancels the returned line number.
        if(requestCode==3) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "Se ha cerrado para pagar");
                String devolver = data.getStringExtra("change");
                String total = data.getStringExtra("total");
                deleteItems();
                startPaymentActivity(devolver, total);
            }
            if (resultCode == 2) {
                Log.d(TAG, "onActivityResult: Se ha cerrado para cancelar el cobro");
                Log.d(TAG, "Lanza activity imagenes");
                ServerUDP.setPaused();

                Intent intent = new Intent(getApplicationContext(), ControlActivityOption2.class);
                intent.putExtra("ACTIVITY",0);
                intent.putExtra("util", utilities);
                deleteItems();
                startActivityForResult(intent, 2);
            }
            if (resultCode == 3) {
                try{
                    Log.d(TAG,"Se ha cerrado resumen por añadir, añadiendo item");
                    // The "ADD" extra may hold a single Item or a list; the cast to Item fails for
                    // a list, and the catch retries with the list overload.
                    Item item=(Item) data.getSerializableExtra("ADD");
                    addRowAdapter(item);
                }
                catch(Exception e){
                    ArrayList<Item> array=( ArrayList<Item>)data.getSerializableExtra("ADD");
                    addRowAdapter(array);
                }
            }
            if (resultCode == 4){
                String sLine=(String) data.getSerializableExtra("CANCEL");
                // The line number arrives as a string under "CANCEL"; a non-numeric value throws
                // NumberFormatException, which is not caught here.
                int numberLine=Integer.parseInt(sLine);
                cancelItem(numberLine);
            }

        }
        // Payment screen results: OK pauses ServerUDP, clears the order and opens the image
        // screen; 2 clears the current view and order and adds the returned items.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                ServerUDP.setPaused();
                deleteItems();
                Intent intent = new Intent(this, ControlActivityOption2.class);
                Log.d(TAG, "Lanza activity imagenes");
                intent.putExtra("ACTIVITY", 3);
                intent.putExtra("util", utilities);
                startActivityForResult(intent, 2);
            }

            if (resultCode == 2) {
                try{
                    Log.d(TAG,"Se ha cerrado pagar por añadir, añadiendo item");
                    cleanViewData();
                    Item item=(Item) data.getSerializableExtra("ADD");
                    addRowAdapter(item);
                }
                catch(Exception e){
                    cleanViewData();
                    ArrayList<Item> array=( ArrayList<Item>)data.getSerializableExtra("ADD");
                    addRowAdapter(array);
                }
            }

        }
        // Image screen results: 2 replaces the order with the returned items through addItem, so
        // discount suffixes are applied; 3 finishes and exits the process; 4 switches activity; 5
        // opens payment.
        if (requestCode == 2) {
            if (resultCode == 2) {
                try{
                    Log.d(TAG,"Se ha cerrado imagenes por add");
                    deleteItems();
                    Item item=(Item) data.getSerializableExtra("ADD");
                    addItem(item);
                }
                catch(Exception e){
                    deleteItems();
                    ArrayList<Item> array=( ArrayList<Item>)data.getSerializableExtra("ADD");
                    addItem(array);
                }

            }
            if(resultCode==3){
                Log.d(TAG,"Se ha cerrado imagenes para cerrar la aplicación");
                finish();
                System.exit(0);
            }

            if(resultCode==4){
                Log.d(TAG,"Se ha cerrado imagenes para cambiar de activity");
                // With the default value of 3, startActivitySwitch matches no case and this
                // activity stays open.
                int activity=data.getIntExtra("ACTIVITY",3);

                startActivitySwitch(activity);
            }
            if(resultCode==5){
                String devolver=data.getStringExtra("change");
                String total= data.getStringExtra("total");
                Log.d(TAG,"Se ha cerrado imagenes para pagar");
                startPaymentActivity(devolver, total);

            }

        }
    }



    //-------------------------------------------------------------------
    // - RECEPTOR SERVER -
    //-------------------------------------------------------------------

    public void initializeServer(){

        // Each receiver callback turns one remote command into a method of this activity; these
        // callbacks are assumed to run on the main thread, since they touch views directly.
        receptorServer = new ReceptorServer() {



            @Override
            protected void changeText(){
                actualizaTexto();
            }

            @Override
            protected void changeActivity(String activity){
                startActivitySwitch(Integer.parseInt(activity));
            }

            @Override
            protected void exit(){
                System.exit(0);
            }

            /**
             * Método para pagar
             * @param dev
             * @param total
             */
            @Override
            protected void deliverMoney(String dev,String total){
            // When the payment screen is enabled, a non-empty total is shown as sent; otherwise
            // the current totalMoney is used. When it is disabled, the order is cleared and the
            // image screen opens instead.
            if (mostrarPago){
                if (total!=null && !total.isEmpty()){
                    startPaymentActivity(dev,total);
                }else{
                    startPaymentActivity(dev);
                }
                }
            else{
                    deleteItems();
                    Intent intent=new Intent(getBaseContext(),ControlActivityOption2.class);
                    intent.putExtra("ACTIVITY",3);
                    intent.putExtra("util",utilities);
                    startActivityForResult(intent,2);
                }
            }

            @Override
            protected void noCash(){
                Toast.makeText(getApplicationContext(), "El dispositivo no dispone de cajón", Toast.LENGTH_LONG).show();
            }
            @Override
            protected void pay(String delivery){

                // The summary screen opens only when the payment screen is enabled; otherwise the
                // image screen opens and the order is left as it is.
                if (mostrarPago){
                    startResumePaymentActivity(delivery);
                }
                else{
                    Intent intent=new Intent(getBaseContext(),ControlActivityOption2.class);
                    intent.putExtra("ACTIVITY",3);
                    intent.putExtra("util",utilities);
                    startActivityForResult(intent,2);
                }
            }

            /**
             * Añade un artículo recibido
             * @param key: artículo recibido
             */
            @Override
            protected void add(Item key){
                Log.d(TAG,"Recibido en receptor añadir");
                // A single received item goes through addItem, so its discount suffix is applied.
                addItem(key);
            }

            /**
             * Añade una lista de artículos recibida, eliminando antes los extras asociados al padre
             * @param key: lista de artículos recibida
             */
            @Override
            protected void add(ArrayList<Item> key){

                // Existing extras of the parent are cleared first, so the received list replaces
                // them.
                eliminaExtrasAsociados(key);
                addRowAdapter(key);
            }

            @Override
            protected void addAll(ArrayList<Item> key){
                // Replaces the whole order: everything is cleared, then each received item is
                // added with its discount suffix.
                deleteItems();
                addItem(key);
            }

            /**
             * Cancelación de articulo
             * @param pos:posición del articulo
             */
            @Override
            protected void cancel(String pos){

                // A non-numeric position throws NumberFormatException here, before cancelItem is
                // called.
                int position=Integer.parseInt(pos);
                cancelItem(position);
            }

            /**
             * Reseteado
             */
            @Override
            protected void del(){

                // Clears the order and opens the image screen under request code 2.
                deleteItems();
                Intent intent=new Intent(getBaseContext(),ControlActivityOption2.class);
                intent.putExtra("ACTIVITY",3);
                intent.putExtra("util",utilities);
                startActivityForResult(intent,2);
            }

            @Override
            protected void modify(String cambios){
                modifyRow(cambios);
            }

            @Override
            protected void textSize(){
                setTextSize();
            }

            @Override
            protected void colorBackground(){
                setActivityBackgroundColor();
            }

            @Override
            protected void colorText(){
                setTextColor();
            }

            @Override
            protected void setAnimation(String animation) {

            }

            @Override
            protected void changeTime(String timeMain,String timePay) {
                // Only the payment time is kept; the first argument is ignored by this screen.
                TIME_PAY=Integer.parseInt(timePay);
            }
            @Override
            protected void imageURL(String mensaje){
                // The received message is ignored; checkDownload reads the stored URLs itself.
                checkDownload();

            }

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
            }
        };
    }
    //-------------------------------------------------------------------
    // - DEFAULT BUTTONS -
    //-------------------------------------------------------------------

    /**
     * El método que llama el boton salir. Si estas seguro sale completamente de la aplicación
     */
    public void accept() {

        // Second, final confirmation after the long press; "SI" exits the whole process and "NO"
        // only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(ControlActivityOption4.this);
        builder.setTitle("Confirmación");

        builder.setMessage("¿Está seguro que quiere salir de la aplicación?");

        builder.setCancelable(false);
        //Handle positive button
        builder.setPositiveButton("SI",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        System.exit(0);
                        try {
                            finalize();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
        //Handle negative button
        builder.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    //--------------------------------------------------------------------
    // - ACTIVITY SWITCH -
    //--------------------------------------------------------------------

    public void startActivitySwitch(int switchCase){

        // Codes 0, 1, 2 and 4 start the matching option activity with the shared Utilities and
        // finish this one; any other value, including 3, does nothing.
        switch (switchCase){
            case 0:
                Intent intent=new Intent(this,ControlActivityOption1.class);
                intent.putExtra("util",utilities);
                startActivity(intent);
                finish();
                break;
            case 1:
                Intent intent1=new Intent(this,ControlActivityOption2.class);
                intent1.putExtra("util",utilities);
                startActivity(intent1);
                finish();
                break;
            case 2:
                Intent intent2=new Intent(this,ControlActivityOption3.class);
                intent2.putExtra("util",utilities);
                startActivity(intent2);
                finish();
                break;
                // No existe el caso 3 porque estamos metidos en esa activity.
            case 4:
                Intent intent4=new Intent(this,ControlActivityOption5.class);
                intent4.putExtra("util",utilities);
                startActivity(intent4);
                finish();
                break;

        }
    }

    //-------------------------------------------------------------------
    // - CONFIGURATION -
    //-------------------------------------------------------------------
    public void setDefaultPreferences() {

        // Called at the end of every setUI, so preferences are applied again whenever the layout
        // is rebuilt.
        SharedPreferences saveSharedPreferences= getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        TIME_PAY=Integer.parseInt(saveSharedPreferences.getString("TIME_PAY","3000"));
        setTextColor();
        setTextSize();
        setActivityBackgroundColor();

        // Only the stored string "0" turns the payment screen off; a missing key reads as "-1" and
        // any other value turns it on.
        if(saveSharedPreferences.getString("MOSTRAR_PAGO","-1").equals("0")){
            mostrarPago=false;
        }
        else{
            mostrarPago=true;
        }

        // Sets the title and pay label texts last, after the views have been styled.
        actualizaTexto();

    }

    /**
     * Re-reads the payment switch immediately and then every 10000 ms. The timer thread posts the
     * read to the UI thread, so mostrarPago is only written where the receiver callbacks read it.
     */
    public void startCheckPay() {

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        SharedPreferences saveSharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

                        if (saveSharedPreferences.getString("MOSTRAR_PAGO","-1").equals("0")) {
                            mostrarPago = false;
                        } else {
                            mostrarPago = true;
                        }
                    }
                });
            }
        }, 0, 10000);
    }
    /**
     * Defaults apply when the keys are missing: "SU PEDIDO:" for the title and "TOTAL:" for the
     * pay label.
     */
    public void actualizaTexto(){

        SharedPreferences saveSharedPreferences= getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        this.tvTitle.setText(saveSharedPreferences.getString("TEXTO_TITULO","SU PEDIDO:"));
        this.tvMainPay.setText(saveSharedPreferences.getString("TEXTO_PAGO","TOTAL:"));
    }

    /**
     * Collects the stored URL keys in order from URL1 upward into a bundle and stops at the first
     * number with no stored value, so a missing URL2 hides URL3 and every later key.
     */
    public void checkDownload(){

        String sUrl;
        Bundle result= new Bundle();
        SharedPreferences saveSharedPreferences= getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        int i=1;
        do {
            sUrl=saveSharedPreferences.getString(MainActivity.URL+i,null);
            if (sUrl!=null){
                result.putString(MainActivity.URL+i,sUrl);
            }
            i++;
        }while(sUrl!=null);
    }


}
