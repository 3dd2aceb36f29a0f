/*
 * Supplies one list row per store in an array, reusing a recycled row through the StoreView holder
 * stored as its tag. getView fills the holder from the store at that position. When the store has
 * no thumbnail, it starts a ThumbnailTask on the thread-pool executor and shows a default image
 * until then. It also wires click listeners: the photo and detail area open the action panel, the
 * panel closes itself, and the call, mail, route and order buttons are forwarded to the
 * LocateActivity given to the constructor. Ordering is offered only when the store's shop is
 * non-null and active.
 */
package com.quavovex.ecommerce.monange.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.activity.LocateActivity;
import com.quavovex.ecommerce.monange.bean.Store;
import com.quavovex.ecommerce.monange.service.common.ThumbnailTask;
import com.quavovex.ecommerce.monange.view.StoreView;
import com.quavovex.ecommerce.util.UtilAnge;

import java.text.NumberFormat;

public class StoreAdapter extends BaseAdapter
{

    /**
     * The inflater of the activity that built this adapter.
     */
    private LayoutInflater inflater = null;
    /**
     * Stores indexed directly by list position; getCount returns its length, so it must be
     * non-null when the list asks for rows.
     */
    Store[] result;
    /**
     * Activity given to the constructor. Every listener checks that it is a LocateActivity before
     * casting, and it also supplies resources and strings.
     */
    Context context;
    boolean selectShopMode;

    public StoreAdapter(LocateActivity mainActivity, Store[] stores, boolean selectShopMode) {
        result = stores;
        context = mainActivity;
        inflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectShopMode=selectShopMode;
    }

