/*
 * Finds the device's last known location through Google Play services, turns it into candidate
 * addresses and lets the user pick one as the activity's result. onCreateView builds a
 * GoogleApiClient and connects it. Once connected, the last location goes to GetAddressTask, which
 * reverse-geocodes it off the main thread, looks up each postal code through ServerDelegate and
 * keeps only the lookups that report status OK. onPostExecute fills the list with an
 * EnderecoAdapter and sets the status text. Tapping an entry returns that EnderecoVO under the
 * extra key endereco with RESULT_OK and finishes the activity.
 */
package com.cyrerio.mcommerce.endereco;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.vo.EnderecoVO;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BuscaEnderecoGPSFragment extends Fragment {

    GoogleApiClient mGoogleApiClient;

    ListView listView;

    ProgressBar progress;

    TextView tvStatus;

    private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

            @Override
            public void onConnected(Bundle arg0) {
                // getLastLocation can return null when no fix is cached; in that case no lookup
                // starts and the status text stays as the layout set it.
                Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (location != null) {
                    Log.d("LOCATION", "LOC: " + location.getLatitude() + ", " + location.getLongitude());
                    new GetAddressTask(getActivity()).execute(location);
                }

            }

            @Override
            public void onConnectionSuspended(int arg0) {
            }
        };


    private GoogleApiClient.OnConnectionFailedListener mConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

                @Override
                public void onConnectionFailed(ConnectionResult arg0) {
                    Log.e("", "ConnectionFailed");
                }
            };




    /**
     * The client is built and connected only when Play services report SUCCESS; otherwise no
     * location is requested and the status text is never updated.
     */
    protected void startLocationTracking() {
        int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        if (resp == ConnectionResult.SUCCESS) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(mConnectionCallbacks)
                    .addOnConnectionFailedListener(mConnectionFailedListener)
                    .build();
            mGoogleApiClient.connect();
        }
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_busca_endereco_gps, container, false);
        progress = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        tvStatus = (TextView) rootView.findViewById(R.id.busca_endereco_tvStatus);

        listView = (ListView) rootView.findViewById(R.id.busca_endereco_lista);
        listView.setEmptyView(new ProgressBar(getActivity()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
                // The item is the EnderecoVO held by the adapter at that position; putting it in
                // an Intent extra requires it to be Serializable or Parcelable.
                EnderecoVO endereco = (EnderecoVO) adapter.getItemAtPosition(position);

                Intent i = new Intent();
                i.putExtra("endereco", endereco);
                getActivity().setResult(Activity.RESULT_OK, i);
                getActivity().finish();
            }

        });

        startLocationTracking();

        return rootView;
    }

    /**
     * Runs in the background because Geocoder lookups block. The single parameter is the location,
     * and the result is the list of addresses confirmed by the server, or null on failure.
     */
    protected class GetAddressTask extends AsyncTask<Location, Void, List<EnderecoVO>> {

        Context localContext;

        public GetAddressTask(Context context){
            super();

            localContext = context;
        }

        @Override
        protected List<EnderecoVO> doInBackground(Location... params) {

            Geocoder geocoder = new Geocoder(localContext, Locale.getDefault());

            Location location = params[0];
            try {
                // Asks for at most 8 addresses near the point.
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 8);
                List<EnderecoVO> list = new ArrayList<EnderecoVO>();
                if (addresses != null) {                        
                    for(Address address : addresses){
                        // Addresses without a postal code are skipped. The dash is removed before
                        // the server lookup, so 12345-678 becomes 12345678.
                        if(address.getPostalCode() != null){
                            Map<String, Object> mapEndereco = ServerDelegate.getInstance(getActivity()).getEnderecoByCEP(address.getPostalCode().replace("-", ""));
                            Log.d("CEP", ">>> " + mapEndereco);                                
                            // A lookup counts only when the map exists and its status entry equals
                            // OK. Two geocoder results with the same postal code each add an
                            // entry.
                            if (mapEndereco != null && "OK".equals(mapEndereco.get("status"))) {
                                list.add(new EnderecoVO(mapEndereco));
                            }
                        }
                    }
                }

                return list;                    

            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<EnderecoVO> enderecos) {
            Log.d("retorno", "add " + enderecos);

            // getActivity() is null once the fragment is detached, so the list is filled only
            // while attached. An empty list still installs the adapter and hides the progress bar
            // with a not-found message. A null result only changes the message and leaves the
            // progress bar visible.
            if (enderecos != null && getActivity() != null) {                    
                EnderecoAdapter adapter = new EnderecoAdapter(getActivity(), enderecos);
                listView.setAdapter(adapter);
                progress.setVisibility(View.GONE);
                if(enderecos.size() > 0){
                    tvStatus.setText("Selecione o seu endereço.");
                }else{
                    tvStatus.setText("Endereço não encontrado. Volte e informe o seu CEP.");
                }
            }else{
                tvStatus.setText("Endereço não encontrado. Volte e informe o seu CEP.");
            }
        }
    }
}
