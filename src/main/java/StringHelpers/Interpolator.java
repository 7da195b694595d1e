package StringHelpers;

/**
 * String joins used for page paths: concat("a", "_tmp") gives "a_tmp", concatNumber(5, "i") gives
 * "5i".
 */
public final class Interpolator {
    private Interpolator() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concatNumber(int number, String suffix) {
        return number + suffix;
    }
}
