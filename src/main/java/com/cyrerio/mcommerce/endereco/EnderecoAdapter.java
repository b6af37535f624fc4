/*
 * Supplies list rows for a list of EnderecoVO. It reads and removes items through the same list
 * object it was built with, which is also given to the superclass. Each row shows the formatted
 * address and the recipient, and each row id is the address id.
 */
package com.cyrerio.mcommerce.endereco;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.util.StringUtil;
import com.cyrerio.vo.EnderecoVO;
import com.example.undo.ArrayAdapter;

import java.util.List;

public class EnderecoAdapter extends ArrayAdapter<EnderecoVO> {
    private LayoutInflater inflater;
    private Context ctx;
    private List<EnderecoVO> enderecos;
    
    public EnderecoAdapter(Context ctx, List<EnderecoVO> enderecos){
        super(enderecos);
        this.ctx = ctx;
        this.enderecos = enderecos;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void remove(int position) {
        // Removes from the shared list, so the caller's list shrinks too.
        enderecos.remove(position);
    }

    @Override
    public long getItemId(int position) {
        return enderecos.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EnderecoVO endereco = enderecos.get(position);
        // Inflates a row only when none is offered for reuse; a reused row keeps its earlier tag,
        // and its texts are overwritten below.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.endereco_item, null);
            convertView.setTag(endereco);
        }
        
        TextView tv = (TextView) convertView.findViewById(R.id.tv_endereco_rua);
        tv.setText(StringUtil.getTextEndereco(endereco, true));

        TextView tv1 = (TextView) convertView.findViewById(R.id.tv_endereco_destinatario);
        tv1.setText(endereco.getDestinatario());
        // Hides the recipient line when the recipient is null or empty, so no blank line remains.
        if(endereco.getDestinatario() == null || endereco.getDestinatario().length() == 0){
            tv1.setVisibility(View.GONE);
        } else {
            tv1.setVisibility(View.VISIBLE);
        }
        
        return convertView;
    }
}
