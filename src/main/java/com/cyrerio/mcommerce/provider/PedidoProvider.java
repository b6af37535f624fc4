/*
 * Stores customer orders in the local SQLite "pedido" table, each row holding the whole order
 * object in Java-serialized form plus copies of its id, creation and status times (epoch
 * milliseconds), status and total so they can be filtered and sorted in SQL. Writers go through
 * getContentValues or update, which re-serialize the object, while updateStatus changes only the
 * status columns. Every reader passes its cursor rows through getPedido, which deserializes the
 * blob and then overlays status and status time from the columns, so both write paths read back
 * consistently.
 */
package com.cyrerio.mcommerce.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.vo.PedidoMCommerceVO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PedidoProvider {

	Context ctx;
	private String[] colunas = new String[] { "_id", "id_pedido", "dthr_criacao", "dthr_status",  "status", "total", "pedido"};
	private SQLiteDatabase db;
	private String TAG = "PedidoProvider";
	
	public PedidoProvider(Context ctx) {
		this.ctx = ctx;
		this.db = DBHandler.inicializa(ctx).getDb();
	}
	
	/**
	 * Both dates must be non-null because getTime is called on them. If serialization throws, the
	 * stack trace is printed and the blob keeps only the bytes written so far, which getPedido
	 * later fails to read and turns into null.
	 */
	private static ContentValues getContentValues(PedidoMCommerceVO pedido) {
		ContentValues cv = new ContentValues();
		cv.put("id_pedido", pedido.getId());
		cv.put("dthr_criacao", pedido.getDtCriacao().getTime());
		cv.put("dthr_status", pedido.getDtStatus().getTime());
		cv.put("status", pedido.getStatus());
		cv.put("total", pedido.getTotal());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    ObjectOutputStream objOut = null;
		try {
			objOut = new ObjectOutputStream(bytes);
            objOut.writeObject(pedido);
            objOut.close();
		} catch (IOException e) { e.printStackTrace(); }
        cv.put("pedido", bytes.toByteArray());
        return cv;
	}
	
	public PedidoMCommerceVO getUltimoPedidoEmAndamento() {
		Log.d(TAG, "PedidoProvider.getUltimoPedidoEmAndamento() ------  ");
		// Rows with status below 80 count as in progress; ordering by creation time descending
		// makes the first row the most recently created one, and null comes back when none match.
		Cursor c = db.query("pedido",  colunas,  "status < 80 and status <> 200", null, null, null, "dthr_criacao desc");		
		try {
			if ( c.moveToNext() ) 	{
				return getPedido(c);
			} else return null;
		} finally { c.close(); }
	}
	
	public List <PedidoMCommerceVO> getPedidosEmAndamento() {
		Log.d(TAG, "PedidoProvider.getPedidosEmAndamento()");
		List <PedidoMCommerceVO> pedidos = new ArrayList<PedidoMCommerceVO>();
		// Same filter as getUltimoPedidoEmAndamento but with no ordering, so the list follows
		// whatever order SQLite returns.
		Cursor c = db.query("pedido",  colunas,  "status < 80 and status <> 200", null, null, null, null);
		try {
			while ( c.moveToNext() ) 	{
				pedidos.add(getPedido(c));	
			}
		} finally { c.close(); }
		Log.d(TAG, "retornou: " + pedidos);
		return pedidos;
	}

	/**
	 * The status columns win over the copy inside the blob because updateStatus changes only the
	 * columns. Any failure, such as an unreadable blob or a different class, yields null, so the
	 * lists built from this can contain null entries.
	 */
	private PedidoMCommerceVO getPedido(Cursor c) {
		PedidoMCommerceVO vo = null;
		try {
			ObjectInputStream objInput = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(c.getColumnIndex("pedido"))));
			vo = (PedidoMCommerceVO) objInput.readObject();
			vo.setStatus(c.getInt ( c.getColumnIndex("status")));
			vo.setDtStatus(new Date(c.getLong(c.getColumnIndex("dthr_status"))));
		} catch (Exception e) { e.printStackTrace(); vo = null; }
		return vo;
	}

	public List<PedidoMCommerceVO> getUltimosPedidos(final int limit) {
		Log.d(TAG, "PedidoProvider.getUltimosPedidos() LIMIT: 5");
		List <PedidoMCommerceVO> pedidos = new ArrayList<PedidoMCommerceVO>();
		// The limit is passed as text; with limit 3 the three rows with the highest id_pedido come
		// back, highest first.
		Cursor c = db.query("pedido",  colunas,  null, null, null, null, "id_pedido desc", limit+"");
		try {
			while ( c.moveToNext() ) {
				pedidos.add(getPedido(c));	
			}
		} finally { c.close(); }
		return pedidos;
	}

	public PedidoMCommerceVO insert(PedidoMCommerceVO p) {
		Log.d(TAG, "insert() : " + p);
		ContentValues cv = getContentValues(p);
        long rowid = db.insert("pedido", null, cv);
        // SQLiteDatabase.insert returns -1 on failure, and the caller then gets null. The order keeps
        // the server's id, which id_pedido holds.
        if (rowid > -1) {
        	Log.d(TAG, "inseriu novo endereco.!!!");
        } else p = null;
        return p;
	}

	/**
	 * atualiza o pedido pela tabela de pedidos  
	 */
	public boolean update(PedidoMCommerceVO pedido) {
		Log.d(TAG, "update () : " + pedido);
		 ContentValues cv = new ContentValues();
		 // Unlike getContentValues, creation time, total and id_pedido are not rewritten here; the
		 // row is found by id_pedido, the order's own id.
		 cv.put("dthr_status", pedido.getDtStatus().getTime());
		 cv.put("status", pedido.getStatus());
		 ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		    ObjectOutputStream objOut = null;
			try {
				objOut = new ObjectOutputStream(bytes);
	            objOut.writeObject(pedido);
	            objOut.close();
			} catch (IOException e) { e.printStackTrace(); }
	        cv.put("pedido", bytes.toByteArray());
		 
		 long updateRecords = db.update("pedido", cv, "id_pedido = ? ", 
					new String []{String .valueOf(pedido.getId())});
				return updateRecords > -1;
	}
	
	/**
	 * atualiza o pedido pela tabela de pedidos
	 */
	public boolean updateStatus(int idPedido, Date dthrStatus, int status) {
		Log.d(TAG, "PedidoProvider.updateStatus() " + idPedido + " dthrStatus: " +  dthrStatus + "status: " + status);
		ContentValues cv = new ContentValues();
		// Only these two columns change; the serialized order keeps its old status, which
		// getPedido overrides on every read.
		cv.put("dthr_status", dthrStatus.getTime());
		cv.put("status", status);		
		long updateRecords = db.update("pedido", cv, "id_pedido = ? ",	new String []{idPedido + ""});
		return updateRecords > -1;
	}

	public PedidoMCommerceVO getPedidoById(int id) {
		// Matches on id_pedido, not the _id row key; if several rows share it, the first one
		// returned wins.
		Cursor c = db.query("pedido",  colunas,  "id_pedido = ? ", new String[] {id + ""}, null, null, null);
		try {
			if ( c.moveToNext() ) {
				return getPedido(c);
			} else return null;
		} finally { c.close(); }
	}

}
