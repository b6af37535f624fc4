/*
 * Describes one field of the additional-data flow: its header, the key its value is saved under,
 * hint, icon and input type, plus pluggable cleaning, validation and watcher hooks. Instances come
 * only from AddDataBuilder, since the constructor is private, and the insert-data fragment reads
 * them through the getters.
 */
package nordarex.com.pay_lib.addCardContinueFlux;

import android.support.annotation.DrawableRes;
import android.widget.EditText;

public class NordaRex_InsertedAdditionalData{
    private String headerLabel = "";
    private String dataKey = "";
    private String inputTextHint = "";
    /**
     * Null unless set; the fragment casts it to TextWatcher when it removes it from the input.
     */
    private AdditionalDataTextWatcher inputTextWatcher;
    /**
     * The default check accepts any value, so a field built without a verificator always passes
     * validation.
     */
    private AdditionalDataVerification verificator = new AdditionalDataVerification() {
        @Override
        public boolean isValid(String value) {
            return true;
        }
    };
    /**
     * The default cleaner returns the text unchanged, so what the user typed, mask characters
     * included, is validated and sent.
     */
    private CleanUpFieldListener cleaner = new CleanUpFieldListener() {
        @Override
        public String onCleanField(String value) {
            return value;
        }
    };
    /**
     * Both stay 0 when the builder does not set them.
     */
    private int drawableResourceIcon;
    private int inputType;

    private NordaRex_InsertedAdditionalData(){

    }

    public String getHeaderLabel() {
        return headerLabel;
    }

    public void setHeaderLabel(String headerLabel) {
        this.headerLabel = headerLabel;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public String getInputTextHint() {
        return inputTextHint;
    }

    public void setInputTextHint(String inputTextHint) {
        this.inputTextHint = inputTextHint;
    }

    public AdditionalDataTextWatcher getInputTextWatcher() {
        return inputTextWatcher;
    }

    public void setInputTextWatcher(AdditionalDataTextWatcher inputTextWatcher) {
        this.inputTextWatcher = inputTextWatcher;
    }

    public AdditionalDataVerification getVerificator() {
        return verificator;
    }

    public void setVerificator(AdditionalDataVerification verificator) {
        this.verificator = verificator;
    }

    public CleanUpFieldListener getCleaner() {
        return cleaner;
    }

    public void setCleaner(CleanUpFieldListener cleaner) {
        this.cleaner = cleaner;
    }

    public void setDrawableResourceIcon(int drawableResourceIcon) {
        this.drawableResourceIcon = drawableResourceIcon;
    }

    public int getDrawableResourceIcon(){
        return drawableResourceIcon;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public interface CleanUpFieldListener {
        String onCleanField(String value);
    }

    /**
     * Declares only setWatcherView, yet the fragment also needs each implementation to be a
     * TextWatcher for its cast to succeed.
     */
    public interface AdditionalDataTextWatcher {
        void setWatcherView(EditText formField);
    }

    public interface AdditionalDataVerification {
        boolean isValid(String value);
    }

    /**
     * Every setter writes straight into one shared instance and returns the builder, so calls can
     * be chained in any order.
     */
    public static class AddDataBuilder {
        private NordaRex_InsertedAdditionalData auxInstance;

        public AddDataBuilder() {
            auxInstance = new NordaRex_InsertedAdditionalData();
        }

        public AddDataBuilder setHeaderLabel(String label) {
            auxInstance.setHeaderLabel(label);
            return this;
        }

        public AddDataBuilder setDataKey(String key) {
            auxInstance.setDataKey(key);
            return this;
        }

        public AddDataBuilder inputTextHint(String hint) {
            auxInstance.setInputTextHint(hint);
            return this;
        }

        public AddDataBuilder setInputTextWatcher(AdditionalDataTextWatcher watcher) {
            auxInstance.setInputTextWatcher(watcher);
            return this;
        }

        public AddDataBuilder setVerificator(AdditionalDataVerification verificator) {
            auxInstance.setVerificator(verificator);
            return this;
        }

        public AddDataBuilder setCleanUpListener(CleanUpFieldListener cleaner) {
            auxInstance.setCleaner(cleaner);
            return this;
        }

        public AddDataBuilder setIcon(@DrawableRes int res) {
            auxInstance.setDrawableResourceIcon(res);
            return this;
        }

        public AddDataBuilder setInputType(int inputType) {
            auxInstance.setInputType(inputType);
            return this;
        }

        /**
         * Returns that same instance, not a copy: a setter called after create still changes the
         * object already handed out, and a second create returns the same object.
         */
        public NordaRex_InsertedAdditionalData create() {
            return auxInstance;
        }
    }
}
