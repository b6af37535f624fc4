/*
 * Reformats a document-number field as digits are typed or deleted. It keeps only the digits and
 * chooses the CPF mask for up to 11 digits or the CNPJ mask for more. It then writes the masked
 * text back and moves the cursor to the end. setWatcherView lets the same watcher be pointed at
 * another field.
 */
package nordarex.com.pay_lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import nordarex.com.pay_lib.addCardContinueFlux.NordaRex_InsertedAdditionalData;

public class NordaRex_CpfCnpjTextWatcher implements TextWatcher, NordaRex_InsertedAdditionalData.AdditionalDataTextWatcher {

    protected String mMask;
    protected String mOldString = "";
    private EditText mEditText;
    protected boolean isUpdating;

    public NordaRex_CpfCnpjTextWatcher(EditText editText){
        mEditText = editText;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String str = s.toString().replaceAll("[^\\d]", "");
        StringBuilder mObjMask = new StringBuilder();
        char[] maskChars;
        // setText below fires this method again. That nested call only records the digits as
        // mOldString and clears the flag, which stops the loop.
        if (isUpdating) {
            mOldString = str;
            isUpdating = false;
            return;
        }

        // If the input is more than 11, we user CNPJ mask (##.###.###/####-##)
        if(str.length() > 11){
            mMask = "##.###.###/####-##";
        }
        else{ // Else, we user CPF mask (###.###.###-##)
            mMask = "###.###.###-##";
        }

        int mObjMaskLength = 0;

        maskChars = mMask.toCharArray();

        for (char c : maskChars) {
            if (c == '#') {
                try {
                    mObjMask.append(str.charAt(mObjMaskLength));
                    mObjMaskLength ++;
                } catch (Exception e) {
                    break;
                }
            }else{
                // While digits grow, separators are inserted, so typing "123" gives "123.". While
                // deleting, a digit takes each separator's slot and the loop stops when digits run
                // out, so going from "12345" to "1234" gives "1234" with no dot.
                if(str.length() > mOldString.length()){
                    mObjMask.append(c);
                }else{
                    try {
                        mObjMask.append(str.charAt(mObjMaskLength));
                        mObjMaskLength ++;
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        }
        try {
            isUpdating = true;
            mEditText.setText(mObjMask.toString());
            mEditText.setSelection(mObjMask.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void setWatcherView(EditText textView) {
        this.mEditText = textView;
    }
}
