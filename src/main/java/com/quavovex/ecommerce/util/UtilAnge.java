/*
 * Static helpers shared across the app: euro prices as spannable text with a small raised currency
 * sign, string and list emptiness checks, form field validators, shared date formats, blocking
 * HTTP GET and POST calls that parse a JSON object, and a routine that starts one thumbnail
 * download per item. Each price variant builds on getSpannedPrice and adds one span over the whole
 * string. The date formats and the currency formatter are single static instances used by every
 * caller. The network methods relax the thread policy so they can run on whatever thread calls
 * them.
 */
package com.quavovex.ecommerce.util;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

import com.quavovex.ecommerce.monange.activity.MainEcommerceActivity;
import com.quavovex.ecommerce.monange.activity.ProductsActivity;
import com.quavovex.ecommerce.monange.bean.CartRule;
import com.quavovex.ecommerce.monange.bean.Category;
import com.quavovex.ecommerce.monange.bean.Item;
import com.quavovex.ecommerce.monange.bean.Product;
import com.quavovex.ecommerce.monange.service.common.ThumbnailTask;
import com.quavovex.ecommerce.monange.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities class :
 * define utilities methods
 */
public class UtilAnge {

    public static final SimpleDateFormat sdtf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    /**
     * sdf, day/month/year, is the format the date validators below parse with.
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    public static final SimpleDateFormat sdfMysql = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat sdtfMysql = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat sdtfJson = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final SimpleDateFormat sdfJson = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat sdfNumber = new SimpleDateFormat("dd/MM");
    public static final SimpleDateFormat stf = new SimpleDateFormat("kk:mm");
    public static final SimpleDateFormat sdfPrestashop = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
    public static final SimpleDateFormat sdfTour = new SimpleDateFormat("HH'h'mm");
    public static final SimpleDateFormat sdfText = new SimpleDateFormat("d MMMM yyyy");
    public static final SimpleDateFormat sdfDelete = new SimpleDateFormat("yyyyMMdd-HHmmss");


    private static Locale frFRLocale = Locale.FRANCE;
    /**
     * The French currency format places the euro sign after the amount, which getSpannedPrice
     * relies on.
     */
    public static NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(frFRLocale);

