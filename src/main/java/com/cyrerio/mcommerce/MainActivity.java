/*
 * Runs the shop's main screen: two action-bar tabs swap a highlights fragment and a categories
 * fragment into the content frame, and a side drawer lists profile actions and the last five
 * orders. onCreate registers the device with the server in the background, wires up the drawer and
 * tabs, and starts the highlights and catalogue refresh tasks. onResume rebuilds the drawer,
 * refreshes the caches, reruns those tasks once two minutes have passed since the last catalogue
 * check, and starts a repeating order-status poll that onPause stops. Task callbacks refresh the
 * drawer, menu and highlights, while menu items and activity results open the cart, search,
 * current-order, scanner and product screens.
 */
package com.cyrerio.mcommerce;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.base.BaseActivity;
import com.cyrerio.mcommerce.busca.BuscaActivity;
import com.cyrerio.mcommerce.categoria.CategoriaSliderFragment;
import com.cyrerio.mcommerce.checkout.CartActivity;
import com.cyrerio.mcommerce.destaque.DestaqueSliderFragment;
import com.cyrerio.mcommerce.pedido.PedidoDetalheActivity;
import com.cyrerio.mcommerce.perfil.ListDrawerAdapter;
import com.cyrerio.mcommerce.perfil.UsuarioLoginActivity;
import com.cyrerio.mcommerce.produto.ProdutoActitvity;
import com.cyrerio.mcommerce.provider.CategoriaProvider;
import com.cyrerio.mcommerce.provider.DestaqueProvider;
import com.cyrerio.mcommerce.provider.PedidoNovoProvider;
import com.cyrerio.mcommerce.provider.PedidoProvider;
import com.cyrerio.mcommerce.provider.PerfilProvider;
import com.cyrerio.mcommerce.provider.ProdutoProvider;
import com.cyrerio.mcommerce.server.AtualizarCadastrosTask;
import com.cyrerio.mcommerce.server.AtualizarDestaquesTask;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.mcommerce.server.VerificaPedidoStatus;
import com.cyrerio.mcommerce.server.VerificaPedidoStatusListener;
import com.cyrerio.mcommerce.util.ConfigUtil;
import com.cyrerio.mcommerce.util.DeviceUuidFactory;
import com.cyrerio.mcommerce.util.DownloadJsonTaskListener;
import com.cyrerio.mcommerce.util.UIUtil;
import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;
import com.cyrerio.mcommerce.vo.PedidoMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;
import com.cyrerio.mcommerce.vo.UsuarioMCommerceVO;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_NordaRexURLS;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements VerificaPedidoStatusListener, DownloadJsonTaskListener {

	/**
	 * Request code para a atualizacao de cadastro / login do usuario
	 */
	private static final int ATUALIZA_CADASTRO = 10001;

	/**
	 * Request code for the product screen; a RESULT_OK under it opens the cart when ConfigUtil
	 * allows automatic display.
	 */
	private static final int PRODUTO_ADICIONADO_CARRINHO = 1000;
	private DrawerLayout mDrawerLayout;
	private ExpandableListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private LinearLayout lnDeslogado;
	private TextView tvDeslogado;
	private String[] mDrawerItems;
	private ListDrawerAdapter adapter;
	/**
	 * Both tab fragments are created once and reused by the tab listeners, onResume and
	 * onBackPressed.
	 */
	private CategoriaSliderFragment cat = new CategoriaSliderFragment();
	private DestaqueSliderFragment des = new DestaqueSliderFragment();
	/**
	 * Last tab fragment selected; onBackPressed uses it to pick which pane to reopen.
	 */
	private Fragment fragmentAtual;
	private String TAG = "StartActivity";

	/**
	 * Only stored and read through its getter and setter; this class does not use it otherwise.
	 */
	private float mActionBarHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialised before the drawer can trigger LoginManager logout.
		FacebookSdk.sdkInitialize(getApplicationContext());

		setContentView(R.layout.activity_main);

		// REGISTRA DEVICE UUID E REGISTRATION ID
		String deviceUUID = DeviceUuidFactory.getDeviceUUID(getBaseContext());
		SharedPreferences prefs = getSharedPreferences("a4m", MODE_PRIVATE);
		// Falls back to an empty string when no registration id has been saved, and is sent as is.
		String regId = prefs.getString("registration_id", "");

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Argument order must match the casts in RegistraDevice.doInBackground: String UUID,
			// String registration id, then the version code boxed to Integer. If the package
			// lookup fails, no registration is sent.
			new RegistraDevice().execute(deviceUUID, regId, pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// INICIALIZA O PAINEL LATERAL DE DADOS
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ExpandableListView) findViewById(R.id.left_drawer);

		// define as acoes do proprio painel. sombra, indicador de grupo, listener para itens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		// Groups have no indicator and their clicks are consumed, so they cannot collapse;
		// configuraPainelPerfil expands them all.
		mDrawerList.setGroupIndicator(null);
		mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
		mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				// Children come in three kinds: action entries, order objects and the user entry,
				// which does nothing. For action entries, an empty action does nothing, logout
				// asks for confirmation, the profile entry passes the logged user and waits for a
				// result, and any other action is launched as an implicit intent.
				if (adapter.getChild(groupPosition, childPosition) instanceof ListDrawerAdapter.Child) {
					final ListDrawerAdapter.Child child = (ListDrawerAdapter.Child) adapter.getChild(groupPosition, childPosition);
					if (!(child.action.length() > 0)) {
					} else if (child.action.equalsIgnoreCase("action_logout")) {
						UIUtil.showDialogConfirm(MainActivity.this, getString(R.string.alert_msg_sair_app),
								getString(R.string.alert_title_sair_app), new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										if (which == DialogInterface.BUTTON_POSITIVE) {
											// LOGOUT FACEBOOK
											LoginManager.getInstance().logOut();

											// The payment library session is closed only when it
											// reports a logged-in user.
											if (NordaRexPayment.isLogged()) {
												NordaRexPayment.logout(MainActivity.this);
											}

											// LOGOUT notre servidor
											new PerfilProvider(MainActivity.this).logout();
											// Rebuilds the drawer at once so it shows the
											// logged-out state.
											configuraPainelPerfil();
										}
									}
								});
					} else if (child.action.equalsIgnoreCase("action_usuario_cadastro")) {
						Intent i = new Intent("action_usuario_cadastro");
						i.putExtra("usuario", new PerfilProvider(MainActivity.this).getUsuarioLogado());
						// The package name as category limits the implicit intent to activities
						// declaring it; onActivityResult has no branch for ATUALIZA_CADASTRO, so
						// profile changes show up when onResume rebuilds the drawer.
						i.addCategory(MainActivity.this.getPackageName());
						startActivityForResult(i, ATUALIZA_CADASTRO);
					} else if (child.action.equalsIgnoreCase("action_sobre")) {
						Intent i = new Intent("action_sobre");
						i.addCategory(MainActivity.this.getPackageName());
						startActivity(i);
					} else {
						Intent i = new Intent(child.action);
						i.addCategory(MainActivity.this.getPackageName());
						startActivity(i);
					}
				} else if (adapter.getChild(groupPosition, childPosition) instanceof PedidoMCommerceVO) {
					Intent i = new Intent("action_pedido_detalhe");
					// The order is passed as a Serializable extra for the detail screen.
					i.putExtra("pedido", (Serializable) adapter.getChild(groupPosition, childPosition));
					i.addCategory(MainActivity.this.getPackageName());
					startActivity(i);
				} else if (adapter.getChild(groupPosition, childPosition) instanceof UsuarioMCommerceVO) {
				}
				// Runs for every child click, including an empty action and the user entry.
				mDrawerLayout.closeDrawers();
				Log.d(TAG, "StartActivity.onCreate(...).new OnChildClickListener() {...}.onChildClick() "
						+ adapter.getChild(groupPosition, childPosition));
				return true;
			}
		});

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// CRIANDO O TOGGLE QUE SERA RESPONSAVEL PELA IMAGEM DO ACTIONBER E
		// ABRIR O PAINEL LATERAL
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, true, R.drawable.ic_menu_hamburger,
				R.string.drawer_open, R.string.drawer_close) {

			public void onDrawerClosed(View view) {
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}

			public void onDrawerStateChanged(int newState) {
				super.onDrawerStateChanged(newState);
			}

			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}
		};

		// Registering the toggle as listener keeps the hamburger icon in step with the drawer
		// state.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		ActionBar actionBar = getActionBar();
		// Adding the first tab selects it, so onTabSelected places the highlights fragment and
		// sets fragmentAtual.
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// ------------PRIMEIRA TAB
		ActionBar.Tab tabDestaques = actionBar.newTab().setText("Destaques");
		tabDestaques.setTabListener(new MyTabsListener(des));
		actionBar.addTab(tabDestaques);
		// ---------SEGUNDA TAB
		ActionBar.Tab tabCategorias = actionBar.newTab().setText("Categorias");
		tabCategorias.setTabListener(new MyTabsListener(cat));
		actionBar.addTab(tabCategorias);

		Log.d("MAIN", "------------->>>>>>> CHAMANDO ATUALIZA TASKS NA MAIN <<<<<<<<<-------------");
		
		// Both refresh tasks run on every create, whatever the timer; the activity is also their
		// listener, so results reach terminou.
		new AtualizarDestaquesTask(this, ConfigUtil.URL_ARQUIVOS, this).execute();
		new AtualizarCadastrosTask(this, ConfigUtil.URL_ARQUIVOS, this, false).execute();
		
		// Inicializa para Producao
		NordaRexPayment.setServerType(NordaRex_NordaRexURLS.URLType.PRODUCTION);
	}

	/**
	 * Builds a new adapter from the currently logged user and at most the last 5 orders; the
	 * child-click listener reads the adapter field, so it always sees the latest one. Every group
	 * is expanded because group clicks cannot toggle them.
	 */
	private void configuraPainelPerfil() {
		UsuarioMCommerceVO usuario = new PerfilProvider(this).getUsuarioLogado();
		adapter = new ListDrawerAdapter(this, new PedidoProvider(this).getUltimosPedidos(5), usuario);
		mDrawerList.setAdapter(adapter);
		int count = adapter.getGroupCount();
		for (int position = 0; position < count; position++) {
			mDrawerList.expandGroup(position);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invalidateOptionsMenu();

		// The highlights pane is reopened on each resume, whichever tab is showing.
		des.openPane();

		// The first status check runs one second after resume; the runnable then reschedules
		// itself.
		handlerStatusPedido.postDelayed(runStatusPedido, 1000);

		// Atualiza o adapter: PODE TER ALTERACOES NO USUARIO LOGADO.
		configuraPainelPerfil();

		// Verifica na lista existente, se salvou novo destaque e/ou categoria
		DestaqueProvider.atualizaCacheCadastroDestaques(this);
		// Caches are refreshed before the elapsed-time check decides whether to download again.
		CategoriaProvider.atualizaCacheCadastroCategorias(this);
		
		// CONTROLE DE TEMPO ENTRE ATUALIZAÇÕES DE CADASTRO PARA ATUALIZAR A LISTA DE DESTAQUES E CATEGORIAS
		long ultimaVerificacaoCadastro = ConfigUtil.getUltimaVerificacaoCadastro(this);
		long agora = new Date().getTime();
		long dif = agora - ultimaVerificacaoCadastro;
		// Two minutes in milliseconds. Example: last check 150000 ms ago gives dif 150000 >
		// 120000, so both tasks run; at exactly 120000 they do not.
		long tempoConfig = 120000L;
		Log.d(TAG, "-------------------");
		Log.d(TAG, new StringBuilder().append(" ONRESUME - Ultima verif. cadastro: ")
				.append(new Date(ultimaVerificacaoCadastro)).append(" dif: ").append(dif)
				.append(" vai verificar novamente? ").append(dif > tempoConfig).append(" tempo config: ")
				.append(tempoConfig).toString());


		// SE PASSAR DO TEMPO CONFIGURADO DESDE O ULTIMO UPDATE CHAMA ATUALIZA TASKS
		if (dif > tempoConfig) {
			new AtualizarDestaquesTask(this, ConfigUtil.URL_ARQUIVOS, this).execute();
			new AtualizarCadastrosTask(this, ConfigUtil.URL_ARQUIVOS, this, false).execute();
		}

		Log.d(TAG, "-------------------");

		/**
		 * HANDLER DE NOTIFICAÇÕES PARA TRATAR QUANDO O OBJETO DE INTENT TIVER O extra "notification" COM A MENSAGEM SERÁ UM ALERT COM esta mensagem. 
		 * **/
		Intent it = getIntent();
		// getIntent returns the launching intent and the extra is not removed here, so each resume
		// with that intent shows the alert again.
		if (it.hasExtra("notification")) {
			// The title stays empty when no titleNotification extra is present.
			String title = "";
			String msg = it.getStringExtra("notification");
			
			if (it.hasExtra("titleNotification"))
				title = it.getStringExtra("titleNotification");
			new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			}).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing the pending callback ends the self-rescheduling chain, so only one poll chain
		// runs per resumed period.
		handlerStatusPedido.removeCallbacks(runStatusPedido);
	}

	private Handler handlerStatusPedido = new Handler();
	/**
	 * Each run starts an asynchronous status check, which reports changes to statusAtualizado,
	 * then schedules the next run after ConfigUtil.TEMPO_ATUALIZACAO_PEDIDO.
	 */
	private Runnable runStatusPedido = new Runnable() {

		@Override
		public void run() {
			Log.d(TAG, "MainActivity.runStatusPedido.new Runnable() {...}.run()");
			new VerificaPedidoStatus(MainActivity.this, MainActivity.this).execute();
			handlerStatusPedido.postDelayed(this, ConfigUtil.TEMPO_ATUALIZACAO_PEDIDO);
		}
	};

	/**
	 * Does nothing when there is no in-progress order.
	 */
	protected void showAcompanhamento() {
		PedidoMCommerceVO pedido = new PedidoProvider(this).getUltimoPedidoEmAndamento();
		if (pedido != null) {
			Intent i = new Intent(MainActivity.this, PedidoDetalheActivity.class);
			i.putExtra("pedido", pedido);
			startActivity(i);
			overridePendingTransition(R.anim.push_up_in, R.anim.hold);
		}
	}

	/**
	 * Uses the same request code as the profile screen, so the drawer again refreshes on resume.
	 */
	public void fazerLogin(View v) {
		mDrawerLayout.closeDrawers();
		Intent i = new Intent(MainActivity.this, UsuarioLoginActivity.class);
		startActivityForResult(i, ATUALIZA_CADASTRO);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_pedido_atual);
		Log.d("ICONE", ">>>> " + getString(R.string.mostra_icone_carrinho));
		// Boolean.parseBoolean gives true only for "true" in any case, so any other resource value
		// hides the icon.
		boolean mostraIconePedidoAtivo = Boolean.parseBoolean(getString(R.string.mostra_icone_carrinho));
		if (mostraIconePedidoAtivo) {
			boolean visible = false;
			// Visible only while an in-progress order exists; recomputed on each
			// invalidateOptionsMenu, for example from statusAtualizado.
			PedidoMCommerceVO pedido = new PedidoProvider(this).getUltimoPedidoEmAndamento();
			if (pedido != null) {
				visible = true;
			}
			item.setVisible(visible);
		} else {
			item.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Método responsável por criar opções do menu! ActionBar
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		final MenuItem menuItem = menu.findItem(R.id.action_cart);
		// The cart item's custom action view holds the badge. Without one, the badge and click
		// listener are skipped and clicks go through onOptionsItemSelected.
		View count = menuItem.getActionView();

		if (count != null) {
			final TextView tvCount = (TextView) count.findViewById(R.id.hotlist_hot);
			List<PedidoItemMCommerceVO> itensCarrinho = PedidoNovoProvider.getCarrinhoItens(this.getBaseContext());
			if (itensCarrinho != null && itensCarrinho.size() > 0) {
				// The badge shows total quantity, not line count: lines with quantities 2 and 3
				// show "5". INVISIBLE keeps the badge's layout space.
				int acum = 0;
				for (PedidoItemMCommerceVO pedidoItemMCommerceVO : itensCarrinho) {
					acum += pedidoItemMCommerceVO.getQuantidade();
				}
				tvCount.setText(String.valueOf(acum));
				tvCount.setVisibility(View.VISIBLE);
			} else {
				tvCount.setVisibility(View.INVISIBLE);
			}
			// A custom action view does not route clicks to onOptionsItemSelected, so it needs its
			// own listener.
			count.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					showCarrinho();
				}
			});
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Método responsável por atualizar o icone do Carrinho na Action Bar
	 */
	private void setNotifCount(int count) {
		// Invalidating the menu rebuilds it, and onCreateOptionsMenu recounts the cart from the
		// provider.
		invalidateOptionsMenu();
	}

	/*
	 * Passando item selecionado do menu, ensinamos o que fazer quando este respectivo item for selecionado.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
		}
		boolean handled = false;
		// The toggle is asked first so home-button clicks open or close the drawer; the other
		// branches leave handled false, so super still runs for them.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			handled = true;
		} else if (item.getItemId() == R.id.action_cart) {
			showCarrinho();
		} else if (item.getItemId() == R.id.action_busca) {
			showBusca();
		} else if (item.getItemId() == R.id.action_pedido_atual) {
			showAcompanhamento();
		} else if (item.getTitle().equals("SCAN")) {
			// Evento de SCAN.
			try {
				// The scanner activity is looked up by class name at runtime; if it is absent, the
				// stack trace is printed and nothing opens. The result comes back under request
				// code 2000, and the menu item is matched by its title "SCAN".
				Intent i = new Intent(getBaseContext(), Class.forName("com.google.zxing.client.android.CaptureActivity"));
				i.setPackage(getPackageName());
				i.setAction("com.google.zxing.client.android.SCAN");
				startActivityForResult(i, 2000);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return handled || super.onOptionsItemSelected(item);

	}

	private void showBusca() {
		Intent i = new Intent(this, BuscaActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.push_up_in, R.anim.hold);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	public void showProdutoDetalhe(int idProduto) {
		Intent i = new Intent(this, ProdutoActitvity.class);
		// Lookup uses the local product provider; a null result shows a toast with the id instead
		// of opening the screen.
		ProdutoMCommerceVO p = new ProdutoProvider(this).getProdutoByID(idProduto);

		if (p == null) {
			Toast.makeText(this, "Produto de Id: " + idProduto + " nao encontrado... ", Toast.LENGTH_LONG).show();
		} else {
			i.putExtra("produto", p);
			startActivityForResult(i, PRODUTO_ADICIONADO_CARRINHO);
		}
	}

	public void showCarrinho() {
		Intent i = new Intent(this, CartActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.push_up_in, R.anim.hold);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "StartActivity.onActivityResult()  " + data + " " + requestCode);
		if (requestCode == PRODUTO_ADICIONADO_CARRINHO && resultCode == RESULT_OK) {
			if (ConfigUtil.isMostrarCarrinhoAutomatico(this)) {
				showCarrinho();
			}
		} else if (requestCode == 2000 && resultCode == RESULT_OK) {
			// The scan must be a decimal int product id: "123" opens product 123, while "ABC" or a
			// value beyond int range throws NumberFormatException and shows the toast.
			String codigo = data.getStringExtra("SCAN_RESULT");
			Log.d("SCAN", "código escaneado: " + codigo);
			try {
				showProdutoDetalhe(Integer.parseInt(codigo));
			} catch (NumberFormatException e) {
				Toast.makeText(getBaseContext(), "Produto não encontrado.", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}

	public float getmActionBarHeight() {
		return mActionBarHeight;
	}

	public void setmActionBarHeight(float mActionBarHeight) {
		this.mActionBarHeight = mActionBarHeight;
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "!!!!!!!!!!!!!!! StartActivity.onBackPressed()");
		// Back first asks the current tab to reopen its pane. The activity only exits when
		// openPane() returns false. Before any tab is selected, fragmentAtual is null and the
		// highlights branch is used.
		if (fragmentAtual instanceof CategoriaSliderFragment) {
			if (!cat.openPane())
				super.onBackPressed();
		} else {
			if (!des.openPane()) {
				super.onBackPressed();
			}
		}
	}

	/* Classe responsável por manipular as Taps de interface
	 * 
	 */
	class MyTabsListener implements ActionBar.TabListener {
		/**
		 * The fragment this tab shows; set once by the constructor.
		 */
		public Fragment fragment;

		public MyTabsListener(Fragment fragment) {
			this.fragment = fragment;
		}

		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// when the tab is selected
			// switch the fragment
			fragmentAtual = fragment;
			// A fragment not yet in the activity goes in with replace, which removes whatever the
			// content frame held; one already added is attached instead.
			if (!fragment.isAdded()) {
				ft.replace(R.id.content_frame, fragment, fragment.getTag());
			} else {
				ft.attach(fragment);
			}
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

	}

	@Override
	public void statusAtualizado(Map<String, Object> ret) {
		// Called by the order-status check when a change is reported; the drawer is rebuilt so its
		// order list shows the new status.
		Toast.makeText(this, "O status de seu pedido atual foi atualizado. Verifique seu progresso...", Toast.LENGTH_SHORT).show();
		configuraPainelPerfil();
		invalidateOptionsMenu(); // Atualiza sombrinha de aviso Do Inicio. Caso esteja
									// na tela de Inicio
	}


	/**
	 * Interface para tratar retorno do AsyncTask de atualização de cadastro.
	 */
	@Override
	public void terminou(Map<String, Object> retorno) {
		
		// The "destaques" entry is a Boolean change flag; when it is absent or false nothing
		// happens, and when true the highlights fragment reloads.
		if (retorno.get("destaques")!=null){
			Boolean alterouLista = (Boolean) retorno.get("destaques");
			if (alterouLista){
				des.atualizaDestaques();
				Toast.makeText(this, "Atualizou destaques", Toast.LENGTH_SHORT).show();
			}
		}
	}


	/**
	 * Sends the device registration off the main thread; the server reply may carry a message to
	 * show.
	 */
	class RegistraDevice extends AsyncTask<Object, Void, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(Object... params) {
			// Registra UUID do device para ter no servidor.
			return ServerDelegate.getInstance(getBaseContext()).registraDevice((String) params[0], (String) params[1],  (Integer) params[2]);
		}

		@Override
		protected void onPostExecute(final Map<String, Object> result) {
			super.onPostExecute(result);
			Log.d("REGISTRA DEVICE", "RET: " + result);
			if (result != null) {
				String msg = (String) result.get("msg");
				if (msg != null) {
					// A missing codigo_acao counts as 0, giving an OK button that only closes the
					// dialog; 1 gives an OK button that finishes the activity; any other value
					// shows the dialog without buttons.
					int codigoAcao = 0;
					Object cod = result.get("codigo_acao");
					if (cod != null) {
						codigoAcao = (Integer) cod;
					}


					final AlertDialog.Builder bld = new AlertDialog.Builder(MainActivity.this).setMessage(msg);
					switch (codigoAcao) {
						case 0:
							bld.setNegativeButton("OK", null);
							break;

						case 1:
								// Botão final da App. Na acao do clique do usuário.
								bld.setPositiveButton("OK", new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
							break;

						default:
							break;
					}
					bld.show();


				}
			}
		}
	}
}
