/*
 * Orders countries for display with AUTO entries first, available ones before unavailable ones,
 * and otherwise alphabetically by the name decoded from the country code.
 */
package net.jalrono.connection.utils;

import java.util.Comparator;

import net.jalrono.connection.models.Country;

/**
 * Sort countries by name but be strict about special Country.Type values
 */
public class CountryNameComparator implements Comparator<Country>
{
	private static CountryNameComparator instance;
	public static synchronized CountryNameComparator getInstance()
	{
		if(instance == null)
			instance = new CountryNameComparator();

		return instance;
	}

	@Override
	public int compare(Country lhs, Country rhs)
	{
		if(lhs.type == Country.Type.AUTO || (lhs.type == Country.Type.AVAILABLE && rhs.type == Country.Type.UNAVAILABLE))
			return -1;
		if (rhs.type == Country.Type.AUTO || (lhs.type == Country.Type.UNAVAILABLE && rhs.type == Country.Type.AVAILABLE))
			return 1;

		// Only reached when neither side is AUTO and both share the same availability, so the
		// decoded names decide.
		return Country.decode(lhs.code).compareTo(Country.decode(rhs.code));
	}
}
