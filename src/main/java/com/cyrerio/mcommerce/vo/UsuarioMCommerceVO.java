/*
 * Holds the logged-in user's profile and credentials as text, built either empty and filled
 * through setters or in one go from a server reply map. Every field is a String, so the map
 * constructor converts whatever type a value has through texto, and a key the reply lacks leaves
 * that field null. facebookID is only ever filled from the map.
 */
package com.cyrerio.mcommerce.vo;

import java.io.Serializable;
import java.util.Map;

/**
 * The logged-in user, kept serialized in the file usuario_logado.
 */
public class UsuarioMCommerceVO implements Serializable {

    /**
     * A fixed serialVersionUID keeps the stored usuario_logado readable after changes that leave
     * the fields compatible; changing it makes the old file fail to deserialize.
     */
    private static final long serialVersionUID = -5712946730846531267L;

    private String login;
    private String senha;
    private String nome;
    private String telefoneDDD;
    private String telefone;
    private String cpf;
    private String dataNasc;
    private String sexo;
    private String facebookID;

    /**
     * Leaves every field null; the caller fills them through the setters.
     */
    public UsuarioMCommerceVO() {
    }

    /**
     * From the reply of validaUsuario / validaUsuarioFB, to which the login screen adds "senha".
     * The phone comes under the same keys the login screen reads (USUARIO_CELULAR_DDD,
     * USUARIO_CELULAR), the rest under the names the app sends to cadastraUsuario.
     */
    public UsuarioMCommerceVO(Map<String, Object> map) {
        this.login = texto(map.get("login"));
        this.senha = texto(map.get("senha"));
        this.nome = texto(map.get("nome"));
        this.telefoneDDD = texto(map.get("USUARIO_CELULAR_DDD"));
        this.telefone = texto(map.get("USUARIO_CELULAR"));
        this.cpf = texto(map.get("cpf"));
        this.dataNasc = texto(map.get("dataNasc"));
        this.sexo = texto(map.get("sexo"));
        this.facebookID = texto(map.get("fbid"));
    }

    /**
     * Converts by toString, so an Integer 51 becomes "51"; null stays null instead of becoming the
     * text "null".
     */
    private static String texto(Object valor) {
        return valor == null ? null : valor.toString();
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getTelefoneDDD() {
        return telefoneDDD;
    }

    public void setTelefoneDDD(String telefoneDDD) {
        this.telefoneDDD = telefoneDDD;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getDataNasc() {
        return dataNasc;
    }

    public void setDataNasc(String dataNasc) {
        this.dataNasc = dataNasc;
    }

    public String getSexo() {
        return sexo;
    }

    public void setSexo(String sexo) {
        this.sexo = sexo;
    }

    public String getFacebookID() {
        return facebookID;
    }
}
