package com.example.desarrollo.proyecto_visor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Una línea del pedido: viaja en los intents, por eso es Serializable.
 * Una línea base tiene parentID vacío; un extra lleva el idLine de su línea base.
 */
public class Item implements Serializable {
    private int idLine;
    private String name;
    private String description;
    private Double uds;
    private Double price;
    private Double partialTotal;
    private Double dto;
    private String parentID;
    private boolean dtoApplied = false;//Indica si la descripción ya muestra el descuento
    private ArrayList<Item> extras = new ArrayList<>();

    public Item(int pIdLine, String pName, String pDescription, Double pUds, Double pPrice, Double pPartialTotal, Double pDto, String pParentID) {
        idLine = pIdLine;
        name = pName;
        description = pDescription;
        uds = pUds;
        price = pPrice;
        partialTotal = pPartialTotal;
        dto = pDto;
        parentID = pParentID;
    }

    public int getIDLine() {
        return idLine;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String pDescription) {
        description = pDescription;
    }

    public Double getUds() {
        return uds;
    }

    public Double getPrice() {
        return price;
    }

    public Double getPartialTotal() {
        return partialTotal;
    }

    public Double getDto() {
        return dto;
    }

    public boolean isDtoApplied() {
        return dtoApplied;
    }

    public void setDtoApplied() {
        dtoApplied = true;
    }

    public String getParentID() {
        return parentID;
    }

    public boolean hasParent() {
        return !parentID.isEmpty();
    }

    public void setExtra(Item pExtra) {
        extras.add(pExtra);
    }

    public boolean hasExtras() {
        return !extras.isEmpty();
    }

    public ArrayList<Item> getExtras() {
        return extras;
    }

    public Item getExtraPos(int pos) {
        return extras.get(pos);
    }

    public int numExtras() {
        return extras.size();
    }

    public void removeExtra(int pos) {
        extras.remove(pos);
    }

    public void removeExtras() {
        extras.clear();
    }

    public void modifyItem(double pUds, double pPrice, double pPartialTotal) {
        uds = pUds;
        price = pPrice;
        partialTotal = pPartialTotal;
    }

    /**
     * Cambia el descuento: quita de la descripción el texto del descuento anterior y añade el nuevo,
     * de forma que la línea lo muestra una sola vez.
     */
    public void modifyDto(String pDto) {
        String oldSuffix = dtoSuffix();
        if (dtoApplied && description.endsWith(oldSuffix)) {
            description = description.substring(0, description.length() - oldSuffix.length());
        }
        dto = Double.parseDouble(pDto);
        description = description.concat(dtoSuffix());
        dtoApplied = true;
    }

    private String dtoSuffix() {
        return " - ".concat(String.valueOf(dto)).concat("%");
    }
}
