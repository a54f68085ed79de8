package ncom.analytics;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.widget.AbsSpinner;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = FormWithoutDataTest.EmptySpinner.class)
public class FormWithoutDataTest extends AppTest {

    /** A spinner without items selects nothing, as on a device; Robolectric's would call its listener. */
    @Implements(AbsSpinner.class)
    public static class EmptySpinner extends ShadowAbsSpinner {
        @RealObject
        private AbsSpinner spinner;

        @Implementation
        @Override
        protected void setSelection(int position) {
            if (spinner.getCount() > 0) {
                super.setSelection(position);
            }
        }
    }

    @Test
    public void withoutACategoryOrAnAccountNothingIsSaved() {
        FormActivity form = FormTest.newForm();
        FormTest.save(form);
        assertEquals("Please, create category first", ShadowToast.getTextOfLatestToast());
        category(1, "Food", 0, 0, new ContentValues());
        form = FormTest.newForm();
        FormTest.type(form, "1");
        FormTest.save(form);
        assertEquals("Please, create account first", ShadowToast.getTextOfLatestToast());
        assertEquals(0, FormTest.rows().getCount());
    }
}
