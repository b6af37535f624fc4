/*
 * Lets the user choose a delivery address by postal code (CEP), fetches the street data and the
 * available delivery dates and shifts from the server, and saves the choice into the new order. A
 * lookup starts when an 8-character CEP is typed, when a saved address is picked, when the search
 * screen returns a result, or from the default profile address on start. BuscaCEP merges the
 * server answers into mapDadosEntrega, fills the address summary and groups the dates into
 * datasOrdenadas for spDatas. Picking a date loads its shifts into spTurno. salva needs a
 * successful lookup and a street number, then stores the address and the chosen shift in the order
 * and closes the host activity.
 */
package com.cyrerio.mcommerce.endereco;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.produto.ComprarListener;
import com.cyrerio.mcommerce.provider.PedidoNovoProvider;
import com.cyrerio.mcommerce.provider.PerfilProvider;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.mcommerce.server.SetEnderecosServer;
import com.cyrerio.mcommerce.util.StringUtil;
import com.cyrerio.mcommerce.util.UIUtil;
import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;
import com.cyrerio.vo.EnderecoVO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps its working state in fields (endereco, mapDadosEntrega, datasOrdenadas) that the async
 * tasks and listeners below read and replace on the main thread, apart from the background
 * assignment in BuscaCEP.
 */
public class EnderecoEntregaFOLFragment extends Fragment {

    public static final String TAG = EnderecoEntregaFOLFragment.class.getSimpleName();
    private EditText edCEP;
    private EditText edDestinatario;
    private EditText edFoneDestinatario;
    private EditText edPontoReferencia;
    private Spinner spDatas;
    private Spinner spTurno;
    private EditText edNumero;
    private EditText edComplemento;
    private TextView tvEndereco;
    private Button btConfirmar;
    private ProdutoMCommerceVO p;
    /**
     * Product code sent with the CEP when asking for delivery dates; set to "0" when there is
     * neither a product argument nor a cart item.
     */
    private String sku;
    private LayoutInflater inflater;
    /**
     * Address being edited; null until a lookup succeeds or an address is picked, and reset to
     * null when a lookup fails or the CEP is not found.
     */
    private EnderecoVO endereco;
    private ComprarListener listener;
    /**
     * Set to true only by salva, after validation passes, and read through isConfirmou.
     */
    protected boolean confirmou;
    private TextView btSeleciona;
    private TextView tvPrevisaoEntrega;

    /**
     * Merged result of the last CEP lookup (address fields, delivery dates, and the "cep" key);
     * salva refuses to save while it is null, and every failed lookup sets it back to null.
     */
    public Map<String, Object> mapDadosEntrega;
    public List<HashMap<String, Object>> datasEntregas;
    /**
     * Distinct delivery dates in ascending date order; a spDatas position is used directly as an
     * index into this list.
     */
    public List<DataEntrega> datasOrdenadas;

    public EnderecoEntregaFOLFragment() {
    }

    public static EnderecoEntregaFOLFragment newInstance() {
        return new EnderecoEntregaFOLFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the save action appears.
        setHasOptionsMenu(true);
    }

