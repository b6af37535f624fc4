/*
 * Checks that one CPF/CNPJ watcher on an EditText punctuates both lengths. Eleven digits get the
 * CPF pattern, and fourteen digits later set on the same field get the CNPJ pattern.
 */
package nordarex.com.pay_lib;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NordaRex_CpfCnpjTextWatcherTest {

    @Test
    public void digitsTakeTheCpfMaskThenTheCnpjMask() {
        Application app = RuntimeEnvironment.getApplication();
        EditText field = new EditText(app);
        field.addTextChangedListener(new NordaRex_CpfCnpjTextWatcher(field));

        field.setText("12345678901");
        assertEquals("123.456.789-01", field.getText().toString());

        // Replacing the whole text reruns the same watcher instance, which now formats the longer
        // number.
        field.setText("12345678000199");
        assertEquals("12.345.678/0001-99", field.getText().toString());
    }
}
