// Stand-in for CountryCodePicker (com.hbb20): a spinner of countries with their calling codes from libphonenumber.
package com.hbb20;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Unlike the library's picker, a RelativeLayout that opens its own searchable country dialog, this
 * stub is a plain Spinner of libphonenumber's regions sorted by English name, starting on the
 * device's country or else US.
 */
public class CountryCodePicker extends Spinner {
    public interface OnCountryChangeListener {
        void onCountrySelected();
    }

    private final List<String> regions = new ArrayList<>();
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, Integer> codes = new HashMap<>();
    private OnCountryChangeListener listener;
    private int notifiedPosition;

    public CountryCodePicker(Context context) { this(context, null); }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        for (String region : phoneNumberUtil.getSupportedRegions()) {
            regions.add(region);
            names.put(region, new Locale("", region).getDisplayCountry(Locale.ENGLISH));
            codes.put(region, phoneNumberUtil.getCountryCodeForRegion(region));
        }
        final Collator collator = Collator.getInstance(Locale.ENGLISH);
        Collections.sort(regions, new Comparator<String>() {
            @Override
            public int compare(String a, String b) { return collator.compare(names.get(a), names.get(b)); }
        });
        List<String> labels = new ArrayList<>();
        for (String region : regions) labels.add(names.get(region) + " (+" + codes.get(region) + ")");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
        int device = regions.indexOf(Locale.getDefault().getCountry());
        notifiedPosition = device >= 0 ? device : regions.indexOf("US");
        setSelection(notifiedPosition);
    }

    /** Every change of country, by the user's pick or by code, reaches the listener once. */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (position == notifiedPosition) return;
        notifiedPosition = position;
        if (listener != null) listener.onCountrySelected();
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) { this.listener = listener; }

    public String getSelectedCountryName() {
        int position = getSelectedItemPosition();
        return position < 0 ? "" : names.get(regions.get(position));
    }

    /** "+33" for France; empty when nothing is selected. */
    public String getSelectedCountryCodeWithPlus() {
        int position = getSelectedItemPosition();
        return position < 0 ? "" : "+" + codes.get(regions.get(position));
    }
}
