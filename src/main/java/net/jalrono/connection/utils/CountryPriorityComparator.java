/*
 * Orders countries with AUTO first and available before unavailable, then sorts unavailable ones
 * alphabetically by decoded name and the rest by their numeric priority.
 */
package net.jalrono.connection.utils;

import java.util.Comparator;

import net.jalrono.connection.models.Country;

/**
 * Sort countries by priority and be strict about special Country.Type values
 */
public class CountryPriorityComparator implements Comparator<Country>
{
	private static CountryPriorityComparator instance;
	public static synchronized CountryPriorityComparator getInstance()
	{
		if(instance == null)
			instance = new CountryPriorityComparator();

		return instance;
	}

	@Override
	public int compare(Country lhs, Country rhs)
	{
		if(lhs.type == Country.Type.AUTO || (lhs.type == Country.Type.AVAILABLE && rhs.type == Country.Type.UNAVAILABLE))
			return -1;
		if (rhs.type == Country.Type.AUTO || (lhs.type == Country.Type.UNAVAILABLE && rhs.type == Country.Type.AVAILABLE))
			return 1;

		// Here both sides share the same availability, so an unavailable pair is ordered by
		// decoded name instead of priority.
		if (lhs.type == Country.Type.UNAVAILABLE || rhs.type == Country.Type.UNAVAILABLE)
			return Country.decode(lhs.code).compareTo(Country.decode(rhs.code)); // order alphabetically

		// Ascending priority, e.g. priorities 1 and 3 give -2 and the priority 1 country comes
		// first.
		return lhs.priority - rhs.priority;
	}
}
