/*
 * Binds a list of Item objects to rows inflated from custom_item, showing name, partial total with
 * a euro sign, units and description, all in bold. Each row keeps a ViewHolder in its tag, and the
 * holder looks up each TextView on first use and caches it. Text colour and size are static fields
 * shared by every adapter instance, so the last constructor or setter called decides the styling
 * of all rows drawn afterwards. The lookup and removal helpers search and change the same list the
 * adapter displays.
 */
package com.example.desarrollo.proyecto_visor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ItemCustomAdapter extends BaseAdapter {
    private List<Item> data;//Aquí guardamos todos los items que serán mostrados
    private Context context;
    /**
     * Static, so it is written by every constructor and by setColor, and read by the holders of
     * every adapter.
     */
    private static String TEXT_COLOR;
    private static Float TEXT_SIZE;

    /**
     * One holder is created per inflated row and reused whenever Android recycles that row for
     * another position.
     */
    public class ViewHolder{
        private TextView txtName = null;
        private TextView txtPrice = null;
        private TextView txtDescription = null;
        private TextView txtUDs = null;
        private View row;



        public ViewHolder(View row){
            this.row = row;
        }

        public TextView getNameProductText(){
            if(txtName == null){
                txtName = (TextView) row.findViewById(R.id.tvProduct);//Item nombre
            }
            return txtName;
        }

        public TextView getPriceText(){
            if (txtPrice == null){
                txtPrice = (TextView) row.findViewById(R.id.tvPrice);//Item precio total (parcial)
            }
            return txtPrice;
        }

        public TextView getDescriptionText(){
            if(txtDescription == null){
                txtDescription = (TextView) row.findViewById(R.id.tvDescription);//Item descripción
            }
            return txtDescription;
        }

        public TextView getUDsText(){
            if (txtUDs == null){
                txtUDs = (TextView) row.findViewById(R.id.tvUds);//Item uds
            }
            return txtUDs;
        }

        public void changeColorText(){
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // TEXT_COLOR must hold a form such as "#000000".
            getNameProductText().setTextColor(Color.parseColor(TEXT_COLOR));
            getPriceText().setTextColor(Color.parseColor(TEXT_COLOR));
            getDescriptionText().setTextColor(Color.parseColor(TEXT_COLOR));
            getUDsText().setTextColor(Color.parseColor(TEXT_COLOR));
        }

        public void changeTextSize(){
            // Sizes are applied in density-independent pixels, so the same value looks alike on
            // screens of different density.
            getNameProductText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
            getPriceText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
            getDescriptionText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
            getUDsText().setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
        }


        @SuppressLint("SetTextI18n")
        public void setData(Item item){//Rellena los campos de la fila con los datos del item
            getPriceText().setText((Utilities.formatCorrectDecimals((item.getPartialTotal())).concat("€")));
            getPriceText().setTypeface(null, Typeface.BOLD);
            Double uds = item.getUds();
            // Whole quantities are shown through parseDoubleInt; any other quantity goes through
            // formatCorrectDecimals.
            if(Utilities.countDecimals(uds) == 0){
                getUDsText().setText(String.valueOf(Utilities.parseDoubleInt(uds)));
                getUDsText().setTypeface(null, Typeface.BOLD);
            }else{
               getUDsText().setText(Utilities.formatCorrectDecimals(uds));
               getUDsText().setTypeface(null, Typeface.BOLD);
            }
            // setData changes the Item itself and then sets its flag, so rebinding the same item
            // while scrolling does not append the discount a second time. After this, removeExtra
            // compares names against the lengthened description.
            if (item.getDto()!=0&&!item.isDtoApplied()){//Si tengo un descuento aplicado debo de sustituir el descuento por el texto del descuento aplicado
                item.setDescription(item.getDescription().concat(" - ").concat(String.valueOf(item.getDto())).concat("%"));//Modificamos la descripción, concatenando el porcentaje de descuento después del concepto
                item.setDtoApplied();
            }
            getDescriptionText().setText(item.getDescription());
            getDescriptionText().setTypeface(null, Typeface.BOLD);
            getNameProductText().setText(item.getName());
            getNameProductText().setTypeface(null, Typeface.BOLD);
        }
    }

    public ItemCustomAdapter(Context pContext, List<Item> pData){//Constructor con dos parámetros
        context = pContext;
        data = pData;
        TEXT_COLOR = "#000000";//Arranca con color de letra negro
        TEXT_SIZE = 30f;
    }

    public ItemCustomAdapter(Context pContext, List<Item> pData, Float size, String color){//Constructor con cuatro parámetros
        context = pContext;
        data = pData;
        TEXT_SIZE = size;
        TEXT_COLOR = color;
    }

    public ItemCustomAdapter(Context pContext, List<Item> pData, Float size){//Constructor con tres parámetros
        context = pContext;
        data = pData;
        TEXT_SIZE = size;
        TEXT_COLOR = "#011264";
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {//Este método asigna al viewholder el item con el método getItem(i), ese item es del tipo Item, le setea su data
        ViewHolder viewHolder = null;

        // The inflater is fetched on every call, including calls that reuse a recycled row.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(view == null){
            view = inflater.inflate(R.layout.custom_item, null, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        }else{
            // Only this adapter creates row views, and it always sets the tag first, so the cast
            // holds for recycled rows.
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.setData(getItem(i));//Obtengo el item de la posición i y asigno sus datos a la fila
        if(TEXT_COLOR != null){
            viewHolder.changeColorText();
        }
        // TEXT_SIZE is unboxed for this comparison, so it must not be null.
        if (TEXT_SIZE!=0){
            viewHolder.changeTextSize();
        }



        return view;
    }

    public void setSize(Float pSize){
        TEXT_SIZE=pSize;
    }

    public void setColor(String pColor){
        TEXT_COLOR=pColor;
    }




    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Item getItem(int i) {
        return data.get(i);
    }

    /**
     * Linear search by line ID over the displayed list.
     */
    public boolean hasItem(int id){
        for (Item item: data){
            if (item.getIDLine()==id){
                return true;
            }
        }
        return false;
    }

    /**
     * Matches are collected first and removed after the loop, so the list is not changed during
     * iteration. The break limits removal to the first item whose description equals pName,
     * ignoring case.
     */
    public void removeExtra(String pName){
        List<Item> itemsToRemove=new ArrayList<>();
        for (Item item: data){
            if (item.getDescription().equalsIgnoreCase(pName)){
                itemsToRemove.add(item);
                break;
            }
        }
        data.removeAll(itemsToRemove);
    }

    /**
     * Unlike removeExtra, this removes every item with the given parent ID. Each item's
     * getParentID must return a non-null value.
     */
    public void removeExtras(String parentID){
        List<Item> extrasEliminar = new ArrayList<>();
        for(Item item : data){
            if (item.getParentID().equalsIgnoreCase(parentID))    extrasEliminar.add(item);

        }
        data.removeAll(extrasEliminar);
    }

    /**
     * Returns null when no item has the ID, so callers must check the result.
     */
    public Item obtainItem(int pID){
        for (Item item: data){
            if (item.getIDLine()==pID){
                return item;
            }
        }
        return null;
    }

    /**
     * The position doubles as the ID, so IDs shift after a removal, which is why hasStableIds
     * returns false.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * A single row layout means any recycled view passed to getView carries a ViewHolder tag.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }
}
