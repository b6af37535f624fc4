/*
 * Keeps the signed-in user's data on the device: the user object in a file named usuario_logado in
 * the app's files directory, delivery addresses in the SQLite "endereco" table, and payment cards
 * read from "cartao". Address rows are mapped to and from EnderecoVO by getContentValues and
 * getEndereco, with booleans stored as 1 or 0. setEnderecoDefault and setEndereco keep a single
 * selected address by clearing the selecionado flag on every row before setting it on one. logout
 * removes the user file together with the address, card and order tables.
 */
package com.cyrerio.mcommerce.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.util.FilesUtil;
import com.cyrerio.mcommerce.vo.UsuarioMCommerceVO;
import com.cyrerio.vo.EnderecoVO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PerfilProvider {

	private String[] colunasEndereco = new String[] { "_id", "rua", "numero", "complemento", "bairro", "lat", "lon", "cidade", "uf", "selecionado", "gps", "cep", "destinatario", "ponto_referencia"};
	private String[] colunasCartoes = new String[] { "_id", "bandeira", "final", "token"};
	private SQLiteDatabase db;
	private String TAG = "PerfilProvider";
	Context ctx;
	
	public PerfilProvider(Context ctx) {
		this.ctx = ctx;
		this.db = DBHandler.inicializa(ctx).getDb();
	}
	
	/**
	 * Returns null both when the file is absent and when reading it fails.
	 */
	public UsuarioMCommerceVO getUsuarioLogado() {
		Log.d(TAG, "PerfilProvider.getUsuarioLogado()");
		UsuarioMCommerceVO usuario = null; 
		File f = new File(ctx.getFilesDir(), "usuario_logado");
		if (f.exists()) {
			try { usuario = (UsuarioMCommerceVO) FilesUtil.readFile(f); }
			catch (Exception e) { e.printStackTrace(); }
		}
		Log.d(TAG, "retornou: " + usuario);
		return usuario;
	}
	
	public void setUsuarioLogado(UsuarioMCommerceVO usuario) {
		Log.d(TAG, "PerfilProvider.setUsuarioLogado() usuario: " + usuario);
		File f = new File(ctx.getFilesDir(), "usuario_logado");
		// The old file is removed before writing, so if the write then fails no file is left and
		// getUsuarioLogado returns null.
		if (f.exists()) f.delete();
		try { FilesUtil.writeFile(f, usuario); }
		catch (Exception e) { e.printStackTrace(); }
	}
	
	private static ContentValues getContentValues (EnderecoVO endereco) {
		ContentValues cv = new ContentValues();
		cv.put("cep", endereco.getCep());
		cv.put("rua", endereco.getRua());
		cv.put("numero", endereco.getNumero());
		cv.put("complemento", endereco.getComplemento());
		cv.put("bairro", endereco.getBairro());
		cv.put("lat", endereco.getLat());
		cv.put("lon", endereco.getLon());
		cv.put("cidade", endereco.getCidade());
		cv.put("uf", endereco.getUf());
		// gps and selecionado are both stored as 1 or 0 (the Boolean is bound as 1 or 0), and
		// getEndereco turns them back into booleans by comparing with 1.
		if(endereco.isGps()) cv.put("gps", 1);
		else cv.put("gps", 0);
		cv.put("selecionado",  endereco.isSelecionado());
		cv.put("destinatario", endereco.getDestinatario());
		cv.put("ponto_referencia", endereco.getPontoReferencia());
		return cv;
	}
	
	/**
	 * Reads every value by column name, so the cursor must contain all these columns; each query
	 * in this class selects colunasEndereco for that reason.
	 */
	private static EnderecoVO getEndereco(Cursor cursor) {
		EnderecoVO end = new EnderecoVO();
		end.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		end.setRua(cursor.getString(cursor.getColumnIndex("rua")));
		end.setNumero(cursor.getInt(cursor.getColumnIndex("numero")));
		end.setComplemento(cursor.getString(cursor.getColumnIndex("complemento")));
		end.setBairro(cursor.getString(cursor.getColumnIndex("bairro")));
		end.setCep(cursor.getString(cursor.getColumnIndex("cep")));
		end.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
		end.setLon(cursor.getDouble(cursor.getColumnIndex("lon")));
		end.setSelecionado(cursor.getInt(cursor.getColumnIndex("selecionado")) == 1);
		end.setCidade(cursor.getString(cursor.getColumnIndex("cidade")));
		end.setUf(cursor.getString(cursor.getColumnIndex("uf")));
		end.setGps( cursor.getInt ( cursor.getColumnIndex("gps")) ==1 );
		end.setDestinatario(cursor.getString(cursor.getColumnIndex("destinatario")));
		end.setPontoReferencia(cursor.getString(cursor.getColumnIndex("ponto_referencia")));
		return end;
	}
	
	/**
	 * The caller receives the open cursor and is responsible for closing it.
	 */
	public Cursor getEnderecos() {
		Log.d(TAG, "getEnderecos()");
		return db.query("endereco",  colunasEndereco,  null, null, null, null, null);
	}
	
	public boolean isEnderecos() {
		Cursor c = db.query("endereco",  colunasEndereco,  null, null, null, null, null);
		return c.getCount() > 0;
	}
	
	public List <EnderecoVO> getEnderecosObjects() {
		Log.d(TAG, "getEnderecos()");
		Cursor c = db.query("endereco",  colunasEndereco,  null, null, null, null, null);
		List <EnderecoVO> ends = new ArrayList<EnderecoVO>();
		while ( c.moveToNext() ) ends.add(getEndereco(c));
		return ends;
	}
	
	public boolean deleteEndereco(EnderecoVO endereco) {
		// Deletes by row key only; returns false when no row had that id.
		int rowsAff = db.delete("endereco", "_id = ?", new String[] { String.valueOf(endereco.getId()) });
		return rowsAff > 0;
	}
	
	public Cursor getCartoes() {
		Log.d(TAG, "getCartoes()");
		return db.query("cartao",  colunasCartoes,  null, null, null, null, null);
	}
		
	public EnderecoVO getEnderecoByID(int id) {
		Log.d(TAG, "getProdutoByID ID: " + id);
		// Looks up by the _id row key and returns null when no row has it.
		Cursor c = db.query("endereco",  colunasEndereco,  "_id = ?", new String [] { "" +id }, null, null, null);
		EnderecoVO p = null;
		if (c.moveToFirst()) p = getEndereco(c);
		c.close();
		return p;
	}
	
	public EnderecoVO getEnderecoDefault() {
		// If more than one row is flagged, the first one SQLite returns is used; null when none is
		// selected.
		Cursor c = db.query("endereco",  colunasEndereco,  "selecionado = 1", null, null, null, null);
		EnderecoVO p = null;
		if (c.moveToFirst()) p = getEndereco(c);
		c.close();
		return p;
	}
	
	public EnderecoVO getEnderecoByParametros(String cep, String numero, String comp) {
		Log.d(TAG, "getEnderecoByParametros cep: " + cep + " numero: " + numero + " comp: " + comp);
		// All three values must match exactly as text; cep + "" turns a null cep into the text
		// null rather than passing null through.
		Cursor c = db.query("endereco", colunasEndereco,  "cep = ? and numero = ? and complemento = ?", 
				new String [] { cep + "", numero, comp }, null, null, null);
		EnderecoVO p = null;
		if (c.moveToFirst()) p = getEndereco(c);
		c.close();
		return p;
	}
	
	public EnderecoVO getEnderecoDefault(int id) {
		Log.d(TAG, "getProdutoByID ID: " + id);
		Cursor c = db.query("endereco",  colunasEndereco,  "selecionado = 1", null, null, null, null);
		EnderecoVO p = null;
		if (c.moveToFirst()) p = getEndereco(c);
		c.close();
		return p;
	}

	public EnderecoVO insert(EnderecoVO p) {
		Log.d(TAG, "insert() : " + p);
		 ContentValues cv = getContentValues(p);
        long rowid = db.insert("endereco", null, cv);
        if (rowid > -1) {
        	Log.d(TAG, "inseriu novo endereco.!!!");
        	// The SQLite row id becomes the address id, narrowed to int, so later lookups, updates
        	// and deletes by _id find this row.
        	p.setId((int) rowid);
        } else p = null;
        return p;
	}

	public EnderecoVO update(EnderecoVO p) {
		Log.d(TAG, "PedidoProvider.update() : " + p);
		 ContentValues cv = getContentValues(p);
		 long updateRecords = db.update("endereco", cv, "_id = ? ", 
			new String [] { "" + p.getId()}); 
		if (updateRecords > -1) {
			Log.d(TAG, "alterou  endereco!!!");
		} else {
			Log.d(TAG, "ERRO ao alterar endereco!!!");
			p = null;
		}
		return p;
	}

	public boolean setEnderecoDefault(int idEndereco) {		
		ContentValues cv = new ContentValues();
		// Clearing every row first and then setting one keeps a single selected address; if
		// idEndereco matches no row, none stays selected and false is returned.
		cv.put("selecionado",  false);
		db.update("endereco", cv, null, null);
		
		// agora seta o endereco desejado como default
		ContentValues cv1 = new ContentValues();
		cv1.put("selecionado",  true);
		long updateRecords = db.update("endereco", cv1, "_id = ? ", 
				new String [] { "" + idEndereco}); 
		return ( updateRecords > 0);
	}
	
	/**
	 * Whatever path is taken, the saved address ends up as the only selected one, since all flags
	 * are cleared first and the incoming object is marked selected before it is written.
	 */
	public EnderecoVO setEndereco(EnderecoVO endereco) {
		Log.d(TAG, "PerfilProvider.setEndereco() endereco: " + endereco);
		ContentValues cv = new ContentValues();
		cv.put("selecionado",  false);
		db.update("endereco", cv, null, null);
		
		endereco.setSelecionado(true);
		
		// An id of 0 means the address was never stored, so it goes straight to insert; a known id
		// whose row no longer exists also falls through to insert, which assigns a new id.
		if (endereco.getId() != 0) {
			// verifica se é o mesmo endereco ja salvo...
			EnderecoVO end = getEnderecoByID(endereco.getId());
			if (end != null) {
				// Stored and incoming keys are built the same way and compared ignoring case: cep
				// 01000-000, numero 12 and complemento Ap 3 give 01000-00012Ap 3, which equals
				// 01000-00012ap 3, so the row is updated in place. A null complemento becomes the
				// text null on both sides, so two null complementos still match; any other
				// difference inserts a new row.
				String enderecoPersist = end.getCep() + end.getNumero() + end.getComplemento();
				String enderecoParaSalvar = endereco.getCep() + endereco.getNumero() + endereco.getComplemento();
				Log.d(TAG, "endereco Persist: " + enderecoPersist);
				Log.d(TAG, "endereco Para Salvar: " + enderecoParaSalvar);
				
				if ( enderecoPersist.equalsIgnoreCase(enderecoParaSalvar)) {
					Log.d(TAG, "enderecos iguais... somente atualiza....");
					return update(endereco);
				} else Log.d(TAG, "enderecos DIFERENTES... inclui novo....");
			}
		}
	
		return insert(endereco);
	}
	

	public void logout() {
		File f = new File(ctx.getFilesDir(), "usuario_logado");
		// Nothing is cleared when no user file exists. Toast needs a thread with a Looper, so this
		// is meant to be called from the main thread.
		if (f.exists()) {
			f.delete();
			db.delete("endereco", null, null);
			db.delete("cartao_pagamento", null, null);
			db.delete("pedido", null, null);
			PedidoNovoProvider.removeNovoPedido(ctx);
			Toast.makeText(ctx, "Logout realizado com sucesso.", Toast.LENGTH_LONG).show();
		}
	}
}