    public void setListener(ComprarListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_salvar, menu);
        UIUtil.drawableTintMenu(getActivity(), menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // The menu path passes a null view, so listener.next receives null when saving from
            // the menu.
            salva(null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        // Layout is chosen by a string resource; Boolean.parseBoolean gives true only for "true"
        // (any case), so any other value keeps the delivery layout.
        int layout = R.layout.endereco_delivery_fragment;
        boolean fol = Boolean.parseBoolean(getString(R.string.edita_endereco_fol));
        if (fol) {
            layout = R.layout.endereco_fol_fragment;
        }

        View v = inflater.inflate(layout, container, false);

        // Some of these views are null-checked further down (confirm button, date spinner,
        // forecast text, reference and phone fields), so the code treats them as optional in a
        // layout.
        edCEP = (EditText) v.findViewById(R.id.ed_endereco_cep);
        edDestinatario = (EditText) v.findViewById(R.id.ed_entrega_remetente);
        edNumero = (EditText) v.findViewById(R.id.ed_endereco_numero);
        edComplemento = (EditText) v.findViewById(R.id.ed_endereco_comp);
        tvEndereco = (TextView) v.findViewById(R.id.tv_endereco_resumo);
        spDatas = (Spinner) v.findViewById(R.id.sp_entrega_data);
        spTurno = (Spinner) v.findViewById(R.id.sp_entrega_turno);
        edPontoReferencia = (EditText) v.findViewById(R.id.endereco_referencia);
        edFoneDestinatario = (EditText) v.findViewById(R.id.endereco_fone_destinatario);
        tvPrevisaoEntrega = (TextView) v.findViewById(R.id.ed_entrega_previsao);
        btConfirmar = (Button) v.findViewById(R.id.bt_endereco_confirmar);
        if (btConfirmar != null) {
            btConfirmar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    salva(v);
                }
            });
        }
        if (spDatas != null) {
            spDatas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // The spinner position indexes datasOrdenadas directly, so whatever adapter
                    // backs spDatas must list the dates in that same sorted order.
                    DataEntrega dataSelect = datasOrdenadas.get(position);
                    if (dataSelect != null) {
                        // Replaces the shift list with the selected date's periods; each entry
                        // shows through Periodo.toString as the period plus its formatted fee.
                        spTurno.setAdapter(new ArrayAdapter(getActivity(), R.layout.item_list, dataSelect.periodos));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
        }

        btSeleciona = (TextView) v.findViewById(R.id.tv_seleciona_endereco);
        btSeleciona.setPaintFlags(btSeleciona.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btSeleciona.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selecionarEndereco(v);
            }
        });

        TextView tv = (TextView) v.findViewById(R.id.tv_endereco_busca_cep);
        tv.setPaintFlags(btSeleciona.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the address search screen through an implicit action limited by the app's
                // package name as category; request code 10 is the one onActivityResult checks.
                Intent i = new Intent("action_busca_endereco");
                i.addCategory(getActivity().getPackageName());
                startActivityForResult(i, 10);
            }
        });

        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The product comes from the "produto" argument first, otherwise from the first cart item;
        // its SKU drives the delivery-date query.
        ProdutoMCommerceVO produto = null;
        if (getArguments() != null) {
            produto = (ProdutoMCommerceVO) getArguments().get("produto");
        }
        if (produto == null) {
            List<PedidoItemMCommerceVO> carrinhoItens = PedidoNovoProvider.getCarrinhoItens(getActivity());
            if (carrinhoItens.size() > 0) {
                PedidoItemMCommerceVO it = carrinhoItens.get(0);
                produto = it.getProduto();
            }
        }
        if (produto != null) {
            sku = produto.getSku();
        } else {
            Log.d(TAG, "CARRINHO Vazio ...  em SKU de produto para verificar datas de entrega!!!!!!");
            sku = "0";
        }

        Log.d(TAG, "SKU do produto: " + sku);

        PerfilProvider provider = new PerfilProvider(getActivity());
        // Default saved address, or null when the profile has none.
        endereco = provider.getEnderecoDefault();

        // With a default address, popula fills the form and attaches the watchers itself, so the
        // CEP text set there does not start a second lookup; without one, only the watchers are
        // attached.
        if (endereco != null) {
            popula();
            // The CEP is turned into a string by concatenation, so the lookup uses whatever text
            // getCep() renders as.
            new BuscaCEP(getActivity()).execute(endereco.getCep() + "");
        } else {
            edNumero.addTextChangedListener(txWatcherNumero);
            edComplemento.addTextChangedListener(txWatcherNumero);
            edCEP.addTextChangedListener(txWatcher);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("END", "retornou: " + data);
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                // Replacing endereco before the lookup makes BuscaCEP take its
                // update-and-repopulate branch instead of building a new address.
                endereco = (EnderecoVO) data.getSerializableExtra("endereco");
                if (endereco != null) {
                    new BuscaCEP(getActivity()).execute(endereco.getCep() + "");
                }
            }
        }
    }

    /**
     * Asks the server whether the looked-up location is served and records the delivery-time
     * forecast in the order, or clears it.
     */
    class VerificaCobertura extends AsyncTask<Map<String, Object>, String, Map<String, Object>> {
        Activity ctx;

        public VerificaCobertura(Activity ctx) {
            this.ctx = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (tvPrevisaoEntrega != null) {
                // Placeholder shown while the coverage request runs.
                tvPrevisaoEntrega.setText("...");
            }
        }

        @Override
        protected Map<String, Object> doInBackground(Map<String, Object>... params) {
            // params[0] is the full map produced by BuscaCEP, coordinates included when geocoding
            // found them.
            return ServerDelegate.getInstance(ctx).consultaLocalAtendido(params[0]);
        }

        @Override
        protected void onPostExecute(Map<String, Object> map) {
            super.onPostExecute(map);
            Log.d(TAG, "retorno validação: " + map);
            boolean removePrevisao = false;

            // Every failure path sets removePrevisao: a null reply, a reply with an "erro" key, or
            // cobertura false.
            if (map != null) {
                if (map.get("erro") == null) {
                    Boolean cobertura = (Boolean) map.get("cobertura");
                    if (cobertura) {
                        double valorFrete = (Double) map.get("valor_frete");
                        int previsaoEntrega = (Integer) map.get("previsao_entrega");

                        if (tvPrevisaoEntrega != null) {
                            // A forecast of 40 is shown as "40 min.".
                            tvPrevisaoEntrega.setText(previsaoEntrega + " min.");
                        }

                        // Only previsao_entrega is copied into the order's delivery information.
                        Map<String, Object> mapPrevisaoEntrega = new HashMap<String, Object>();
                        mapPrevisaoEntrega.put("previsao_entrega", map.get("previsao_entrega"));
                        PedidoNovoProvider.setInformacoesEntrega(getActivity(), mapPrevisaoEntrega);

                        Toast.makeText(ctx, "Dentro da área de entrega :-)", Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(ctx, "Fora da área de entrega. Por favor, verifique se o CEP digitado está correto.", Toast.LENGTH_LONG).show();
                        removePrevisao = true;
                    }
                } else {
                    removePrevisao = true;
                }
            } else {
                removePrevisao = true;
            }

            // Stores an empty map so a forecast from an earlier, covered address does not stay in
            // the order.
            if (removePrevisao) {
                Map<String, Object> mapPrevisaoEntrega = new HashMap<String, Object>();
                PedidoNovoProvider.setInformacoesEntrega(getActivity(), mapPrevisaoEntrega);
            }
        }
    }


    /**
     * Looks up a CEP with a blocking progress dialog: address data, optional geocoding and
     * delivery dates run in the background, then the form and the date spinner are filled on the
     * main thread.
     */
    class BuscaCEP extends AsyncTask<String, String, Map<String, Object>> {

        private ProgressDialog dialog;
        private Activity ctx;
        boolean cepEncontrado = false;

        public BuscaCEP(Activity ctx) {
            dialog = new ProgressDialog(ctx);
            this.ctx = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Buscando opções de entrega...");
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Map<String, Object> doInBackground(String... cep) {
            try {
                Log.d(TAG, "CEEEEPPPPP: " + cep[0]);

                // A fresh map is assigned on each run, so data from an earlier CEP never mixes
                // with the new one.
                mapDadosEntrega = new HashMap<String, Object>();

                Map<String, Object> mapEndereco = ServerDelegate.getInstance(ctx).getEnderecoByCEP(cep[0]);
                Log.d(TAG, "EnderecoEntregaFOLFragment.BuscaCEP.doInBackground()  " + mapEndereco);

                // When the usa_coordenadas_endereco resource is true, the address is geocoded from
                // street, district, city, state, an empty field and the country, and only the
                // first match is used.
                boolean usaCoordenadas = Boolean.parseBoolean(getResources().getString(R.string.usa_coordenadas_endereco));
                if (usaCoordenadas) {
                    String location = mapEndereco.get("ENDERECO_RUA") + ", " + mapEndereco.get("ENDERECO_BAIRRO") + ", " + mapEndereco.get("ENDERECO_CIDADE") + ", " + mapEndereco.get("ENDERECO_ESTADO") + ", , " + "Brasil";
                    System.out.println(Geocoder.isPresent() + " Busca coordenadas de: " + location);
                    Geocoder coder = new Geocoder(getActivity(), Locale.getDefault());
                    List<Address> addresses = coder.getFromLocationName(location, 1);
                    System.out.println("COODENADAS: " + addresses);
                    if (addresses.size() > 0) {
                        double latitude = addresses.get(0).getLatitude();
                        double longitude = addresses.get(0).getLongitude();
                        System.out.println("COODENADAS: " + latitude + ", " + longitude);

                        // Coordinates are stored as strings; when nothing matches they are removed
                        // so values from the server or an older lookup are not kept.
                        mapEndereco.put("ENDERECO_LATITUDE", String.valueOf(latitude));
                        mapEndereco.put("ENDERECO_LONGITUDE", String.valueOf(longitude));
                    } else {
                        mapEndereco.remove("ENDERECO_LATITUDE");
                        mapEndereco.remove("ENDERECO_LONGITUDE");
                    }
                }

                if (mapEndereco != null) {
                    // The address map is merged first and the delivery-date map after it, so on
                    // any shared key the delivery-date value wins.
                    mapDadosEntrega.putAll(mapEndereco);

                    //pesquisar datas de entrega
                    Map<String, Object> datasTurnosEntrega = ServerDelegate.getInstance(ctx).getDatasTurnosEntrega(cep[0], sku);
                    Log.d(TAG, "EnderecoEntregaFOLFragment.BuscaCEP.ENTREGAS()  " + datasTurnosEntrega);
                    if (datasTurnosEntrega != null) {
                        mapDadosEntrega.putAll(datasTurnosEntrega);
                    }
                }
                // The typed CEP is always stored under "cep", overwriting any "cep" value from the
                // server.
                mapDadosEntrega.put("cep", cep[0]);
                Log.d(TAG, "EnderecoEntregaFOLFragment.BuscaCEP.doInBackground()  " + mapEndereco);
                return mapDadosEntrega;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            dialog.setMessage(values[0]);
        }

        @Override
        protected void onPostExecute(Map<String, Object> map) {
            super.onPostExecute(map);

            // Dismissed before any branch runs so the dialog never stays open after a failure.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Three failure cases clear the screen and null mapDadosEntrega so salva blocks: no
            // result, no ENDERECO_BAIRRO (CEP not found), or a server "erro" message; only the
            // first two also drop endereco.
            if (map == null) {
                limparTela();
                endereco = null;
                mapDadosEntrega = null;
                Toast.makeText(ctx, "Houve um problema ao verificar o CEP. Por favor, tente novamente.", Toast.LENGTH_SHORT).show();
            } else if (map.get("ENDERECO_BAIRRO") == null) {
                Toast.makeText(ctx, "Esse CEP não foi localizado", Toast.LENGTH_SHORT).show();
                limparTela();
                endereco = null;
                mapDadosEntrega = null;
            } else if (map.get("erro") != null) {
                limparTela();
                Toast.makeText(EnderecoEntregaFOLFragment.this.getActivity(), "" + map.get("erro"), Toast.LENGTH_LONG).show();
                mapDadosEntrega = null;
            } else {
                if (spDatas != null) {
                    if (map.get("datas_entrega") == null) {
                    }
                }
                // A new address is built from the map when none exists; an existing one is updated
                // and popula refreshes the form without triggering the watchers.
                if (endereco == null) {
                    endereco = new EnderecoVO(map);
                } else {
                    endereco.atualizaEndereco(map);
                    popula();
                }

                tvEndereco.setText(StringUtil.getTextEndereco(endereco, false));
                // Coverage is checked only when the forecast view is visible.
                if (tvPrevisaoEntrega.getVisibility() == View.VISIBLE) {
                    new VerificaCobertura(getActivity()).execute(map);
                }
                edNumero.requestFocus();

                //popular a lista
                datasEntregas = (List<HashMap<String, Object>>) map.get("datas_entrega");
                HashMap<String, DataEntrega> datasPorData = new HashMap<>();
                SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy");
                if (datasEntregas != null) {

                    for (HashMap<String, Object> item : datasEntregas) {
                        DataEntrega d = datasPorData.get(item.get("data"));
                        if (d == null) {
                            d = new DataEntrega();
                            d.data = "" + item.get("data");
                            try {
                                // A date that does not match dd/MM/yyyy keeps dataLong 0 and
                                // therefore sorts before every parsed date.
                                d.dataLong = sd.parse(d.data).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            d.periodos = new ArrayList<Periodo>();
                            datasPorData.put(d.data, d);
                        }

                        Periodo p = new Periodo();
                        p.data = "" + item.get("data");
                        // A row whose taxa_entrega prints as an empty string is logged and
                        // skipped, but its date was already created above, so that date can be
                        // listed with no periods.
                        if(!(""+item.get("taxa_entrega")).equalsIgnoreCase("")) {
                            p.taxaEntrega = Double.parseDouble("" + item.get("taxa_entrega"));
                            p.codLogistica = Integer.parseInt("" + item.get("cod_logistica"));
                            p.periodo = "" + item.get("periodo");
                            d.periodos.add(p);
                        }else{
                            Log.d(TAG,"TAXA de entrega VAZIA, para o SKU passado...verificar o SKU...");
                        }
                    }
                    // The HashMap gives no order, so sorting by dataLong is what makes the spinner
                    // chronological and keeps positions aligned with datasOrdenadas.
                    datasOrdenadas = new ArrayList<>(datasPorData.values());
                    Collections.sort(datasOrdenadas, new Comparator<DataEntrega>() {
                        @Override
                        public int compare(DataEntrega lhs, DataEntrega rhs) {
                            return Long.compare(lhs.dataLong, rhs.dataLong);
                        }
                    });
                    // The spinner shows each date through DataEntrega.toString, the raw "data"
                    // text.
                    spDatas.setAdapter(new ArrayAdapter(getActivity(), R.layout.item_list, datasOrdenadas));
                }
            }
        }

        private void limparTela() {
            // Both spinners get empty adapters so no dates or shifts from the previous CEP stay
            // selectable.
            spDatas.setAdapter(new ArrayAdapter(getActivity(), R.layout.item_list, new ArrayList()));
            tvEndereco.setText("");
            spTurno.setAdapter(new ArrayAdapter(getActivity(), R.layout.item_list, new ArrayList()));
        }
    }


    /**
     * Lists the saved profile addresses in a single-choice dialog with the first preselected;
     * confirming runs a new lookup for the chosen address.
     */
    public void selecionarEndereco(View v) {
        PerfilProvider provider = new PerfilProvider(getActivity());
        final List<EnderecoVO> enderecos = provider.getEnderecosObjects();
        if (enderecos.size() == 0) {
            Toast.makeText(getActivity(), "Nenhum endereço cadastrado.", Toast.LENGTH_LONG).show();
        } else {

            String[] itens = new String[enderecos.size()];
            int i = 0;
            for (EnderecoVO end : enderecos) {
                // Each entry shows the recipient on its own line when one is set, then the address
                // text.
                String dest = "";
                if (end.getDestinatario() != null) {
                    dest = end.getDestinatario() + "\n";
                }
                itens[i++] = dest + StringUtil.getTextEndereco(end, true);
            }

            new AlertDialog.Builder(getActivity())
                    .setTitle("Endereços Cadastrados")
                    .setSingleChoiceItems(itens, 0, null)
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Selecionar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // Get the selected answer
                            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                // The checked position is -1 when nothing is checked, so the guard
                                // skips the lookup in that case.
                                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                if (selectedPosition >= 0) {
                                    endereco = enderecos.get(selectedPosition);
                                    new BuscaCEP(getActivity()).execute(endereco.getCep() + "");
                                }
                            }
                        }
                    }).show();
        }
    }

    /**
     * Starts a lookup whenever the CEP text is exactly 8 characters, e.g. on typing the eighth
     * digit; a ninth character does not trigger one, while deleting back to eight triggers it
     * again.
     */
    private TextWatcher txWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String cep = s.toString();
            if (cep.length() == 8) {
                new BuscaCEP(getActivity()).execute(cep);
            }
        }
    };
    /**
     * On each edit of the number or complement, copies the form into endereco and redraws the
     * address summary.
     */
    private TextWatcher txWatcherNumero = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            atualizaEndereco();
            tvEndereco.setText(StringUtil.getTextEndereco(endereco, false));
        }
    };

    public boolean isConfirmou() {
        return confirmou;
    }

    public EnderecoVO getEndereco() {
        return endereco;
    }

    public Map<String, Object> getMapDadosEntrega(){
        return mapDadosEntrega;
    }

    /**
     * Watchers are removed while the form is filled so setting the CEP text does not start a
     * lookup and setting the number does not write back into endereco; removing and re-adding also
     * keeps repeated calls from stacking duplicate watchers.
     */
    private void popula() {
        edNumero.removeTextChangedListener(txWatcherNumero);
        edComplemento.removeTextChangedListener(txWatcherNumero);
        edCEP.removeTextChangedListener(txWatcher);
        UIUtil.populaItem(edCEP, endereco.getCep());
        UIUtil.populaItem(edComplemento, endereco.getComplemento());
        UIUtil.populaItem(edNumero, endereco.getNumero());

        UIUtil.populaItem(edDestinatario, endereco.getDestinatario());
        UIUtil.populaItem(edPontoReferencia, endereco.getPontoReferencia());
        UIUtil.populaItem(edFoneDestinatario, endereco.getFoneDestinatario());

        edNumero.addTextChangedListener(txWatcherNumero);
        edComplemento.addTextChangedListener(txWatcherNumero);
        edCEP.addTextChangedListener(txWatcher);
    }

    /**
     * Copies the form into endereco and returns it, or returns null when there is no address; a
     * number that is not an integer, such as "12A" or an empty field, is stored as 0.
     */
    public EnderecoVO atualizaEndereco() {
        if (endereco == null) {
            return null;
        }
        try {
            endereco.setNumero(Integer.parseInt(edNumero.getText().toString()));
        } catch (NumberFormatException e) {
            endereco.setNumero(0);
        }
        endereco.setComplemento(edComplemento.getText().toString());
        endereco.setDestinatario(edDestinatario.getText().toString());
        // The reference and phone fields are copied only when the layout has them.
        if (edPontoReferencia != null) {
            endereco.setPontoReferencia(edPontoReferencia.getText().toString());
        }
        if (edFoneDestinatario != null) {
            endereco.setFoneDestinatario(edFoneDestinatario.getText().toString());
        }
        return endereco;
    }


    /**
     * Saves only after a successful lookup (mapDadosEntrega non-null) and a non-empty street
     * number, showing a message otherwise.
     */
    private void salva(View v) {
        if (mapDadosEntrega == null) {
            Toast.makeText(getActivity(), "Por favor, informe um CEP válido para continuar.", Toast.LENGTH_LONG).show();
            return;
        }
        if (edNumero.getText().length() == 0) {
            Toast.makeText(getActivity(), "O número do endereço deve ser informado.", Toast.LENGTH_LONG).show();
        } else {
            // Null when the shift spinner is empty, in which case no delivery information is
            // written below.
            Periodo periodoEntrega = (Periodo) spTurno.getSelectedItem();
            confirmou = true;
            // Lookup data is applied before the form fields, so for any field both set, the value
            // typed by the user is the one kept.
            endereco.atualizaEndereco(mapDadosEntrega);
            atualizaEndereco();
            Log.d(TAG, "ndereco: " + endereco);
            Log.d(TAG, "ENDERECO ID:: " + endereco.getId());
            PerfilProvider provider = new PerfilProvider(getActivity());
            // The address is stored in the profile first, then SetEnderecosServer sends the saved
            // addresses in the background.
            provider.setEndereco(endereco);
            new SetEnderecosServer(getActivity()).execute();

            PedidoNovoProvider.setInformacoesEndereco(getActivity(), endereco.toMapObject());
            if(periodoEntrega != null){
                PedidoNovoProvider.setInformacoesEntrega(getActivity(), periodoEntrega.toMap());
            }

            // The listener is optional and runs before finish closes the host activity.
            if (listener != null) {
                listener.next(v);
            }

            PedidoNovoProvider.atualizaRetirarBalcao(getActivity(), false);
            getActivity().finish();
        }
    }

    /**
     * One delivery shift of a date with its logistics code and fee; toString gives the spinner
     * label "period - fee" with the fee formatted by StringUtil.DF_CURRENCY.
     */
    class Periodo {
        String data = "";
        int codLogistica = 0;
        double taxaEntrega = 0.00;
        String periodo = "";

        @Override
        public String toString() {
            return periodo + " - " + StringUtil.DF_CURRENCY.format(taxaEntrega);
        }

        /**
         * Uses the same keys as the server rows (data, cod_logistica, taxa_entrega, periodo), and
         * this map becomes the order's delivery information in salva.
         */
        private Map<String, Object> toMap() {
            HashMap<String, Object> map = new HashMap<>();
            map.put("data", data);
            map.put("cod_logistica", codLogistica);
            map.put("taxa_entrega", taxaEntrega);
            map.put("periodo", ""+periodo);

            return map;
        }
    }

    /**
     * A distinct delivery date holding its shifts; dataLong is the parsed date used only for
     * sorting, and the label is the raw date text.
     */
    class DataEntrega {
        String data = "";
        long dataLong = 0L;
        int codLogistica = 0;
        double taxaEntrega = 0.00;
        List<Periodo> periodos = new ArrayList<>();

        @Override
        public String toString() {
            return data;
        }
    }
}
