// Stand-in for Country (net.rimoto.intlphoneinput): a country IntlPhoneInput offers, with its ISO
// code and dialling code.
package net.rimoto.intlphoneinput;

import java.util.Locale;

public class Country {

    private final String iso;
    private final int dialCode;

    Country(String iso, int dialCode) {
        this.iso = iso;
        this.dialCode = dialCode;
    }

    /** Two-letter ISO 3166 code, e.g. "US". */
    public String getIso() {
        return iso;
    }

    public int getDialCode() {
        return dialCode;
    }

    /** As listed in the country choice. */
    @Override
    public String toString() {
        return new Locale("", iso).getDisplayCountry() + " (+" + dialCode + ")";
    }
}
