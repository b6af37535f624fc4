/*
 * Stores saved payment cards in the cartao_pagamento SQLite table and reads them back as
 * PagamentoVO objects. Every instance takes its connection from DBHandler.inicializa, so all
 * instances share the one database opened there. getCartoes walks a cursor over the whole table
 * and maps each row through getCartao, while insert and the two delete overloads report success
 * from the affected row count.
 */
package com.cyrerio.mcommerce.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrerio.vo.PagamentoVO;

import java.util.ArrayList;
import java.util.List;

public class CartaoProvider {
	private String nomeTabela = "cartao_pagamento";
	private String[] colunas = { "_id", "numero_final", "token", "bandeira", "tipo" };

	private SQLiteDatabase db;

	Context ctx;

	public CartaoProvider(Context ctx) {
		this.ctx = ctx;
		// Uses the connection held by the shared DBHandler; on the first call its constructor
		// opens the file and may run onCreate or onUpgrade.
		db = DBHandler.inicializa(ctx).getDb();
	}

	public List<PagamentoVO> getCartoes() {
		// No filter, so every saved card is returned, in ascending _id order.
		Cursor c = db.query(nomeTabela, colunas, null, null, null, null, "_id");
		List<PagamentoVO> cartoes = new ArrayList<PagamentoVO>();

		while (c.moveToNext()) {
			PagamentoVO cartao = getCartao(c);
			cartoes.add(cartao);
		}
		return cartoes;
	}

	public boolean insert(String numero, String token, String bandeira, int tipo) {
		ContentValues cv = new ContentValues();
		cv.put("numero_final", numero);
		cv.put("token", token);
		cv.put("bandeira", bandeira);
		cv.put("tipo", tipo);
		// SQLiteDatabase.insert returns the new row id, or -1 on error, so only a written row
		// gives true.
		return db.insert(nomeTabela, null, cv) > 0;
	}

	public boolean delete(String token) {
		// Every row carrying this token is removed; true when at least one matched.
		return db.delete(nomeTabela, "token = ? ", new String[] { token }) > 0;
	}

	public boolean delete(int id) {
		return db.delete(nomeTabela, "_id = ? ", new String[] { "" + id }) > 0;
	}

	private PagamentoVO getCartao(Cursor c) {
		PagamentoVO p = new PagamentoVO();

		p.setId(c.getInt(c.getColumnIndex("_id")));
		// numero_final feeds both descricao and onLineStringCartao.
		p.setDescricao(c.getString(c.getColumnIndex("numero_final")));// numero
																		// final
		p.setNome(c.getString(c.getColumnIndex("bandeira")));
		p.setOnLineToken(c.getString(c.getColumnIndex("token")));
		p.setOnLineStringCartao(c.getString(c.getColumnIndex("numero_final")));
		p.setOnLineTipo(c.getInt(c.getColumnIndex("tipo")));
		// The bandeira text is compared case-sensitively against two brand names; any other value
		// leaves imagem unset.
		if (p.getNome().equals("mastercard")) {
			p.setImagem("http://i.imgur.com/wSyKLmM.jpg");
		} else if (p.getNome().equals("visa")) {
			p.setImagem("http://i.imgur.com/6TljZjw.jpg");
		}

		return p;
	}
}
