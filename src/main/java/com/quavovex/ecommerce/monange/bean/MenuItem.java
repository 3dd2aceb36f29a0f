/*
 * Adds to Item a display short name and optional text and background colours, with flags that
 * record whether each colour was set.
 */
package com.quavovex.ecommerce.monange.bean;

import java.io.Serializable;

import lombok.Getter;

public class MenuItem extends Item implements Serializable {
    @Getter
    protected String shortName;
    @Getter
    protected int backGroundColor = 0;
    protected boolean backGroundColorSet = false;
    @Getter
    protected int textColor = 0;
    protected boolean textColorSet = false;


    public MenuItem() {
    }

    public MenuItem(long id) {
        this.id = id;
    }


    /**
     * Setting the flag lets hasTextColor tell an explicit colour of 0 apart from the default 0
     * left when none was set.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        this.textColorSet = true;

    }

    public boolean hasTextColor() {
        return textColorSet;
    }


    /**
     * Works like setTextColor: the flag marks the colour as explicitly chosen.
     */
    public void setBackGroundColor(int backGroundColor) {
        this.backGroundColor = backGroundColor;
        this.backGroundColorSet = true;
    }

    public boolean hasBackgroundColor() {
        return backGroundColorSet;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

}
