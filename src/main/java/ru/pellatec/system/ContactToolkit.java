/*
 * Orders, formats and classifies contact records by their dtype string. The comparator built in
 * the static block groups contacts by a type priority and then by value. rawContactValue builds a
 * dialable string, while contactValue picks the landline or mobile formatter and underlines the
 * result. Both formatters split a digit string with the PATTERNS regex chosen by its length, join
 * the groups with dashes and add a country and area prefix from Configuration. viewId and the is*
 * checks map the same dtype strings to layouts and categories.
 */
package ru.pellatec.system;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import ru.pellatec.R;
import ru.pellatec.impl.database.Contact;

public class ContactToolkit {
    private final static Comparator<Contact> contactComparator;

    /**
     * Maps a digit count to a regex whose groups give the display chunks. Lengths outside 5 to 11
     * have no entry, and both formatters leave those values unformatted.
     */
    private final static HashMap<Integer, String> PATTERNS = new HashMap<Integer, String>();

    private static final String PHONE_CONTACT = "phoneContact";
    private static final String PSTN_PHONE_CONTACT = "PSTNPhoneContact";
    private static final String MOBILE_PHONE_CONTACT = "MobilePhoneContact";
    private static final String FAX_CONTACT = "FaxContact";
    private static final String WEB_PAGE_CONTACT = "WebPageContact";
    private static final String EMAIL_CONTACT = "EmailContact";
    private static final String IM_CONTACT = "IMContact";
    private static final String ICQ_CONTACT = "ICQContact";
    private static final String JABBER_CONTACT = "JabberContact";
    private static final String IP_PHONE_CONTACT = "IPPhoneContact";
    private static final String SKYPE_CONTACT = "SkypeContact";

    /**
     * Length of a full number that already carries its leading country digit; mobile values this
     * long are not given the chosen country code again.
     */
    private static final int UGLY_PHONE_LENGTH = 11;

    static {
        // Each pattern's group widths add up to its key, e.g. 1+2+2 = 5, so a digits-only value of
        // that length always matches.
        PATTERNS.put(5, "^(\\d{1})(\\d{2})(\\d{2})$");
        PATTERNS.put(6, "^(\\d{2})(\\d{2})(\\d{2})$");
        PATTERNS.put(7, "^(\\d{3})(\\d{2})(\\d{2})$");
        PATTERNS.put(8, "^(\\d{2})(\\d{2})(\\d{2})(\\d{2})$");
        PATTERNS.put(9, "^(\\d{3})(\\d{2})(\\d{2})(\\d{2})$");
        PATTERNS.put(10, "^(\\d{3})(\\d{3})(\\d{2})(\\d{2})$");
        // Example: "79161234567" splits into 7, 916, 123, 45 and 67.
        PATTERNS.put(UGLY_PHONE_LENGTH, "^(\\d{1})(\\d{3})(\\d{3})(\\d{2})(\\d{2})$");

        contactComparator = new Comparator<Contact>() {

            @Override
            public int compare(Contact lhs, Contact rhs) {
                // With the same dtype, values are ordered ignoring case. With different dtypes,
                // the lower priority comes first; priorities lie in 0..7, so the subtraction
                // cannot overflow.
                if (lhs.getDtype().equals(rhs.getDtype())) {
                    return lhs.getValue().compareToIgnoreCase(rhs.getValue());
                } else {
                    // Two different dtypes with equal priority, such as PSTNPhoneContact and
                    // phoneContact, compare as 0.
                    return getContactTypePriority(lhs.getDtype()) - getContactTypePriority(rhs.getDtype());
                }
            }

            private int getContactTypePriority(String dtype) {
                if (ContactToolkit.PSTN_PHONE_CONTACT.equals(dtype)) return 0;
                if (ContactToolkit.PHONE_CONTACT.equals(dtype)) return 0;

                if (ContactToolkit.MOBILE_PHONE_CONTACT.equals(dtype)) return 1;
                if (ContactToolkit.FAX_CONTACT.equals(dtype)) return 2;
                if (ContactToolkit.WEB_PAGE_CONTACT.equals(dtype)) return 3;
                if (ContactToolkit.EMAIL_CONTACT.equals(dtype)) return 4;

                if (ContactToolkit.IM_CONTACT.equals(dtype)) return 5;
                if (ContactToolkit.ICQ_CONTACT.equals(dtype)) return 5;
                if (ContactToolkit.JABBER_CONTACT.equals(dtype)) return 5;

                if (ContactToolkit.IP_PHONE_CONTACT.equals(dtype)) return 6;
                if (ContactToolkit.SKYPE_CONTACT.equals(dtype)) return 6;

                // Any dtype not listed above sorts last.
                return 7;
            }
        };
    }

    public static List<Contact> sort(List<Contact> contacts) {
        // Sorts the caller's list in place and returns that same list. Collections.sort is stable,
        // so contacts that compare as 0 keep their input order.
        Collections.sort(contacts, ContactToolkit.contactComparator);
        return contacts;
    }

    public static String rawContactValue(Contact contact) {
        // A landline-type contact with a phone code gets the chosen country code and that code
        // glued in front of the value, with no separators.
        if (null != contact.getPhoneCode() && isPSTNPhone(contact)) {
            return Configuration.getChosenTownCountryPhoneCode() +
                    contact.getPhoneCode() + contact.getValue();
        }

        // Example: a 10-digit mobile "9161234567" gets the country code prepended, while an
        // 11-digit one is already full and falls through unchanged.
        if (isMobilePhone(contact) && contact.getValue().length() < UGLY_PHONE_LENGTH)
            return Configuration.getChosenTownCountryPhoneCode() + contact.getValue();

        return contact.getValue();
    }