    @Override
    public int getCount() {
        return result.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the Store, so a caller that needs the store must index
        // the array it passed in.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Holder of the row being bound. It is declared final because the click listeners read it,
        // while they find their target holder through the clicked view's tag.
        final StoreView holder;
        View rowView;
        // A fresh row looks up every child view once and keeps them in a new holder set as the
        // row's tag. A recycled row takes its holder back from the tag instead.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.view_bakery_place, null);
            holder = new StoreView();
            holder.bakeryPhoto = (ImageView) rowView.findViewById(R.id.bakeryPhoto);
            holder.bakeryDelivery = (ImageView) rowView.findViewById(R.id.bakeryDelivery);
            holder.bakeryDistance = (TextView) rowView.findViewById(R.id.bakeryDistance);
            holder.bakeryName = (TextView) rowView.findViewById(R.id.bakeryName);
            holder.bakeryNameAlt = (TextView) rowView.findViewById(R.id.bakeryNameAlt);
            holder.bakeryStreet = (TextView) rowView.findViewById(R.id.bakeryStreet);
            holder.bakeryCityAndZipCode = (TextView) rowView.findViewById(R.id.bakeryCityAndZipCode);
            holder.bakeryOpened = (TextView) rowView.findViewById(R.id.bakeryOpened);
            holder.bakeryOnlineLayout = (RelativeLayout) rowView.findViewById(R.id.availabilityLayout);
            holder.actionCall = (ImageButton) rowView.findViewById(R.id.bakery_action_call);
            holder.actionMail = (ImageButton) rowView.findViewById(R.id.bakery_action_email);
            holder.actionGo = (ImageButton) rowView.findViewById(R.id.bakery_action_go);
            holder.actionOrder = (ImageButton) rowView.findViewById(R.id.bakery_action_order);
            holder.orderLayout = (LinearLayout)rowView.findViewById(R.id.bakery_layout_order);
            holder.actionLayout = (RelativeLayout)rowView.findViewById(R.id.bakery_place_action);
            holder.detailLayout = (RelativeLayout)rowView.findViewById(R.id.bakery_place_detail);
            holder.bakerySelect= (Button) rowView.findViewById(R.id.bakery_select_button);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (StoreView) convertView.getTag();
            // A recycled row first gets the default store image before it is rebound.
            holder.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.store_default));
        }
        // Uses the default locale with exactly two fraction digits. A distance value of 1534
        // divided by 1000 gives 1.534, shown as "1.53 km", or "1,53 km" in a French locale.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        // The holder records which position it now shows.
        holder.position=position;
        // Every bind starts with the action panel collapsed and the details shown, whatever state
        // a recycled row was left in.
        holder.actionLayout.setLayoutParams(StoreView.rParamsInvisible);
        holder.detailLayout.setLayoutParams(StoreView.rParamsVisible);

        // These views carry the holder as their tag, so the listeners below can reach the holder
        // from the clicked view alone.
        holder.actionLayout.setTag(holder);
        holder.detailLayout.setTag(holder);
        holder.bakeryPhoto.setTag(holder);
        holder.bakeryDistance.setText((nf.format(result[position].getDistanceFromUser() / 1000.0F) + " km"));
        holder.bakeryName.setText(result[position].getName());
				holder.bakeryNameAlt.setText(result[position].getName());
        // The view called bakeryStreet actually shows the phone number. With no phone it is
        // emptied and its listener removed, so a recycled row cannot dial the previous store.
        if(UtilAnge.isEmpty(result[position].getPhone()) ) {
            holder.bakeryStreet.setText(""); holder.bakeryStreet.setOnClickListener(null);
        }
        else {
            // The underline covers the whole number, from index 0 to its length.
            SpannableString phoneU = new SpannableString(result[position].getPhone());
            phoneU.setSpan(new UnderlineSpan(), 0, phoneU.length(), 0);
            holder.bakeryStreet.setText(phoneU);
            holder.bakeryStreet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(context instanceof LocateActivity) {
                        ((LocateActivity)context).callAngelBakery(result[position].getPhone());
                    }
                }
            });
        }
        holder.bakeryCityAndZipCode.setText(result[position].getFullAddress()+"\n"+result[position].getCityAndPostCode());
        // A store closed today gets red text; an open store gets the theme colour.
        if (!result[position].isStoreOpenedToday()) {
            holder.bakeryOpened.setTextColor(Color.RED);
        } else {
            holder.bakeryOpened.setTextColor(context.getResources().getColor(R.color.angeHaloColor));
        }
        holder.bakeryOpened.setText(result[position].getOpenedText(context.getString(R.string.opened), context.getString(R.string.closed)));

        // The availability layout is shown when there is no active shop and hidden when online
        // ordering is possible. The order layout further down uses the opposite test.
        if (result[position].getShop() == null || !result[position].getShop().isActive()) {
            holder.bakeryOnlineLayout.setLayoutParams(StoreView.rParamsVisible);
        } else {
            holder.bakeryOnlineLayout.setLayoutParams(StoreView.rParamsInvisible);
        }
        if (result[position].isDelivery()){
            holder.bakeryDelivery.setVisibility(View.VISIBLE);
        } else {
            holder.bakeryDelivery.setVisibility(View.INVISIBLE);
        }
        //recherche si thumbnail existe
        if (result[position].getThumbnail() == null) {
            // The cache key joins the store abbreviation string, the image-home string and the
            // store id with underscores.
            String keyThumbCache = context.getString(R.string.p_prestashop_store_abbvr)
                    + "_"
                    + context.getString(
                    R.string.p_prestashop_imghome)
                    + "_" + result[position].getId();
            // rowView's context comes from the inflater, which was built from the activity passed
            // to the constructor, so the cast holds. The task gets the holder and position to apply
            // the downloaded image.
            ThumbnailTask task = new ThumbnailTask(
                    (Activity) rowView.getContext(), position, holder, result[position],
                    context
                            .getString(R.string.prestashop_apikey),
                    keyThumbCache, true);
            // The URL format resource is filled, in order, with the image server, the store
            // abbreviation, the store id as text and the image-home segment.
            String imgUrl = String
                    .format(
                            context
                                    .getString(R.string.prestashop_image_url_format),
                            context.getString(R.string.prestashop_imgserver),
                            context.getString(R.string.p_prestashop_store_abbvr),
                            "" + result[position].getId(),
                            context
                                    .getString(R.string.p_prestashop_imghome));
            // Runs on the shared thread pool, so several rows can fetch their thumbnails at once
            // instead of queuing on the serial default executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    imgUrl );
            // The default image stays until the task delivers the downloaded thumbnail.
            holder.setImageBitmap(BitmapFactory.decodeResource(context
                    .getResources(), R.drawable.store_default));
        } else {
            holder.setImageBitmap(result[position].getThumbnail());
        }
        // Tapping the open action panel collapses it again. Tapping the photo or the detail area
        // opens it.
        holder.actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreView holderTmp = (StoreView)v.getTag();

                if (holderTmp != null)
                    holderTmp.actionLayout.setLayoutParams(StoreView.rParamsInvisible);
            }
        });
        holder.bakeryPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                StoreView holderTmp = (StoreView)v.getTag();

                if (holderTmp != null)
                    holderTmp.actionLayout.setLayoutParams(StoreView.rParamsVisible);
            }
        });
        holder.detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreView holderTmp = (StoreView)v.getTag();

                if (holderTmp != null)
                    holderTmp.actionLayout.setLayoutParams(StoreView.rParamsVisible);
            }
        });
        // The action listeners read result[position] when clicked, through the captured final
        // position.
        holder.actionCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(context instanceof LocateActivity) {
                    ((LocateActivity)context).callAngelBakery(result[position].getPhone());
                }
            }
        });
        holder.actionMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(context instanceof LocateActivity) {
                    ((LocateActivity)context).mailAngelBakery(result[position].getEMail());
                }
            }
        });
        holder.actionGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(context instanceof LocateActivity) {
                    ((LocateActivity)context).itineraryToAngelBakery(result[position].getGeoLocation());
                }
            }
        });

        // The order button gets a listener only for an active shop; otherwise its whole layout is
        // removed from the layout flow with GONE.
        if (result[position].getShop()!=null &&  result[position].getShop().isActive()) {
            holder.actionOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(context instanceof LocateActivity) {
                        ((LocateActivity)context).orderAngelBakery(result[position]);
                    }
                }
            });
            holder.orderLayout.setVisibility(View.VISIBLE);
        } else {
            holder.orderLayout.setVisibility(View.GONE);
        }

        // The select button always gets a listener, but it checks again at click time and orders
        // only from an active shop.
        holder.bakerySelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(context instanceof LocateActivity) {
                    if (result[position].getShop()!=null &&  result[position].getShop().isActive()) {
                        ((LocateActivity)context).orderAngelBakery(result[position]);
                    }
                }
            }
        });
        return rowView;
    }

}
