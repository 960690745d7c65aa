/*
 * Converts between Ethiopian and Gregorian days by mapping each to a Julian Day Number, parses
 * Ethiopian date text, and computes ages. Which calendar the public Day, Month and Year fields use
 * depends on where the object came from. ToEth, fromJdn and TryParse give Ethiopian values, while
 * ToGrig gives Gregorian ones that GridDate turns into a Date. Every Date conversion uses the
 * system default time zone.
 */
package org.welratia.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A day of the Ethiopian calendar (12 months of 30 days, then Pagume of 5 days, 6 in the year
 * before a Gregorian leap year). Conversion goes through the Julian Day Number.
 * ToGrig returns an object of this class that holds the Gregorian day, month and year; only
 * GridDate() reads the fields as Gregorian. Dates are taken and made in the local time zone.
 */
public class EthiopianCalendar {

    static final int ETHIOPIAN_EPOCH_JDN = 1724221; // 1 Meskerem 1
    static final int UNIX_EPOCH_JDN = 2440588;      // 1 January 1970

    static final Pattern dayFirstPattern = Pattern.compile("(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{4})");
    static final Pattern yearFirstPattern = Pattern.compile("(\\d{4})[/.-](\\d{1,2})[/.-](\\d{1,2})");

    public int Day;
    public int Month;
    public int Year;

    public EthiopianCalendar(int day, int month, int year) {
        this.Day = day;
        this.Month = month;
        this.Year = year;
    }

    /**
     * Counts the days from 1 Meskerem of year 1 to 1 Meskerem of the given year, and the floorDiv
     * adds one day for each past year of the form 4k+3. For example yearStart(3)=730 and
     * yearStart(4)=1096, so year 3 has 366 days.
     */
    static int yearStart(int year) {
        return 365 * (year - 1) + Math.floorDiv(year, 4);
    }

    static int toJdn(EthiopianCalendar eth) {
        return ETHIOPIAN_EPOCH_JDN + yearStart(eth.Year) + 30 * (eth.Month - 1) + eth.Day - 1;
    }

    static EthiopianCalendar fromJdn(int jdn) {
        int days = jdn - ETHIOPIAN_EPOCH_JDN;
        // Guesses the year from 1461 days per 4 years, then the two loops correct the guess up or
        // down. For example days=1095 gives a guess of 3, yearStart(3)=730, day of year 365, and
        // so Pagume 6 of year 3.
        int year = Math.floorDiv(4 * days, 1461) + 1;
        while (yearStart(year + 1) <= days) {
            year++;
        }
        while (yearStart(year) > days) {
            year--;
        }
        int dayOfYear = days - yearStart(year);
        return new EthiopianCalendar(dayOfYear % 30 + 1, dayOfYear / 30 + 1, year);
    }

    public static EthiopianCalendar ToEth(Date date) {
        // Instant.ofEpochMilli rather than date.toInstant(): java.sql.Date refuses toInstant().
        LocalDate greg = Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        return fromJdn((int) (greg.toEpochDay() + UNIX_EPOCH_JDN));
    }

    /**
     * The result holds the Gregorian day, month and year of the given Ethiopian date.
     */
    public static EthiopianCalendar ToGrig(EthiopianCalendar eth) {
        LocalDate greg = LocalDate.ofEpochDay(toJdn(eth) - UNIX_EPOCH_JDN);
        return new EthiopianCalendar(greg.getDayOfMonth(), greg.getMonthValue(), greg.getYear());
    }

    /**
     * Reads Day/Month/Year as a Gregorian date (as returned by ToGrig) and gives its local midnight.
     */
    public Date GridDate() {
        // LocalDate.of throws DateTimeException when the fields are not a valid Gregorian date, as
        // with Ethiopian values such as month 13.
        LocalDate greg = LocalDate.of(Year, Month, Day);
        return Date.from(greg.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Reads an Ethiopian date written with '/', '-' or '.' between the parts and a 4-digit year:
     * yyyy/m/d, or d/m/yyyy when dayFirst is true and m/d/yyyy when it is false.
     * Gives null for null, other text, or a day that does not exist (e.g. Pagume 6 of a common year).
     */
    public static EthiopianCalendar TryParse(String text, boolean dayFirst) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        int day;
        int month;
        int year;
        // Year-first text is tried first, and it ignores dayFirst. For "5/1/2010", dayFirst true
        // gives day 5 and month 1, and false gives day 1 and month 5.
        Matcher m = yearFirstPattern.matcher(text);
        if (m.matches()) {
            year = Integer.parseInt(m.group(1));
            month = Integer.parseInt(m.group(2));
            day = Integer.parseInt(m.group(3));
        } else {
            m = dayFirstPattern.matcher(text);
            if (!m.matches()) {
                return null;
            }
            int first = Integer.parseInt(m.group(1));
            int second = Integer.parseInt(m.group(2));
            day = dayFirst ? first : second;
            month = dayFirst ? second : first;
            year = Integer.parseInt(m.group(3));
        }
        if (year < 1 || month < 1 || month > 13 || day < 1 || day > 30) {
            return null;
        }
        // Pagume 6 is allowed only when year % 4 == 3, which are the years yearStart gives 366
        // days. So 2015/13/6 passes and 2016/13/6 gives null.
        if (month == 13 && day > (year % 4 == 3 ? 6 : 5)) {
            return null;
        }
        return new EthiopianCalendar(day, month, year);
    }

    /**
     * Age in full years on today's date, for a birth given in epoch milliseconds.
     */
    public static int getAge(long epochMillisOfBirth) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate birth = Instant.ofEpochMilli(epochMillisOfBirth).atZone(zone).toLocalDate();
        // Period.between counts whole years, so the age rises only on or after the birthday, and a
        // birth after today gives zero or a negative number.
        return Period.between(birth, LocalDate.now(zone)).getYears();
    }
}
