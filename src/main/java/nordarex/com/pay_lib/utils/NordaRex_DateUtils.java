/*
 * Helpers that parse server timestamp strings, turn them into Portuguese weekday or month labels,
 * shift instants between time zones for display, format Date values and count whole years between
 * two dates. Day and month labels read fixed character positions of the raw yyyy-MM-dd text, while
 * time-of-day output goes through getStringAsDate and convertDateTimeZone. Most string methods
 * catch exceptions and return an empty string or a fallback label instead of throwing.
 */
package nordarex.com.pay_lib.utils;

import android.util.Log;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NordaRex_DateUtils {

    public static Date getStringAsDate( String payDay) {
        Date date = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
            // Text ending in 'Z' is read as GMT; the process's default zone is left as it is.
            dateFormat.setTimeZone(TimeZone.getTimeZone("Etc/GMT"));
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            dateFormat.setLenient(false);
            date = dateFormat.parse(payDay);
        } catch (Exception ex) {
            ex.printStackTrace();
            // If the full timestamp fails, a date-only string is parsed as midnight in the default
            // zone. Null is returned when both formats fail.
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
                dateFormat.setLenient(false);
                date = dateFormat.parse(payDay);
            }
            catch (Exception exe) {
                exe.printStackTrace();
            }

        }
        return date;
    }

    public static String getDateFormated(String payDay) {
        try {
            Date today = new Date();
            Date convertedDate = getStringAsDate(payDay);

            // Counts whole days elapsed, truncated by integer division, so 36 hours gives 1. A
            // null parse result throws here, and the method then returns an empty string.
            int diffInDays = (int) ((today.getTime() - convertedDate.getTime())/ (1000 * 60 * 60 * 24));

            Log.d("DateUtils", "quant dias : "+diffInDays);

            // Dates up to seven full days back show a weekday name; future dates give a negative
            // count and get the day-month label.
            if (diffInDays < 8 && diffInDays >=0) {
                Calendar c = Calendar.getInstance();
                c.setTime(convertedDate);
                int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                if (dayOfWeek == Calendar.SUNDAY)
                    return "Domingo";
                if (dayOfWeek == Calendar.MONDAY)
                    return "Segunda";
                if (dayOfWeek == Calendar.TUESDAY)
                    return "Terça";
                if (dayOfWeek == Calendar.WEDNESDAY)
                    return "Quarta";
                if (dayOfWeek == Calendar.THURSDAY)
                    return "Quinta";
                if (dayOfWeek == Calendar.FRIDAY)
                    return "Sexta";
                if (dayOfWeek == Calendar.SATURDAY)
                    return "Sábado";
            }
            else {
                // Characters 8-9 hold the day and 5-6 the month of yyyy-MM-dd text, so day field
                // 07 with month 11 gives "07  Nov"; a month outside 1-12 returns the empty string.
                String day = payDay.substring(8,10);
                int month = Integer.parseInt(payDay.substring(5,7));
               if (month == 01)
                   return day+"  Jan";
                if (month == 02)
                    return day+"  Fev";
                if (month == 03)
                    return day+"  Mar";
                if (month == 04)
                    return day+"  Abr";
                if (month == 05)
                    return day+"  Mai";
                if (month == 06)
                    return day+"  Jun";
                if (month == 07)
                    return day+"  Jul";
                if (month == 8)
                    return day+"  Ago";
                if (month == 9)
                    return day+"  Set";
                if (month == 10)
                    return day+"  Out";
                if (month == 11)
                    return day+"  Nov";
               if (month == 12)
                   return day+"  Dez";
            }

        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return "";
    }


    /**
     * Works only from text positions, without parsing: day 07 and month 11 give "07 de Nov de "
     * followed by the first four characters.
     */
    public static String getDateFormatedFull( String payDay) {
        try {


            String day = payDay.substring(8,10);
            int month = Integer.parseInt(payDay.substring(5,7));
            String year = payDay.substring(0,4);
            if (month == 01)
                return day+" de Jan de "+year;
            if (month == 02)
                return day+" de Fev de "+year;
            if (month == 03)
                return day+" de Mar de "+year;
            if (month == 04)
                return day+" de Abr de "+year;
            if (month == 05)
                return day+" de Mai de "+year;
            if (month == 06)
                return day+" de Jun de "+year;
            if (month == 07)
                return day+" de Jul de "+year;
            if (month == 8)
                return day+" de Ago de "+year;
            if (month == 9)
                return day+" de Set de "+year;
            if (month == 10)
                return day+" de Out de "+year;
            if (month == 11)
                return day+" de Nov de "+year;
            if (month == 12)
                return day+" de Dez de "+year;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * The result depends only on lngDate, the target zone and the default zone; fromTimeZone does
     * not change it, because from returns the same instant it was given.
     */
    public static long convertDateTimeZone(long lngDate, String fromTimeZone, String toTimeZone) {

        TimeZone toTZ = TimeZone.getTimeZone(toTimeZone);
        Calendar to = Calendar.getInstance(toTZ);

        TimeZone fromTZ = TimeZone.getTimeZone(fromTimeZone);
        Calendar from = Calendar.getInstance(fromTZ);

        from.setTimeInMillis(lngDate);
        // With a GMT default zone and a target offset of -3 hours, the instant moves back 3 hours.
        // Formatting it in the default zone then prints the target's wall-clock time, whatever
        // the default zone is.
        to.setTimeInMillis(from.getTimeInMillis() + toTZ.getOffset(from.getTimeInMillis()) - TimeZone.getDefault().getOffset(from.getTimeInMillis()));

        return to.getTimeInMillis();
    }

    public static String getDateFormatedWithTime( String payDay) {
        String result= "";

        try {

            Date newDate = getStringAsDate(payDay);
            // The parsed instant is shifted so that HH:mm in the default zone shows São Paulo
            // wall-clock time, while the day part still comes from the raw text.
            Date convertedDate = new Date(convertDateTimeZone(newDate.getTime(), "Etc/GMT","America/Sao_Paulo"));
            Format formatter = new SimpleDateFormat("HH:mm");
            result = getDateFormatedFull(payDay) + " "+formatter.format(convertedDate);

        } catch (Exception ex) {

            // Any failure, such as an unparseable string that leaves newDate null, falls back to
            // the shorter weekday or day-month label.
            result =  getDateFormated(payDay);

        }
        return result;
    }

    public static String getDateSimpleFormated(Date date) {

            // Uses the default zone and locale and prints two digits each for day, month and year,
            // separated by spaced slashes.
            Format formatter = new SimpleDateFormat("dd / MM / yy");
            return formatter.format(date);

    }

    public static String getDateTimeFormated(Date date) {

        Format formatter = new SimpleDateFormat("HH:mm");
        return formatter.format(date);
    }


    /**
     * Counts whole years. The raw year difference drops by one when the later date's month and day
     * fall before the earlier date's, so 10 becomes 9 one day short of the anniversary. Time of
     * day is not compared.
     */
    public static int getDiffYears(Date first, Date last) {
        Calendar a = getCalendar(first);
        Calendar b = getCalendar(last);
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) ||
                (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }

    public static Calendar getCalendar(Date date) {
        // Locale.US sets the week rules; the zone is still the default one.
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

}
