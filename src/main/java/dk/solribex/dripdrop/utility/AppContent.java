package dk.solribex.dripdrop.utility;

import java.util.ArrayList;

import dk.solribex.dripdrop.models.FAQItem;

/**
 * The shared FAQ cache: the default (EN) list and the device language's list, both null until
 * the FAQ page has been read.
 */
public class AppContent {

    private static AppContent instance;

    private ArrayList<FAQItem> mDefaultArray;
    private ArrayList<FAQItem> mLocalizedArray;

    public static synchronized AppContent getInstance() {
        if (instance == null) {
            instance = new AppContent();
        }
        return instance;
    }

    public ArrayList<FAQItem> getmDefaultArray() {
        return mDefaultArray;
    }

    public void setmDefaultArray(ArrayList<FAQItem> mDefaultArray) {
        this.mDefaultArray = mDefaultArray;
    }

    public ArrayList<FAQItem> getmLocalizedArray() {
        return mLocalizedArray;
    }

    public void setmLocalizedArray(ArrayList<FAQItem> mLocalizedArray) {
        this.mLocalizedArray = mLocalizedArray;
    }
}
