/*
 * Parses setting text such as 30s into a count and a TimeUnit. Durations are compared, hashed and
 * printed by their length in milliseconds, so the unit they were written in is lost.
 */
package oracle.dbtools.plugin.api.conf;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * A length of time as settings give it: a number with an optional unit, ms, s, m, h or d
 * (milliseconds when none is given), for example {@code 30s} or {@code 15m}.
 */
public final class TimeDuration {
    public TimeDuration(long duration, TimeUnit unit) {
        this.duration = duration;
        this.unit = unit;
    }

    public long toMillis() {
        return unit.toMillis(duration);
    }

    public static TimeDuration valueOf(String text) {
        String t = text.trim().toLowerCase(Locale.ROOT);
        int end = 0;
        while (end < t.length() && Character.isDigit(t.charAt(end))) {
            end++;
        }
        // Only leading digits form the number: -5s has none, so parseLong gets an empty string and
        // throws NumberFormatException, as it also does on overflow.
        long value = Long.parseLong(t.substring(0, end));
        // The unit is trimmed, so 15 m equals 15m. In 1.5h the digits stop at 1, and the rest,
        // .5h, falls to the default.
        switch (t.substring(end).trim()) {
        case "":
        case "ms":
            return new TimeDuration(value, TimeUnit.MILLISECONDS);
        case "s":
            return new TimeDuration(value, TimeUnit.SECONDS);
        case "m":
            return new TimeDuration(value, TimeUnit.MINUTES);
        case "h":
            return new TimeDuration(value, TimeUnit.HOURS);
        case "d":
            return new TimeDuration(value, TimeUnit.DAYS);
        default:
            throw new IllegalArgumentException("Not a duration: " + text);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // 60s equals 1m, since both give 60000. TimeUnit.toMillis saturates at Long.MAX_VALUE, so
        // very large durations compare equal.
        return obj instanceof TimeDuration && ((TimeDuration) obj).toMillis() == toMillis();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(toMillis());
    }

    @Override
    public String toString() {
        return toMillis() + "ms";
    }

    private final long duration;
    private final TimeUnit unit;
}
