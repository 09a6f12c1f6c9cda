/*
 * Lists every ISO 3166 country code that Locale knows, each paired with its name in the default
 * locale, and sorts the list alphabetically by that name using a locale-aware Collator.
 */
package com.cyridor.app.activity.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The countries the platform knows (ISO 3166 codes), named in the device's language and sorted
 * by name.
 */
public class CountryUtils {

    public static class CountryNameISO {
        public final String countryName;
        public final String countryISO;

        CountryNameISO(String countryName, String countryISO) {
            this.countryName = countryName;
            this.countryISO = countryISO;
        }
    }

    public static List<CountryNameISO> getCountries() {
        List<CountryNameISO> countries = new ArrayList<>();
        for (String iso : Locale.getISOCountries()) {
            // An empty language plus the code makes a country-only locale, so getDisplayCountry
            // returns the name in the device's language; for example, "DE" gives "Germany" in an
            // English locale.
            countries.add(new CountryNameISO(new Locale("", iso).getDisplayCountry(), iso));
        }
        // The Collator follows the default locale's ordering, so accented names sort beside their
        // base letters rather than after "Z", as a plain String comparison would place them.
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<CountryNameISO>() {
            @Override
            public int compare(CountryNameISO a, CountryNameISO b) {
                return collator.compare(a.countryName, b.countryName);
            }
        });
        return countries;
    }
}
