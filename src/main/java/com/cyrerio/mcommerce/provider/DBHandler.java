/*
 * Opens the app's SQLite database mcommerce.db at schema version 7 and keeps one shared instance
 * reachable through inicializa, which the providers call for the writable connection. A fresh
 * install runs criaTabelas, which creates every table already in its version-7 layout. An existing
 * database goes through onUpgrade, which applies each step from the stored version plus one up to
 * 7 in order. finaliza closes the connection and drops the instance, so the next inicializa
 * reopens the file.
 */
package com.cyrerio.mcommerce.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrerio.mbasico.util.Log;

public class DBHandler extends SQLiteOpenHelper {

	private static final String TAG = "DBHandler";
	
	private SQLiteDatabase db;
	
	/**
	 * Null until the first inicializa and again after finaliza.
	 */
	private static DBHandler mInstance  = null;	
	
	
public DBHandler(Context context) {
	// The version 7 here must match the highest case in upgradeToVersion; a higher number with no
	// matching case changes nothing on existing installs.
	super(context, "mcommerce.db", null, 7);
	// getWritableDatabase opens the file and runs onCreate or onUpgrade right here, so building
	// the helper may change the schema.
	setDb(getWritableDatabase());
}	

/**
 * Only the context of the first call is used; later calls return the same instance whatever
 * context they pass.
 */
public static DBHandler inicializa(Context ctx){
	Log.d(TAG, " inicializa!!!! ");
	if(mInstance ==null){
		Log.d(TAG, " >>>>>>>>>>>>>>>>>>>>>>>>>>>> BANCO NULL vai  inicializar!!!! ");
		mInstance= new DBHandler (ctx);
	}
	return mInstance;
}

public static void finaliza(){
	Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>> #### finaliza!!!! ");
	if(mInstance !=null){
		if(mInstance.getDb()!=null){
			mInstance.getDb().close();
		}
		// Dropping the instance makes the next inicializa build a new helper and reopen the
		// database.
		mInstance =null;
	}
}

	@Override
	public void onCreate(SQLiteDatabase db) {
		criaTabelas(db);
		Log.d(TAG,"criando modelagem................................");	
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Example: a database at version 4 gets steps 5, 6 and 7 in that order; steps with no
		// case, such as 2, do nothing.
		for (int i = (oldVersion+1); i <= newVersion; i++) {
			upgradeToVersion(db, i);
		}
		
	}

	/**
	 * Each case runs in its own transaction; if a statement throws, endTransaction runs without
	 * setTransactionSuccessful, so that step is rolled back and the exception leaves onUpgrade.
	 */
	private void upgradeToVersion(SQLiteDatabase db, int version) {
		Log.d(TAG,"  &&&&&&&  UPGRADE TO  " + version);
		switch (version) {
		case 3:
			db.beginTransaction();
			try {
				///Renomeia a tabela antiga, recria a estrutura, copia os dados e remove a antiga
				db.execSQL("ALTER TABLE pedido RENAME TO tmp_pedido;");
				// The new pedido has the same columns that criaTabelas creates, including tipo.
				db.execSQL("CREATE TABLE IF NOT EXISTS pedido ("+
						"  _id INTEGER," +
						"  id_pedido INTEGER,"+
						"  dthr_criacao LONG,"+
						"  dthr_status LONG,"+
						"  status INTEGER,"+
						"  tipo INTEGER,"+
						"  total DOUBLE,"+
						"pedido BLOB ) ");
				// Only the listed columns are copied, so _id and tipo are NULL in migrated rows.
				db.execSQL("INSERT INTO pedido(id_pedido, dthr_criacao, dthr_status, status, total, pedido ) "+
							 " SELECT id_pedido, dthr_criacao, dthr_status, status, total, pedido FROM tmp_pedido ; ");
				db.execSQL( " DROP TABLE tmp_pedido; ");
				db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
			}
			break;
		case 4:
			// Adds columns and a table that criaTabelas already creates directly on fresh
			// installs.
			db.beginTransaction();
			try {
				///adiciona coluna para salvar id da imagem
				db.execSQL("ALTER TABLE produto ADD COLUMN image_id TEXT;");
				///adiciona coluna para salvar tipo
				db.execSQL("ALTER TABLE cartao_pagamento ADD COLUMN tipo INTEGER;");
				///cria tabela de produto_opcional
				String sql = 
					"CREATE TABLE IF NOT EXISTS produto_opcional ("+
					"  _id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"  product_id INTEGER,"+
					"  category_id INTEGER,"+
					"  required BOOLEAN,"+
					"  single_selected BOOLEAN,"+
					"  type INTEGER,"+
					"  price_type INTEGER,"+
					"  min INTEGER,"+
					"  max INTEGER ) ";
				db.execSQL(sql);
				db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
			}
			break;
		case 5:
			db.beginTransaction();
			try {
				///adiciona coluna name na tabela produto_opcional
				db.execSQL("ALTER TABLE produto_opcional ADD COLUMN name TEXT;");
				
				
				db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
			}
			break;
		case 6:
			db.beginTransaction();
			try {
				///Da um alter table na tabela produto
				db.execSQL("ALTER TABLE produto ADD COLUMN option_id INTEGER;");
				///Da um alter table na tabela produto _opcional
				db.execSQL("ALTER TABLE produto_opcional ADD COLUMN option_id INTEGER;");
				
				db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
			}
			break;
			// Adds the last two produto columns; criaTabelas creates them directly on fresh
			// installs.
			case 7:
			db.beginTransaction();
			try {
				///Da um alter table na tabela produto
				db.execSQL("ALTER TABLE produto ADD COLUMN installments INTEGER;");
				db.execSQL("ALTER TABLE produto ADD COLUMN effective_days TEXT;");
			
				db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
			}
			break;
		}
	
	}

