/*
 * Shows the checkout payment options as an expandable list and keeps track of which option the
 * user picked, plus the extra data that option needs. Each group is a map whose "formas" list
 * holds PagamentoVO children. A tap on a child clears every selection, marks the tapped one, and
 * may open a dialog for change, card brand or CVV. The OK button of those dialogs saves the choice
 * through PedidoNovoProvider, and Cancel clears it. The installment list is built once in the
 * constructor from the total and string resources. It is shown only under the selected row when
 * that option's online type is 1.
 */
package com.cyrerio.mcommerce.checkout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.cartoes.CartaoActivity;
import com.cyrerio.mcommerce.cartoes.CartaoBandeiraAdapter;
import com.cyrerio.mcommerce.provider.PagamentoProvider;
import com.cyrerio.mcommerce.provider.PedidoNovoProvider;
import com.cyrerio.util.ImageDownloader;
import com.cyrerio.vo.CartaoBandeiraVO;
import com.cyrerio.vo.PagamentoVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PagamentoMeiosAdapter extends BaseExpandableListAdapter {
    
    /**
     * Kept as an Activity rather than a plain Context because a new-card tap needs
     * startActivityForResult.
     */
    private Activity ctx;
    private LayoutInflater inflater;
    /**
     * Each map carries "nome", the label shown on child rows, and "formas", the list of payment
     * options for that group, which may be absent.
     */
    private List<Map<String, Object>> listGrupos;
    
    // Seleçao de parcelas
    private double total;
    /**
     * Each entry holds "label" for the spinner, "nro_parcelas" and "valor_parcela"; it stays empty
     * when installments are disabled.
     */
    private List<Map<String, Object>> listParcelas;
    /**
     * A zero-based spinner index, so the number of installments is this value plus one.
     */
    int parcelaSelecionada = 0;
    /**
     * Receives true only when the chosen option's name is "4all", ignoring case.
     */
    public interface IOnSelectedPayment {
    	public void onSelectedPayment(boolean nordaRex);
    }
    private IOnSelectedPayment onSelectedPayment; 
   
    public PagamentoMeiosAdapter(Activity ctx, List<Map<String, Object>> listGrupos, double total){
        this.ctx = ctx;
        this.listGrupos = listGrupos;
        this.total = total;
        this.listParcelas = new ArrayList<Map<String,Object>>();
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        montaParcelas();
    }

    /**
     * The cap is the smaller of the resource maximum and how many minimum-value installments fit
     * in the total, but never below 1. With a maximum of 6, a minimum of 50 and a total of 120,
     * (int)(120/50) = 2, giving entries for 1 x 120 and 2 x 60. A total below the minimum yields 0
     * and is raised to 1.
     */
    private void montaParcelas() {
    	int nroMaximoParcelas = Integer.parseInt(ctx.getResources().getString(R.string.nro_maximo_parcelas));
    	// A maximum of 1 or less leaves listParcelas empty, which hides the installment spinner in
    	// getChildView.
    	if (nroMaximoParcelas>1) {
    		double valorMinimoParcela = Double.parseDouble(ctx.getResources().getString(R.string.valor_minimo_parcela));
        	int nroParcelasValorMinimo = (int) (total / valorMinimoParcela);
    		if (nroParcelasValorMinimo<nroMaximoParcelas) {
    			nroMaximoParcelas=nroParcelasValorMinimo;
    		}
    		if (nroMaximoParcelas<1) {
    			nroMaximoParcelas = 1;
    		}
    		for (int i = 1; i <= nroMaximoParcelas; i++) {
    			double valorParcela = total/i;
    			String st = String.format("em %d x de R$ %1.2f", i, valorParcela);
    			Map<String, Object> dic = new HashMap<String, Object>(); 
    			dic.put("label", st);
    			dic.put("nro_parcelas", i);
    			dic.put("valor_parcela", valorParcela);
    			listParcelas.add(dic);
    		}
    		parcelaSelecionada = 0;
    	}
	}

	@Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null when the group has no "formas" list; an out-of-range child index fails in
        // List.get.
        List formas = (List) getGroup(groupPosition).get("formas");
        return formas!=null?formas.get(childPosition):null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Object o = getChild(groupPosition,childPosition);
        
        // Only PagamentoVO children get a row filled in; for any other object the recycled view is
        // returned as it came.
        if (o instanceof PagamentoVO){
            final PagamentoVO pagamentoVO = (PagamentoVO) o;
            Log.d("PagamentoAdapter", "child: "+pagamentoVO);
            if (convertView==null){
                convertView = inflater.inflate(R.layout.pagamento_item, null);
            }
            TextView tv_pagamento_nome = ((TextView) convertView.findViewById(R.id.tv_pagamento_nome));
            tv_pagamento_nome.setText(getGroup(groupPosition).get("nome").toString());
            ((TextView) convertView.findViewById(R.id.tv_pagamento_tipo)).setText(pagamentoVO.toString());
            ImageView im = ((ImageView) convertView.findViewById(R.id.im_pagamento_tipo));
            final TextView ck = (TextView) convertView.findViewById(R.id.ck_pagamento);
            // The activated state comes from the VO, so after notifyDataSetChanged only the
            // selected row shows as checked.
            ck.setActivated(pagamentoVO.isSelecionado());

            // One listener serves both the checkmark and the whole row, and each reads the VO from
            // its view's tag, set further below.
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pagSelecionado = (PagamentoVO) v.getTag();
                    Log.d("PAGAMENTO", "MEIO DE PAGAMENTO SELECIONADO......"+
                    		pagSelecionado.getNome()+"- "+ pagSelecionado.getOnLineStringCartao()+"- "+
                    		pagSelecionado.getOnLineTipo());

                    // A negative id marks the "add card" row. It opens CartaoActivity with request
                    // code 1, so the result reaches the hosting Activity's onActivityResult, and
                    // the current selection is left as it was.
                    if (pagSelecionado.getId() < 0) {
                        Intent i = new Intent(ctx, CartaoActivity.class);
                        ctx.startActivityForResult(i, 1);
                        Log.d("PAGAMENTO", "CHAMA NOVO CARTÃO");

                    } else {
                        // Selection is exclusive across all groups, so every VO is reset before
                        // this one is marked.
                        limpaSelecao();
                        pagSelecionado.setSelecionado(true);
                        // Options named "dinheiro", "maquina" and "online" are matched by name,
                        // ignoring case. A tokenized card of online type 1 asks for the CVV
                        // instead. In the dialog cases the choice is only saved when OK is
                        // pressed.
                        if (pagSelecionado.getNome().equalsIgnoreCase("dinheiro")) {
                            troco(ctx);
                        } else if (pagSelecionado.getNome().equalsIgnoreCase("maquina")) {
                            selecionaBandeiraMaquina(v);
                        } else if (pagSelecionado.getNome().equalsIgnoreCase("online")) {
                            PedidoNovoProvider.setInformacoesPagamento(ctx, pagSelecionado);                        
                        } else if (pagSelecionado.getOnLineToken() != null && pagSelecionado.getOnLineTipo() == 1) {
                            pedeCVV(null);
                        }
                        
                        boolean is4all = pagSelecionado.getNome().equalsIgnoreCase("4all");
                        
                        // The listener is called directly, so setOnSelectedPayment must have run
                        // before the first tap.
                        onSelectedPayment.onSelectedPayment(is4all);

                        notifyDataSetChanged();
                    }
                }
            };
            
            
            
            View vPagto = convertView.findViewById(R.id.pagamento_view_parcelamento);
            // The spinner appears only under the selected row, and only when the last tapped
            // option is online type 1 and at least one installment exists.
            if (pagamentoVO.isSelecionado() && pagSelecionado.getOnLineTipo()==1 && !listParcelas.isEmpty()) {
            	vPagto.setVisibility(View.VISIBLE);
            	SimpleAdapter parcelasAdapter = new SimpleAdapter(ctx, listParcelas, android.R.layout.simple_spinner_item, 
            			new String[] {"label"}, new int[] {android.R.id.text1});
            	parcelasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            	Spinner sp = (Spinner) convertView.findViewById(R.id.pagamento_spinner_parcela);
            	sp.setAdapter(parcelasAdapter);
            	// The stored index is applied before the listener is attached, so a redrawn row
            	// shows the earlier choice.
            	sp.setSelection(parcelaSelecionada, false);
            	sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

        			@Override
        			public void onItemSelected(AdapterView<?> parent, View view,
        					int position, long id) {
        				System.out.println("sel: "+position);
        				parcelaSelecionada = position;
        				// Choosing the third entry, index 2, stores 3 installments on the selected
        				// VO.
        				pagSelecionado.setNroParcelas(parcelaSelecionada+1);
        				
        			}

        			@Override
        			public void onNothingSelected(AdapterView<?> parent) {}
        		});
            } else {
            	// This is set explicitly in both branches because convertView may be a recycled
            	// row that had the spinner visible.
            	vPagto.setVisibility(View.GONE);
            }
            

            ck.setOnClickListener(onClickListener);
            convertView.setOnClickListener(onClickListener);

            convertView.setTag(pagamentoVO);
            ck.setTag(pagamentoVO);
            // Only id -1 swaps in the "add card" layout. Every view is set explicitly in both
            // branches because rows are recycled.
            if (pagamentoVO.getId() == -1) {
                convertView.findViewById(R.id.layout_add_cartao).setVisibility(View.VISIBLE);
                im.setVisibility(View.GONE);
                tv_pagamento_nome.setVisibility(View.GONE);
                ((TextView) convertView.findViewById(R.id.tv_pagamento_tipo)).setVisibility(View.GONE);
                ck.setVisibility(View.GONE);
                ck.setFocusable(false);
            } else {
                convertView.findViewById(R.id.layout_add_cartao).setVisibility(View.GONE);
                im.setVisibility(View.VISIBLE);
                tv_pagamento_nome.setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.tv_pagamento_tipo)).setVisibility(View.VISIBLE);
                ck.setVisibility(View.VISIBLE);
                if (pagamentoVO.getImagem() != null) {
                    ImageDownloader.loadBitmap(im, pagamentoVO.getImagem());
                } else {
                	// Clearing the bitmap stops a recycled row from keeping another option's
                	// image.
                	im.setImageBitmap(null);
                }
            }
        }
        
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List formas = (List) getGroup(groupPosition).get("formas");
        return formas!=null?formas.size():0;
    }

    @Override
    public Map<String, Object> getGroup(int groupPosition) {
        return listGrupos.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return listGrupos.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // convertView is ignored, so a new view is inflated on every call.
        Map<String, Object> mapGrupo = getGroup(groupPosition);

        // O título do grupo é preenchido mas fica oculto
        View view = inflater.inflate(R.layout.titulo_grupo, null);

        CheckedTextView tv_nome_categoria = ((CheckedTextView) view.findViewById(R.id.tv_nome_categoria));
        tv_nome_categoria.setText((CharSequence) mapGrupo.get("nome"));
        tv_nome_categoria.setVisibility(View.GONE);

    	return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning false leaves taps to the OnClickListener set on each row rather than to the
        // list's own child-click handling.
        return false;
    }
    
    /**
     * The last tapped option. The dialog callbacks and the installment spinner write to it after
     * the tap that set it.
     */
    protected PagamentoVO pagSelecionado;
    /**
     * Scans the groups in order and returns the first VO marked selected, or null; it reads the VO
     * flags, not pagSelecionado.
     */
    public PagamentoVO getPagamentoSelecionado(){
        for(Map<String, Object> map : listGrupos){
            List formas = (List) map.get("formas");
            if (formas!=null){
                for (Object object : formas) {
                    if (object instanceof PagamentoVO){
                        PagamentoVO vo = (PagamentoVO) object;
                        if (vo.isSelecionado())
                            return vo;
                    }
                }
            }
        }
        return null;
    }
    /**
     * Besides unmarking, this also wipes the change amount and the card-brand fields, so a data
     * set for an earlier choice does not carry over.
     */
    private  void limpaSelecao(){
        for(Map<String, Object> map : listGrupos){
            List formas = (List) map.get("formas");
            if (formas!=null){
                for (Object object : formas) {
                    if (object instanceof PagamentoVO){
                        PagamentoVO pag = (PagamentoVO) object;
                        pag.setSelecionado(false);
                        pag.setDinheiroTroco(0);
                        pag.setMaquinaBandeira(null);
                        pag.setMaquinaBandeiraDescricao(null);
                    }
                }
            }
        }
    }
    
    /**
     * OK stores the typed text as the CVV and saves the option. Cancel clears every selection and
     * saves null as the payment information.
     */
    public void pedeCVV(View view) {
        final EditText txCVV = new EditText(ctx);

        txCVV.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                .setTitle("Informe o Código Verificador:")
                .setMessage("Informe o número de 3 dígitos que fica no verso do seu cartão.")
                .setView(txCVV)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pagSelecionado.setOnLineCVV(txCVV.getText().toString());
                        notifyDataSetChanged();
                        PedidoNovoProvider.setInformacoesPagamento(ctx, pagSelecionado);
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        limpaSelecao();
                        PedidoNovoProvider.setInformacoesPagamento(ctx, null);
                        notifyDataSetChanged();
                    }
                });
        builder.show();
    }

    /**
     * Item 0 starts checked. Tapping any brand dismisses the dialog and stores that brand's name
     * and description on the selected option before saving it.
     */
    public void selecionaBandeiraMaquina(View view) {

        final CartaoBandeiraAdapter adapter = new CartaoBandeiraAdapter(ctx, PagamentoProvider.getBandeirasMaquina(ctx));
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        
        builder.setTitle("Selecione a bandeira:");
        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The position is read from the dialog's ListView after the tap, and
                // INVALID_POSITION skips the update.
                int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                if (selectedPosition != AdapterView.INVALID_POSITION){
                	CartaoBandeiraVO cartaoBandeira = (CartaoBandeiraVO) adapter.getItem(selectedPosition);
                    pagSelecionado.setMaquinaBandeira(cartaoBandeira.getNome());
                    pagSelecionado.setMaquinaBandeiraDescricao(cartaoBandeira.getDescricao());
                    notifyDataSetChanged();
                    PedidoNovoProvider.setInformacoesPagamento(ctx, pagSelecionado);
                }
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                limpaSelecao();
                PedidoNovoProvider.setInformacoesPagamento(ctx, null);
                notifyDataSetChanged();
            }
        });

        builder.show();
    }

    /**
     * Funcao para identificar se precisa trocar a cedula
     */
    public void troco(Context ctx){
        try {

            final LayoutInflater inflater = LayoutInflater.from(ctx);
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            final View v = inflater.inflate(R.layout.pagamento_dinheiro_troco, null);

            final RadioGroup rg = (RadioGroup) v.findViewById(R.id.rg_dinheiro_troco);
            final LinearLayout lnTroco = (LinearLayout) v.findViewById(R.id.lnTroco);

            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.rb_dinheiro_com_troco) {
                        lnTroco.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the dialog's layout size steady when
                        // the amount field is hidden.
                        lnTroco.setVisibility(View.INVISIBLE);
                    }
                }
            });

            builder.setTitle("Precisa de troco?");
            builder.setMessage(null);
            // The dialog cannot be dismissed by back or an outside tap, so it ends only through OK
            // or Cancel.
            builder.setCancelable(false);
            builder.setView(v);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final EditText edtroco = (EditText) v.findViewById(R.id.ed_dinheito_troco_valor);
                    double troco = 0;
                    // With "no change" the amount stays at the 0 set by limpaSelecao. An empty or
                    // unparsable entry also stores 0.
                    if (rg.getCheckedRadioButtonId() == R.id.rb_dinheiro_com_troco) {
                        try {
                            troco = Double.parseDouble(edtroco.getText().toString());
                        } catch (NumberFormatException e) {
                        }
                        pagSelecionado.setDinheiroTroco(troco);
                    }
                    notifyDataSetChanged();
                    PedidoNovoProvider.setInformacoesPagamento(ctx, pagSelecionado);
                }
            });
            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    limpaSelecao();
                    PedidoNovoProvider.setInformacoesPagamento(ctx, null);
                    notifyDataSetChanged();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    

	public void setOnSelectedPayment(IOnSelectedPayment onSelectedPayment) {
		this.onSelectedPayment = onSelectedPayment;
	}

}
