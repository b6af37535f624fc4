/*
 * Lets the user find an address by state, city and street name, then return it to the calling
 * activity. Choosing a state in the spinner starts BuscaCidades, which clears the city field and
 * reloads its autocomplete list from ServerDelegate, filling in the configured default city when
 * the list contains it. Typing in the street field schedules buscaEnderecosRunnable on the
 * handler, which reads the current state, city and street and starts BuscaEnderecos. That task
 * converts an OK result into EnderecoVO items for the list. Tapping an item returns it under the
 * extra endereco with RESULT_OK and finishes the activity.
 */
package com.cyrerio.mcommerce.endereco;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.vo.EnderecoVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuscaEnderecoLogradouroFragment extends Fragment{

    /**
     * The 27 Brazilian state codes, in spinner order; the default state is located in this array
     * by index.
     */
    String[] ufs = {"AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA", "MT", "MS", "MG", "PR", "PB", "PA", "PE", "PI", "RJ", "RN", "RS", "RO", "RR", "SC", "SE", "SP", "TO"};

    private Spinner spUF, spCidade;
    private AutoCompleteTextView autoCidade;
    private TextView txEndereco;
    private ListView listView;
    /**
     * Captured in onCreateView and used by BuscaEnderecos to build the result adapter.
     */
    Activity activity;

    /**
     * Created in onCreateView on the main thread, so the delayed search runs on that thread and
     * can start an AsyncTask from there.
     */
    Handler handler;
    /**
     * Read from resources in onCreateView; BuscaCidades writes it into the city field when the
     * loaded list contains it, ignoring case.
     */
    private String cidadeDefault;

    ArrayAdapter<String> adapterCidade;
    private ProgressBar progress;


    /**
     * Each state selection starts a new city load; an earlier BuscaCidades that is still running
     * is not cancelled.
     */
    AdapterView.OnItemSelectedListener onUFSelected = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapter, View arg1, int position, long arg3) {
            String uf = (String) adapter.getItemAtPosition(position);
            new BuscaCidades().execute(uf);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    TextWatcher ruaWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // A search starts 400 ms after the last
        // edit, and only once the text has more than 3 characters. Removing the pending runnable
        // first means quick typing sends one request. Shorter text clears the results.
        @Override
        public void afterTextChanged(Editable s) {
            Log.d("Watcher", ">>> " + s.toString());
            if ( s.toString().length() > 3 ) {
                handler.removeCallbacks(buscaEnderecosRunnable);
                handler.postDelayed(buscaEnderecosRunnable, 400);
            } else {
                listView.setAdapter(null);
            }
        }
    };

    AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {


        @Override
        public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
            // The EnderecoVO comes from the EnderecoAdapter that BuscaEnderecos installed; it
            // returns to the caller through the Intent extra endereco.
            EnderecoVO endereco = (EnderecoVO) adapter.getItemAtPosition(position);
            Intent i = new Intent();
            i.putExtra("endereco", endereco);
            getActivity().setResult(Activity.RESULT_OK, i);
            getActivity().finish();
        }
    };

    /**
     * Reads the fields when it runs rather than when it is scheduled, so the search uses the
     * values present 400 ms after the last edit. The street is trimmed and the city is sent as
     * typed.
     */
    Runnable buscaEnderecosRunnable = new Runnable() {

        @Override
        public void run() {
            String uf = spUF.getSelectedItem().toString();
            String cidade = autoCidade.getText().toString();

            new BuscaEnderecos().execute(uf, cidade, txEndereco.getText().toString().trim());
        }

    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_busca_endereco, container, false);
        handler = new Handler();
        activity = getActivity();

        spUF = (Spinner) rootView.findViewById(R.id.busca_spinner_uf);
        autoCidade = (AutoCompleteTextView) rootView.findViewById(R.id.busca_auto_cidade);
        txEndereco = (TextView) rootView.findViewById(R.id.busca_txRua);
        listView = (ListView) rootView.findViewById(R.id.busca_endereco_lista);
        progress = (ProgressBar) rootView.findViewById(R.id.progressBar1);

        ArrayAdapter<String> adapterUF = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ufs);
        adapterUF.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        String ufDefault = getString(R.string.busca_endereco_default_uf);
        cidadeDefault = getString(R.string.busca_endereco_default_cidade);


        spUF.setAdapter(adapterUF);

        // Falls back to index 0, AC, when the default state string matches none of the codes.
        int i = 0;
        for (int j=0; j< ufs.length; j++) {
            if (ufs[j].equals(ufDefault)) {
                i = j;
                break;
            }
        }

        spUF.setSelection(i);
        spUF.setOnItemSelectedListener(onUFSelected);
        // Starts empty; each successful BuscaCidades replaces this adapter with a new one built on
        // the loaded list.
        adapterCidade = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        autoCidade.setAdapter(adapterCidade);

        // Only the street field triggers a search; changing the city or state does not by itself
        // refresh the results.
        txEndereco.addTextChangedListener(ruaWatcher);

        listView.setOnItemClickListener(onItemClick);

        return rootView;
    }



    /**
     * Parameters are state, city and street, in that order. The progress bar is visible from
     * onPreExecute until onPostExecute finishes.
     */
    class BuscaEnderecos extends AsyncTask<String, Void, Map<String, Object>>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(ProgressBar.VISIBLE);
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            return ServerDelegate.getInstance(getActivity()).getEnderecosByLogradouro(params[0],params[1],params[2]);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Map<String, Object> result) {
            super.onPostExecute(result);

            Log.d("ENDERECOS", "retorno " + result);

            // A null or non-OK result leaves whatever list was shown before in place.
            if (result != null && "OK".equals(result.get("status"))){
                List<Map<String, Object>> ends = (List<Map<String, Object>>) result.get("enderecos");
                List<EnderecoVO> enderecos = new ArrayList<EnderecoVO>();
                // Each server entry's logradouro, bairro, cidade, uf and cep values are copied
                // under the ENDERECO_* keys before being passed to the EnderecoVO constructor.
                for (Map<String, Object> mapEndereco : ends) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("ENDERECO_RUA", mapEndereco.get("logradouro"));
                    map.put("ENDERECO_BAIRRO", mapEndereco.get("bairro"));
                    map.put("ENDERECO_CIDADE", mapEndereco.get("cidade"));
                    map.put("ENDERECO_ESTADO", mapEndereco.get("uf"));
                    map.put("ENDERECO_CEP", mapEndereco.get("cep"));

                    enderecos.add(new EnderecoVO(map));
                }

                EnderecoAdapter adapter = new EnderecoAdapter(activity, enderecos);
                listView.setAdapter(adapter);
            }



            // Hidden in every case, including a null or non-OK result.
            progress.setVisibility(ProgressBar.INVISIBLE);
        }
    }



    /**
     * onPreExecute runs on the main thread before the request, so the old cities and the typed
     * city disappear at once.
     */
    class BuscaCidades extends AsyncTask<String, Void, Map<String, Object>>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            adapterCidade.clear();
            adapterCidade.notifyDataSetChanged();
            autoCidade.setText("");
        }

        @Override
        protected Map<String, Object> doInBackground(String... params) {
            // The single parameter is the state code selected in the spinner.
            return ServerDelegate.getInstance(getActivity()).getCidadesByUF(params[0]);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Map<String, Object> result) {
            super.onPostExecute(result);

            Log.d("CIDADES", "retorno " + result);

            // A null or non-OK result leaves the city list empty, as onPreExecute cleared it, and
            // the city field blank.
            if (result != null) {
                if ("OK".equals(result.get("status"))){
                    Log.d("CIDADES", ">>> OK");
                    List<String> cidades = (List<String>) result.get("cidades");
                    // A new adapter is built on the returned list and stored in adapterCidade, so
                    // the next onPreExecute clears this one.
                    adapterCidade = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, cidades);
                    autoCidade.setAdapter(adapterCidade);

                    if (cidadeDefault != null) {
                        for (String c : cidades) {
                            // The comparison ignores case, and the first matching entry is written
                            // with the list's own spelling; a lower-case default still selects the
                            // capitalised entry.
                            if (c.equalsIgnoreCase(cidadeDefault)) {
                                autoCidade.setText(c);
                                break;
                            }
                        }
                    }
                }else {
                    Log.d("CIDADES", ">>> NAO TEM OK ");
                }
            }
        }

    }

}
