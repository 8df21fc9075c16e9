/* Stand-in for the maker's util library (not served): string checks used by the kit's screens. */
package my.com.elnefen.SSMobileUtilEngine.common;

/**
 * Static string checks.
 */
public class StringFormatUtil {

    private StringFormatUtil() {}

    /**
     * @return true for null, or for a string that is empty after trimming
     */
    public static boolean isEmptyString(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * A card number is 12 to 19 digits whose Luhn check digit is right.
     */
    public static boolean checkCreditCardNumberFormat(String digits) {
        if (digits == null || !digits.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        // Luhn: from the right, every second digit is doubled (minus 9 when above 9).
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    /**
     * @return true for a non-empty string of ASCII digits only
     */
    public static boolean checkNumericFormat(String value) {
        return value != null && value.matches("[0-9]+");
    }
}
