/*
 * Unit tests of Country and Server rules that need no app startup: which server counts as best in
 * a country, and how the two comparators order a mixed list. server() and country() build fixtures
 * with a local host and port 1194; countries built from a code alone act as the locked ones.
 */
package net.jalrono.connection;

import net.jalrono.connection.models.Country;
import net.jalrono.connection.models.Server;
import net.jalrono.connection.utils.CountryNameComparator;
import net.jalrono.connection.utils.CountryPriorityComparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CountryRulesTest {

    private static Server server(String id, int priority) {
        return new Server(id, id, "127.0.0.1", null, "1194", priority, false);
    }

    private static Country country(String code, int priority, Server... servers) {
        return new Country(code, true, priority, new ArrayList<>(Arrays.asList(servers)));
    }

    private static List<String> codes(List<Country> countries) {
        List<String> codes = new ArrayList<>();
        for (Country country : countries) {
            codes.add(country.code);
        }
        return codes;
    }

    @Test
    public void bestServerHasTheLowestPositivePriorityAndAutoIsNeverIt() {
        // a and b tie at priority 2 and a comes first in the list, so a wins; c at 0 counts as
        // unranked, and d at 5 is worse.
        Server first = server("a", 2), tie = server("b", 2), unranked = server("c", 0), worse = server("d", 5);
        Country country = country("DE", 1, worse, unranked, first, tie);
        // The Country constructor puts Server.AUTO at index 0 of the list, and getBestServer must
        // pass over it.
        assertSame(Server.AUTO, country.servers.get(0));
        assertSame(first, country.getBestServer());
        assertTrue(country.hasServers());

        // Servers with only priority 0 give no best server and hasServers is false; a country
        // built from a code alone also has no best server.
        Country onlyUnranked = country("NL", 1, unranked);
        assertNull(onlyUnranked.getBestServer());
        assertFalse(onlyUnranked.hasServers());
        assertNull(new Country("GB").getBestServer());
    }

    @Test
    public void bothSortsPutAutoFirstAndLockedCountriesLastByName() {
        List<Country> countries = new ArrayList<>(Arrays.asList(new Country("JP"), country("US", 3),
                new Country("GB"), country("NL", 1), Country.AUTO, country("DE", 2), new Country("CH")));

        countries.sort(CountryPriorityComparator.getInstance());
        // By priority: AUTO, then NL at 1, DE at 2 and US at 3, then the locked ones by name, not
        // by code, which is why JP comes before CH.
        assertEquals(Arrays.asList("AUTO", "NL", "DE", "US", "JP", "CH", "GB"), codes(countries));

        countries.sort(CountryNameComparator.getInstance());
        // Sorting by name reorders only the unlocked part to Germany, Netherlands, United States;
        // AUTO and the locked tail stay where they were.
        assertEquals(Arrays.asList("AUTO", "DE", "NL", "US", "JP", "CH", "GB"), codes(countries));
    }
}
