/*
 * Binds address rows from a database cursor into the same row layout EnderecoAdapter uses.
 * bindView copies the address columns into a temporary EnderecoVO only so StringUtil can format
 * it, sets the recipient line and tags the row with its _id. newView only inflates the layout and
 * leaves all content to bindView.
 */
package com.cyrerio.mcommerce.endereco;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.util.StringUtil;
import com.cyrerio.vo.EnderecoVO;

public class EnderecosCursorAdapter extends CursorAdapter {
	protected static final String TAG = "ProdutosCursorAdapter";

	private Context context;
	private LayoutInflater inflater;

	public EnderecosCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView tv = (TextView) view.findViewById(R.id.tv_endereco_rua);
		EnderecoVO e = new EnderecoVO();
		e.setRua(cursor.getString(cursor.getColumnIndex("rua")));
		// The number column is read as text and parsed to an int for the formatter.
		e.setNumero(Integer.parseInt(cursor.getString(cursor.getColumnIndex("numero"))));
		e.setComplemento(cursor.getString(cursor.getColumnIndex("complemento")));
		e.setBairro(cursor.getString(cursor.getColumnIndex("bairro")));
		e.setCidade(cursor.getString(cursor.getColumnIndex("cidade")));
		e.setUf(cursor.getString(cursor.getColumnIndex("uf")));
		e.setCep(cursor.getString(cursor.getColumnIndex("cep")));
		tv.setText(StringUtil.getTextEndereco(e, true));

		TextView tv1 = (TextView) view.findViewById(R.id.tv_endereco_destinatario);
		tv1.setText("" + cursor.getString(cursor.getColumnIndex("destinatario")));

		// The row's tag is the record's _id as an Integer, so code holding the view can recover
		// the id.
		view.setTag(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.endereco_item, null);
	}

}
