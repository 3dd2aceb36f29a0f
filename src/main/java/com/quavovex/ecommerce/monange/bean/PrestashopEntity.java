/*
 * Base type for the shop entities: it carries the numeric id and cached bitmaps, plus static
 * defaults that subclasses hide with their own same-named members. Because static members are
 * hidden rather than overridden, reading them or calling buildFromHashMap through this type yields
 * null, so callers must use the concrete class.
 */
package com.quavovex.ecommerce.monange.bean;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class PrestashopEntity {

    /**
     * Subclasses declare same-named constants; accessing these through this class gives null.
     */
    public static final String PRESTASHOP_ENTITY_NAME = null;
    public static final String PRESTASHOP_SERVICE = null;

    public static final String ASSOCIATION_NODE_NAME = "associations";

    public static final int LANG_FR = 1;
    public static final int EURO_CURRENCY = 1;
    protected long id;
    /**
     * Plain int set and read through its accessors, with no image loading here.
     */
    private int defaultThumbnail;
    private Bitmap thumbnail;
    private Bitmap largePicture;

    /**
     * Default returns an empty list; subclasses may override it to supply their own pairs.
     */
    public List<Pair<String, Object>> getPopulatePrestashopEntity() {
        return new ArrayList<Pair<String, Object>>();
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public Bitmap getLargePicture() {
        return largePicture;
    }

    public void setLargePicture(Bitmap largePicture) {
        this.largePicture = largePicture;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getDefaultThumbnail() {
        return defaultThumbnail;
    }

    public void setDefaultThumbnail(int defaultThumbnail) {
        this.defaultThumbnail = defaultThumbnail;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Ids are returned in list order; an empty list gives an empty array.
     */
    public static long[] getPrestashopEntityIds(List<PrestashopEntity> prestashopEntities) {
        long[] ids = new long[prestashopEntities.size()];
        for (int i = 0; i < prestashopEntities.size(); i++)
            ids[i] = prestashopEntities.get(i).getId();
        return ids;
    }
    /**
     * Static, so it is hidden rather than overridden; Order declares its own version, and a call
     * through this type always returns null.
     */
    public static PrestashopEntity buildFromHashMap(HashMap<String, Object> data){
        return null;
    }
}
