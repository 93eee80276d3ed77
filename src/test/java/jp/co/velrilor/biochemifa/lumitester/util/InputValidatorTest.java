/*
 * Runs InputValidator's mail-format and name-length checks on a few sample strings under
 * Robolectric, expecting each to be accepted or refused.
 */
package jp.co.velrilor.biochemifa.lumitester.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-up and account screens refuse a malformed mail address and over-long names. */
@RunWith(RobolectricTestRunner.class)
public class InputValidatorTest {
    @Test
    public void mailAndLengthChecks() {
        assertTrue(InputValidator.isValidEmail("alice@example.co.jp"));
        assertFalse(InputValidator.isValidEmail(""));
        // A domain without a dot-separated suffix is refused.
        assertFalse(InputValidator.isValidEmail("alice@example"));
        // Eighteen characters pass and the nineteen below fail, so the length limit sits between
        // them.
        assertTrue(InputValidator.isValidNameLength("123456789012345678"));
        assertFalse(InputValidator.isValidNameLength("1234567890123456789"));
    }
}