	/**
	 * Creates the final version-7 layout in one pass, so onCreate never needs the upgrade steps; a
	 * column added in a new upgrade step must also be added here for fresh installs.
	 */
	private void criaTabelas(SQLiteDatabase db) {

		String sql ="CREATE TABLE IF NOT EXISTS produto ("+
							"  _id INTEGER PRIMARY KEY AUTOINCREMENT," +
							"  id INTEGER,"+
							"  sku TEXT,"+
							"  name TEXT,"+
							"  price DOUBLE,"+
							"  special DOUBLE,"+
							"  details TEXT,"+
							"  type INTEGER,"+
							"  score INTEGER,"+
							"  score_qt INTEGER,"+
							"  description TEXT,"+
							"  image_id TEXT,"+
							"  option_id INTEGER,"+
							"  installments INTEGER,"+
							"  effective_days TEXT,"+
							"  thumb TEXT) ";
					db.execSQL(sql);
					
					sql = "CREATE TABLE IF NOT EXISTS produto_imagem ("+
							"  product_image_id INTEGER,"+
							"  product_id TEXT,"+
							"  image TEXT,"+
							"  sort_order INT) ";
					db.execSQL(sql);
					
					
					sql= "CREATE TABLE IF NOT EXISTS produto_categoria ("+
							"  product_id INTEGER,"+
							"  category_id product_id INTEGER ) " ;
					db.execSQL(sql);
					
					
					sql= "CREATE TABLE IF NOT EXISTS endereco ( "+
							"   _id INTEGER PRIMARY KEY AUTOINCREMENT, "+ 
							"    rua TEXT, "+ 
							"    numero INTEGER, "+
							" complemento TEXT, "+
							" bairro TEXT, "+
							" cep TEXT, "+
							" lat DOUBLE, "+
							" lon DOUBLE, "+
							" selecionado INTEGER, "+
							" uf TEXT, "+
							" gps INTEGER, "+
							" cidade TEXT, "+
							" destinatario TEXT, "+
							"  ponto_referencia TEXT)  "; 
					db.execSQL(sql);
					
					
					// Holds the token and tipo columns that CartaoProvider writes and reads.
					sql= "CREATE TABLE IF NOT EXISTS cartao_pagamento ("+
							"  _id INTEGER,"+
							"  numero_final TEXT,"+
							"  token TEXT,"+ //on line
							"  tipo INTEGER,"+ //on line
							"  bandeira TEXT) ";
					db.execSQL(sql);
						
					sql= "CREATE TABLE IF NOT EXISTS pedido (" + 
							"  _id INTEGER,"+
							"  id_pedido INTEGER,"+
							"  dthr_criacao LONG,"+
							"  dthr_status LONG,"+
							"  status INTEGER,"+
							"  tipo INTEGER,"+
							"  total DOUBLE,"+
							"pedido BLOB ) ";
					db.execSQL(sql);
					
					sql= "CREATE TABLE IF NOT EXISTS produto_opcional ("+
						"  _id INTEGER PRIMARY KEY AUTOINCREMENT," +
						"  option_id INTEGER,"+
						"  product_id INTEGER,"+
						"  category_id INTEGER,"+
						"  name TEXT,"+
						"  required BOOLEAN,"+
						"  single_selected BOOLEAN,"+
						"  type INTEGER,"+
						"  price_type INTEGER,"+
						"  min INTEGER,"+
						"  max INTEGER ) ";
				db.execSQL(sql);
	}

	/**
	 * Returns the connection opened in the constructor; after finaliza it has been closed.
	 */
	public SQLiteDatabase getDb() {
		return db;
	}

	public void setDb(SQLiteDatabase db) {
		this.db = db;
	}

}
