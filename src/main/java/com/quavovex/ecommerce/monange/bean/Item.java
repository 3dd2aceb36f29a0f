/*
 * Abstract base for sold items that stores a pre-tax price together with a tax rate and derives
 * from them the tax-inclusive price that both display methods use. setTaux maps integer codes onto
 * Tva values, and increasePriceHt lets callers build up a pre-tax total.
 */
package com.quavovex.ecommerce.monange.bean;

import android.text.SpannableString;

import com.quavovex.ecommerce.util.UtilAnge;

import lombok.Getter;
import lombok.Setter;

/**
 * Item générique, il regroupe les champs communs aux articles vendus, dont les menus.
 */
public abstract class Item extends PrestashopEntity {
    @Getter
    protected String name;
    /**
     * Pre-tax amount, as set by setPriceHt and increasePriceHt.
     */
    protected double price;
    @Getter
    protected Tva taux = Tva.TVA_10;
    @Getter
    @Setter
    protected long mainImageId = 0;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Applies the rate as a percentage: if getTaux() returns 20, a price of 10.0 gives 10.0 * 1.2
     * = 12.0.
     */
    public double getPriceTTC() {
        return price * (1 + taux.getTaux() / 100.0);
    }

    public void setPriceHt(double price) {
        this.price = price;
    }

    @Getter
    protected int loyaltyPoint;
    @Getter
    @Setter
    protected String description;

    public void increasePriceHt(double price) {
        this.price += price;
    }


    /**
     * Codes 0 to 4 pick a rate; any other code, negative ones included, falls back to TVA_5_5.
     */
    public void setTaux(int taux) {
        switch (taux) {
            case 0:
                this.taux = Tva.TVA_0;
                break;
            case 1:
                this.taux = Tva.TVA_20;
                break;
            case 2:
                this.taux = Tva.TVA_10;
                break;
            case 3:
                this.taux = Tva.TVA_5_5;
                break;
            case 4:
                this.taux = Tva.TVA_2_1;
                break;
            default:
                this.taux = Tva.TVA_5_5;
        }
    }


    /**
     * Formats the tax-inclusive price, not the stored pre-tax one.
     */
    public String getFormattedPrice() {
        return UtilAnge.currencyFormatter.format(getPriceTTC());
    }

    public SpannableString getSpannedPrice() {
        return UtilAnge.getSpannedPrice(getPriceTTC());
    }

    /**
     * An id of 0, the default, means no image.
     */
    public boolean hasMainImage() {
        return mainImageId > 0;
    }

}
