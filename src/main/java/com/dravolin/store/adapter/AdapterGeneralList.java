/*
 * Supplies an ExpandableListView with FAQ rows, where each group is a question string and its
 * children are the answer strings stored under that question in a LinkedHashMap. The static
 * createFaqItems builds that map, and a caller passes it into the constructor together with a list
 * of group titles. Every lookup goes from a group position to its title in groupTitles, then to
 * that title's list in childItems, so each title must be a key of the map. Group and child rows
 * are inflated from separate layouts and reused through convertView.
 */
package com.dravolin.store.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dravolin.store.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class AdapterGeneralList extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Sets the order and number of groups; positions index into this list, not into the map.
     */
    private List<String> groupTitles;
    /**
     * Answers keyed by question text. A title missing here makes getChild and getChildrenCount
     * throw when they call methods on the null list the map returns.
     */
    private LinkedHashMap<String, List<String>> childItems;

    public AdapterGeneralList(Context context, List<String> groupTitles,
                              LinkedHashMap<String, List<String>> childItems) {
        this.context = context;
        this.groupTitles = groupTitles;
        this.childItems = childItems;
    }

    /**
     * Builds the question-to-answer map in insertion order, which LinkedHashMap keeps, so keySet
     * returns the questions in the order they were put and can serve as groupTitles. The variable
     * names do not set the order: title24 is put third, after title2. Each question holds a list
     * with exactly one answer, so every group built from this map has one child. Putting an
     * existing question again would replace its answer rather than add a group.
     */
    public static LinkedHashMap<String, List<String>> createFaqItems() {
        LinkedHashMap<String, List<String>> allFaqItems = new LinkedHashMap<>();

        List<String> title1 = new ArrayList<>();
        title1.add("Buy, sell, exchange, chat.. on your any used old product");
        allFaqItems.put("Featured services provided by this platform.", title1);

        List<String> title2 = new ArrayList<>();
        title2.add("Currently phone signing method is available, soon we'll add some more option");
        allFaqItems.put("What are the different to create a new account?", title2);

        List<String> title24 = new ArrayList<>();
        title24.add("Location, Storage, Network...etc. for ");
        allFaqItems.put("What are the main requested permission by app?", title24);


        List<String> title3 = new ArrayList<>();
        title3.add("We collect only basic information of user.(name, address, email-id......etc)");
        allFaqItems.put("What are the user information, stored by app?", title3);

        List<String> title4 = new ArrayList<>();
        title4.add("User can completely delete account and its data from user profile segment");
        allFaqItems.put("How a user can delete their account/user-data?", title4);

        List<String> title5 = new ArrayList<>();
        title5.add("Search & Filter");
        allFaqItems.put("Which are methods to finding products easily?", title5);


        List<String> faq6 = new ArrayList<>();
        faq6.add("Tap to search bar and type product name, city name, pincode or price.");
        allFaqItems.put("How to use search feature?", faq6);

        List<String> faq7 = new ArrayList<>();
        faq7.add("Allow location permission then search or tap on product category");
        allFaqItems.put("How to get my location based products ?", faq7);

        List<String> faq8 = new ArrayList<>();
        faq8.add("Filter function purifying search results more specifically.");
        allFaqItems.put("What does filter function do ?", faq8);

        List<String> faq9 = new ArrayList<>();
        faq9.add("1.select product category.\n2.Type pin code of your location.\n3.Add your price limit.");
        allFaqItems.put("How to use filter function ?", faq9);

        List<String> faq10 = new ArrayList<>();
        faq10.add("1.Tap on the + icon in the bottom on app.\n" +
                "2.Select min 2 images.\n" +
                "3.Choose a category.\n" +
                "4.Write a catchy title for your ad.\n" +
                "5.Set your price.\n" +
                "6.Write a short description on your product.\n" +
                "7.Use your current location or set the location you prefer.\n" +
                "8.Tap on post Ad.");
        allFaqItems.put("How to publish a new product ad ?", faq10);


        List<String> faq11 = new ArrayList<>();
        faq11.add("You can post your old and new product just like ( Car, Bike, Mobile, Tv, Home...etc)");
        allFaqItems.put("What kind of ads can be posted ?", faq11);

        List<String> faq12 = new ArrayList<>();
        faq12.add("1.Firearms.\n2.Fireworks and derivatives\n" +
                "3.Human Organs are forbidden on SwapMart\n" +
                "4.Money Transactions: Ads or services offering or the exchange of any legal tender  \n" +
                "5. Illegal/Pirated copies - Copies, duplicates  \"backup copies\" of CDs or DVDs  \n" +
                "6.Pyramid Schemes / Multi-level Marketing..etc\n\n" +
                "(more info. please check Ads Policy)");
        allFaqItems.put("What kind of ads can NOT posted ?", faq12);


        List<String> faq13 = new ArrayList<>();
        faq13.add("Post verification process take approx 30 minute.");
        allFaqItems.put("Post verification process ?", faq13);

        List<String> faq14 = new ArrayList<>();
        faq14.add("Max. 3 ads for basic plan then user need to upgrade");
        allFaqItems.put("Max. post limit for any user ?", faq14);

        List<String> faq15 = new ArrayList<>();
        faq15.add("3 month, then system auto removed your ads.");
        allFaqItems.put("Max post visibility duration ?", faq15);

        List<String> faq16 = new ArrayList<>();
        faq16.add("1.Open Advert section\n2.Select Your product\n3.Click Dot Like this (:) and click update add");
        allFaqItems.put("How to edit/remove published ads details?", faq16);

        List<String> faq17 = new ArrayList<>();
        faq17.add("Simply just add selected ads on wishlist");
        allFaqItems.put("How to create favorite products list ?", faq17);

        List<String> faq18 = new ArrayList<>();
        faq18.add("1.Add from Wishlist\n      -Click Product \n      -Tap on the Button in the bottom Left on app.\n" +
                "2-Remove product from wishlist.\n" +
                "      -Tap on the Heart Button in the Top on app.\n" +
                "      -Select Your product.\n" +
                "      -Click 3 dot like (:) this and Remove Add");
        allFaqItems.put("How to add/remove products from wishlist ?", faq18);

        List<String> faq19 = new ArrayList<>();
        faq19.add("1.Click product or .\n2.Tap one the contact Button in bottom right side.");
        allFaqItems.put("How to contact product owner ?", faq19);

        List<String> faq20 = new ArrayList<>();
        faq20.add("Its confidential, we never share any user details.");
        allFaqItems.put("How to get product owner contact details ?", faq20);

        return allFaqItems;
    }

    public Object getChild(int groupPosition, int childPosition) {
        // Looks up the title at the group position, then that title's answer list, then the child
        // index; a position past the end of either list throws IndexOutOfBoundsException.
        return childItems.get(groupTitles.get(groupPosition)).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions. Because hasStableIds returns false, the list does not rely on
        // them keeping their meaning after data changes.
        return childPosition;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String childText = (String) getChild(groupPosition, childPosition);

        // A recycled row arrives as convertView and is reused; only a row shown for the first time
        // is inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_general_ans, null);
        }

        TextView tv = convertView.findViewById(R.id.listSubtitle);
        tv.setText(childText + "");
        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        // For a map from createFaqItems this is 1 for every group.
        return childItems.get(groupTitles.get(groupPosition)).size();
    }

    public Object getGroup(int groupPosition) {
        return groupTitles.get(groupPosition);
    }

    public int getGroupCount() {
        // The count comes from the title list, so a map entry whose key is not in that list is
        // never shown.
        return groupTitles.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String groupTitle = (String) getGroup(groupPosition);

        // Uses the same reuse pattern as getChildView, with the question layout.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_general_que, null);
        }

        TextView tv = convertView.findViewById(R.id.listTitle);
        // The bold style is set on every bind so that a reused row keeps it; a null family with
        // Typeface.BOLD selects the default font in bold.
        tv.setTypeface(null, Typeface.BOLD);
        tv.setText(groupTitle);
        return convertView;
    }

    public boolean hasStableIds() {
        // Tells the list that ids are positions whose meaning can change when the data changes.
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Lets answer rows take clicks and selection.
        return true;
    }

}
