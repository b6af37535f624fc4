/*
 * Builds a pizza from a product category. The category's sizes become toggle buttons, and picking
 * a size loads that size's options: the flavour limit, the flavour category and the extras
 * category. Flavours picked in a dialog are listed, priced and drawn as slices through
 * PizzaLayout, and the next button hands the size, the flavours and the extras category to the
 * host's PizzaInterface. onCreate must load listTamanhos before onCreateView builds the toggles.
 * Every change to listSaboresSelecionados or editando goes through refresh, and choosing a size
 * starts a new, empty flavour list.
 */
package com.cyrerio.mcommerce.pizza;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.provider.PedidoProvider;
import com.cyrerio.mcommerce.provider.ProdutoProvider;
import com.cyrerio.mcommerce.vo.PedidoMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PizzaFragment extends Fragment {

    private PizzaInterface listener;

    /**
     * The "R$ " prefix is literal text and the decimal separator follows the default locale, so
     * 45.5 shows as "R$ 45.50" or "R$ 45,50".
     */
    DecimalFormat df = new DecimalFormat("R$ 0.00");

    private Button btAdd;
    private TextView btNext;
    /**
     * Both category ids come from the options of the selected size: the flavour dialog is opened
     * with the first, and the extras step receives the second.
     */
    int categoriaSabores;
    int categoriaExtras;
    /**
     * Flavours in the order they were added, where indices 0 to 3 map to tvSabor1..4 and
     * btRemove1..4; it stays null until a size with a flavour option loads or the add button is
     * tapped.
     */
    List<ProdutoMCommerceVO> listSaboresSelecionados;
    List<ProdutoMCommerceVO> listExtras;
    List<ProdutoMCommerceVO> listTamanhos;
    /**
     * Set from the selected size's type 101 option; while it is 0 the add button refuses every
     * flavour.
     */
    int maxSabores;
    TextView tvDescricao;
    TextView tvSabor1, tvSabor2, tvSabor3, tvSabor4;
    TextView tvPreco;
    ImageButton btRemove1, btRemove2, btRemove3, btRemove4;
    private PizzaLayout pizzaLayout;
    ViewGroup viewTamanhos;
    /**
     * Chosen by toggle position in listTamanhos, not by id lookup.
     */
    ProdutoMCommerceVO tamanhoSelecionado;
    /**
     * True charges the highest flavour price; false charges the average of the flavour prices.
     */
    boolean pizzaCalcularValorMaior;
    boolean produtosVigentes = true;


    /**
     * While true, remove buttons appear and the next button and size toggles are disabled; tapping
     * the pizza drawing flips it.
     */
    boolean editando = false;


    /**
     * The category id travels in the arguments bundle, which the framework keeps when it recreates
     * the fragment.
     */
    public static PizzaFragment newInstance(int categoryId) {
        PizzaFragment fragment = new PizzaFragment();

        Bundle args = new Bundle();
        args.putInt("category_id", categoryId);

        fragment.setArguments(args);
        return fragment;
    }

    public PizzaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            int categoryId = getArguments().getInt("category_id");

            // Each product of the category is one size; without arguments listTamanhos stays null
            // and no toggles are built.
            listTamanhos = new ProdutoProvider(getActivity()).getProdutosVOByIdCategoria(categoryId);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_pizza, container, false);

        // parseBoolean yields true only for the text "true", ignoring case.
        pizzaCalcularValorMaior = Boolean.parseBoolean(getString(R.string.pizza_calcular_valor_maior));

        tvPreco = (TextView) v.findViewById(R.id.tv_preco);

        tvSabor1 = (TextView) v.findViewById(R.id.tv_sabor_1);
        tvSabor2 = (TextView) v.findViewById(R.id.tv_sabor_2);
        tvSabor3 = (TextView) v.findViewById(R.id.tv_sabor_3);
        tvSabor4 = (TextView) v.findViewById(R.id.tv_sabor_4);

        btRemove1 = (ImageButton) v.findViewById(R.id.bt_remove_1);
        btRemove1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing shifts later flavours down one index, so refresh moves their names up
                // one row.
                listSaboresSelecionados.remove(0);
                refresh();
            }
        });
        btRemove2 = (ImageButton) v.findViewById(R.id.bt_remove_2);
        btRemove2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listSaboresSelecionados.remove(1);
                refresh();
            }
        });

        btRemove3 = (ImageButton) v.findViewById(R.id.bt_remove_3);
        btRemove3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listSaboresSelecionados.remove(2);
                refresh();
            }
        });
        btRemove4 = (ImageButton) v.findViewById(R.id.bt_remove_4);
        btRemove4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listSaboresSelecionados.remove(3);
                refresh();
            }
        });

        pizzaLayout = (PizzaLayout) v.findViewById(R.id.pizzaLayout);
        pizzaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditando();
            }
        });

        tvDescricao = (TextView) v.findViewById(R.id.tv_descricao);

        viewTamanhos = (ViewGroup) v.findViewById(R.id.view_tamanho);

        btAdd = (Button) v.findViewById(R.id.bt_add);
        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The list is still null if no loaded size carried a flavour option.
                if (listSaboresSelecionados == null) {
                    listSaboresSelecionados = new ArrayList<>();
                }

                if (listSaboresSelecionados.size() < maxSabores) {

                    SaboresPizzaDialogFragment saboresFragment = SaboresPizzaDialogFragment.newInstance(categoriaSabores);
                    // Making this fragment the target lets the dialog reach it when a flavour is
                    // chosen.
                    saboresFragment.setTargetFragment(PizzaFragment.this, 0);
                    saboresFragment.show(getFragmentManager(), "sabores");

                } else {
                    Toast.makeText(getActivity(), "Você atingiu o número máximo de sabores (" + maxSabores + ").", Toast.LENGTH_LONG).show();
                }
            }
        });


        btNext = (TextView) v.findViewById(R.id.bt_next);
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("PIZZA", "BOTAO NEXT " + String.valueOf(listener));

                //checar se possui pedido em andamento, se tiver emite um Toast informando, caso contrario prossegue para o Extras

                PedidoMCommerceVO pedidoAtual = new PedidoProvider(getActivity()).getUltimoPedidoEmAndamento();

                // When the resource allows several orders, an order in progress does not block the
                // next step.
                boolean multiplosPedidos = Boolean.parseBoolean(getString(R.string.multiplos_pedidos));

                if (!multiplosPedidos && pedidoAtual != null) {

                    Toast.makeText(getActivity(), "Você já possui um pedido em andamento. Verifique seu status no ícone de acompanhamento na parte superior da tela inicial", Toast.LENGTH_LONG).show();
                } else {

                    // Needs an attached host implementing PizzaInterface and at least one flavour;
                    // otherwise the reminder toast is shown again.
                    if (listener != null && listSaboresSelecionados != null && !listSaboresSelecionados.isEmpty()) {

                        listener.callExtras(tamanhoSelecionado, listSaboresSelecionados, categoriaExtras);

                    } else {
                        showMsgAddSabores();
                    }
                }
            }
        });

        // Building the toggles also selects the first size, which runs populaTamanho and its own
        // reminder.
        populaTamanhos();
        showMsgAddSabores();
        return v;
    }

    private void showMsgAddSabores() {
        Toast.makeText(getActivity(), "Adicione sabores a sua pizza ;)\nMáximo " + maxSabores + " sabores!", Toast.LENGTH_SHORT).show();
    }

    private void toggleEditando() {
        editando = !editando;
        refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 with RESULT_OK adds the product from extra "prod_selecionado"; the
        // flavour list must already exist.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                ProdutoMCommerceVO prod = (ProdutoMCommerceVO) data.getSerializableExtra("prod_selecionado");
                Log.d("PIZZA", "prod selecionado: " + prod);
                listSaboresSelecionados.add(prod);
                refresh();
            }
        }
    }

    /**
     * Behaves like a radio group: every toggle is unchecked and only the clicked one is checked
     * again. The clicked child's position picks the size from listTamanhos, which works because
     * populaTamanhos adds one toggle per product in list order.
     */
    View.OnClickListener onToggle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int idx = -1;

            for (int i = 0; i < viewTamanhos.getChildCount(); i++) {
                ToggleButton tb = (ToggleButton) viewTamanhos.getChildAt(i);
                tb.setChecked(false);

                if (v.getId() == tb.getId()) {
                    idx = i;
                    tb.setChecked(true);
                }
            }

            // Each toggle's id was set to its product id, so this loads the options of that size's
            // product.
            populaTamanho(v.getId());
            tamanhoSelecionado = listTamanhos.get(idx);
            tvDescricao.setText(tamanhoSelecionado.getDescription());
        }
    };

    /**
     * A type 101 row sets the flavour limit (also passed to PizzaLayout), the flavour category and
     * a new empty flavour list; a type 10 row sets the extras category; other types are ignored.
     * If several rows share a type, the last one wins.
     */
    private void populaTamanho(int prodId) {

        ProdutoProvider provider = new ProdutoProvider(getActivity());

        List<Map<String, Object>> listOpcionais = provider.getProdutoOpcionais(prodId);

        Log.d("PIZZA", "opcionais: " + listOpcionais);

        for (Map<String, Object> opcional : listOpcionais) {


            int type = (int) opcional.get("type");
            int categoryId = (int) opcional.get("category_id");

            if (type == 101) {
                maxSabores = (int) opcional.get("max");
                pizzaLayout.setNumeroMaximoSabores(maxSabores);
                categoriaSabores = categoryId;
                listSaboresSelecionados = new ArrayList<>();
            } else if (type == 10) {

                categoriaExtras = categoryId;

            }
        }

        Log.d("PIZZA", "extras: " + listExtras);

        refresh();
        showMsgAddSabores();
    }

    public void populaTamanhos() {

        // Reset on every rebuild so an earlier result does not carry over.
        produtosVigentes = true;

        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives an index of 0
        // to 6 into the seven-character availability string; a Tuesday (3) reads character 2.
        int diaDaSemana = c.get(Calendar.DAY_OF_WEEK) - 1;
        Log.d("PIZZA", "HOJE É " + diaDaSemana);

        viewTamanhos.removeAllViews();

        if (listTamanhos != null) {

            boolean vigentes = true;

            for (ProdutoMCommerceVO prodTamanho : listTamanhos) {

                String diasVigencia = prodTamanho.getEffective_days();

                Log.d("PIZZA", "DIAS VIGENCIA: " + diasVigencia);

                // Only strings of exactly seven characters are checked, and any other length
                // counts as available; one size unavailable today marks the whole set.
                if (diasVigencia.length() == 7) {

                    Log.d("PIZZA", "DIAS VIGENCIA dia: " + diasVigencia.charAt(diaDaSemana));

                    if (diasVigencia.charAt(diaDaSemana) != '1') {
                        vigentes = false;
                    }
                }

                ToggleButton rb = (ToggleButton) getActivity().getLayoutInflater().inflate(R.layout.item_tamanho_pizza, null, false);
                rb.setText(prodTamanho.getDetails());
                rb.setId(prodTamanho.getId());
                rb.setChecked(false);
                rb.setTextOff(prodTamanho.getDetails());
                rb.setTextOn(prodTamanho.getDetails());
                rb.setOnClickListener(onToggle);


                // Zero width with weight 1 makes the toggles share the row equally.
                rb.setLayoutParams(new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f
                ));

                viewTamanhos.addView(rb);
            }

            // Clicking the first toggle in code selects a size from the start; with no sizes there
            // is no child and nothing is selected.
            ToggleButton rb = (ToggleButton) viewTamanhos.getChildAt(0);
            if (rb != null) {
                onToggle.onClick(rb);
            }

            if (!vigentes) {

                produtosVigentes = false;

                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Pizza")
                        .setMessage("Esses sabores não estão disponíveis hoje :(")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Confirming the dialog closes the host activity.
                                getActivity().finish();
                            }
                        }).show();
            }
        }
    }


    /**
     * Recomputes price, names, slice images and control states from listSaboresSelecionados and
     * editando; it does nothing while the list is null.
     */
    private void refresh() {

        Log.d("PIZZA", "refresh");

        if (listSaboresSelecionados != null) {

            Log.d("PIZZA", "sabores: " + listSaboresSelecionados);

            // Edit mode ends by itself once nothing is left to remove.
            if (listSaboresSelecionados.size() == 0 && editando) {
                editando = false;
            }

            double preco = 0;

            List<String> urlsImagens = new ArrayList<>();

            for (int i = 0; i < listSaboresSelecionados.size(); i++) {
                ProdutoMCommerceVO prod = listSaboresSelecionados.get(i);

                if (pizzaCalcularValorMaior) {
                    if (prod.getPrice() > preco) {
                        preco = prod.getPrice();
                    }
                } else {
                    // Flavours at 40 and 50 give 20 + 25 = 45 here, while highest-price mode gives
                    // 50.
                    preco += prod.getPrice() / listSaboresSelecionados.size();
                }

                // Only the first four flavours get a name row, but every flavour adds to the price
                // and gets an image.
                if (i == 0) {
                    tvSabor1.setText(prod.getName());
                    tvSabor1.setVisibility(View.VISIBLE);
                } else if (i == 1) {
                    tvSabor2.setText(prod.getName());
                    tvSabor2.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    tvSabor3.setText(prod.getName());
                    tvSabor3.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    tvSabor4.setText(prod.getName());
                    tvSabor4.setVisibility(View.VISIBLE);
                }

                // One image URL per flavour, built from its image id, in selection order.
                urlsImagens.add("http://i.imgur.com/" + prod.getImage_id() + ".png");
            }

            tvPreco.setText(df.format(preco));
            pizzaLayout.setImagensURLs(urlsImagens);



            // Hides the rows beyond the flavour count; a count above 4 matches no case and leaves
            // the visibility set in the loop.
            switch (listSaboresSelecionados.size()) {
                case 0:
                    tvSabor1.setVisibility(View.INVISIBLE);
                    tvSabor2.setVisibility(View.INVISIBLE);
                    tvSabor3.setVisibility(View.INVISIBLE);
                    tvSabor4.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    tvSabor1.setVisibility(View.VISIBLE);
                    tvSabor2.setVisibility(View.INVISIBLE);
                    tvSabor3.setVisibility(View.INVISIBLE);
                    tvSabor4.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    tvSabor1.setVisibility(View.VISIBLE);
                    tvSabor2.setVisibility(View.VISIBLE);
                    tvSabor3.setVisibility(View.INVISIBLE);
                    tvSabor4.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    tvSabor1.setVisibility(View.VISIBLE);
                    tvSabor2.setVisibility(View.VISIBLE);
                    tvSabor3.setVisibility(View.VISIBLE);
                    tvSabor4.setVisibility(View.INVISIBLE);
                    break;
                case 4:
                    tvSabor1.setVisibility(View.VISIBLE);
                    tvSabor2.setVisibility(View.VISIBLE);
                    tvSabor3.setVisibility(View.VISIBLE);
                    tvSabor4.setVisibility(View.VISIBLE);
                    break;
            }


            btRemove1.setVisibility(View.INVISIBLE);
            btRemove2.setVisibility(View.INVISIBLE);
            btRemove3.setVisibility(View.INVISIBLE);
            btRemove4.setVisibility(View.INVISIBLE);

            if (editando) {

                // The missing breaks are what make a count of n show buttons n down to 1; for
                // example, 3 shows buttons 3, 2 and 1.
                switch (listSaboresSelecionados.size()) {
                    case 4:
                        btRemove4.setVisibility(View.VISIBLE);
                    case 3:
                        btRemove3.setVisibility(View.VISIBLE);
                    case 2:
                        btRemove2.setVisibility(View.VISIBLE);
                    case 1:
                        btRemove1.setVisibility(View.VISIBLE);
                        break;
                }

                // While editing, the user can neither advance nor change size, since a size change
                // would replace the flavour list.
                btNext.setEnabled(false);

                for (int k = 0; k < viewTamanhos.getChildCount(); k++) {
                    ToggleButton tb = (ToggleButton) viewTamanhos.getChildAt(k);
                    tb.setEnabled(false);
                }

            } else {

                for (int k = 0; k < viewTamanhos.getChildCount(); k++) {
                    ToggleButton tb = (ToggleButton) viewTamanhos.getChildAt(k);
                    tb.setEnabled(true);
                }

                btNext.setEnabled(true);

                if (listSaboresSelecionados.size() == maxSabores) {
                }
            }

        }
    }

    /**
     * Called on API 23 and later.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("PIZZA FRAGMENT", "ON ATTACH " + context);
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // On API 23 and later the framework's onAttach(Context) also calls this overload, so the
        // check stops the listener being assigned twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /**
     * Uses the host as listener when it implements PizzaInterface.
     */
    protected void onAttachToContext(Context context) {
        if (context instanceof PizzaInterface) {
            listener = (PizzaInterface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so the next button cannot call a host the fragment has left.
        listener = null;
    }
}