    public static SpannableString contactValue(Contact contact) {
        String value = contact.getValue();
        // Blank values (null, empty or whitespace) give an empty string with no underline.
        if (StringUtils.isBlank(value))
            return new SpannableString("");

        // Phone-like types are reformatted; isPhone covers the dtypes of isPSTNPhone plus the
        // mobile one.
        if (ContactToolkit.isPhone(contact)) {
            String phone = "";

            if (ContactToolkit.isPSTNPhone(contact))
                phone = formatPSTNPhone(contact);
            else if (ContactToolkit.isMobilePhone(contact))
                phone = formatMobilePhone(contact);

            SpannableString spanString = new SpannableString(phone);
            // The whole text is underlined, with span flags 0.
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);

            return spanString;
        }

        SpannableString spanString = new SpannableString(value);
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);

        return spanString;
    }

    public static String formatPSTNPhone(Contact contact) {
        String value = contact.getValue();
        int length = value.length();
        String pattern = PATTERNS.get(length);
        // A value with no pattern for its length, e.g. 12 digits, is returned raw.
        if (null == pattern) return value;

		/* Реальная телефонная часть */
        final String phoneCode = contact.getPhoneCode();
        // Without an area code the number is shown bare. With code "495" and value "2345678", the
        // result is the country code followed by " (495) 234-56-78".
        final String prefix = StringUtils.isBlank(phoneCode) ? "" :
                Configuration.getChosenTownCountryPhoneCode() + " (" + phoneCode + ") ";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(value);

        // group() needs a successful match, so this relies on a value of a patterned length being
        // all digits.
        m.find();
        // One chunk per capture group; group 0, the whole match, is not included.
        String[] chunks = new String[m.groupCount()];
        for (int i = 1; i <= m.groupCount(); i++) {
            chunks[i - 1] = m.group(i);
        }

        return prefix + StringUtils.join(chunks, "-");
    }

    public static String formatMobilePhone(Contact contact) {
        String value = contact.getValue();
        int length = value.length();
        String pattern = PATTERNS.get(length);
        if (null == pattern) return value;

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(value);

        m.find();
        String[] chunks = new String[m.groupCount()];

        String prefix;
		/* Если это федеральный мобильный номер */
        if (UGLY_PHONE_LENGTH == length) {
            prefix = m.group(1) + " (" + m.group(2) + ") ";
            chunks = new String[m.groupCount() - 2];
            for (int i = 3; i <= m.groupCount(); i++) {
                chunks[i - 3] = m.group(i);
            }
        } else {
            // Shorter values put the first group in brackets after the chosen country code:
            // "9161234567" gives the country code, then " (916) 123-45-67".
            prefix = Configuration.getChosenTownCountryPhoneCode() + " (" + m.group(1) + ") ";
            chunks = new String[m.groupCount() - 1];
            for (int i = 2; i <= m.groupCount(); i++) {
                chunks[i - 2] = m.group(i);
            }
        }

        return prefix + StringUtils.join(chunks, "-");
    }

    public static String contactComment(Contact contact) {
        // A null comment becomes an empty string, so callers can display the result directly.
        return contact.getComment() == null ? "" : contact.getComment();
    }

    /**
     * IM shares the ICQ layout and IP phone shares the Skype one. Every other dtype, including
     * phones, faxes and unknown ones, gets the phone layout.
     */
    public static int viewId(Contact contact) {
        String dtype = contact.getDtype();

        if (ContactToolkit.FAX_CONTACT.equals(dtype))
            return R.layout.fax;
        if (ContactToolkit.WEB_PAGE_CONTACT.equals(dtype))
            return R.layout.web;
        if (ContactToolkit.EMAIL_CONTACT.equals(dtype))
            return R.layout.email;

        if (ContactToolkit.IM_CONTACT.equals(dtype))
            return R.layout.icq;
        if (ContactToolkit.ICQ_CONTACT.equals(dtype))
            return R.layout.icq;
        if (ContactToolkit.JABBER_CONTACT.equals(dtype))
            return R.layout.jabber;

        if (ContactToolkit.IP_PHONE_CONTACT.equals(dtype))
            return R.layout.skype;
        if (ContactToolkit.SKYPE_CONTACT.equals(dtype))
            return R.layout.skype;

        return R.layout.phone;
    }

    public static boolean isPhone(Contact contact) {
        // Fax counts as a phone here and in isPSTNPhone, so faxes are formatted like landlines.
        return ContactToolkit.PHONE_CONTACT.equals(contact.getDtype()) ||
                ContactToolkit.PSTN_PHONE_CONTACT.equals(contact.getDtype()) ||
                ContactToolkit.MOBILE_PHONE_CONTACT.equals(contact.getDtype()) ||
                ContactToolkit.FAX_CONTACT.equals(contact.getDtype());
    }

    private static boolean isPSTNPhone(Contact contact) {
        return ContactToolkit.PSTN_PHONE_CONTACT.equals(contact.getDtype()) ||
                ContactToolkit.PHONE_CONTACT.equals(contact.getDtype()) ||
                ContactToolkit.FAX_CONTACT.equals(contact.getDtype());
    }

    private static boolean isMobilePhone(Contact contact) {
        return ContactToolkit.MOBILE_PHONE_CONTACT.equals(contact.getDtype());
    }

    public static boolean isWebPage(Contact contact) {
        return ContactToolkit.WEB_PAGE_CONTACT.equals(contact.getDtype());
    }

    public static boolean isEmail(Contact contact) {
        return ContactToolkit.EMAIL_CONTACT.equals(contact.getDtype());
    }
}
