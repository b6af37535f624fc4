/*
 * Builds the side-drawer menu as an expandable list whose shape depends on whether a user is
 * logged in. The constructor creates three groups in fixed positions: 0 for the profile card, 1
 * for the orders and 2 for the personal-information actions, and every view method branches on
 * that index. With no user, getGroupCount reports one group whose single child is the "Sobre"
 * entry. With a user, group 0 shows the user's name and login, group 1 is backed by the order list
 * passed in and group 2 by its Child entries. setUsuarioLogado switches between these shapes, and
 * the list has to be refreshed afterwards for the change to show.
 */
package com.cyrerio.mcommerce.perfil;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.util.StringUtil;
import com.cyrerio.mcommerce.vo.PedidoMCommerceVO;
import com.cyrerio.mcommerce.vo.UsuarioMCommerceVO;
import com.cyrerio.vo.PedidoStatusVO;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter para lista de itens do Drawer (menu lateral).
 *
 */
public class ListDrawerAdapter extends BaseExpandableListAdapter {
    public Activity activity;
    public LayoutInflater inflater;
    /**
     * Null means logged out; the group count, child count, child lookup and both view methods read
     * this field to choose between the one-group and three-group layouts.
     */
    private UsuarioMCommerceVO usuarioLogado;
    /**
     * Kept separately so group 0 can show the "Sobre" entry as its only child when no user is
     * logged in, while the same object also stays in group 2's list.
     */
    private Child childSobre;
    /**
     * Children of group 1, indexed directly by child position; it must be non-null whenever a user
     * is set, because group 1 is only requested then.
     */
    private List<PedidoMCommerceVO> pedidos;

    /**
     * Positions matter: indexes 0 and 1 have empty child lists and are served from usuarioLogado
     * and pedidos instead; only index 2 is read through its childs list.
     */
    private final List<Group> groups = new ArrayList<Group>();

    public class Group {
        public String titulo = "";
        public List<Child> childs = new ArrayList<Child>();
    }

    /**
     * Menu entry: action is a string key identifying the entry, icone a drawable resource id (left
     * at 0 when built with the valor constructor), and valor an optional payload.
     */
    public class Child {
        public int icone = 0;
        public String titulo = "";
        public String action = "";
        public Serializable valor;

        public Child(String titulo, String action, int icone) {
            this.titulo = titulo;
            this.action = action;
            this.icone = icone;
        }
        public Child(String titulo, String action, Serializable valor) {
            this.titulo = titulo;
            this.action = action;
            this.valor = valor;
        }
        public String toString() {
            return titulo;
        }
    }

    public ListDrawerAdapter(Activity act, List<PedidoMCommerceVO> pedidosAtuais, UsuarioMCommerceVO usuarioLogado) {
        this.activity = act;
        this.pedidos = pedidosAtuais;
        this.usuarioLogado = usuarioLogado;
        // Boolean.parseBoolean yields true only for the text "true" in any letter case, so any
        // other resource value turns the flag off.
        boolean somenteTakeaway = Boolean.parseBoolean(activity.getResources().getString(R.string.somente_takeaway));
        boolean deliver_e_takeout = Boolean.parseBoolean(activity.getResources().getString(R.string.deliver_e_takeout));
        // Either takeaway-only or delivery-and-takeout mode hides the delivery-address entry added
        // below.
        somenteTakeaway = somenteTakeaway || deliver_e_takeout;
        boolean somentePagamentoOffline = Boolean.parseBoolean(activity.getResources().getString(R.string.somente_pagamento_offline));


        inflater = act.getLayoutInflater();

        // The Perfil and Pedidos groups only get titles; their rows come from usuarioLogado and
        // pedidos, as routed in getChild.
        Group grupoPerfil = new Group();
        grupoPerfil.titulo = "Perfil";
        groups.add(grupoPerfil);

        Group grupoPedidos = new Group();
        grupoPedidos.titulo = "Pedidos";
        groups.add(grupoPedidos);

        Group grupoInformacoes = new Group();
        grupoInformacoes.titulo = "Informações Pessoais";
        grupoInformacoes.childs.add(new Child("Dados Pessoais", "action_usuario_cadastro", R.drawable.ic_settings));
        if(!somenteTakeaway) {
            grupoInformacoes.childs.add(new Child("Endereços de Entrega", "action_enderecos", R.drawable.ic_action_place));
        }
        grupoInformacoes.childs.add(new Child("Cartões", "action_cartoes", R.drawable.nordarex_icon_form_cc));
        grupoInformacoes.childs.add(new Child("Lojas", "action_lojas", R.drawable.ic_action_place));
        grupoInformacoes.childs.add(new Child("Logout", "action_logout", R.drawable.ic_logout));
        // Also stored in childSobre so the logged-out view can reuse it as group 0's only child.
        childSobre = new Child("Sobre", "action_sobre", R.drawable.ic_about);
        grupoInformacoes.childs.add(childSobre);
        groups.add(grupoInformacoes);
    }

