/*
 * Supplies list rows for saved cards, each showing a masked card description and a brand image.
 * Row views are reused through convertView.
 */
package com.cyrerio.mcommerce.cartoes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.util.ImageDownloader;
import com.cyrerio.vo.PagamentoVO;

import java.util.List;

/**
 * Adapter for saved cards.
 */
public class CartoesAdapter extends BaseAdapter {
    private static final String TAG = "CartoesAdapter";
    private Context ctx;
    private LayoutInflater inflater;
    private List<PagamentoVO> cartoes;

    public CartoesAdapter(Context ctx, List<PagamentoVO> cartoes) {
        super();
        this.ctx = ctx;
        this.cartoes = cartoes;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return cartoes.size();
    }

    @Override
    public PagamentoVO getItem(int position) {
        return cartoes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the card object, not the row position.
        return cartoes.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PagamentoVO cartao = cartoes.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cartao_item, null);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.tv_cartao_numero);
        String nro = cartao.getDescricao();
        // Descriptions longer than four characters are shown as four asterisks plus their last
        // four characters, so xxxx 1234 becomes ****1234. Shorter or null values are shown
        // unchanged.
        if (nro != null && nro.length() > 4) {
            nro = "****" + nro.substring(nro.length() - 4);
        }
        tv.setText(nro);
        ImageView im = (ImageView) convertView.findViewById(R.id.im_cartao_bandeira);
        // A card whose name is visa gets its own image. Every other name gets the image that
        // CartaoActivity uses for mastercard.
        String thumb = "http://i.imgur.com/wSyKLmM.jpg";
        if ("visa".equals(cartao.getNome())) {
            thumb = "http://i.imgur.com/6TljZjw.jpg";
        }
        if (thumb != null) {
            ImageDownloader.loadBitmap(im, thumb);
        } else {
            im.setImageBitmap(null);
        }

        return convertView;
    }
}
