/*
 * Holds a customer order: identifiers, dates, current status with its history, totals, items,
 * free-form string data and maps for delivery, user and payment details. atualizaStatus is the
 * path that changes the status and appends to the history, with a timestamp never earlier than the
 * previous one, while setStatus changes only the current value. toItensMap flattens the items,
 * with one level of sub-items, into lists of plain maps. getItens and getDados create their
 * collections on first use, whereas listStatus and the other maps stay null until set.
 */
package com.cyrerio.mcommerce.vo;

import com.cyrerio.vo.LojaVO;
import com.cyrerio.vo.PedidoStatusVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PedidoMCommerceVO implements Serializable {
    private static final long serialVersionUID = -4401776952971459270L;

    private int id;
    private String idIntegracao;
    private Date dtCriacao; // Data/Hora Criacao
    private Date dtStatus; // Data/Hora Status
    private Date dtPrevisaoEntrega;

    private int status; // Status Atual do Pedido
    private List<PedidoStatusVO> listStatus; // Lista de Status do Pedido
    private double total;
    private double frete;
    private double desconto;

    private List<PedidoItemMCommerceVO> itens;

    private Map<String, String> dados;

    private int idUsuario;
    private int idDevice;

    private int idLoja;

    private Map<String, Object> pedidoStatusServer;

    private int statusPagamento;

    private LojaVO loja;

    private Map<String, Object> mapEntrega;
    private Map<String, String> mapUsuario;
    private Map<String, String> mapPagamento;

    private String obs = null;
    private boolean retirarBalcao = false;

    private boolean possuiProdutoExtra;

    public PedidoMCommerceVO() {
    }
    
    public PedidoMCommerceVO(Map<String, Object> pedido) {
    }

    /**
     * Created on first access and kept, so callers may add items to the returned list.
     */
    public List<PedidoItemMCommerceVO> getItens() {
        if (itens == null) {
            itens = new ArrayList<PedidoItemMCommerceVO>();
        }

        return itens;
    }

    public void setItens(List<PedidoItemMCommerceVO> itens) {
        this.itens = itens;
    }

    public List<PedidoStatusVO> getListStatus() {
        return listStatus;
    }

    public void setListStatus(List<PedidoStatusVO> listStatus) {
        this.listStatus = listStatus;
    }

    /**
     * Created lazily, so getValor and isValorEquals never see a null map.
     */
    public Map<String, String> getDados() {
        if (dados == null) {
            dados = new HashMap<String, String>();
        }
        return dados;
    }

    public void setDados(Map<String, String> dados) {
        this.dados = dados;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIdIntegracao() {
        return idIntegracao;
    }

    public void setIdIntegracao(String idIntegracao) {
        this.idIntegracao = idIntegracao;
    }

    public Date getDtCriacao() {
        return dtCriacao;
    }

    public void setDtCriacao(Date dtCriacao) {
        this.dtCriacao = dtCriacao;
    }

    public Date getDtStatus() {
        return dtStatus;
    }

    public void setDtStatus(Date dtStatus) {
        this.dtStatus = dtStatus;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Does nothing if novoStatus equals the current status. Otherwise the history entry gets
     * dtStatus, unless it is before the last status date; in that case one minute after that date
     * is used, so last 10:00 and new 09:58 record 10:01. An equal date is kept as given. dtStatus
     * must be non-null once a previous date exists.
     */
    public void atualizaStatus(int novoStatus, Date dtStatus) {
        if (novoStatus != this.status) {
            setStatus(novoStatus);
            Date dtUltimoStatus = getDtStatus();

            if (dtUltimoStatus != null && dtStatus.before(dtUltimoStatus)) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(dtUltimoStatus);
                cal.add(Calendar.MINUTE, 1);

                setDtStatus(cal.getTime());
            } else {
                setDtStatus(dtStatus);
            }

            // The list is created on the first change, so getListStatus returns null until then.
            if (listStatus == null) {
                listStatus = new ArrayList<PedidoStatusVO>();
            }

            // The entry reads back the status and adjusted date just set, so it matches the
            // current fields.
            PedidoStatusVO pedidoStatus = new PedidoStatusVO();
            pedidoStatus.setStatus(getStatus());
            pedidoStatus.setDtStatus(getDtStatus());

            listStatus.add(pedidoStatus);
        }
    }

    /**
     * Stamps the change with the current system time, still subject to the one-minute rule above.
     */
    public void atualizaStatus(int novoStatus) {
        atualizaStatus(novoStatus, new Date());
    }

    /**
     * True for exactly these four PedidoStatusVO codes; every other status value returns false.
     */
    public boolean isFinalizado() {
        return (this.status == PedidoStatusVO.PEDIDO_NAO_ENTREGUE
                || this.status == PedidoStatusVO.PEDIDO_FINALIZADO
                || this.status == PedidoStatusVO.PEDIDO_REJEITADO
                || this.status == PedidoStatusVO.PEDIDO_PAGAMENTO_REJEITADO);
    }

    @Override
    public String toString() {
        return " idPedido: " + this.id + " idPedidoLocal: " + this.idLocal + " sequencia: " + " dthrcriacao: " + dtCriacao +
                " status: " + this.status + " dthstatus: " + dtStatus + " total: " + this.total;
    }

    // Identificacao do pedido no dispositivo
    private int idLocal;


    public void setTotal(double total) {
        this.total = total;
    }

    public double getTotal() {
        return total;
    }

    public int getIdUsuario() {
        return idUsuario;
    }

    public void setIdUsuario(int idUsuario) {
        this.idUsuario = idUsuario;
    }

    /**
     * Returns null when the key is absent.
     */
    public String getValor(String chave) {
        return getDados().get(chave);
    }

    /**
     * Compares ignoring case; the key must be present, because the stored value is dereferenced.
     */
    public boolean isValorEquals(String chave, String valor) {
        return getDados().get(chave).equalsIgnoreCase(valor);
    }

    public double getFrete() {
        return this.frete;
    }

    public void setFrete(double f) {
        this.frete = f;
    }

    public int getIdDevice() {
        return idDevice;
    }

    public void setIdDevice(int idDevice) {
        this.idDevice = idDevice;
    }

    public Date getDtPrevisaoEntrega() {
        return dtPrevisaoEntrega;
    }

    public void setDtPrevisaoEntrega(Date dtPrevisaoEntrega) {
        this.dtPrevisaoEntrega = dtPrevisaoEntrega;
    }

    public int getStatusPagamento() {
        return statusPagamento;
    }

    public void setStatusPagamento(int statusPagamento) {
        this.statusPagamento = statusPagamento;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public boolean isRetirarBalcao() {
        return retirarBalcao;
    }

    public void setRetirarBalcao(boolean retirarBalcao) {
        this.retirarBalcao = retirarBalcao;
    }

    public double getDesconto() {
        return desconto;
    }

    public void setDesconto(double desconto) {
        this.desconto = desconto;
    }

    /**
     * Builds one map per item with quantidade, idProduto, preco and precoProduto, plus a subItens
     * list only when the item has sub-items. preco comes from getPreco, so it already includes the
     * sub-items and any type-2 averaging, while precoProduto is the bare product price; every item
     * and sub-item needs a product.
     */
    public List<Map<String, Object>> toItensMap() {
        List<Map<String, Object>> itensMap = new ArrayList<Map<String, Object>>();

        for (PedidoItemMCommerceVO item : getItens()) {
            Map<String, Object> itemMap = new HashMap<String, Object>();
            // Values are boxed, so quantidade goes in as a Float and preco as a Double.
            itemMap.put("quantidade", item.getQuantidade());
            itemMap.put("idProduto", item.getProduto().getId());
            itemMap.put("preco", item.getPreco());
            itemMap.put("precoProduto", item.getProduto().getPrice());

            // getSubItens creates an empty list on items that had none, so this call attaches one
            // to each such item.
            if (item.getSubItens().size() > 0) {
                List<Map<String, Object>> listSubItens = new ArrayList<Map<String, Object>>();

                for (PedidoItemMCommerceVO subItem : item.getSubItens()) {
                    Map<String, Object> subItemMap = new HashMap<String, Object>();
                    // Sub-item maps omit precoProduto and their own sub-items, though the preco
                    // written here still includes those deeper sub-items.
                    subItemMap.put("quantidade", subItem.getQuantidade());
                    subItemMap.put("idProduto", subItem.getProduto().getId());
                    subItemMap.put("preco", subItem.getPreco());

                    listSubItens.add(subItemMap);
                }

                itemMap.put("subItens", listSubItens);
            }

            itensMap.add(itemMap);
        }

        return itensMap;
    }

    public int getIdLoja() {
        return idLoja;
    }

    public void setIdLoja(int idLoja) {
        this.idLoja = idLoja;
    }

    public Map<String, Object> getMapStatusServer() {
        return pedidoStatusServer;
    }

    public void setMapStatusServer(Map<String, Object> pedidoStatusServer) {
        this.pedidoStatusServer = pedidoStatusServer;
    }

    public LojaVO getLoja() {
        return loja;
    }

    public void setLoja(LojaVO loja) {
        this.loja = loja;
    }

    public Map<String, Object> getMapEntrega() {
        return this.mapEntrega;
    }

    public void setMapEntrega(Map<String, Object> mapEntrega) {
        this.mapEntrega = mapEntrega;
    }

    public Map<String, String> getMapUsuario() {
        return this.mapUsuario;
    }

    public void setMapUsuario(Map<String, String> mapUsuario) {
        this.mapUsuario = mapUsuario;
    }

    public Map<String, String> getMapPagamento() {
        return this.mapPagamento;
    }

    public void setMapPagamento(Map<String, String> mapPagamento) {
        this.mapPagamento = mapPagamento;
    }

    public boolean isPossuiProdutoExtra() {
        return possuiProdutoExtra;
    }

    public void setPossuiProdutoExtra(boolean possuiProdutoExtra) {
        this.possuiProdutoExtra = possuiProdutoExtra;
    }
}
