package com.example.desarrollo.proyecto_visor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Esta clase servirá para recibir información en forma de chivatos desde el servidor, para utilizarla es heredar de ella e implementar los métodos,
 * como quiera que para cada método, por ejemplo el que recibe un nuevo concepto, en la activity que lo invoca hay código,
 * la forma de funcionamiento será dentro del método abstracto, definirlo como tal, y llamar a un nuevo método privado
 * en la activity que establezca las funciones que tiene que realizar cuando reciba el chivato, dicho método deberá devolver
 * los parámetros que han llegado desde el servidor (en caso de llegar parámetros)
 */
public abstract class ReceptorServer extends BroadcastReceiver{
    /**
     * Dispatches on the ACTION extra. The intent must carry it, because switching on a null String
     * throws NullPointerException. Unknown actions fall through with no effect.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String chivato = intent.getStringExtra("ACTION");//Capturamos el string del chivato recibido
        switch(chivato){
            case "ADD"://AÑADE UNA LÍNEA
                // For ADD, LINE holds a single Item. For ADDA and ADDALL it holds an ArrayList of
                // Item. Any other type fails the cast with ClassCastException.
                Item item = (Item) intent.getSerializableExtra("LINE");

                add(item);

                break;
            case "ADDA":
                ArrayList<Item> items = (ArrayList<Item>) intent.getSerializableExtra("LINE");

                add(items);

                break;
            case "ADDALL":
                ArrayList<Item> allItems = (ArrayList<Item>) intent.getSerializableExtra("LINE");

                addAll(allItems);

                break;
            case "CANCEL":
                // For CANCEL and MODIFY, LINE carries the line id as a String rather than an Item.
                String idLinea = (String) intent.getSerializableExtra("LINE");
                cancel(idLinea);
                break;
            case "DEL":
                del();
                break;
            case "EXIT":
                exit();
                break;
            case "MODIFY":
                String idLineModify = (String) intent.getSerializableExtra("LINE");
                modify(idLineModify);
                break;
            case "IMAGE":
                String url = (String) intent.getSerializableExtra("IMAGE");

                imageURL(url);

                break;
            case "TEXT_SIZE":
                textSize();
                break;
            case "COLOR_TEXT":
                colorText();
                break;
            case "COLOR_BACKGROUND":
                colorBackground();
                break;
            case "CASH":
                // CASH and TOTAL arrive as Strings and are passed unparsed as the delivered and
                // due amounts.
                String cashString = (String) intent.getSerializableExtra("CASH");
                String totalString = (String) intent.getSerializableExtra("TOTAL");

                deliverMoney(cashString, totalString);


                break;
            case "ACTIVITY":
                String optionActivity = (String) intent.getSerializableExtra("OPTION");

                changeActivity(optionActivity);
                break;
            case "TIME":
                String timeImageString = (String) intent.getSerializableExtra("TIME_IMAGE_SLIDE");
                String timePayString = (String) intent.getSerializableExtra("TIME_PAY");

                changeTime(timeImageString, timePayString);

                break;
            case "ANIMATION":
                String optionAnimation = (String) intent.getSerializableExtra("OPTION");

                setAnimation(optionAnimation);
                break;
            case "TEXT":
                changeText();
                break;
            case "PAYING":
                // Only the TOTAL extra is read here, and it is passed to pay.
                String totalStringToPay = (String) intent.getSerializableExtra("TOTAL");


                pay(totalStringToPay);
                break;
            case "NOCASH":
                noCash();
                break;

        }
    }

    /**
     * Subclasses implement these handlers. Each one receives the extras already read from the
     * intent, and a missing extra arrives as null.
     */
    protected abstract void add(Item pItem);
    protected abstract void add(ArrayList<Item> pItems);
    protected abstract void addAll(ArrayList<Item> pItems);
    protected abstract void modify(String pIdLine);
    protected abstract void cancel(String pIdLine);
    protected abstract void colorText();
    protected abstract void textSize();
    protected abstract void colorBackground();
    protected abstract void imageURL(String pURL);
    protected abstract void deliverMoney(String pDelivered, String pDue);
    protected abstract void setAnimation(String pOption);
    protected abstract void changeTime(String pTimeImageSlide, String pTimePay);
    protected abstract void changeActivity(String pOption);
    protected abstract void changeText();
    protected abstract void pay(String pPaidMoney);
    protected abstract void del();
    protected abstract void exit();
    protected abstract void noCash();


}
