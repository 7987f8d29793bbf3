package com.dorrobex.moduleBleSoApi.DataModule;

/**
 * Result of a helper call, copied by BleSoApi into the sync answer as "result" and "resultMsg".
 */
public class ResultModule {

    private String reult;
    private String resultMsg;

    public String getReult() {
        return reult;
    }

    public void setReult(String reult) {
        this.reult = reult;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }
}