    // Spanned price
    public static SpannableString getSpannedPrice(double price) {
        String priceString = UtilAnge.currencyFormatter.format(price);
        // Whitespace matched by \s is stripped before the span is applied, so span offsets refer
        // to the compacted string.
        SpannableString ss = new SpannableString(priceString.replaceAll("\\s", ""));
        // Only the last character, the currency sign, is shrunk and raised; the result is never
        // empty, so length-1 is a valid start.
        ss.setSpan(new TopAlignSuperscriptSpan(0.3f), ss.length()-1 , ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    public static String getBasicUrlParamatersFilter(String urlValue) {
        if (urlValue == null)
            return urlValue;
        // % is escaped first so the % signs added by the later replacements are not escaped again;
        // for example "a=b&c" becomes "a%3Db%26c". A null input is returned as null.
        return urlValue.replaceAll("%", "%25")
                .replaceAll("&", "%26")
                .replaceAll("\\+", "%2B")
                .replaceAll("#", "%23")
                .replaceAll("!", "%21")
                .replaceAll("\\?", "%3F")
                .replaceAll("=", "%3D");
    }

    public static String getBase64Encoded(String urlValue) {
        if (urlValue == null)
            return urlValue;
        // The bytes come from the platform default charset, and the standard Base64 alphabet with
        // padding can itself contain +, / and =.
        return Base64.getEncoder().encodeToString(urlValue.getBytes());
    }

    // Spanned price with color
    public static SpannableString getSpannedPriceWithColor(double price, int color) {
        SpannableString ss = getSpannedPrice(price);
        ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    // Spanned text with color
    public static SpannableString getSpannedTextWithColor(String text, int color) {
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    // Spanned bad price
    public static SpannableString getSpannedBadPrice(double price) {
        SpannableString ss = getSpannedPrice(price);
        // The strikethrough spans the whole price, including the raised currency sign.
        ss.setSpan(new StrikethroughSpan(), 0, ss.length(), 0);
        return ss;
    }

    // Spanned bad price with color
    public static SpannableString getSpannedBadPriceWithColor(double badPrice, int color) {
        SpannableString ss = getSpannedBadPrice(badPrice);
        ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    public static boolean isEmpty(String str) {
        return !isNotEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        // The literal text "null" counts as empty, as does null or "".
        if (str == null || str.isEmpty() || str.equals("null"))
            return false;
        return true;
    }

    public static boolean isEmpty(List list) {
        return list == null || list.size() == 0;
    }

    public static boolean isNotEmpty(List list) {
        return list != null && list.size() > 0;
    }

    public static boolean isNumeric(String str) {
        // Accepts an optional sign, digits, an optional dot and at least one trailing digit: "12",
        // "-3.5" and ".5" match, while "5." and "" do not; a null argument throws.
        return str.matches("[-+]?\\d*\\.?\\d+");
    }

    /**
     * Copies the first topNumber elements in the source's iteration order. The result is a new
     * TreeSet using natural ordering, not the source's comparator; a topNumber of 0 or less gives
     * an empty set.
     */
    public static TreeSet TreeSetTopN(TreeSet tree, int topNumber) {
        Iterator iterator = tree.iterator();
        TreeSet resultTree = new TreeSet();
        int i = 0;
        while (iterator.hasNext() && i < topNumber ) {
            resultTree.add(iterator.next());
            i++;
        }
        return resultTree;
    }

    /**
     * Local part of letters, digits, _, - or + in dot-separated groups, then @, domain labels, and
     * a final label of at least two letters.
     */
    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-\\+]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    public static boolean isEmailValid(String email) {
        // The pattern is compiled again on every call; a null email throws.
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public static boolean isPasswordValid(String password) {
        return password.length() >= 8 ;
    }

    public static boolean isPhoneValid(String phone) {
        // Exactly 10 characters accepted by isNumeric; since that allows a sign or dot,
        // "+123456789" also passes.
        return (phone.length() == 10  && isNumeric(phone));
    }

    public static boolean isNameValid(String name) {
        // Rejects a name that is blank after trimming, contains any listed character or digit, or
        // is shorter than 3 characters counted before trimming.
        if (TextUtils.isEmpty(name.trim()) || !Pattern.compile("^[^0-9!<>,;?=+()@#\"°{}_$%:]*$").matcher(name).matches() || name.length() < 3)
            return false;
        return true;
    }

    public static boolean isLoyaltyCardValid(String loyaltyCard) {
        if (TextUtils.isEmpty(loyaltyCard.trim()))
            return false;
        try {
            // Non-digits, surrounding spaces or values beyond long range all land in the catch and
            // give false.
            long lCard = Long.parseLong(loyaltyCard);
            // The accepted range is 1300000000 to 1900000000 inclusive, so any valid card has
            // exactly 10 digits.
            if (lCard < 1300000000  || lCard > 1900000000)
                return false;
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    public static boolean isValidDate(String date) {
        if (isEmpty(date))
            return false;
        try {
            // sdf is lenient by default, so out-of-range fields such as day 32 roll over instead
            // of failing; only text that doesn't fit the pattern is rejected.
            sdf.parse(date);
            return true;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isMajeur(String birthDay) {
        if (isEmpty(birthDay))
            return false;
        try {
            Date birthDate = sdf.parse(birthDay);
            Calendar calendar = Calendar.getInstance();
            // The reference instant is now minus 18 years, with the current time of day kept.
            calendar.add(Calendar.YEAR, -18);
            long diff = birthDate.getTime() - calendar.getTimeInMillis();
            // birthDate is midnight of the birthday, so someone whose 18th birthday is today is
            // earlier than the reference instant and counts as adult.
            if (diff <= 0)
                return true;
            return false;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Luhn check: from the rightmost digit, every second digit is doubled. "79927398713" sums to
     * 70 and passes. Any non-digit throws NumberFormatException, and an empty string sums to 0 and
     * returns true.
     */
    public static boolean isValidCreditCardNumber(String ccNumber) {
        int sum = 0;
        boolean alternate = false;
        for (int i = ccNumber.length() - 1; i >= 0; i--) {
            int n = Integer.parseInt(ccNumber .substring(i, i + 1));
            if (alternate) {
                n *= 2;
                if (n > 9) {
                    // For doubled values 10 to 18, (n % 10) + 1 equals n - 9, the sum of the two
                    // digits.
                    n = (n % 10) + 1;
                }
            }
            sum += n;
            alternate = !alternate;
        }
        return (sum % 10 == 0);
    }

    /**
     * Returns a new array one slot longer, with the old values first and 0 in the last slot; null
     * gives a one-element array.
     */
    public static long[] extendArraySize(long[] oldArray) {
        long[] newArray;
        if (oldArray != null) {
            long[] oldArrayClone = oldArray.clone();
            newArray = new long[oldArray.length + 1];
            System.arraycopy(oldArrayClone, 0, newArray, 0, oldArrayClone.length);
        } else {
            newArray = new long[1];
        }
        return newArray;
    }

    public static int[] extendArraySize(int[] oldArray) {
        int[] newArray;
        if (oldArray != null) {
            int[] oldArrayClone = oldArray.clone();
            newArray = new int[oldArray.length + 1];
            System.arraycopy(oldArrayClone, 0, newArray, 0, oldArrayClone.length);
        } else {
            newArray = new int[1];
        }
        return newArray;
    }

    /**
     * A null list gives null. Null elements add nothing but keep their separator, so ["a", null,
     * "b"] with ',' gives "a,,b".
     */
    public static String join(List<String> list, char separator) {
        if (list == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(list.size() * 16);

        for (int j = 0; j < list.size(); j++) {
            if (j > 0) {
                sb.append(separator);
            }

            if (list.get(j) != null)
                sb.append(list.get(j));
        }
        return sb.toString();
    }

    /**
     * Blocking GET that reads the whole body, rejoins the lines with \n and parses it as one JSON
     * object. HttpURLConnection throws IOException from getInputStream on error statuses, and a
     * body that isn't a JSON object throws JSONException.
     */
    public static JSONObject getJSONObjectFromURL(String urlString) throws IOException, JSONException {

        // Enable thread policy
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll lets the network call run on the calling thread without a StrictMode
        // violation; the relaxed policy stays in place on that thread after return.
        StrictMode.setThreadPolicy(threadPolicy);

        HttpURLConnection urlConnection = null;
        URL url = new URL(urlString);
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setReadTimeout(10000 /* milliseconds */);
        urlConnection.setConnectTimeout(15000 /* milliseconds */);
        // No body: with output on, Android's HttpURLConnection sends the GET as a POST.
        urlConnection.setDoOutput(false);
        urlConnection.connect();

        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        String line = new String();
        StringBuilder sb = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }
        reader.close();
        String res = sb.toString();
        System.out.println("JSON: " + res);

        return new JSONObject(res);
    }

    /**
     * Blocking form POST that returns the response parsed as one JSON object, with the same
     * timeouts and failure behaviour as the GET helper.
     */
    public static JSONObject postJSONObjectFromURL(String urlString, HashMap<String, String> paramList) throws IOException, JSONException {

        // Build parameters String
        StringBuilder postData = new StringBuilder();
        // Keys and values are URL-encoded as UTF-8 and joined with &. HashMap order is
        // unspecified, a null value is sent as "null", and an empty map sends an empty body.
        for (Map.Entry<String, String> param : paramList.entrySet()) {
            if (postData.length() != 0) postData.append('&');
            postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        byte[] postDataBytes = postData.toString().getBytes("UTF-8");

        // Enable thread policy
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);

        HttpURLConnection urlConnection = null;
        URL url = new URL(urlString);
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("POST");
        // A redirect response is read as it is instead of being followed.
        urlConnection.setInstanceFollowRedirects(false);
        urlConnection.setReadTimeout(10000 /* milliseconds */);
        urlConnection.setConnectTimeout(15000 /* milliseconds */);
        // Post request
        urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
        urlConnection.setRequestProperty("Charset", "utf-8");
        // The length is taken from the encoded bytes, not the characters, so multi-byte UTF-8 text
        // is counted correctly.
        urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(postDataBytes.length));
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);

        // Send data
        DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
        dataOutputStream.write(postDataBytes);
        dataOutputStream.close();

        // Get response
        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        String line = new String();
        StringBuilder sb = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }
        reader.close();
        String res = sb.toString();
        System.out.println("JSON: " + res);

        return new JSONObject(res);
    }

    /**
     * For each item, picks an image type, size, cache file name and URL from the activity type and
     * item type, then starts one ThumbnailTask on the shared thread pool. Categories load only
     * under MainEcommerceActivity; products and cart rules load only under ProductsActivity. When
     * no branch matches, imgType, imageFileReference and imageUrl keep the previous item's values,
     * or stay empty on the first item.
     */
    public static void loadAllImages(Activity activity, Item[] items) {

        String prestashopCategoryAbbvr = activity.getString(R.string.p_prestashop_category_abbvr);
        String prestashopImgUrlFormat = activity.getString(R.string.prestashop_image_url_format);
        String prestashopImgServer = activity.getString(R.string.prestashop_imgserver);

        ThumbnailTask t = null;
        if (items != null) {
            String imgType = "";
            String imageFileReference = "";
            String imageUrl = "";
            boolean isLoadWithExpected = false;
            for (int i = 0; i < items.length; i++) {
                // Products pass false, categories and cart rules pass true.
                isLoadWithExpected = false;
                if (activity instanceof MainEcommerceActivity) {
                     if (items[i] instanceof Category) {
                        imgType = activity.getString(R.string.p_prestashop_category_abbvr);
                        String imgSize = activity.getString(R.string.p_prestashop_imghome);
                        // The image version number is part of the file name, so a new version gets
                        // a new cached file.
                        imageFileReference = activity.getString(R.string.p_prestashop_category_abbvr) + "_" + imgSize + "_" + items[i].getId()
                                + "_v" + ((Category) items[i]).getNumVersionImage();
                        // Format arguments are server, image type, id path and size; categories
                        // use the bare id.
                        imageUrl = String.format(prestashopImgUrlFormat, prestashopImgServer, imgType, items[i].getId() + "", imgSize);
                        isLoadWithExpected = true;
                    }
                } else if (activity instanceof ProductsActivity) {
                    if (items[i] instanceof Product) {
                        imgType = activity.getString(R.string.p_prestashop_product_abbvr);
                        String imgSize = activity.getString(R.string.p_prestashop_imghome);
                        // Product id 12 with main image 34 gives "product_<size>_12_34" and an id
                        // path of "12/34".
                        imageFileReference = "product_" + imgSize + "_" + items[i].getId() + "_" + items[i].getMainImageId();
                        imageUrl = String.format(prestashopImgUrlFormat, prestashopImgServer, imgType, items[i].getId() + "/" + items[i].getMainImageId(), imgSize);
                    } else if (items[i] instanceof CartRule) {
                        imgType = activity.getString(R.string.p_prestashop_cart_rules_abbvr);
                        String imgSize = activity.getString(R.string.p_prestashop_cartruledefault);
                        imageFileReference = "cartrules_" + imgSize + "_" + items[i].getId() + "_v" + ((CartRule) items[i]).getNumVersionImage();
                        imageUrl = String.format(prestashopImgUrlFormat, prestashopImgServer, imgType, items[i].getId() + "", imgSize);
                        isLoadWithExpected = true;
                    }
                }

                // The index i and the item are passed so the task can tell which entry its image
                // belongs to.
                t = new ThumbnailTask(activity, i, null, items[i], activity.getString(R.string.prestashop_apikey),
                        imageFileReference, true, isLoadWithExpected);
                t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
            }
        }
        // Wait until the last started task has finished
        if (t != null) {
            // Blocks the calling thread in 100 ms steps until the last started task reports done;
            // earlier tasks are not waited on, and interruptions are swallowed.
            while (!t.isJobDone()) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Only the first character is uppercased: "paris" gives "Paris", and a single character is
     * fully uppercased. A null string throws.
     */
    public static String capitalize(String str) {
        if (str.length() > 1) {
            return Character.toUpperCase(str.charAt(0)) + str.substring(1);
        }
        return str.toUpperCase();
    }


    public static boolean isConnected(Activity activity) {
        try {
            // Any exception during the lookup is reported as not connected.
            ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // No active network also counts as not connected.
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
}