    /**
     * The returned type depends on the group: group 0 gives the user VO or, when logged out, the
     * Sobre Child; group 1 gives a PedidoMCommerceVO; only group 2 gives a Child, so callers must
     * cast according to the group.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if(groupPosition == 0) {
            if(usuarioLogado != null) {
                return usuarioLogado;
            } else {
                return childSobre;
            }
        } else if(groupPosition == 1) {
            return pedidos.get(childPosition);
        }
        return groups.get(groupPosition).childs.get(childPosition);
    }

    /**
     * Every child shares id 1 and every group id 0; hasStableIds returns false, so the list does
     * not rely on these ids.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 1;
    }

    /**
     * convertView is ignored and a new row is inflated on every call, with the layout chosen by
     * group and, for orders, by status.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        if(groupPosition == 0) {
            if(usuarioLogado != null) {
                convertView = inflater.inflate(R.layout.drawer_perfil, null);
                TextView tvPerfilNome = (TextView) convertView.findViewById(R.id.tv_perfil_nome);
                tvPerfilNome.setText(usuarioLogado.getNome());

                TextView tvPerfilEmail = (TextView) convertView.findViewById(R.id.tv_perfil_email);
                tvPerfilEmail.setText(usuarioLogado.getLogin());

                ImageView im_perfil = (ImageView) convertView.findViewById(R.id.im_perfil);
                // The profile picture is always hidden in this row.
                im_perfil.setVisibility(View.GONE);
            } else {
                convertView = inflater.inflate(R.layout.drawer_item, null);
                TextView tvTitulo = (TextView) convertView.findViewById(R.id.tv_drawer_item_titulo);
                tvTitulo.setText(childSobre.titulo);

                ImageView imAction = (ImageView) convertView.findViewById(R.id.im_drawer_action);
                imAction.setImageResource(childSobre.icone);
            }
        }
        if(groupPosition == 1) {
            PedidoMCommerceVO p = pedidos.get(childPosition);
            // Orders whose status is at or beyond PEDIDO_ENTREGUE use the compact past-order row
            // with number, recipient, date and a fixed status icon; lower statuses get the
            // tracking row in the else branch.
            if(p.getStatus() >= PedidoStatusVO.PEDIDO_ENTREGUE) {
                convertView = inflater.inflate(R.layout.pedido_anterior_item, null);
                TextView tvPedidoId = (TextView) convertView.findViewById(R.id.tv_pedido_numero);
                tvPedidoId.setText(""+p.getId());

                TextView tvPedidoDest = (TextView) convertView.findViewById(R.id.tv_pedido_destinatario);
                String nomeDestinatario = null;
                // The recipient name is read from the order's dados map under
                // ENDERECO_DESTINATARIO and cast to String; when the key is absent the text is set
                // blank.
                if(p.getDados().get("ENDERECO_DESTINATARIO") != null) {
                    nomeDestinatario = (String) p.getDados().get("ENDERECO_DESTINATARIO");
                }

                tvPedidoDest = (TextView) convertView.findViewById(R.id.tv_pedido_destinatario);
                if(nomeDestinatario != null) {
                    tvPedidoDest.setText(nomeDestinatario);
                } else {
                    tvPedidoDest.setText("");
                }

                TextView tvData = (TextView) convertView.findViewById(R.id.tv_pedido_data);
                // The creation date is shown as day/month/four-digit year.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                String data = sdf.format(p.getDtCriacao());
                tvData.setText(data);
                ImageView imgStatus = (ImageView) convertView.findViewById(R.id.im_pedido_status);
                // Cancelled orders that reach this branch get no status image; any other finished
                // order shows track_5.
                if(p.getStatus() == PedidoStatusVO.PEDIDO_CANCELADO) {
                    imgStatus.setImageDrawable(null);
                } else {
                    imgStatus.setImageResource(R.drawable.track_5);
                }
            } else {
                convertView = inflater.inflate(R.layout.pedido_acompanhamento, null);
                TextView tvPedidoId = (TextView) convertView.findViewById(R.id.tv_pedido_numero);

                // The integration id is preferred as the displayed number, with the numeric id as
                // fallback.
                if(p.getIdIntegracao() != null) {
                    tvPedidoId.setText(p.getIdIntegracao());
                } else {
                    tvPedidoId.setText("" + p.getId());
                }

                TextView tvPedidoInfo = null;
                String nomeDestinatario = null;
                if(p.getDados().get("ENDERECO_DESTINATARIO") != null) {
                    nomeDestinatario = (String) p.getDados().get("ENDERECO_DESTINATARIO");
                }


                tvPedidoInfo = (TextView) convertView.findViewById(R.id.tv_pedido_destinatario);
                if(nomeDestinatario != null) {
                    tvPedidoInfo.setText(nomeDestinatario);
                } else {
                    tvPedidoInfo.setText("");
                }



                // Address and forecast are only filled when delivery data exists; the view lookups
                // are null-checked, so a tracking layout without these views still renders.
                if(p.getMapEntrega() != null) {
                    TextView tvPedidoEndereco = (TextView) convertView.findViewById(R.id.tv_pedido_endereco);
                    if(tvPedidoEndereco != null) {
                        tvPedidoEndereco.setText(StringUtil.getTextEndereco(p.getMapEntrega(), true));
                    }

                    TextView tvPedidoPrevisao = (TextView) convertView.findViewById(R.id.tv_pedido_previsao);
                    if (tvPedidoPrevisao != null) {
                        // With an ENTREGA_PREVISAO value the expected time is formatted from the
                        // whole order; otherwise the text comes from the delivery map alone.
                        if(p.getMapEntrega().get("ENTREGA_PREVISAO") != null) {
                            tvPedidoPrevisao.setText(StringUtil.getTextHoraPrevista(p));
                        } else {
                            tvPedidoPrevisao.setText(StringUtil.getTextEntrega(p.getMapEntrega()));
                        }
                    }
                }


                TextView tvStatus = (TextView) convertView.findViewById(R.id.tv_pedido_status);
                ImageView imgStatus = (ImageView) convertView.findViewById(R.id.im_pedido_status);

                Map<String, Object> mapStatusServer = p.getMapStatusServer();
                // Status text and image need server status data; without it both are made
                // INVISIBLE, which keeps their space in the row, unlike GONE.
                if (mapStatusServer != null) {
                    tvStatus.setVisibility(View.VISIBLE);
                    imgStatus.setVisibility(View.VISIBLE);
                    if (mapStatusServer.get("descricao_status") != null) {
                        tvStatus.setText(mapStatusServer.get("descricao_status").toString());
                    }
                    // A negative resource id means no matching image; in that case, or if loading
                    // the drawable throws, the image view keeps the layout's default.
                    int resource = StringUtil.getResourceImagemStatus(activity, mapStatusServer);
                    if (resource > -1) {
                        try {
                            Drawable imStatus = activity.getResources().getDrawable(resource);
                            if (imStatus != null) {
                                imgStatus.setImageDrawable(imStatus);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    tvStatus.setVisibility(View.INVISIBLE);
                    imgStatus.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Group 2 rows are plain menu entries built from the Child's title and icon.
        if(groupPosition == 2) {
            convertView = inflater.inflate(R.layout.drawer_item, null);

            TextView tvTitulo = (TextView) convertView.findViewById(R.id.tv_drawer_item_titulo);
            Child c = (Child) getChild(groupPosition, childPosition);
            tvTitulo.setText(c.titulo);

            ImageView imAction = (ImageView) convertView.findViewById(R.id.im_drawer_action);
            imAction.setImageResource(c.icone);
        }
        return convertView;
    }

    /**
     * Group 0 always has one child: the profile card or, when logged out, the Sobre entry. Group 1
     * counts the orders and group 2 its Child list.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        if(usuarioLogado == null && groupPosition == 0) {
            return 1;
        }
        if(groupPosition == 0) {
            return 1;
        } else if(groupPosition == 1) {
            return pedidos.size();
        }
        return groups.get(groupPosition).childs.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * With no user only group 0 exists, so groups 1 and 2 are never requested.
     */
    @Override
    public int getGroupCount() {
        if(usuarioLogado == null) {
            return 1;
        }
        return groups.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * Logged out, the single group header is the drawer_sem_login layout. Logged in, group 0 and
     * an empty orders group get an empty Space, so no title appears for them; other groups show
     * their title in titulo_grupo, hidden when the title is empty.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if(usuarioLogado == null) {
            convertView = inflater.inflate(R.layout.drawer_sem_login, null);
        } else {
            if(groupPosition == 0) {
                convertView = new Space(activity);
            } else if(groupPosition == 1 && pedidos.size() == 0) {
                convertView = new Space(activity);
            } else {
                convertView = inflater.inflate(R.layout.titulo_grupo, null);

                CheckedTextView tv_nome_categoria = (CheckedTextView) convertView.findViewById(R.id.tv_nome_categoria);
                Group group = (Group) getGroup(groupPosition);
                if (group.titulo.length() == 0) {
                    tv_nome_categoria.setVisibility(View.GONE);
                } else {
                    tv_nome_categoria.setText(group.titulo);
                }
            }
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Only the field is swapped; no change notification is sent here, so the caller has to refresh
     * the list for the new group count and rows to appear.
     */
    public void setUsuarioLogado(UsuarioMCommerceVO usuarioLogado) {
        this.usuarioLogado = usuarioLogado;
    }

}
