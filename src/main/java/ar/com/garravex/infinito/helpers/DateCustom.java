package ar.com.garravex.infinito.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Dates as the server takes them ("yyyy-MM-ddTHH:mm:ss") and as the screens show them ("dd/MM/yyyy").
 */
public class DateCustom {

    private static final String SERVER = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String SHOW = "dd/MM/yyyy";

    public static String getDateToday() {
        return format(new Date(), SERVER);
    }

    public static String getDateLastMonth() {
        return format(lastMonth(), SERVER);
    }

    public static String getDateTodayShow() {
        return format(new Date(), SHOW);
    }

    public static String getDateLastMonthShow() {
        return format(lastMonth(), SHOW);
    }

    /**
     * 0 when the range is valid, 1 when hasta is before desde, 2 when it spans more than 30 days.
     */
    public static int getDifferentDates(String desde, String hasta) {
        Date inicio = parse(desde);
        Date fin = parse(hasta);
        if (fin.before(inicio)) {
            return 1;
        }
        return TimeUnit.MILLISECONDS.toDays(fin.getTime() - inicio.getTime()) > 30 ? 2 : 0;
    }

    /**
     * A server date for display; the text as it came when it is not a server date.
     */
    public static String getDateShow(String serverDate) {
        try {
            return format(parse(serverDate), SHOW + " HH:mm");
        } catch (RuntimeException e) {
            return serverDate;
        }
    }

    private static Date lastMonth() {
        Calendar calendar = Calendar.getInstance();
        // 30 days back, so the default range passes getDifferentDates whatever the month's length
        calendar.add(Calendar.DAY_OF_YEAR, -30);
        return calendar.getTime();
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private static Date parse(String serverDate) {
        try {
            return new SimpleDateFormat(SERVER, Locale.US).parse(serverDate);
        } catch (ParseException | NullPointerException e) {
            throw new IllegalArgumentException("not a server date: " + serverDate, e);
        }
    }
}
