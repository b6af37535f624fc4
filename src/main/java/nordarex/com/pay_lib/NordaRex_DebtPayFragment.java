/*
 * Runs a one-shot web payment. newInstance stores the URL in the arguments, and onCreateView loads
 * it with JavaScript on and exposes the fragment itself to the page. A load error or the page's
 * own call then reaches finishPayment on the UI thread. finishPayment hands the outcome to the
 * attached activity and queues the fragment's removal. Its isAdded check drops any call that
 * arrives once the fragment is no longer added.
 */
package nordarex.com.pay_lib;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Debit payment page over the whole activity (NordaRexPayment.startDebtPayment adds it with the
 * framework fragment manager). It loads the page given to newInstance (the payment response's
 * debitTransactionURL) in a web view. The page reports its outcome through the JavaScript object
 * PayCallback (PayCallback.onFragmentInteraction(true|false)); a page that fails to load counts as
 * false. The outcome goes to the activity when it implements PayCallback, and the fragment removes
 * itself.
 */
public class NordaRex_DebtPayFragment extends Fragment {

    /**
     * Argument key holding the URL that onCreateView loads.
     */
    private static final String ARG_DEBT = "debt_id";
    private PayCallback mListener;

    public interface PayCallback {
        void onFragmentInteraction(Boolean webviewResponse);
    }

    public static NordaRex_DebtPayFragment newInstance(String debtID) {
        NordaRex_DebtPayFragment fragment = new NordaRex_DebtPayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEBT, debtID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nordarex_fragment_debt_pay, container, false);
        WebView webView = (WebView) view.findViewById(R.id.debtPay_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page calls this object through the global name PayCallback. Only methods marked
        // @JavascriptInterface, here onFragmentInteraction(boolean), are visible to it.
        webView.addJavascriptInterface(this, "PayCallback");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This callback already runs on the UI thread, so it calls finishPayment directly
                // and reports the payment as not made.
                finishPayment(false);
            }
        });
        webView.loadUrl(getArguments().getString(ARG_DEBT));
        return view;
    }

    /**
     * Called by the page, on the web view's thread.
     */
    @JavascriptInterface
    public void onFragmentInteraction(final boolean paid) {
        // getActivity returns null once the fragment has detached, so a late call from the page is
        // dropped here.
        final Activity activity = getActivity();
        if (activity == null) return; // already finished
        // The bridge call arrives off the UI thread, but the fragment transaction and the listener
        // must run on it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishPayment(paid);
            }
        });
    }

    private void finishPayment(boolean paid) {
        // Both the error path and the page can get here. Whichever passes this check first removes
        // the fragment.
        if (!isAdded()) return; // already finished
        if (mListener != null) {
            mListener.onFragmentInteraction(paid);
        }
        // commit only schedules the removal, and the listener has already received the outcome by
        // then.
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // startDebtPayment accepts any activity; one that is no PayCallback just gets no outcome.
        if (activity instanceof PayCallback) {
            mListener = (PayCallback) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it has left.
        mListener = null;
    }
}
