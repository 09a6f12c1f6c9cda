package com.cyridor.common.data.job.extra;

/** Bookkeeping references a client attaches to a billed job (tag "acc_extra"). */
public class ClientAccountExtra {
    public String cost_code;
    public String project;
    public String reference;
}
