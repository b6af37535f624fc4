/*
 * Lists store locations for pickup, one row per LojaVO showing its description and formatted
 * address. Rows are recycled, and a ViewHolder kept in each row's tag avoids repeated view
 * lookups.
 */
package com.cyrerio.mcommerce.checkout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.vo.LojaVO;

import java.util.ArrayList;
import java.util.List;

public class RetiradaAdapter extends BaseAdapter {
    
    private Context context;
    private LayoutInflater inflater;
    /**
     * The empty list is replaced by the constructor argument, which the adapter holds without
     * copying.
     */
    private List<LojaVO> list = new ArrayList<LojaVO>();
    
    public RetiradaAdapter(Context context, List<LojaVO> list){
        this.context = context;
        this.list = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public LojaVO getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	ViewHolder viewHolder;
        
        if (convertView==null){
            // Passing the parent with false applies the parent's layout params without attaching
            // the row, which the ListView does itself.
            convertView = inflater.inflate(R.layout.item_endereco_retirada, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries its holder, so only the texts are rebound below.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        LojaVO loja = getItem(position);
        viewHolder.tvNomeLoja.setText(loja.getDescricao());
        viewHolder.tvEnderecoLoja.setText(loja.formatEndereco());

        return convertView;
    }
    
    class ViewHolder {
        private TextView tvNomeLoja;
        private TextView tvEnderecoLoja;
        
        public ViewHolder(View row){
            this.tvNomeLoja = (TextView) row.findViewById(R.id.tvNomeLoja);
            this.tvEnderecoLoja = (TextView) row.findViewById(R.id.tvEnderecoLoja);
        }

    }
}
