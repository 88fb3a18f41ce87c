// Stand-in for IntlPhoneInput (net.rimoto.intlphoneinput): a country choice (its dialling code) next to a number field;
// the number is read back in E.164 form through libphonenumber.
package net.rimoto.intlphoneinput;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class IntlPhoneInput extends LinearLayout {

    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private final List<Country> countries = new ArrayList<>();
    private final Spinner countrySpinner;
    private final EditText numberText;

    public IntlPhoneInput(Context context) {
        this(context, null);
    }

    public IntlPhoneInput(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IntlPhoneInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        for (String iso : phoneUtil.getSupportedRegions()) {
            countries.add(new Country(iso, phoneUtil.getCountryCodeForRegion(iso)));
        }
        countries.sort(Comparator.comparing(Country::toString));
        countrySpinner = new Spinner(context);
        // The choice shows the dialling code, which leaves the number room; its list, the countries' names.
        ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(context, android.R.layout.simple_spinner_item, countries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText("+" + getItem(position).getDialCode());
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        numberText = new EditText(context);
        numberText.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(countrySpinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(numberText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        String iso = Locale.getDefault().getCountry();
        selectCountry(phoneUtil.getCountryCodeForRegion(iso) != 0 ? iso : "US");
    }

    private void selectCountry(String iso) {
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getIso().equals(iso)) {
                countrySpinner.setSelection(i);
                return;
            }
        }
    }

    /** An international number ("+44 20 ...") also selects its country; anything else goes in as typed. */
    public void setNumber(String number) {
        try {
            Phonenumber.PhoneNumber parsed = phoneUtil.parse(number, getSelectedCountry().getIso());
            selectCountry(phoneUtil.getRegionCodeForNumber(parsed));
            numberText.setText(phoneUtil.getNationalSignificantNumber(parsed));
        } catch (NumberParseException e) {
            numberText.setText(number);
        }
    }

    /** The number in E.164 form ("+14155550123"), or null when the field holds no number. */
    public String getNumber() {
        try {
            Phonenumber.PhoneNumber parsed = phoneUtil.parse(numberText.getText().toString(), getSelectedCountry().getIso());
            return phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return null;
        }
    }

    public Country getSelectedCountry() {
        return (Country) countrySpinner.getSelectedItem();
    }
}
