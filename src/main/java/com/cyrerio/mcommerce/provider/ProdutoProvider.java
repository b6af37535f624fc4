/*
 * Keeps a local SQLite copy of the product catalogue and reads it back for the screens. Query
 * methods run on the shared database handle and return either open cursors or lists of value
 * objects, built row by row by getProduto and getProdutoImagem. atualizaBase reads products.json
 * from the app's files directory. Inside one transaction it empties the four product tables and
 * reinserts rows, matching JSON keys against each table's column names, which getColumnsFromTable
 * reads from the schema. The stored Context is used only to locate and read that file.
 */
package com.cyrerio.mcommerce.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.util.FilesUtil;
import com.cyrerio.mcommerce.vo.ProdutoImagemMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProdutoProvider {

	/** Tag. */
	private String TAG = "ProdutoProvider";
	
	/** String Select de produtos por Id Categoria*/
	private static final String SELECT_PRODUTOS_BY_CATEGORIA =	" select _id, "+
																"id, "+
																"sku, "+
																"name, "+
																"price, "+
																"description, "+
																"thumb, "+
																"details, "+
																"special, "+
																"type, "+
																"score, "+
																"score_qt, "+
																"image_id, "+
																"effective_days, "+
																"installments "+
																" from produto prod "+
																" , produto_categoria prod_cat "+
																" where prod.id = prod_cat.product_id and prod_cat.category_id = ?";

	
	/** String Select de produtos por Id Opcional*/
	private static final String SELECT_PRODUTOS_BY_OPCIONAL =	" select _id, "+
																"id, "+
																"sku, "+
																"name, "+
																"price, "+
																"description, "+
																"thumb, "+
																"details, "+
																"special, "+
																"type, "+
																"score, "+
																"score_qt, "+
																"image_id, "+
																"effective_days, "+
																"installments "+
																" from produto prod "+
																" where prod.option_id = ?";

	
	/** String Select de produtos por type*/
	private static final String SELECT_PRODUTOS_BY_TIPO =	" select _id, "+
															"id, "+
															"sku, "+
															"name, "+
															"price, "+
															"description, "+
															"thumb, "+
															"details, "+
															"special, "+
															"type, "+
															"score, "+
															"score_qt, "+
															"image_id, "+
															"effective_days, "+
															"installments "+
															" from produto prod "+
															" where prod.type = ?";

	/** Banco de dados. */
	private SQLiteDatabase db;
	
	/** Nome da tabela. */
	private String nomeTabela = "produto";
	
	/** Colunas. */
	private String[] colunas = new String[]{ "_id", 
											 "id", 
											 "sku",
											 "name",
											 "price",
											 "description",
											 "thumb",
											 "details",
											 "special", 
											 "type",
											 "score",
											 "score_qt",
											 "image_id",
											 "effective_days",
											 "installments" };
	
	/**
	 * Kept from the constructor so atualizaBase() can find the files directory and read
	 * products.json.
	 */
	Context ctx;
	
	/*	Construtor.
	 */
	public ProdutoProvider(Context _ctx){
		ctx = _ctx;
		// Every query and write in this class runs on this one handle, taken from DBHandler when
		// the object is built.
		db = DBHandler.inicializa(_ctx).getDb();
	}

	/*	Retorna um cursor de todos os produtos.
	 */
	public Cursor getProdutos(String textobusca){
		
		Log.d(TAG,"ProdutoProvider.getProdutos() nome: " + textobusca);
		
		Cursor c = null;
		// A null search text throws here. The text is bound to LIKE as given, with no wildcards
		// added, so "pizza" matches only a name or description equal to "pizza" (ignoring ASCII
		// case) unless the caller supplies the % signs.
		if(textobusca.length() > 0){
			c =  db.query(nomeTabela,
						  colunas, 
					      "name like ? or description like ? ", 
					      new String[] {textobusca, textobusca}, 
					      null, 
					      null, 
					      "name" );
		}
		else{
			// An empty search returns every product ordered by name.
			c =  db.query(nomeTabela,
					      colunas, 
					      null, 
					      null, 
					      null, 
					      null, 
					      "name" );

		}

		// The cursor is returned open, so the caller owns it and must close it.
		return c;
	}
	
	
	/*	Retorna a lista de imagens de um produto.
	 */
	public List<ProdutoImagemMCommerceVO> getProdutosImagens(int id){
		
		Log.d(TAG, "ProdutoProvider.getProdutosImagens() ID PRODUTO: " + id);
		
		List<ProdutoImagemMCommerceVO> images = new ArrayList<ProdutoImagemMCommerceVO>();
		
		// Images come back in ascending sort_order, with the int id bound as a string argument.
		Cursor c =  db.query("produto_imagem",
						  new String[]{ "product_image_id", 
								  "image", 
								  "sort_order"}, 
					      " product_id = ? ", 
					      new String[] {id+""}, 
					      null, 
					      null, 
					      "sort_order" );
		
		// Each row is turned into a value object with getProdutoImagem, which reads exactly the
		// three columns selected above.
		while (c.moveToNext()) {
			
			images.add(getProdutoImagem(c));
		}
		
		return images;
	}
	
	
	/*	Retorna um produto a partir do seu ID.
	 */
	public ProdutoMCommerceVO getProdutoByID(int id){
		
		Log.d(TAG, "getProdutoByID ID: "+id);

		// Matches the catalogue "id" column, not the local "_id" key.
		Cursor c = db.query(nomeTabela, 
						    colunas, 
						    "id = ?", 
						    new String[]{ String.valueOf(id) }, 
						    null, 
						    null, 
						    null);
		
		ProdutoMCommerceVO p = null;
				
		// Returns null when no row matches; if several rows share the id, only the first is
		// mapped.
		if (c.moveToFirst()){
			p = getProduto(c);
		}

		c.close();

		return p;
	}
	
	
	/*	Cria um objeto produto a partir de um cursor.
	 */
	private ProdutoMCommerceVO getProduto(Cursor c){
		
		// Columns are looked up by name, so this works for any cursor that selects the same column
		// names, whatever their order; the rawQuery selects below list them all.
		ProdutoMCommerceVO p = new ProdutoMCommerceVO();

		p.setId(c.getInt(c.getColumnIndex("id")));
		p.setName(c.getString(c.getColumnIndex("name")));
		p.setPrice(c.getDouble(c.getColumnIndex("price")));
		p.setSpecial(c.getDouble(c.getColumnIndex("special")));
		p.setScore(c.getInt(c.getColumnIndex("score")));
		p.setScore_qt(c.getInt(c.getColumnIndex("score_qt")));
		p.setType(c.getInt(c.getColumnIndex("type")));
		p.setSku(c.getString(c.getColumnIndex("sku")));
		p.setThumb(c.getString(c.getColumnIndex("thumb")));
		p.setImage_id(c.getString(c.getColumnIndex("image_id")));
		p.setDescription(c.getString(c.getColumnIndex("description")));
		p.setDetails(c.getString(c.getColumnIndex("details")));

		// effective_days is kept as text, while installments is read as an int.
		p.setEffective_days(c.getString(c.getColumnIndex("effective_days")));
		p.setInstallments(c.getInt(c.getColumnIndex("installments")));
		
		return p;
	}
	
	private ProdutoImagemMCommerceVO getProdutoImagem(Cursor c) {
		
		ProdutoImagemMCommerceVO p = new ProdutoImagemMCommerceVO();
		p.setId(c.getInt(c.getColumnIndex("product_image_id")));
		p.setImage(c.getString(c.getColumnIndex("image")));
		p.setSort_order(c.getInt(c.getColumnIndex("sort_order")));
		
		return p;
	}
	
	
	/* Retorna um cursor com a lista de produtos de uma categoria.
	 */
	public Cursor getProdutosByIdCategoria(int idCat){
		
		Log.d(TAG, "getProdutosByIdCategoria ID: "+idCat);
		
		// The extra "and prod.type = 0" keeps only type 0 products of the category;
		// getProdutosVOByIdCategoria runs the same join without that filter. getCount() forces the
		// query to run so the size can be logged.
		Cursor c =  db.rawQuery(SELECT_PRODUTOS_BY_CATEGORIA + " and prod.type = 0",  new String[]{ idCat + "" });
		Log.d(TAG, "SIZE: "+c.getCount());
		
		// The caller must close this cursor.
		return c;
	}
	
	
	/* Retorna a lista de produtos de uma categoria.
	 */
	public List<ProdutoMCommerceVO> getProdutosVOByIdCategoria(int idCat){
		
		Log.d(TAG, "getProdutosByIdCategoria ID: " + idCat);
		
		// No type filter here, so products of every type linked to the category are returned.
		Cursor c =  db.rawQuery(SELECT_PRODUTOS_BY_CATEGORIA,  new String[]{ idCat + "" });
		Log.d(TAG, "SIZE: " + c.getCount());
		
		List<ProdutoMCommerceVO> produtos = new ArrayList<ProdutoMCommerceVO>();
		
		while (c.moveToNext()) {
			ProdutoMCommerceVO p = getProduto(c);
			produtos.add(p);
		}
		
		return produtos;
	}
	
	/* Retorna a lista de produtos de um opcional.
	 */
	public List<ProdutoMCommerceVO> getProdutosVOByIdOpcional(int idOpcional){
		
		Log.d(TAG, "getProdutosByidOpcional ID: " + idOpcional);
		
		// Selects products whose option_id equals the given value, with no join to categories.
		Cursor c =  db.rawQuery(SELECT_PRODUTOS_BY_OPCIONAL,  new String[]{ idOpcional + "" });
		
		Log.d(TAG, "SIZE: " + c.getCount());
		
		List<ProdutoMCommerceVO> produtos = new ArrayList<ProdutoMCommerceVO>();
		
		while (c.moveToNext()) {
			ProdutoMCommerceVO p = getProduto(c);
			produtos.add(p);
		}
		
		return produtos;
	}
	
	/* Retorna a lista de produtos de um tipo.
	 */
	public List<ProdutoMCommerceVO> getProdutosVOByIdTipo(int tipo){
		
		List<ProdutoMCommerceVO> produtos = new ArrayList<ProdutoMCommerceVO>();
		
		// Exact match on the type column; unlike the other list methods, nothing is logged here.
		Cursor c =  db.rawQuery(SELECT_PRODUTOS_BY_TIPO,  new String[]{ tipo + "" });
		
		while (c.moveToNext()) {
			ProdutoMCommerceVO p = getProduto(c);
			produtos.add(p);
		}
		
		return produtos;
	}
	
	
	/* Retorna a lista de produtos de uma categoria, opcionalmente limitada.
	 */
	public List<ProdutoMCommerceVO> getProdutosDestaquesByIdCategoria(int idCat, int limite){
		
		Log.d(TAG, "getProdutosByIdCategoria ID: "+idCat);
		
		String sqlLimite = "";
		
		// A limit of zero or less means no LIMIT clause. With limite = 5, " LIMIT 5" is appended
		// after the category condition. No ORDER BY is given, so which rows are kept depends on
		// the order SQLite returns.
		if( limite > 0){
			sqlLimite = " LIMIT " + limite;
		}
		
		Cursor c =  db.rawQuery(SELECT_PRODUTOS_BY_CATEGORIA + sqlLimite,  new String[]{ idCat + "" });
		Log.d(TAG, "SIZE: "+c.getCount());
		
		List<ProdutoMCommerceVO> produtos = new ArrayList<ProdutoMCommerceVO>();
		
		while (c.moveToNext()) {
			ProdutoMCommerceVO p = getProduto(c);
			produtos.add(p);
		}
		
		return produtos;
	}
	
	
	/* Retorna um cursor com as associações produto/categoria da categoria 17.
	 */
	public Cursor getProdutosCategoria(){
		
		Log.d(TAG, "getProdutosByIdCategoria ID: ");
		
		// The category is fixed in the SQL, so no arguments are bound.
		String query = " select category_id,product_id from produto_categoria " + " where category_id = 17";
		return db.rawQuery(query, null);
	}
	
	
	/* Retorna a lista de opcionais de um produto.
	 */
	public List<Map<String,Object>> getProdutoOpcionais(int idProduto){
		
		List<Map<String,Object>> listOpcionais = new ArrayList<Map<String,Object>>();
		
		// The rows are read below by position, so the order of this column list must match indexes
		// 0 to 8.
		String query = " select category_id, required, single_selected, type, price_type, min, max, name, option_id " + " from produto_opcional " + " where product_id = ?";
		Cursor c =  db.rawQuery(query, new String[]{ String.valueOf(idProduto) });
		
		while (c.moveToNext()) {
			
			Map<String, Object> mapOpcional = new HashMap<String, Object>();
			
			mapOpcional.put("category_id", c.getInt(0));
			// The flags are stored as text, and only the exact string "true" yields true. "TRUE",
			// "1" or null all give false.
			mapOpcional.put("required", "true".equals(c.getString(1)));
			mapOpcional.put("single_selected", "true".equals(c.getString(2)));
			mapOpcional.put("type", c.getInt(3));
			mapOpcional.put("price_type", c.getInt(4));
			mapOpcional.put("min", c.getInt(5));
			mapOpcional.put("max", c.getInt(6));
			mapOpcional.put("name", c.getString(7));
			mapOpcional.put("option_id", c.getInt(8));

			listOpcionais.add(mapOpcional);
			
		}
		
		return listOpcionais;
		
	}
	
	
	/**
	 * Verifica se a base de dados já foi criada.
	 */
	public boolean isBaseCriada(){
        // The base counts as created when the produto table has at least one row; an empty table
        // gives false.
        Cursor c = db.query(nomeTabela, colunas, null, null, null, null, "name");
        return c.getCount() > 0;
	}
	
	
	/**
	 * Atualiza a base de dados de produtos a partir de um arquivo no formato JSON.
	 */
	public boolean atualizaBase(){
		
		File file = new File(ctx.getFilesDir(), "products.json");
		
		// When the file is missing, false is returned and the database is left untouched.
		if (file.exists()) {
			String s = FilesUtil.readTextFile(file, ctx);
			return atualizaBase(s);
		} else {
			return false;
		}
	}
	
	/*	Atualiza a base de dados de produtos a partir textos no formato JSON.
	 */
	public boolean atualizaBase(String s){
		
		try {
			
			// The deletes and inserts share one transaction. A JSONException skips
			// setTransactionSuccessful, so endTransaction rolls everything back and the old data
			// stays.
			db.beginTransaction();
				
				// All four tables are emptied first, so any product, link, image or option absent
				// from the JSON disappears.
				db.delete("produto", null, null);
				db.delete("produto_categoria", null, null);
				db.delete("produto_imagem", null, null);
				db.delete("produto_opcional", null, null);
					
				
				JSONObject jsonObject = new JSONObject(s);
				JSONArray array = jsonObject.getJSONArray("products");
				
				// The whole products array goes into produto; keys with no matching column are
				// ignored by insert.
				insert(array, "produto");
				JSONObject obj;
				for(int i=0; i< array.length(); i++) {
					
					obj = array.getJSONObject(i);
					
					Log.d("PRODUTO", obj.getString("name") + " - " + obj.getInt("id"));
						
					// categories is required: a product without it throws JSONException and aborts
					// the whole update. images and options are optional through the isNull checks.
					JSONArray prodCategorias = obj.getJSONArray("categories");
					
					insert(prodCategorias, "produto_categoria");
					
					if (!obj.isNull("images")) {
						JSONArray produtoImagens = obj.getJSONArray("images");
						insert(produtoImagens, "produto_imagem");
					}
					
					if (!obj.isNull("options")) {
						JSONArray produtoOpcionais = obj.getJSONArray("options");
						Log.d("PRODUTO", ">>>> OPTIONS: " + produtoOpcionais);
						boolean inseriuOpcional = insert(produtoOpcionais, "produto_opcional");
						Log.d("PRODUTO", "INSERIU OPCIONAL ---------------------- " + inseriuOpcional);
					}
					
				}
				
				// Reached only after every product and its child arrays are inserted.
				db.setTransactionSuccessful();
			
			// The finally block still runs after this return, committing the transaction.
			return true;
			
			
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		finally {
			
			db.endTransaction();
		}
	}
	
	
	/*	Insere os objetos.
	 */
	private boolean insert(JSONArray array, String tableName) throws JSONException{
		
		// Target columns come from the live table schema, so adding a column to a table makes
		// matching JSON keys load into it with no code change.
		String[] columnNames = getColumnsFromTable(tableName);
		JSONObject object;
		ContentValues cv;
		Object o;
		long row;

		boolean inseriu = false;
		
		for(int i = 0; i < array.length(); i++) {
			
			object = array.getJSONObject(i);
		
			cv = new ContentValues();
			
			for(int j = 0; j < columnNames.length; j++){
				o = null;
				try {
					// A key missing from the object throws, and it is caught, so that column is
					// simply left out of the row. A JSON null comes back as JSONObject.NULL, not
					// Java null, so it is stored as the text "null".
					o = object.get(columnNames[j]);
				} 
				catch (Exception e) { }
				if (o != null){
					// Every value is stored as its string form, for example a price of 12.5
					// becomes "12.5".
					cv.put(columnNames[j], "" + o);
				}
			}
			
			// SQLiteDatabase.insert returns -1 on failure instead of throwing, so a rejected row
			// does not stop the loop.
			row = db.insert(tableName, null, cv);
			
			// The result is true if at least one row went in; an empty array returns false.
			if (row > 0){
				inseriu = true;
			}
		}
		
		return inseriu;
	}
	

	/*	Retorna as colunas da tabela informada.
	 */
	private String[] getColumnsFromTable(String tableName){
	
		// With null columns the query selects every column; only the column names are used, and
		// the cursor is closed right away.
		Cursor cursor = db.query(tableName, null, null, null, null, null, "1");
		String[] colNames = cursor.getColumnNames();
		cursor.close();
		
		return colNames;
	}

}
