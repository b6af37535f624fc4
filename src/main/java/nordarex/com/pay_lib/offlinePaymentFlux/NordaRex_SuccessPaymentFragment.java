/*
 * Shows a receipt for a completed payment. newInstance packs the merchant name, date, amount and
 * installment count into the arguments bundle, onCreate copies them into fields, and onViewCreated
 * writes them into the inflated layout's text views. The close button forwards to the host's
 * listener, which onAttach requires and onDetach clears, so the host decides what closing does.
 */
package nordarex.com.pay_lib.offlinePaymentFlux;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_DateUtils;

import java.util.Date;
import java.util.Locale;

public class NordaRex_SuccessPaymentFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate; renaming a key on one side only leaves that
     * field at its default.
     */
    private static final String ARG_MERCHANT_NAME = "merchant_name";
    private static final String ARG_PAYMENT_DATE = "payment_date";
    private static final String ARG_AMOUNT = "amount_paid";
    private static final String ARG_INSTALLMENT = "installment";
    private String merchantName;
    private Date payDate;
    private int amount;
    private int installment;
    private OnFragmentInteractionListener mListener;

    public NordaRex_SuccessPaymentFragment() {
        // Required empty public constructor
    }
    /**
     * Data goes into the arguments bundle rather than fields because the framework rebuilds
     * fragments through the empty constructor and restores only their arguments.
     */
    public static NordaRex_SuccessPaymentFragment newInstance(String merchantName, Date payDate,
                                                             int amount, int installmentNumber) {
        NordaRex_SuccessPaymentFragment fragment = new NordaRex_SuccessPaymentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MERCHANT_NAME, merchantName);
        args.putSerializable(ARG_PAYMENT_DATE, payDate);
        args.putInt(ARG_AMOUNT, amount);
        args.putInt(ARG_INSTALLMENT, installmentNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default: null name and date, zero amount and
        // installment.
        if (getArguments() != null) {
            this.merchantName = getArguments().getString(ARG_MERCHANT_NAME);
            this.payDate = (Date) getArguments().getSerializable(ARG_PAYMENT_DATE);
            this.amount = getArguments().getInt(ARG_AMOUNT);
            this.installment = getArguments().getInt(ARG_INSTALLMENT);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.nordarex_fragment_success_payment,container,false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The button only notifies the host; the fragment does not remove itself.
        view.findViewById(R.id.button_payDetails_closeFrag).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment(view);
            }
        });

        ((TextView) view.findViewById(R.id.textview_paydetails_merchantName)).setText(merchantName);
        ((TextView) view.findViewById(R.id.textview_paydetails_date)).setText(NordaRex_DateUtils.getDateSimpleFormated(payDate));
        ((TextView) view.findViewById(R.id.textview_paydetails_dateTime)).setText(NordaRex_DateUtils.getDateTimeFormated(payDate));
        // amount is in hundredths, so 1250 becomes 12.50, with the decimal separator of the
        // default locale.
        String amountValue = getResources().getString(R.string.paydetails_value, String.format(Locale.getDefault(), "%.2f", amount / 100.0));
        ((TextView) view.findViewById(R.id.textview_paydetails_payValue)).setText(amountValue);
        String xValue = getResources().getString(R.string.installment_value);
        // With one installment or none, the installment text view keeps whatever text the layout
        // defines.
        if (this.installment > 1) {
            ((TextView) view.findViewById(R.id.textview_paydetails_XValue)).setText(String.format(xValue, String.valueOf(installment)));
        }
    }

    public void closeFragment(View v) {
        if (mListener != null) {
            mListener.onFragmentInteraction();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that doesn't implement the listener fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that closeFragment does nothing after detach instead of calling the old host.
        this.mListener = null;
    }

    /**
     * Implemented by the host Activity and called when the close button is tapped.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction();
    }
}
