package ru.pellatec.impl.queries;

/**
 * The town's country phone code with its "+", such as "+7".
 */
public class CountryPhoneCodeByTownIdQuery extends Query {

    public CountryPhoneCodeByTownIdQuery(long townId) {
        super("SELECT country_phone_code FROM town WHERE id = ?", townId);
    }
}
