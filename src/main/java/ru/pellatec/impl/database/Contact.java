package ru.pellatec.impl.database;

/**
 * One contact of an organization. The dtype is one of those ContactToolkit knows; phoneCode (the
 * area code) and comment may be null.
 */
public class Contact {

    private final String dtype;
    private final String value;
    private final String phoneCode;
    private final String comment;

    public Contact(String dtype, String value, String phoneCode, String comment) {
        this.dtype = dtype;
        this.value = value;
        this.phoneCode = phoneCode;
        this.comment = comment;
    }

    public String getDtype() {
        return dtype;
    }

    public String getValue() {
        return value;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public String getComment() {
        return comment;
    }
}
