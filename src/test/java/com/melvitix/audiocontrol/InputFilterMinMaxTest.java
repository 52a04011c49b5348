/*
 * Types into real EditText fields carrying an InputFilterMinMax, so each assertion shows the text
 * after the filter has accepted or refused one edit.
 */
package com.melvitix.audiocontrol;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The range filter on the pages' number fields, as typing into an EditText applies it. */
@RunWith(RobolectricTestRunner.class)
public class InputFilterMinMaxTest {

    private static EditText field(int min, int max) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[] {new InputFilterMinMax(min, max)});
        return field;
    }

    @Test
    public void keepsTheTextInRangeWithBoundsInEitherOrder() {
        // The same sequence runs with the bounds swapped and must behave the same.
        for (EditText field : new EditText[] {field(-12, 12), field(12, -12)}) {
            field.append("1");
            // 13 is above 12, so the 3 is refused and the text stays 1.
            field.append("3");
            assertEquals("1", field.getText().toString());
            field.append("2");
            assertEquals("12", field.getText().toString());
            // The minus goes in at the front, making -12, which is within range.
            field.getText().insert(0, "-");
            assertEquals("-12", field.getText().toString());
            // -120 is out of range and x is no number, so both are refused.
            field.append("0");
            field.append("x");
            assertEquals("-12", field.getText().toString());
        }
    }

    @Test
    public void allowsClearingAndALoneMinusWhileTyping() {
        EditText field = field(-128, 0);
        // A lone minus is kept, because more digits can still make a number in range.
        field.append("-");
        assertEquals("-", field.getText().toString());
        field.append("5");
        assertEquals("-5", field.getText().toString());
        field.getText().delete(1, 2);
        assertEquals("-", field.getText().toString());
        field.getText().clear();
        assertEquals("", field.getText().toString());
        // 5 is above the maximum of 0, so it is refused even in an empty field.
        field.append("5");
        assertEquals("", field.getText().toString());
        // A lone dot is let through, like the lone minus.
        field.append(".");
        assertEquals(".", field.getText().toString());
    }
}
