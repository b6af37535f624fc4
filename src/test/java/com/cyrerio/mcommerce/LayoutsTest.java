/*
 * Inflates each layout named in LAYOUTS in a themed activity context. Every failure is reduced to
 * its innermost cause and collected into one assertion message, so a single run reports all broken
 * layouts together. The Facebook SDK is initialised with a no-op executor for the loop, and the
 * previous executor is set back afterwards. A second test builds an ImageViewTint from attributes
 * and checks that disabling it changes the colour filters of both the image and the background.
 */
package com.cyrerio.mcommerce;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.ColorFilter;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.cyrerio.mcommerce.customview.ImageViewTint;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** The app's layouts that its code names, and the cart badge of menu "main". */
    private static final String[] LAYOUTS = {
        "actionbar_carrinho", "activity_main", "activity_pizza", "alertdialog_endereco_retirada",
        "carrinho_activity", "carrinho_entrega", "carrinho_mensagem", "carrinho_produto",
        "carrinho_totais", "cartao_bandeira", "cartao_edicao_activity", "cartao_item", "cartoes_activity",
        "categoria_fragment", "categoria_group", "categoria_item_lista", "destaque_banner",
        "destaque_banner_imagem", "destaque_categoria_item", "destaque_fragment2", "destaque_linha",
        "destaque_linha_item", "drawer_item", "drawer_perfil", "drawer_sem_login",
        "endereco_delivery_fragment", "endereco_edicao_activity", "endereco_fol_activity",
        "endereco_fol_fragment", "endereco_item", "enderecos_activity", "entrega_delivery_fragment",
        "entrega_delivery_vazio", "entrega_takeaway_fragment", "entrega_takeaway_vazio",
        "fragment_busca_endereco", "fragment_busca_endereco_gps", "fragment_extras", "fragment_pizza",
        "fragment_sabores", "item_endereco_retirada", "item_list", "item_sabor_pizza",
        "item_tamanho_pizza", "item_troca_dialog", "pagamento_dinheiro_troco", "pagamento_item",
        "pedido_acompanhamento", "pedido_acompanhamento_item", "pedido_acompanhemento_activity",
        "pedido_anterior_item", "produto_activity", "produto_fragment", "produto_fragment_2",
        "produto_fragment_item_descricao", "produto_fragment_item_detalhe", "produto_fragment_item_foto",
        "produto_fragment_item_opcional_item", "produto_fragment_item_opcional_titulo",
        "produto_imagem_item", "produto_item_extra", "produto_item_grid", "produtos_extras_fragment",
        "slide_container", "titulo_grupo", "usuario_cadastro_activity", "usuario_login_activity",
    };

    @Test
    public void everyLayoutOfTheAppInflates() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // LoginButton needs the SDK started, as MainActivity does; its background work (network) is dropped
        Executor executor = FacebookSdk.getExecutor();
        // Tasks handed to this executor are dropped without running; the original executor is
        // restored after the loop.
        FacebookSdk.setExecutor(task -> { });
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        // An activity's inflater, so that the <fragment> of endereco_fol_activity is built too
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(activity, R.style.AppTheme));
        FrameLayout parent = new FrameLayout(activity);
        List<String> failed = new ArrayList<>();
        for (String name : LAYOUTS) {
            try {
                // getIdentifier returns 0 for a name with no layout, and inflating id 0 throws
                // Resources.NotFoundException, so a misspelled name is reported as a failure, not
                // skipped. Passing parent with attachToRoot false gives the root FrameLayout
                // params without adding the view to it.
                inflater.inflate(activity.getResources().getIdentifier(name, "layout", activity.getPackageName()), parent, false);
            } catch (RuntimeException e) {
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                failed.add(name + ": " + cause);
            }
        }
        FacebookSdk.setExecutor(executor);
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }

    @Test
    public void imageViewTintRecoloursImageAndBackgroundOnAStateChange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The background is a plain colour, while tint and tintBackground are platform colour
        // state lists whose colour depends on the enabled state.
        ImageViewTint view = new ImageViewTint(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "#FF888888")
                .addAttribute(R.attr.tint, "@android:color/primary_text_dark")
                .addAttribute(R.attr.tintBackground, "@android:color/secondary_text_dark").build());
        ColorFilter image = view.getColorFilter(), background = view.getBackground().getColorFilter();
        // Disabling the view changes its drawable state, so new filters must be applied to the
        // image and the background. The filters taken before are compared with those after.
        view.setEnabled(false);
        assertNotEquals(image, view.getColorFilter());
        assertNotEquals(background, view.getBackground().getColorFilter());
    }
}
