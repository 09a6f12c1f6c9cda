package com.cyridor.common.data.job.extra;

/**
 * A rider of a job (tag "clients", "client_infos"). JSON: {"client_id","name","email","phone",
 * "pay_info":{"instructions":[{"type","data"}]}}.
 */
public class JobClientInfo {
    public long client_id;
    public String name;
    public String email;
    public String phone;
    public ClientPaymentInfo pay_info;
}
